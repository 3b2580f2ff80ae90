/*
 * Runs the game's front end on a 96 by 65 canvas. A thread started from the constructor calls
 * updateFrame and then paints about every 60 ms, and both dispatch on screenState, which moves
 * from the logo and splash screens through menus, team selection, gameplay, pause and result
 * screens. Key events fill a shared pressed-key mask that update code drains with consumeKey, so
 * presses reach the loop thread between frames. Menus and messages share one animated panel whose
 * transitionState goes from growing (3) to idle (0) to shrinking (1) to closed (2), and the chosen
 * action runs only once the panel is closed. Settings and the unlocked level persist in record
 * store SB2.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Static fields such as screenState, keyState and the settings are read and written directly by
 * the static key and storage helpers below, while per-screen animation state lives in instance
 * fields.
 */
public final class MainCanvas extends GameCanvas implements Runnable, 
		CommandListener {
	private static MIDlet midlet;
	public static Display display;
	private GameScene gameScene;
	public boolean running;
	/**
	 * suspended skips update and paint in run without leaving the loop; restartRequested makes the
	 * next loop pass stop sound and park on screen 120; busy forces gameplay into the pause menu;
	 * waiting is cleared once isSupported returns true.
	 */
	public static boolean suspended, restartRequested, busy, waiting;

//@ BEGIN Front-end variables
	
	public static int screenState, savedState, frame;
	/**
	 * updateFrame restarts this track when leaving screen 120, unless it is -1.
	 */
	public static int musicId = -1;
	public static int extraState;
	// user settings:
	private static boolean firstRun; // if true, show the intro screen
	public static boolean musicOn = true, soundOn = true;
	private static int unlockedLevel = 1; // determines available selection
	/**
	 * fade is a phase counter reused per screen: a gray level on the intro and a step code on the
	 * logo, splash and result screens. animOffset counts revealed rows of the sliding image, with
	 * -1 meaning fully shown. blinkCounter animates team selection and tells the two logos apart.
	 * moveTimer clears arrowDirection two updates after a press.
	 */
	private int fade, animOffset, blinkCounter, moveTimer;
	private SpriteSheet logoImage;
	private SpriteSheet[] tipImages, menuImages, arrowImages;
	/**
	 * visibleCount is set to 1 for every non-empty menu, so menus show one item at a time and wrap
	 * around.
	 */
	private int focusRow, visibleCount; // which list option is selected
	private int scrollIndex; // current upper line of the message
	private String[] choices, items, keyModeItems;
	private static String[] startMenuItems;
	private String[] settingsMenuItems, optionsMenuItems;
	private String[] mainMenuItems = { MainMidlet.texts[10], MainMidlet.texts[11],
		MainMidlet.texts[12], MainMidlet.texts[13], MainMidlet.texts[14] };
	private String[] onOffItems = { MainMidlet.texts[77], MainMidlet.texts[78] };
	private String[] helpMenuItems = { MainMidlet.texts[59], MainMidlet.texts[60],
		MainMidlet.texts[61] };
	private String[] wrappedLines; // hold the currently displayed message
	private boolean allowBack; // the back key closes the active dialog
	private boolean backPressed;
	/**
	 * targetScroll is the text width of the item being scrolled to and scrollStep a quarter of the
	 * gap from scrollOffset. scrollDirection is 1 for down, 2 for up and 0 when idle. scrollPixels
	 * runs from -10 up to 0 or from 10 down to 0 in steps of 2.
	 */
	private int targetScroll, scrollDirection, scrollStep, scrollPixels;
	/**
	 * Stack of parent menus and their focused rows, up to five levels: setMenu pushes with focus
	 * -1, and activateItem pops after back or after a choice in a leaf list.
	 */
	private String[][] menuHistory = new String[5][];
	private int[] menuHistoryIndex = new int[5];
	private int historyDepth, arrowDirection, scrollOffset;
	/**
	 * Written by keyPressed on the event thread and read by the loop thread, so every access holds
	 * the MainCanvas class lock.
	 */
	private static int pressedKeys; // keys pressed since the last check
	public static String resourceRoot = "";
	public static boolean leftHanded, hintsOn = true;
	/**
	 * One rating per selectable team, so the length of 16 is the team count used for wrapping.
	 * Shifted right by two, a rating sets the bar in drawProgressBar; for example 400 gives 100.
	 */
	private static final int[] teamRatings = { 400, 447, 497, 524, 565, 605, 651,
		679, 658, 701, 725, 761, 809, 844, 879, 905 };
	/**
	 * 150 and 160 mark a pending confirmation from the main menu and the pause menu. Accepting
	 * adds one, and updateMessage turns 151 into quitting and 161 into leaving the match.
	 */
	public static int dialogCode;
	/**
	 * Panel phase: 3 grows, 0 accepts input, 1 shrinks, and 2 means closed and ready for the
	 * deferred action. Team selection uses only 0 and 2.
	 */
	private int transitionState;
	private int panelWidth, panelHeight, targetWidth, targetHeight;
	public static Random random = new Random();
	/**
	 * heldKeys mirrors the keys currently down. keyState is the gameplay input, with the low four
	 * bits as direction and 0x20 as the fire flag.
	 */
	public static int heldKeys, keyState, pendingKeys;
	/**
	 * Control scheme: 1 follows held keys, 4 latches one direction per press, and 2 latches and
	 * combines the two axes into diagonals.
	 */
	public static int keyMode = 4, frameTick;

//@ END Front-end variables

//@ BEGIN Main functionality
	
public MainCanvas(MIDlet midlet) {
	// Makes this canvas current and loads the boot assets on the calling thread before the loop
	// thread starts, so the first update already finds screenState 80 and the logo image.
	MainCanvas.midlet = midlet;
	MainCanvas.display = Display.getDisplay(midlet);
	MainCanvas.display.setCurrent(this);
	setBacklight(true);
	// A value of 1 in the ms-skPos application property sets leftHanded, which mirrors the soft
	// key tips and the intro labels.
	String s = midlet.getAppProperty("ms-skPos");
	if (s != null)
		leftHanded = s.trim().equals("1");
	loadAssets();
	new Thread(this).start();
}

/**
 * Rebuilt on each use from the current texts entries, because activateItem matches items by
 * reference.
 */
private static final void initStartMenu() {
	startMenuItems = new String[3];
	startMenuItems[0] = MainMidlet.texts[19];
	startMenuItems[1] = MainMidlet.texts[20];
	startMenuItems[2] = MainMidlet.texts[21];
}

/**
 * Drops the splash image and replaces any previous scene before entering gameplay state 0. Callers
 * set up the GameScene teams or mode first.
 */
private final void startNewGame() {
	logoImage = null;
	stopSound();
	busy = false;
	gameScene = new GameScene(this);
	screenState = 0;
	playMusic(1, true); // game
}

/**
 * After settings load, a stored firstRun of true, or an empty store, shows the intro prompt at
 * state 91; otherwise the splash follows directly.
 */
private final void checkFirstRun() {
	if (firstRun) {
		fade = 0;
		screenState = 91;
	} else
		startSplash();
}

// shown on the first run: the soft keys choose whether music starts on or off
private final void drawIntro(Graphics g) {
	g.setColor(0x1A2A2A);
	g.fillRect(0, 0, 96, 65);
	// fade runs from 0 to 255, so repeating it in all three color bytes gives a gray that
	// brightens with the fade.
	g.setColor(fade | (fade << 8) | (fade << 16)); // grayscale
	drawText(g, MainMidlet.texts[24], 48, 28, Graphics.TOP | Graphics.HCENTER);
	// The two labels swap sides when leftHanded, so each still sits over the soft key that chooses
	// it.
	drawText(g, MainMidlet.texts[leftHanded ? 26 : 25], 1, 54, Graphics.TOP | Graphics.LEFT);
	drawText(g, MainMidlet.texts[leftHanded ? 25 : 26], 95, 54, Graphics.TOP | Graphics.RIGHT);
}

// fades the prompt in, then waits for a soft key
private final void updateIntro() {
	// fade in
	if (fade < 0xFF) {
		// Brightens by 8 per update. During the first 15 updates fade stays below 0x80 and keys
		// are discarded, so an early press can't pick a setting.
		fade += 8;
		if (fade >= 0xFF)
			fade = 0xFF;
		if (fade < 0x80) {
			clearKeys();
			return;
		}
	}
	// Mask 64 turns music on and 128 turns it off; either way startSplash saves the choice.
	if (consumeKey(64)) {
		musicOn = true;
		startSplash();
	} else if (consumeKey(128)) {
		musicOn = false;
		startSplash();
	}
}

/**
 * Shows the loading screen first, then reads game data from the res_0.bin root and the menu
 * sprites from res_1.bin. Every later loadResourceBytes call resolves against whichever root was
 * set last.
 */
private final void loadAssets() {
	requestRepaint();
	
	// initialize resources needed by the bootup logo screen
	setResourceRoot("/res_0.bin");
	GameScene.loadData();
	setResourceRoot("/res_1.bin");
	arrowImages = new SpriteSheet("arrows1.png").split(6, 6);
	menuImages = new SpriteSheet("menu.png").split(8, 8);
	tipImages = new SpriteSheet("tips.png").split(3);
	logoImage = new SpriteSheet("logo1.png");
	fade = animOffset = blinkCounter = 0;
	// Starts the boot logo sequence with fade and animOffset both zero, the state updateLogo
	// expects.
	screenState = 80;
	clearKeys();
}

// slides the first logo in and out, then the second one, then loads the settings
private final void updateLogo() {
	// fade 0 slides the image open, a negative fade counts 15 updates of pause, and fade 1 slides
	// it shut. A blinkCounter of 0 means the first logo, so the second logo then replays the same
	// steps before settings are loaded.
	if (fade == 0) {
		if (slideImage(logoImage, 0))
			fade = -15;
	} else if (fade == 1) {
		if (slideImage(logoImage, 1)) {
			if (blinkCounter == 0) {
				fade = animOffset = 0;
				logoImage = new SpriteSheet("logo2.png");
				blinkCounter = 1;
			} else {
				loadSettings(0);
				checkFirstRun();
			}
		}
	} else if (fade < 0) {
		if (++fade == 0) {
			// Closing starts from the full height; slideImage mode 1 subtracts its step from here
			// until it reaches zero.
			animOffset = logoImage.height;
			fade = 1;
		}
	}
}

private final void drawLogo(Graphics g) {
	g.setColor(0x1A2A2A);
	g.fillRect(0, 0, 96, 65);
	// Centers the image vertically; a 45 pixel high logo starts at row 10.
	drawSlidingImage(g, logoImage, (65 - logoImage.height) >> 1);
}

/**
 * firstRun is cleared before saving, so the intro prompt appears only until a choice has been made
 * once.
 */
private final void startSplash() {
	firstRun = false;
	clearAnimOffset();
	requestRepaint();
	saveSettings(0);
	setResourceRoot("/res_1.bin");
	loadSounds();
	logoImage = new SpriteSheet("splash1.png");
	fade = 1;
	playMusic(0, true); // menu/main theme
	clearKeys();
	screenState = 70;
}

// opens the splash image, any key skips it, then the main menu follows
private final void updateSplash() {
	// animOffset grows by 2 per update until half the image height, or any key skips ahead; either
	// way the main menu opens.
	if (fade == 1)
		animOffset += 2;
	if (animOffset >= logoImage.height>>1 || (fade == 1 && consumeAnyKey())) {
		animOffset = -1;
		fade = 3;
		returnToMainMenu();
	}
}

private final void drawSplash(Graphics g) {
	drawBackground(g);
	// fade stays 1 while this screen runs, so the image appears through the sliding draw in
	// drawBackground; the plain draw below needs fade 2 or more.
	if (fade >= 2)
		logoImage.draw(g, (96-logoImage.width)>>1, 1);
}

// home and away team selection screen
private final void startLevelSelect() {
	// Focus starts on the highest unlocked team; with unlockedLevel 3 the home team is index 2. If
	// that is team 0 and away is also 0, away moves to 1 so the pair can be played.
	GameScene.homeTeam = unlockedLevel - 1;
	if (GameScene.homeTeam == 0) {
		if (GameScene.awayTeam == 0)
			GameScene.awayTeam = 1;
	}
	focusRow = 0;
	screenState = 20;
	transitionState = 0;
}

// left/right change the focused row, up/down switch rows; fire starts the
// game, back returns to the main menu
private final void updateLevelSelect() {
	// updatePanel finds nothing to animate here, since this screen only uses transitionState 0 and
	// 2.
	updatePanel();
	// A closed state means a decision was made on the previous update, and allowBack picks between
	// returning to the menu and starting the match.
	if (transitionState == 2) {
		if (allowBack) { // back to the main menu
			animOffset = 0;
			transitionState = 2;
			setMenu(mainMenuItems, -2);
			screenState = 30;
			return;
		} else { // start the selected game
			requestRepaint();
			GameScene.setup(GameScene.homeTeam, GameScene.awayTeam);
			startNewGame();
		}
		return;
	}
	if (--moveTimer < 0)
		arrowDirection = 0;
	++blinkCounter;
	// Masks 4 and 8 step the focused team down or up, wrapping through all 16 teams. Resetting
	// blinkCounter stills the arrows and shows a locked name for 16 updates before it blinks.
	if (consumeKey(4)) {
		blinkCounter = 0;
		if (focusRow == 0) {
			if (--GameScene.homeTeam < 0)
				GameScene.homeTeam = teamRatings.length-1;
		} else if (--GameScene.awayTeam < 0)
			GameScene.awayTeam = teamRatings.length-1;			
		return;
	} else if (consumeKey(8)) {
		blinkCounter = 0;
		if (focusRow == 0) {
			if (++GameScene.homeTeam == teamRatings.length)
				GameScene.homeTeam = 0;
		} else if (++GameScene.awayTeam == teamRatings.length)
			GameScene.awayTeam = 0;
		return;
	} else if (consumeKey(1)) {
		focusRow ^= 1;
		arrowDirection = 1;
		moveTimer = 1;
		return;
	} else if (consumeKey(2)) {
		focusRow ^= 1;
		arrowDirection = 2;
		moveTimer = 1;
		return;
	} else if (consumeKey(32) || consumeKey(64)) {
		if (GameScene.homeTeam < unlockedLevel) {
			if (GameScene.homeTeam == GameScene.awayTeam)
				return;
			if (transitionState == 0) {
				allowBack = false;
				transitionState = 2;
			}
		}
	} else if (consumeKey(128)) {
		if (transitionState == 0) {
			allowBack = true;
			transitionState = 2;
		}
	}
}

private final void drawLevelSelect(Graphics g) {
	g.setColor(0);
	g.fillRect(0, 0, 96, 65);
	// Once a choice is made, only the black fill is drawn.
	if (transitionState != 0) {
		return;
	}
	g.setColor(0x2277CC);
	drawText(g, MainMidlet.texts[44], 48, 5, Graphics.TOP | Graphics.HCENTER);
	g.setColor(0xCC5533);
	drawText(g, MainMidlet.texts[45], 48, 33, Graphics.TOP | Graphics.HCENTER);
	g.setColor(0xFFFFFF);
	String s1 = MainMidlet.texts[28+GameScene.homeTeam];
	String s2 = MainMidlet.texts[28+GameScene.awayTeam];
	// Bit 16 of blinkCounter is set on counts 16 to 31 of every 32, so a locked home team
	// alternates with texts[49] in red.
	if (GameScene.homeTeam >= unlockedLevel && (blinkCounter & 16) != 0) {
		s1 = MainMidlet.texts[49];
		g.setColor(0xFF0000);
	}
	drawText(g, s1, 48, 14, Graphics.TOP | Graphics.HCENTER);
	g.setColor(0xFFFFFF);
	drawText(g, s2, 48, 42, Graphics.TOP | Graphics.HCENTER);
	int homeBar = teamRatings[GameScene.homeTeam] >> 2;
	int awayBar = teamRatings[GameScene.awayTeam] >> 2;
	drawProgressBar(g, homeBar, 24, 24);
	drawProgressBar(g, awayBar, 24, 52);
	// Arrows are centered in an 18 pixel band starting at row 14 or 42, beside whichever row has
	// focus.
	int homeArrowY = 14 + ((18-arrowImages[0].height)>>1);
	int awayArrowY = 42 + ((18-arrowImages[0].height)>>1);
	// After a change blinkCounter is small, so the arrows stay still for four updates and then
	// jitter by 0 to 3 pixels.
	int shift = blinkCounter>3 ? (blinkCounter&3) : 0;
	if (focusRow == 0) {
		arrowImages[1].drawClipped(g, 9-shift, homeArrowY);
		arrowImages[0].drawClipped(g, shift+96-9-arrowImages[0].width, homeArrowY);
	} else {
		arrowImages[1].drawClipped(g, 9-shift, awayArrowY);
		arrowImages[0].drawClipped(g, shift+96-9-arrowImages[0].width, awayArrowY);
	}
	// Both soft key tips are shown when the current pair can be started; otherwise only tip bit 1
	// is shown.
	drawArrows(g, (GameScene.homeTeam < unlockedLevel && GameScene.homeTeam != GameScene.awayTeam) ? 1|2 : 1);
}

private final void drawProgressBar(Graphics g, int value, int x, int y) {
	g.setColor(0x803131);
	g.fillRect(x, y, 48, 4);
	// Fixed-point scale where 250 fills the 48 pixel bar. For value 100: 102400/250 = 409, times
	// 100 and shifted right by 10 gives 39, and 48*39/100 = 18 pixels. The top rating, 905, gives
	// 226 and 43 pixels.
	int width = 48 * (((value << 10) / 250 * 100) >> 10) / 100;
	g.setColor(0xFFB100);
	g.fillRect(x, y, width, 4);
}

// leaves the game; with skipResult set no result message is shown
public final void endMatch(boolean skipResult) {
	// A fade of 100 makes updateResult skip the result message and go straight back to the menu.
	stopSound();
	clearAnimOffset();
	requestRepaint();
	setResourceRoot("/res_1.bin");
	fade = skipResult ? 100 : 0;
	screenState = 130;
}

// shows the match result after a game, then returns to the main menu
public final void updateResult() {
	// While the scene is neither 4 nor 6 and the result isn't skipped, fade steps through 0 (build
	// the message), 1 (show the result) and 2 (show an unlock). Otherwise statics are reset and
	// the main menu opens at once.
	if (GameScene.scene != 4 && GameScene.scene != 6 && fade != 100) {
		if (fade == 0) {
			GameScene.resetStatics();
			// Releases the scene and asks for garbage collection before the menu images load.
			gameScene = null;
			System.gc();
			returnToMainMenu();
			String summary = MainMidlet.formatText(3,
					new String[] {
						GameScene.formatThree(GameScene.scoreHome),
						GameScene.formatThree(GameScene.scoreAway) });
			fade = 1;
			// A draw shows texts[47] before the score. Otherwise the winner's name from
			// texts[28+team] fills format 46, and music 2 plays when home wins, 3 when it loses.
			if (GameScene.scoreHome == GameScene.scoreAway) {
				showMessage(
					MainMidlet.texts[47]+summary,
					null, false);
			} else {
				String s = MainMidlet.formatText(46,
					new String[] { MainMidlet.texts[ 28 +
					(GameScene.scoreHome > GameScene.scoreAway ?
					GameScene.homeTeam : GameScene.awayTeam) ] });
				showMessage(s + summary, null, false);
				playMusic(GameScene.scoreHome > GameScene.scoreAway ? 2 : 3, false);
			}
			// returnToMainMenu and showMessage both changed screenState, so it is set back to 130
			// to keep this method in charge.
			screenState = 130;
			return;
		}
		if (fade == 1 || fade == 2) {
			updatePanel();
			slideLogoAway();
			updateMessage();
			// Keys 32 and 64 are read here because showMessage got no choices, so updateMessage
			// leaves them alone.
			if ((consumeKey(32) || consumeKey(64)) && transitionState == 0) {
				transitionState = 1;
				if (fade == 1) {
					// A home win against a team at or above the unlocked level unlocks one more;
					// with unlockedLevel 3 and away team 4 it becomes 4.
					if (GameScene.scoreHome > GameScene.scoreAway && unlockedLevel <= GameScene.awayTeam) {
						// a new level is unlocked
						fade = 2;
						unlockedLevel++;
						return;
					}
				} else
					fade = 1;
			}
			// On closing, updateMessage has just switched to screen 30, so the unlock message
			// restores 130. With fade 2, the next confirm sets fade back to 1, and that close
			// saves settings and returns to the menu.
			if (transitionState == 2) {
				if (fade == 2) {
					showMessage(
						MainMidlet.formatText(
							48,
							new String[] { 
								MainMidlet.texts[28
								+ (unlockedLevel-1)]
							}),
						null,
						false);
					screenState = 130;
					return;
				}
				requestRepaint();
				saveSettings(0);
				returnToMainMenu();
				playMusic(0, true);
			}
		}
		return;
	}
	// Path for a skipped result, or for scene 4 or 6: reset and return to the menu with no
	// message.
	GameScene.awayCooldownBonus = 0;
	GameScene.resetStatics();
	gameScene = null;
	System.gc();
	returnToMainMenu();
	playMusic(0, true);
}

private final void drawResult(Graphics g) {
	// Nothing is drawn for fade 0 or 100, as on the first frame after endMatch, before
	// updateResult has built anything.
	if (fade != 0 && fade != 100) {
		drawBackground(g);
		drawMessage(g);
		if (transitionState == 0)
			drawArrows(g, 2);
	}
}

private final void returnToMainMenu() {
	requestRepaint();
	setResourceRoot("/res_1.bin");
	// Loads the splash image again as the logo behind the menus; setMenu then starts the panel
	// growing through setPanelTarget.
	logoImage = new SpriteSheet("splash1.png");
	transitionState = 2;
	setMenu(mainMenuItems, -2);
	screenState = 30;
}

private final void clearAnimOffset() {
	animOffset = 0;
}

private final void drawBackground(Graphics g) {
	g.setColor(0x1A2A2A); // the rest is just the logo background
	g.fillRect(0, 0, 96, 65);
	// no logo behind a message panel
	if (screenState == 50)
		return;
	// Drawn from row 1 and revealed according to animOffset.
	drawSlidingImage(g, logoImage, 1);
}

private final void slideLogoAway() {
	// Keeps opening the menu logo until it is fully shown, when animOffset becomes -1.
	if (animOffset != -1)
		slideImage(logoImage, 0);
}

// mode 0 opens the image, mode 1 closes it; true when done
private final boolean slideImage(SpriteSheet image, int mode) {
	// A step is a sixteenth of the height, at least 1. A 45 pixel image moves 2 per update and is
	// fully open after 11 updates, when animOffset reaches 22.
	int step = Math.max(1, image.height>>4);
	if (mode == 0) {
		animOffset += step;
		if (animOffset >= image.height>>1) {
			animOffset = -1;
			return true;
		}
	} else if (mode == 1) {
		if (animOffset == 0) {
			return true;
		} else {
			animOffset -= step;
			if (animOffset < 0)
				animOffset = 0;
		}
	}
	return false;
}

// draws the image line by line from both edges while it slides open
private final void drawSlidingImage(Graphics g, SpriteSheet image, int py) {
	// Each revealed line paints two one-pixel rows, one 2*line below the top and one about the
	// same distance above the bottom, so alternate rows fill in from both ends and interleave.
	if (animOffset != -1) {
		for (int line=0; line<animOffset; ++line) {
			g.setClip(0, py + ((line)<<1), 96, 1);
			image.draw(g, (96-image.width)>>1, py);
			g.setClip(0, py + ((image.height-((line)<<1)) + ((image.height&1)^1)), 96, 1);
			image.draw(g, (96-image.width)>>1, py);
		}
		// Restores the full-screen clip, which later drawing relies on.
		g.setClip(0, 0, 96, 65);
	} else
		image.draw(g, (96-image.width)>>1, py);
}

private final void drawMenu(Graphics g) {
	drawBackground(g); // draw background
	drawPanel(g, focusRow, items.length); // draw middle
	// The menu text area is centered on row 44 and follows the panel height as it grows.
	drawMenuItems(g, 44-(panelHeight>>1), 96, 25); // foreground
}

private final void drawText(Graphics g, String s, int x, int y, int a) {
	g.setFont(smallFont);
	g.drawString(s, x, y+0, a);
}

// wraps the text into a message panel; menu is shown again when it closes
// and back lets the back key close it
private final void showMessage(String s, String[] menu, boolean back) {
	// Lines wrap at 78 pixels so they fit inside the bordered panel. The height fits up to four 10
	// pixel lines plus a 15 pixel frame: 2 lines give 35, and anything over 4 lines gives 55.
	wrappedLines = wrapText(s, 78, smallFont);
	int height = 10*Math.min(wrappedLines.length, 4)+16-1;
	allowBack = back;
	choices = menu;
	scrollIndex = 0; // which line makes up the top shown
	setPanelTarget(96, height);
	// A message opened from the pause menu keeps the game behind it.
	if (screenState == 10)
		screenState = 12; // 12 message box on pause panel
	else
		screenState = 50; // 50 message box on top of logo
}

private final void updateMessage() {
	// While the panel animates, any key jumps to the end of the current animation instead of
	// acting.
	if (transitionState == 3 || transitionState == 1) {
		if (consumeAnyKey()) {
			if (transitionState == 3) {
				panelWidth = targetWidth;
				panelHeight = targetHeight;
				transitionState = 0;
			} else if (transitionState == 1) {
				panelHeight = 16;
				transitionState = 2;
			}
		}
		return;
	} else if (transitionState == 2) {
		// Accepted confirmations are carried out after the panel has closed; a declined one only
		// resets the code.
		if (dialogCode == 151) {
			dialogCode = 0;
			running = false;
			return;
		} else if (dialogCode == 161) {
			dialogCode = 0;
			endMatch(true);
			return;
		} else if (dialogCode == 150 || dialogCode == 160) {
			dialogCode = 0;
		}
		// Restores the menu the message came from, with its previous focus. A null choices leaves
		// the current items untouched.
		if (choices != null)
			setMenu(choices, focusRow);
		if (screenState == 12)
			screenState = 10;
		else
			screenState = 30;
		return;
	}
	if (--moveTimer < 0)
		arrowDirection = 0;
	// Without choices, only scrolling is handled here, and closing is left to the caller.
	if (choices != null) {
		if (dialogCode != 150 && dialogCode != 160) {
			// Key 32 always closes; otherwise back (128) closes when allowBack is set, and 64 when
			// it is not.
			if (consumeKey(32) || (allowBack ? consumeKey(128) : consumeKey(64))) {
				transitionState = 1;
				return;
			}
		} else {
			// In a confirmation, 32 or 64 accept by moving the code to 151 or 161, while 128
			// closes without accepting.
			if (consumeKey(32) || consumeKey(64)) {
				dialogCode++;
				transitionState = 1;
				return;
			} else if (consumeKey(128)) {
				transitionState = 1;
				return;
			}
		}
	}
	// Scrolling stops once the last four lines are shown; with 6 lines scrollIndex ranges from 0
	// to 2.
	if (consumeKey(2)) {
		if (scrollIndex < wrappedLines.length-4) {
			arrowDirection = 2;
			moveTimer = 1;
			++scrollIndex;
		}
	} else if (consumeKey(1)) {
		if (scrollIndex > 0) {
			arrowDirection = 1;
			moveTimer = 1;
			--scrollIndex;
		}
	}
}

private final void drawMessage(Graphics g) {
	// A scroll bar appears only with more than four lines; barTotal is the number of scroll
	// positions, 3 for 6 lines.
	drawPanel(g, 4<wrappedLines.length ? scrollIndex : -1, Math.max(1, wrappedLines.length-4+1)); // draw background
	g.setFont(smallFont);
	g.setColor(0xFFFFFF);
	// Text starts 8 pixels below the panel top, centered on row 27, and the clip keeps it inside
	// the border while the panel grows.
	int y = 27-(panelHeight>>1)+8;
	g.setClip(((96-panelWidth)>>1)+8, 27-(panelHeight>>1), panelWidth-16, panelHeight-8);
	// start at scrollIndex and draw up to four lines
	for (int j = scrollIndex, max = Math.min(wrappedLines.length, scrollIndex+4); j < max; ++j, y += 10) {
		g.drawString(wrappedLines[j], 48, y+0, Graphics.TOP | Graphics.HCENTER);
	}
	g.setClip(0, 0, 96, 65);
}

// starts growing the panel towards the given size
private final void setPanelTarget(int width, int height) {
	// Growth starts from the previous target width (at least 16) and a 16 pixel height;
	// transitionState 3 hands the animation to updatePanel.
	panelWidth = Math.max(targetWidth, 16);
	panelHeight = 16;
	targetWidth = width;
	targetHeight = height;
	transitionState = 3;
}

private final void updatePanel() {
	// step is an eighth of the target height. For a 25 high menu it is 3, so the height goes 16,
	// 19, 22, 25, and the width moves by 96/(25/3) = 12 per update.
	int step = Math.max(1, targetHeight>>3);
	if (transitionState == 3) {
		panelHeight += step;
		if (panelHeight > targetHeight)
			panelHeight = targetHeight;
		if (panelWidth < targetWidth) {
			panelWidth += targetWidth/(targetHeight/step);
			if (panelWidth > targetWidth)
				panelWidth = targetWidth;
		} else if (panelWidth > targetWidth) {
			panelWidth -= targetWidth/(targetHeight/step);
			if (panelWidth < targetWidth)
				panelWidth = targetWidth;
		}
		// Keys pressed during the animation are discarded once it finishes.
		if (panelHeight == targetHeight && panelWidth == targetWidth) {
			clearKeys();
			transitionState = 0;
		}
	} else if (transitionState == 1) {
		// Shrinking stops at the 16 pixel minimum, and state 2 lets the caller run its action.
		panelHeight -= step;
		if (panelHeight < 16) {
			panelHeight = 16;
			transitionState = 2;
		}
	}
}

private final void drawPanel(Graphics g, int barIndex, int barTotal) {
	int left = (96-panelWidth)>>1;
	// Panels center on row 32 for team selection, 27 for messages and results, and 44 for menus.
	int top = ((screenState==20 ? 32 : ((screenState == 50 || screenState == 12 || screenState == 130) ? 27 : 44)))-(panelHeight>>1);
	int right = left + panelWidth - 8;
	int bottom = top + panelHeight - 8;
	g.setColor(0x244848); // background
	if (screenState != 50 && screenState != 12 && screenState != 130) {
		// plain panel without a border
		g.fillRect(left+2, top+4, panelWidth-4, panelHeight-8);
		return;
	}
	// The bordered panel has 8 pixel sides built from four nested color bands, a tiled top edge,
	// and corner sprites 0, 2, 3 and 4 from menuImages.
	g.fillRect(left+8, top+8, panelWidth-16, panelHeight-16);
	if (panelHeight > 16) {
		g.setColor(0x1A2728);
		g.fillRect(left, top+8, 8, bottom-(top+8));
		g.fillRect(right, top+8, 8, bottom-(top+8));
		g.setColor(0x8CAEAD);
		g.fillRect(left+1, top+8, 6, bottom-(top+8));
		g.fillRect(right+1, top+8, 6, bottom-(top+8));
		g.setColor(0x636163);
		g.fillRect(left+2, top+8, 4, bottom-(top+8));
		g.fillRect(right+2, top+8, 4, bottom-(top+8));
		g.setColor(0x6C9090);
		g.fillRect(left+3, top+8, 2, bottom-(top+8));
		g.fillRect(right+3, top+8, 2, bottom-(top+8));
	}
	if (barIndex != -1) {
		// scroll bar
		int barHeight = ((panelHeight-8-2-16)<<8) / barTotal;
		g.setColor(0x21494A);
		g.fillRect(left+panelWidth-8+1, top+4+((barIndex*barHeight)>>8)+8, 6, Math.min(barHeight>>8, panelHeight-8-2-16)+2);
	}
	if (panelWidth > 16) {
		g.setColor(0x182429);
		g.fillRect(left+8, bottom, right-(left+8), 8);
		g.setColor(0x8CAEAD);
		g.fillRect(left+8, bottom+1, right-(left+8), 6);
		g.setColor(0x636163);
		g.fillRect(left+8, bottom+2, right-(left+8), 4);
		g.setColor(0x6C9090);
		g.fillRect(left+8, bottom+3, right-(left+8), 2);
		// The top edge is tiled every 8 pixels, with one last tile at right-8 so the edge meets
		// the corner.
		for (int i=left+8; i < right-8; i += 8)
			menuImages[1].drawClipped(g, i, top);
		menuImages[1].drawClipped(g, right-8, top);
	}
	if (panelHeight>16 && barIndex!=-1) {
		// Sprites 5 and 7 replace 6 and 8 while arrowDirection records a recent scroll up or down.
		menuImages[arrowDirection==1 ? 5 : 6].drawClipped(g, right, top+(8));
		menuImages[arrowDirection==2 ? 7 : 8].drawClipped(g, right, bottom-8);
	}
	menuImages[0].drawClipped(g, left, top); menuImages[2].drawClipped(g, right, top);
	menuImages[3].drawClipped(g, left, bottom); menuImages[4].drawClipped(g, right, bottom);
}

// focus: -1 opens a submenu, -2 resets the history, otherwise the focused row
private final void setMenu(String[] menu, int focus) {
	// Pushing saves the parent list and its focus. The starting focus of the on/off and key mode
	// lists points at the current setting, found by comparing texts references; hintsOn true
	// focuses index 1.
	if (focus == -1) {
		menuHistory[historyDepth] = items;
		menuHistoryIndex[historyDepth++] = focusRow;
		if (menu == onOffItems)
			focusRow = hintsOn ? 1 : 0;
		else if (menu == keyModeItems) {
			if (keyMode == 1)
				focusRow = 0;
			else if (keyMode == 4)
				focusRow = keyModeItems[0] == MainMidlet.texts[74] ? 0 : 1;
			else if (keyMode == 2) {
				if (keyModeItems[0] == MainMidlet.texts[75])
					focusRow = 0;
				else
					focusRow = keyModeItems[1] == MainMidlet.texts[75] ? 1 : 2;
			}
		} else
			focusRow = 0;
	} else if (focus == -2) {
		historyDepth = 0;
		focusRow = 0;
	} else
		focusRow = focus;
	items = menu;
	// Every non-empty menu shows one item; a neighbour is drawn only while it scrolls in.
	visibleCount = Math.min(items.length, 1);
	// The focused text width sets how far apart the two side arrows are drawn.
	scrollOffset = measureItem(focusRow);
	clearKeys();
	setPanelTarget(96, 25);
	scrollDirection = 0; // no scrolling is active
}

private final void drawMenuItems(Graphics g, int top, int width, int height) {
	// With one visible item, first is the focused row. During a scroll, one neighbour is added
	// above or below and shifted by scrollPixels, so the two texts slide together.
	int first = Math.max(0, focusRow - (visibleCount>>1));
	int last = first + visibleCount;
	if (last >= items.length) {
		last = items.length;
		if ((first = last - visibleCount) < 0)
			first = 0;
	}
	int scrollCorrectionY = 0;
	if (scrollDirection == 1) {
		if (visibleCount == 1 || (focusRow > (visibleCount>>1)-1 && focusRow < items.length - (visibleCount>>1) - 1)) {
			scrollCorrectionY = scrollPixels + 10;
			++last;
		}
	} else if (scrollDirection == 2) {
		if (visibleCount == 1 || (focusRow > (visibleCount>>1) && focusRow < items.length - (visibleCount>>1))) {
			scrollCorrectionY = scrollPixels;
			--first;
		}
	}
	int clipTop = top + 8;
	int maxHeight = panelHeight-16;
	int leftBase = ((96-width)>>1);
	int topBase = top+(((height>>1)-((visibleCount*10-1)>>1)));
	int drawY = topBase;
	// paints the arrows and text in one iteration
	g.setFont(smallFont);
	g.setClip(((96-panelWidth)>>1)+2, clipTop, panelWidth-4, maxHeight);
	for (int index = first; index < last; ++index) {
		if (index == focusRow) {
			g.setColor(scrollDirection == 0 ? 0xffffff : 0x6C9090);
			int leftBaseWidth = leftBase + (width>>1);
			int scrollBaseHeight = 0;
			// Vertically centers the side arrows on the focused text line.
			int drawYoff = (visibleCount>1 ? drawY : topBase)+scrollBaseHeight + 1 + ((arrowImages[1].height>>1)-4);
			if (visibleCount > 1) {
				if (scrollDirection == 1) {
					drawYoff += scrollPixels + 10 - scrollCorrectionY;
				} else if (scrollDirection == 2) {
					drawYoff += scrollPixels - 10 - scrollCorrectionY;
				}
			}
			if (transitionState == 0) {
				arrowImages[0].drawClipped(g, leftBaseWidth - (scrollOffset>>1) - arrowImages[1].width - 1, drawYoff);
				arrowImages[1].drawClipped(g, leftBaseWidth + (scrollOffset>>1) + 1, drawYoff);
			}
		} else {
			g.setColor(0x6C9090); 
		}
		// Neighbour indexes of -1 or items.length wrap to the other end, which gives the menus
		// their wrap-around scrolling.
		int actualIndex = index;
		if (visibleCount == 1) {
			if (actualIndex < 0) {
				actualIndex = items.length-1;
			}
			if (actualIndex > items.length-1) {
				actualIndex = 0;
			}
		}
		g.drawString(items[actualIndex], leftBase + (width>>1), drawY+0 - scrollCorrectionY,
			Graphics.TOP | Graphics.HCENTER);
		drawY += 10;
	}
	g.setClip(0, 0, 96, 65);
}

private final void updateMenu() {
	// A closed panel means a choice or back was made earlier, and activateItem now carries it out.
	if (transitionState == 2) { // choose and close or next panel
		activateItem();
		return;
	} else if (transitionState != 0) {
		if (consumeAnyKey()) {
			if (transitionState == 3) {
				panelWidth = targetWidth;
				panelHeight = targetHeight;
				transitionState = 0;
			} else if (transitionState == 1) {
				panelHeight = 16;
				transitionState = 2;
			}
		}
		return;
	}
	// A scroll runs five updates. scrollPixels moves by 2 and scrollOffset gains scrollStep, a
	// quarter of the width gap, each update; on the last one the offset snaps to targetScroll and
	// focus moves, wrapping at both ends.
	if (scrollDirection != 0) {
		if (scrollDirection == 2) {
			scrollPixels -= 2;
			scrollOffset += scrollStep;
			if (scrollPixels > 0)
				return;
			arrowDirection = 0;
			scrollOffset = targetScroll;
			if (--focusRow < 0)
				focusRow = items.length - 1;
			scrollPixels = 0;
			scrollDirection = 0;
			clearKeys();
		} else if (scrollDirection == 1) {
			scrollPixels += 2;
			scrollOffset += scrollStep;
			if (scrollPixels < 0)
				return;
			arrowDirection = 0;
			scrollOffset = targetScroll;
			if (++focusRow == items.length)
				focusRow = 0;
			scrollPixels = 0;
			scrollDirection = 0;
			clearKeys();
		}
	}
	// Up and down are ignored in one-item menus.
	if (consumeKey(1) && items.length>1) {
		if (focusRow-1 >= 0 || visibleCount == 1) {
			arrowDirection = 1; // up
			scrollDirection = 2;
			scrollPixels = 10;
			targetScroll = measureItem(focusRow-1);
			scrollStep = (targetScroll - scrollOffset)>>2;
		}
	} else if (consumeKey(2) && items.length>1) {
		if (focusRow+1 < items.length || visibleCount == 1) {
			arrowDirection = 2; // down
			scrollDirection = 1;
			scrollPixels = -10;
			targetScroll = measureItem(focusRow+1);
			scrollStep = (targetScroll - scrollOffset)>>2;
		}
	} else if (consumeKey(32) || consumeKey(64)) {
		String s = items[focusRow];
		// Toggle items change their own label in place and take effect at once without closing the
		// panel. Music restarts with theme 0 on the main menu and theme 1 otherwise.
		if (s == MainMidlet.texts[68]) {
			items[focusRow] = MainMidlet.texts[69];
			musicOn = false;
			scrollOffset = measureItem(focusRow);
			stopSound();
			return;
		} else if (s == MainMidlet.texts[69]) {
			items[focusRow] = MainMidlet.texts[68];
			musicOn = true;
			scrollOffset = measureItem(focusRow);
			if (screenState == 30)
				playMusic(0, true);
			else
				playMusic(1, true);
			return;
		} else if (s == MainMidlet.texts[70]) {
			items[focusRow] = MainMidlet.texts[71];
			soundOn = false;
			scrollOffset = measureItem(focusRow);
			return;
		} else if (s == MainMidlet.texts[71]) {
			items[focusRow] = MainMidlet.texts[70];
			soundOn = true;
			scrollOffset = measureItem(focusRow);
			vibrate(200);
			return;
		} else {
			activateItem();
			return;
		}
	} else if (consumeKey(128)) {
		// Back works only inside a submenu or on the pause menu; the top main menu ignores it.
		if (historyDepth > 0 || items == optionsMenuItems) {
			backPressed = true;
			if (items == optionsMenuItems) {
				transitionState = 1;
				return;
			} else
				activateItem();
		}
	}
}

/**
 * Wraps the same way the scroll does, so index -1 measures the last item.
 */
private final int measureItem(int index) {
	if (index < 0)
		index = items.length-1;
	else if (index > items.length-1)
		index = 0;
	char[] text = items[index].toCharArray();
	return smallFont.charsWidth(text, 0, text.length);
}

private final void activateItem() {
	// A back press either resumes the game from the pause menu or reopens the parent menu with its
	// saved focus.
	if (backPressed) {
		backPressed = false;
		if (items == optionsMenuItems) {
			busy = false;
			if (screenState == 10)
				screenState = 0;
			else
				screenState = 1;
		} else {
			setMenu(menuHistory[--historyDepth], menuHistoryIndex[historyDepth]);
		}
		return;
	}
	// Items are compared by reference against texts entries, so menus must hold those exact String
	// objects, not copies.
	String s = items[focusRow];
	if (items == mainMenuItems) {
		if (s == MainMidlet.texts[10]) {
			initStartMenu();
			setMenu(startMenuItems, -1);
			return;
		} else if (s == MainMidlet.texts[12]) {
			buildSettingsMenu();
			setMenu(settingsMenuItems, -1);
			return;
		} else if (s == MainMidlet.texts[11]) {
			setMenu(helpMenuItems, -1);
			return;
		} else if (s == MainMidlet.texts[13]){
			// Actions that leave the panel run in two passes: the first call starts the close
			// animation, and updateMenu calls again once transitionState reaches 2.
			if (transitionState == 0) {
				transitionState = 1;
				return;
			}
			// The version text falls back to "?" when the property is missing.
			String v = midlet.getAppProperty("MIDlet-Version");
			v = (v != null) ? v.trim() : "?";
			showMessage(MainMidlet.formatText(83, new String[]{v}), mainMenuItems, true);
			return;
		} else if (s == MainMidlet.texts[14]){
			if (transitionState == 0) {
				transitionState = 1;
				return;
			}
			dialogCode = 150;
			showMessage(MainMidlet.texts[15], mainMenuItems, true);
			return;
		}
	} else if (items == settingsMenuItems) {
		if (s == MainMidlet.texts[76]) {
			setMenu(onOffItems, -1);
			return;
		} else if (s == MainMidlet.texts[72]) {
			setMenu(keyModeItems, -1);
			return;
		}
	} else if (items == onOffItems) {
		if (s == MainMidlet.texts[77])
			hintsOn = false;
		else if (s == MainMidlet.texts[78])
			hintsOn = true;
		backPressed = false;
		// After a choice, the parent menu returns with its saved focus.
		setMenu(menuHistory[--historyDepth], menuHistoryIndex[historyDepth]);
		return;
	} else if (items == keyModeItems) {
		if (s == MainMidlet.texts[73]) {
			keyMode = 1;
		} else if (s == MainMidlet.texts[74]) {
			keyMode = 4;
		} else if (s == MainMidlet.texts[75]) {
			keyMode = 2;
		} else if (s == MainMidlet.texts[23]) {
			if (transitionState == 0) {
				transitionState = 1;
				return;
			}
			String out = "";
			out += MainMidlet.formatText(64, keyDigits);
			out += MainMidlet.formatText(65, arrowKeys);
			showMessage(out, keyModeItems, true);
			return;
		}
		backPressed = false;
		setMenu(menuHistory[--historyDepth], menuHistoryIndex[historyDepth]);
		return;
	} else if (items == helpMenuItems) {
		if (transitionState == 0) {
			transitionState = 1;
			return;
		}
		if (s == MainMidlet.texts[59]) {
			String out = MainMidlet.formatText(62, fireKeys);
			out += MainMidlet.formatText(64, keyDigits);
			out += MainMidlet.formatText(65, arrowKeys);
			showMessage(out, helpMenuItems, true);
			return;
		} else if (s == MainMidlet.texts[60]) {
			showMessage(MainMidlet.texts[67], helpMenuItems, true);
			return;
		} else if (s == MainMidlet.texts[61]) {
			showMessage(MainMidlet.texts[66], helpMenuItems, true);
			return;
		}
	} else if (items == startMenuItems) {
		if (transitionState == 0) {
			transitionState = 1;
			return;
		}
		if (s == MainMidlet.texts[20]) {
			requestRepaint();
			GameScene.setupTraining();
			startNewGame();
			return;
		} else if (s == MainMidlet.texts[21]) {
			requestRepaint();
			GameScene.setupDemo();
			startNewGame();
			return;
		} else if (s == MainMidlet.texts[19]){
			startLevelSelect();
			return;
		}
	} else if (items == optionsMenuItems) {
		if (s == MainMidlet.texts[22]) {
			if (transitionState == 0) {
				transitionState = 1;
				return;
			}
			// Sets backPressed while the panel stays closed, so the next updateMenu call runs the
			// back branch above.
			backPressed = true;
			return; // this will take you right back to the game
		} else if (s == MainMidlet.texts[12]) {
			buildSettingsMenu();
			setMenu(settingsMenuItems, -1);
			return;
		} else if (s == MainMidlet.texts[11]) {
			setMenu(helpMenuItems, -1);
			return;
		} else if (s == MainMidlet.texts[16]){
			if (transitionState == 0) {
				transitionState = 1;
				return;
			}
			// Accepting this confirmation leads to endMatch(true) through dialogCode 161.
			dialogCode = 160;
			showMessage(MainMidlet.texts[15], optionsMenuItems, true);
		}
	}
}

/**
 * The loop counts the set bits 0 to 2 of the mask 6, which is always 2. So the key mode list holds
 * three entries and the settings menu four: music, sound, key mode and texts[76].
 */
private final void buildSettingsMenu() {
	int i = 0; // counts how many key modes are enabled
	for (int j = 0; j < 3; ++j) {
		if((6&(1<<j)) != 0)
			++i;
	}
	if (i > 1) {
		keyModeItems = new String[1 + i];
		keyModeItems[0] = MainMidlet.texts[74];
		keyModeItems[1] = MainMidlet.texts[75];
		keyModeItems[2] = MainMidlet.texts[23];
	}
	int j = 1; // music
	j += 1; // sound effects
	j += 1; // on/off setting
	if (i > 1) j += 1; // key mode
	settingsMenuItems = new String[j];
	j = 0; // build the menu in proper order
	// Music and sound labels show their current state; updateMenu flips them by reference.
	settingsMenuItems[j++] = musicOn ? MainMidlet.texts[68] : MainMidlet.texts[69];
	settingsMenuItems[j++] = soundOn ? MainMidlet.texts[70] : MainMidlet.texts[71];
	if(i > 1)
		settingsMenuItems[j++] = MainMidlet.texts[72];
	settingsMenuItems[j] = MainMidlet.texts[76];
}

/**
 * Builds the pause menu fresh and clears the menu history; updateFrame then switches to state 10.
 */
private final void openOptionsMenu() {
	optionsMenuItems = new String[4];
	optionsMenuItems[0] = MainMidlet.texts[22];
	optionsMenuItems[1] = MainMidlet.texts[12];
	optionsMenuItems[2] = MainMidlet.texts[11];
	optionsMenuItems[3] = MainMidlet.texts[16];
	setPanelTarget(96, 25);
	setMenu(optionsMenuItems, -2);
}

private final void drawArrows(Graphics g, int arrows) {
	// Tips sit in the bottom corners. Bit 1 draws tip 1 on the right and bit 2 draws tip 0 on the
	// left, swapped when leftHanded; bit 4 draws tip 2 above the right tip, moving 0 to 3 pixels
	// in steps of four frames.
	int x = 96 - tipImages[0].width;
	int y = 65 - tipImages[0].height - 1;
	if ((arrows&1) != 0)
		tipImages[1].drawClipped(g, leftHanded ? 1 : x-1, y);
	if((arrows&2) != 0)
		tipImages[0].drawClipped(g, leftHanded ? x-1 : 1, y);
	if ((arrows&4) != 0) {
		y -= 9;
		tipImages[2].drawClipped(g, leftHanded ? 0 : x, y-3 + ((frame>>2)&3));
	}
}

private final void requestRepaint() {
	// Switching to state 100 and servicing the repaint at once shows the loading screen before a
	// blocking load; callers then set the next state themselves.
	screenState = 100;
	repaint();
	serviceRepaints();
}

public final void commandAction(Command c, Displayable d) { }

//@ BEGIN Graphics and support routines

public static final void drawOutlinedText(Graphics g, String s, int x, int y, int a) {
	g.setFont(smallFont);
	y += 0;
	// Four black copies offset by one pixel form an outline around the white text.
	g.setColor(0x000000);
	g.drawString(s, x, y-1, a);
	g.drawString(s, x-1, y, a);
	g.drawString(s, x+1, y, a);
	g.drawString(s, x, y+1, a);
	g.setColor(0xffffff);
	g.drawString(s, x, y, a);
}

public static final void setResourceRoot(String root) {
	resourceRoot = root;
}

/** Load byte array from JAR. */
public static final byte[] loadResourceBytes(String file) {
 	// Reads the resource at resourceRoot plus '/' plus the name, one byte at a time. A missing
 	// resource makes getResourceAsStream return null, the read then throws, and null is returned.
 	try {
		ByteArrayOutputStream ba = new ByteArrayOutputStream();
		InputStream i = midlet.getClass().getResourceAsStream(resourceRoot + '/' + file);
		for (int b; (b = i.read()) != -1; ) ba.write(b);
		i.close();
		return ba.toByteArray();
	} catch (Exception e) {
		return null;
	}
}

public final void loadSettings(int slot) {
	try {
		// Record ids start at 1, so slot 0 is stored in record 1.
		RecordStore rs = RecordStore.openRecordStore("SB2", true);
		if (rs.getNumRecords() > slot) {
			byte[] data = rs.getRecord(slot+1);
			ByteArrayInputStream buffer = new ByteArrayInputStream(data);
			DataInputStream dis = new DataInputStream(buffer);
			// Slot 0 holds 9 bytes: firstRun, musicOn, soundOn, keyMode as one byte, hintsOn, then
			// unlockedLevel as a 4-byte int.
			if (slot == 0) {
				firstRun = dis.readBoolean();
				musicOn = dis.readBoolean();
				soundOn = dis.readBoolean();
				keyMode = dis.readUnsignedByte();
				hintsOn = dis.readBoolean();
				unlockedLevel = dis.readInt();
			}
			dis.close();
			buffer.close();
		} else {
			firstRun = true; // nothing saved yet
		}
		rs.closeRecordStore();
	} catch(Exception e) {
	}
}

public static final boolean saveSettings(int slot) {
	try {
		RecordStore rs = RecordStore.openRecordStore("SB2", true);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(baos);
		if (slot == 0) {
			// order must match loadSettings
			out.writeBoolean(firstRun);
			out.writeBoolean(musicOn);
			out.writeBoolean(soundOn);
			out.writeByte(keyMode);
			out.writeBoolean(hintsOn);
			out.writeInt(unlockedLevel);
		}
		byte[] data = baos.toByteArray();
		out.close();
		baos.close();
		// A record is added when the store has none for this slot; in a new store the first added
		// record gets id 1, which matches loadSettings.
		if (rs.getNumRecords() <= slot) {
			rs.addRecord(data, 0, data.length);
		} else {
			rs.setRecord(slot+1, data, 0, data.length);
		}
		rs.closeRecordStore();
	} catch(Exception e) {
		return false;
	}
	return true;
}

//@ BEGIN My keypad and game loop routines
	
public static final String[] wrapText(String text, int maxWidth, Font font) {
	// Splits text into trimmed lines no wider than maxWidth. The inner loop extends a line one
	// wrap point at a time and stops at a newline; on overflow it falls back to the previous wrap
	// point, and a single piece wider than the limit is cut to its longest prefix that fits.
	Vector lines = new Vector();
	int beginIndex = 0;
	int finalIndex;
	int stringLength = text.length();
	String s = null;
	do {
		finalIndex = beginIndex;
		int index = text.indexOf('\n', finalIndex);
		do {
			int lastIndex = finalIndex;
			String previous = s;
			finalIndex = findWrapPoint(text, finalIndex);
			// A newline before the next wrap point ends the line there.
			if (index > -1 && index < finalIndex)
				finalIndex = index;
			s = text.substring(beginIndex, finalIndex).trim();
			if (font.stringWidth(s) > maxWidth) {
				// lastIndex equal to beginIndex means the overflowing piece was the first one on
				// the line, so there is no earlier wrap point to fall back to.
				if (lastIndex == beginIndex) {
					// a single word is too wide: cut it to fit
					for (int i = s.length()-1; i > 0; --i) {
						String cut = s.substring(0, i);
						if (font.stringWidth(cut) <= maxWidth) {
							finalIndex = lastIndex + i;
							s = cut;
							break;
						}
					}
				} else {
					finalIndex = lastIndex;
					s = previous;
				}
				break;
			}
			// The newline is skipped so the next line starts after it.
			if (finalIndex == index) {
				++finalIndex;
				break;
			}
		} while (finalIndex < stringLength);
		lines.addElement(s);
		beginIndex = finalIndex;
	} while (finalIndex < stringLength);
	String[] strings = new String[lines.size()];
	lines.copyInto(strings);
	return strings;
}

/**
 * Returns the index just after the next space, or the text length when no space follows. A wide
 * character ends a piece by itself, so such text can break after any character.
 */
private static final int findWrapPoint(String text, int index) {
	if (isWideChar(text.charAt(index)))
		return index+1;
	int last;
	for (; (last = text.indexOf(' ', index)) == 0; ++index) { }
	int end = last;
	if (last == -1) {
		end = text.length();
	} else
		++end;
	for (int j = index+1; j < end; ++j)
		if (isWideChar(text.charAt(j)))
			return j;
	return end;
}

// wide characters can be broken after any character
private static final boolean isWideChar(int c) {
	// The ranges cover the CJK blocks from 0x2E80 up to the Hangul syllables, the CJK
	// compatibility ideographs, and the fullwidth forms.
	return (c >= 0x2e80 && c < 0xac00) || (c >= 0xf900 && c < 0xfb00) || (c >= 0xff00 && c < 0xffe0);
}

public static final boolean isKeyHeld(int input) {
	return (heldKeys&input)!=0;
}

/**
 * Returns true if any requested bit is pending and then clears the whole mask, so one call also
 * swallows other pending presses; checks chained with || therefore test keys in priority order.
 */
public static final synchronized boolean consumeKey(int input) {
	if ((pressedKeys&input) != 0) {
		pressedKeys = 0;
		return true;
	} else
		return false;
}

public static final synchronized boolean consumeAnyKey() {
	if (pressedKeys != 0) {
		pressedKeys = 0;
		return true;
	} else
		return false;
}

public static final synchronized void clearKeys() {
	pressedKeys = 0;
}

/**
 * Clears the latched direction in the latched modes; mode 1 follows held keys and needs no
 * clearing.
 */
public static final void clearKeyDirection() {
	if (keyMode != 1)
		keyState &= ~0xf;
}

public final void keyPressed(int code) {
	// Every press is recorded in heldKeys and pressedKeys; only during gameplay (state 0) does it
	// also update keyState according to keyMode.
	int input = getKeyMask(code);
	heldKeys |= input;
	synchronized (MainCanvas.class) {
		pressedKeys |= input;
	}
	if (screenState == 0) {
		if (keyMode == 4) {
			// Mode 4 latches one direction, and pressing it again clears it. Masks 256 to 2048 map
			// to diagonal combinations; 256 gives 5, bits 1 and 4 together. The 0x20 bit survives
			// any change.
			int preserve = keyState&0x20;
			int direction = 0;
			switch (input) {
			case 1:
			case 2:
			case 4:
			case 8:
				direction = input;
				break;
			case 32:
				keyState |= 0x20;
				return;
			case 256:
				direction = 5;
				break;
			case 512:
				direction = 9;
				break;
			case 1024:
				direction = 6;
				break;
			case 2048:
				direction = 10;
				break;
			}
			if (direction != 0) {
				if ((keyState&0xF) == direction) // pressed again: stop
					keyState = preserve;
				else
					keyState = direction|preserve;
			} else
				keyState |= preserve;
		} else if (keyMode == 2) {
			// a direction on the other axis is combined into a diagonal
			int preserve = keyState&0x20;
			// In mode 2, a press on the other axis adds to the current direction, the same one
			// clears it, and anything else replaces it. With 4 held, pressing 1 gives 5, and
			// pressing 4 next gives 4 again.
			int actual = keyState&0xF;
			switch (input) {
			case 1:
				if (actual == 4 || actual == 8)
					keyState |= 1;
				else if (actual == 1)
					keyState &= ~1;
				else
					keyState = 1;
				break;
			case 2:
				if (actual == 4 || actual == 8)
					keyState |= 2;
				else if (actual == 2)
					keyState &= ~2;
				else
					keyState = 2;
				break;
			case 4:
				if (actual == 1 || actual == 2)
					keyState |= 4;
				else if (actual == 4)
					keyState &= ~4;
				else
					keyState = 4;
				break;
			case 8:
				if (actual == 1 || actual == 2)
					keyState |= 8;
				else if (actual == 8)
					keyState &= ~8;
				else
					keyState = 8;
				break;
			case 32:
				keyState |= 0x20;
				return;
			}
			keyState |= preserve;
		} else {
			// Mode 1 copies the held keys directly.
			keyState = heldKeys;
		}
	}
}

public final void keyReleased(int code) {
	int input = getKeyMask(code);
	// Releases change keyState only in mode 1 and for the 0x20 bit, so latched directions stay set
	// after their key is lifted.
	heldKeys &= ~input;
	if (screenState == 0) { // gameplay
		if (keyMode != 1) {
			if (input == 32)
				keyState &= ~0x20;
		} else
			keyState = heldKeys;
	}
}

private final void updateFrame() {
	if (waiting)
		waiting = !isSupported();
	switch (screenState) {
	case 0: // gameplay
		// A pending 128, or busy, pauses into the options menu instead of updating. consumeKey
		// runs first, so that press is used up either way.
		if (!consumeKey(128) && !busy) {
			gameScene.update();
			break;
		}
		openOptionsMenu(); // about to pause
		screenState = 10;
		return;
	// State 3 advances the scene without reading input, while paint blinks texts[80] over it.
	case 3: gameScene.update(); break;
	case 10: updatePanel(); updateMenu(); break;
	case 12: updatePanel(); updateMessage(); break;
	case 20: updateLevelSelect(); break;
	case 30: updatePanel(); slideLogoAway(); updateMenu(); break;
	case 50: updatePanel(); slideLogoAway(); updateMessage(); break;
	case 70: updateSplash(); break;
	case 80: updateLogo(); break;
	case 91: updateIntro(); break;
	// The interruption screen waits for any key, then returns to the saved state and resumes the
	// remembered music.
	case 120:
		if (consumeAnyKey()) {
			screenState = savedState;
			if (musicId != -1)
				playMusic(musicId, true);
		}
		break;
	case 130: updateResult(); break;
	}
	// frame drives the blinking and bobbing animations in paint and drawArrows.
	++frame;
}

public final void paint(Graphics g) {
	switch (screenState) {
	case 0:
		gameScene.paint(g);
		drawArrows(g, 4);
		break;
	case 3:
		gameScene.paint(g);
		if ((frame&16) != 0)
			drawOutlinedText(g, MainMidlet.texts[80], 48, 28, Graphics.TOP | Graphics.HCENTER);
		break;
	case 10:
		// Under a pause panel, the game frame is redrawn only while the panel animates.
		if (transitionState != 0)
			gameScene.paint(g);
		drawPanel(g, focusRow, items.length);
		drawMenuItems(g, 44-(panelHeight>>1), 96, 25);
		if (transitionState == 0)
			drawArrows(g, 1 | 2);
		break;
	case 12:
		if (transitionState != 0)
			gameScene.paint(g);
		drawMessage(g);
		if (transitionState == 0)
			drawArrows(g, dialogCode == 160 ? 1 | 2 : (allowBack ? 1 : 2));
		break;
	case 20: drawLevelSelect(g); break;
	case 30:
		drawMenu(g);
		if (transitionState == 0)
			drawArrows(g, (historyDepth > 0) ? 1 | 2 : 2); // go back or select
		break;
	case 50:
		drawBackground(g);
		drawMessage(g);
		if (transitionState == 0)
			drawArrows(g, dialogCode == 150 ? 1 | 2 : (allowBack ? 1 : 2));
		break;
	case 70: drawSplash(g); break;
	case 80: drawLogo(g); break;
	case 91: drawIntro(g); break; // first run intro
	case 100:
		g.setColor(0x1A2A2A);
		g.fillRect(0, 0, 96, 65);
		// The loading screen keeps the logo only when it was fully shown.
		if (logoImage != null && animOffset == -1)
			logoImage.draw(g, (96-logoImage.width)>>1, 1);
		drawOutlinedText(g, MainMidlet.texts[79], 48, 41, Graphics.TOP | Graphics.HCENTER);
		break;
	case 120:
		g.setColor(0x1A2A2A);
		g.fillRect(0, 0, 96, 65);
		drawOutlinedText(g, MainMidlet.texts[80], 48, 28, Graphics.TOP | Graphics.HCENTER);
		break;
	case 130: drawResult(g); break;
	}
}

/**
 * The main game loop. Here we update and draw the game elements and
 * slow down the game if processing was too fast.
 */
public final void run() {
	// Each pass is padded to 60 ms, about 16 updates a second; slower passes run back to back.
	long start, elapsed;
	running = true;
	while (running) {
		start = System.currentTimeMillis();
		try {
			// An interruption flagged elsewhere parks the game on state 120 and remembers the
			// state to return to.
			if (restartRequested) {
				restartRequested = false;
				stopSound();
				clearKeys();
				savedState = screenState;
				screenState = 120;
			}
			if (!suspended) {
				updateFrame();
				repaint();
				serviceRepaints();
			}

			elapsed = System.currentTimeMillis() - start;
			if (elapsed < 60L)
				Thread.sleep(60L - elapsed);
		} catch (Exception e) {
		}
	}
	// Once running is cleared, as after a confirmed quit, sound stops, settings are saved and the
	// MIDlet is destroyed from this thread.
	stopSound();

	saveSettings(0);
	((MainMidlet) midlet).destroyApp(true);
	midlet.notifyDestroyed();
}

//@ BEGIN number helper methods

public static final int randomInt(int n) {
	// The result lies in 0 to n-1; nextInt of -17 with n 5 gives -2, then 2. n must not be zero.
	return Math.abs(random.nextInt()%n);
}

//@ END number helper methods

} // End of MainCanvas class
