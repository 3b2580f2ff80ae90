/*
 * Drives the running MIDlet end to end through its key handlers, one test per task a user
 * performs, and checks screen states, menu item arrays and statics read through Device's
 * reflection helpers. The tests run in name order and depend on one another. Each starts from
 * where the previous one left off, usually the main menu, and job01 has to run first because it
 * sees the start-up state 80. Later tests see earlier results: unlockedLevel set by job07 is
 * checked again by job07b and job12, and the settings changed in job08 are the ones job12 reads
 * back. The helpers build on each other: step and choose call Device.press, and mainMenu,
 * levelSelect, startMatch and quitMatch are made from those.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** One test a job, in the order a user meets them, on one MIDlet running its own loop. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JobsTest {
	/**
	 * The one canvas Device.start returns; it is shared by every test and its loop keeps running
	 * between them.
	 */
	static MainCanvas canvas;

	@BeforeClass
	public static void startMidlet() throws Exception {
		canvas = Device.start();
	}

	/**
	 * Returns the MainMidlet.texts entry itself. assertSame and the != check in choose compare
	 * references, which works only because the menus hold these same String instances.
	 */
	static String text(int i) {
		return MainMidlet.texts[i];
	}

	static String[] texts(int... indices) {
		String[] out = new String[indices.length];
		for (int i = 0; i < indices.length; i++)
			out[i] = text(indices[i]);
		return out;
	}

	static Object field(String name) throws Exception {
		return Device.get(canvas, name);
	}

	/**
	 * The array behind the menu now on screen. Tests compare it by identity with named arrays such
	 * as mainMenuItems or keyModeItems.
	 */
	static String[] items() throws Exception {
		return (String[]) field("items");
	}

	static String focused() throws Exception {
		return items()[(Integer) field("focusRow")];
	}

	/**
	 * Joins the wrapped lines and puts a space after each one, so a one-line message text(15)
	 * reads back as text(15) + " ", as job12 expects.
	 */
	static String message() throws Exception {
		StringBuffer s = new StringBuffer();
		for (String line : (String[]) field("wrappedLines"))
			s.append(line).append(' ');
		return s.toString();
	}

	/**
	 * Waits for scrollDirection to return to 0 so the next focused() call reads the row the menu
	 * has settled on, not one it is still scrolling past.
	 */
	static void step(int key) throws Exception {
		Device.press(key);
		Device.waitFor(() -> (Integer) field("scrollDirection") == 0, 3000);
	}

	/** Moves the focus down to the item with this text and fires on it. */
	static void choose(int item) throws Exception {
		// The loop is capped at six moves because the focus wraps: job02 shows that UP from the
		// first item reaches the last. Without the cap an item missing from the menu would loop
		// forever; with it the test fails.
		for (int i = 0; focused() != text(item); i++) {
			assertTrue(text(item) + " not in the menu", i < 6);
			step(Device.DOWN);
		}
		Device.press(Device.FIRE);
	}

	/**
	 * State 30 also shows other menus (job08 reaches keyModeItems in state 30), so the items array
	 * is checked as well. transitionState must be 0 so the next press is not lost while a panel is
	 * moving.
	 */
	static void mainMenu() throws Exception {
		Device.waitFor(() -> MainCanvas.screenState == 30 && items() == field("mainMenuItems")
				&& (Integer) field("transitionState") == 0, 10000);
	}

	static void levelSelect() throws Exception {
		mainMenu();
		// text(10) and then text(19) are the first entries of the main menu and of its submenu.
		choose(10);
		choose(19);
		Device.waitFor(() -> MainCanvas.screenState == 20, 5000);
	}

	static GameScene startMatch(int home, int away) throws Exception {
		levelSelect();
		// The team statics are set directly rather than stepped with LEFT and RIGHT, so any pair
		// can be started in a single FIRE.
		GameScene.homeTeam = home;
		GameScene.awayTeam = away;
		Device.press(Device.FIRE);
		Device.waitFor(() -> MainCanvas.screenState == 0 && field("gameScene") != null, 5000);
		// Returns only after GameScene state bit 128 has cleared. RulesTest.play uses the same
		// point as the start of live play.
		Device.waitFor(() -> !GameScene.hasState(128), 15000);
		return (GameScene) field("gameScene");
	}

	static void quitMatch() throws Exception {
		// SOFT_RIGHT opens state 10, the menu whose items job06 shows as texts 22, 12, 11, 16.
		// text(16) asks for confirmation in state 12, and FIRE confirms.
		Device.press(Device.SOFT_RIGHT);
		Device.waitFor(() -> MainCanvas.screenState == 10, 3000);
		choose(16);
		Device.waitFor(() -> MainCanvas.screenState == 12, 3000);
		Device.press(Device.FIRE);
		mainMenu();
	}

	/** Runs the clock out: the match ends after the second half and waits for a key. */
	static void endMatch(GameScene scene) throws Exception {
		// timeLeft is private, so it is set through reflection. With period already at 1 and a
		// single tick left, the next clock tick ends the second half instead of starting one.
		scene.period = 1;
		Device.set(scene, "timeLeft", 1);
		Device.waitFor(() -> MainCanvas.screenState == 3, 20000);
	}

	@Test
	public void job01StartShowsLogosMusicPromptSplashAndMenu() throws Exception {
		// Start-up state 80 can be seen only by the first test, before anything else has run.
		assertEquals(80, MainCanvas.screenState);
		Device.waitFor(() -> MainCanvas.screenState == 91 && (Integer) field("fade") == 0xFF, 15000);
		// SOFT_LEFT answers the prompt shown once the fade reaches 0xFF, and musicOn comes out
		// true. The screen then passes through state 70 on its way to the menu.
		Device.press(Device.SOFT_LEFT);
		Device.waitFor(() -> MainCanvas.screenState == 70, 3000);
		mainMenu();
		assertTrue(MainCanvas.musicOn);
		assertArrayEquals(texts(10, 11, 12, 13, 14), items());
	}

	@Test
	public void job02MainMenuCyclesAndOpensTheStartSubmenu() throws Exception {
		mainMenu();
		step(Device.DOWN);
		assertSame(text(11), focused());
		step(Device.UP);
		// Two UPs from text(11) land on text(14), the last item, which shows that the focus wraps.
		step(Device.UP);
		assertSame(text(14), focused());
		step(Device.DOWN);
		// On text(10), SOFT_LEFT opens its submenu just as FIRE would.
		Device.press(Device.SOFT_LEFT);
		assertArrayEquals(texts(19, 20, 21), items());
		Device.press(Device.SOFT_RIGHT);
		mainMenu();
	}

	@Test
	public void job03LevelSelectRefusesLockedAndSameTeamsThenPlays() throws Exception {
		levelSelect();
		assertEquals(0, GameScene.homeTeam);
		assertEquals(1, GameScene.awayTeam);
		// LEFT from team 0 wraps to 15. The sleep gives a refused start time to show, since there
		// is no state change to wait for.
		Device.press(Device.LEFT);
		assertEquals(15, GameScene.homeTeam);
		Device.press(Device.FIRE);
		Thread.sleep(300);
		assertEquals("a locked home team cannot start", 20, MainCanvas.screenState);
		// RIGHT takes home back to 0, DOWN moves the selector to the away side, and LEFT takes
		// away from 1 to 0, so both sides hold the same team.
		Device.press(Device.RIGHT);
		Device.press(Device.DOWN);
		Device.press(Device.LEFT);
		assertEquals(0, GameScene.awayTeam);
		Device.press(Device.FIRE);
		Thread.sleep(300);
		assertEquals("the same team on both sides cannot start", 20, MainCanvas.screenState);
		// A second LEFT wraps away from 0 to 15. The match then starts even though home team 15
		// was refused, so the lock applies only to the home side.
		Device.press(Device.LEFT);
		Device.press(Device.FIRE);
		Device.waitFor(() -> MainCanvas.screenState == 0, 5000);
		assertEquals(0, GameScene.scene);
		assertEquals(0, GameScene.homeTeam);
		assertEquals(15, GameScene.awayTeam);
		quitMatch();
	}

	@Test
	public void job04TrainingAndDemoRunTheirMatchesWithoutAResult() throws Exception {
		mainMenu();
		choose(10);
		choose(20);
		Device.waitFor(() -> MainCanvas.screenState == 0 && GameScene.scene == 6, 5000);
		GameScene training = (GameScene) field("gameScene");
		// In the training scene (6), all of players 9 to 17 carry flag 128.
		for (int i = 9; i < 18; i++)
			assertTrue(training.players[i].hasFlag(128));
		quitMatch();
		choose(10);
		choose(21);
		Device.waitFor(() -> MainCanvas.screenState == 0 && GameScene.scene == 4, 5000);
		// The demo scene (4) runs with state bits 1 and 2 set.
		assertTrue(GameScene.hasState(1) && GameScene.hasState(2));
		Object lastMessage = field("wrappedLines");
		endMatch((GameScene) field("gameScene"));
		Device.press(Device.FIRE);
		mainMenu();
		// After the demo, FIRE goes straight back to the menu and wrappedLines is still the same
		// object, so no result message was built.
		assertSame(lastMessage, field("wrappedLines"));
	}

	@Test
	public void job05MatchMovesThePlayerAndRunsThroughBothHalves() throws Exception {
		GameScene scene = startMatch(0, 1);
		Device.press(Device.UP);
		Device.waitFor(() -> GameScene.homeSelected.animId == 0 && GameScene.homeSelected.velY < 0, 5000);
		Device.press(Device.DOWN);
		Device.waitFor(() -> GameScene.homeSelected.animId == 4 && GameScene.homeSelected.velY > 0, 5000);
		Device.press(Device.DOWN);
		// The side is recorded before half time so the change of ends can be checked afterwards.
		int side = scene.players[0].side;
		Device.set(scene, "timeLeft", 1);
		Device.waitFor(() -> scene.period == 1, 5000);
		assertSame(text(1), ((String[]) Device.get(scene, "messageLines"))[0]);
		assertNotEquals("teams change ends at half time", side, scene.players[0].side);
		// The second half is cut short only once play has restarted, that is after bit 128 clears.
		Device.waitFor(() -> !GameScene.hasState(128), 15000);
		Device.set(scene, "timeLeft", 1);
		Device.waitFor(() -> MainCanvas.screenState == 3, 20000);
		assertEquals(2, scene.period);
		// Setting both scores to zero makes the result a draw, which is why text(47) is expected
		// below, as in job07b. The six-second wait gives a new launch (state bit 32) time to
		// appear if full time failed to stop one.
		GameScene.scoreHome = GameScene.scoreAway = 0;
		Thread.sleep(6000);
		assertFalse("no new launch after full time", GameScene.hasState(32));
		Device.press(Device.FIRE);
		Device.waitFor(() -> MainCanvas.screenState == 130 && message().startsWith(text(47)), 5000);
		Device.press(Device.FIRE);
		mainMenu();
	}

	@Test
	public void job06PauseMenuResumesOpensSettingsAndHelpAndQuits() throws Exception {
		startMatch(0, 1);
		Device.press(Device.SOFT_RIGHT);
		Device.waitFor(() -> MainCanvas.screenState == 10, 3000);
		assertArrayEquals(texts(22, 12, 11, 16), items());
		Device.press(Device.FIRE);
		Device.waitFor(() -> MainCanvas.screenState == 0, 3000);
		// busy must be clear again after resuming from the pause menu.
		assertFalse(MainCanvas.busy);
		Device.press(Device.SOFT_RIGHT);
		Device.waitFor(() -> MainCanvas.screenState == 10, 3000);
		choose(12);
		assertSame(field("settingsMenuItems"), items());
		Device.press(Device.SOFT_RIGHT);
		choose(11);
		assertArrayEquals(texts(59, 60, 61), items());
		Device.press(Device.SOFT_RIGHT);
		choose(16);
		Device.waitFor(() -> MainCanvas.screenState == 12, 3000);
		Device.press(Device.SOFT_RIGHT);
		Device.waitFor(() -> MainCanvas.screenState == 10, 3000);
		// SOFT_RIGHT in the state-12 confirmation returns to the pause menu, and that menu's array
		// is optionsMenuItems.
		assertSame(field("optionsMenuItems"), items());
		choose(16);
		Device.waitFor(() -> MainCanvas.screenState == 12, 3000);
		Device.press(Device.FIRE);
		mainMenu();
		assertNull(field("gameScene"));
	}

	@Test
	public void job07WinShowsTheScoreAndUnlocksTheNextTeam() throws Exception {
		GameScene scene = startMatch(0, 1);
		endMatch(scene);
		// The scores are set after full time but before FIRE, so the result screen uses them. 12
		// and 4 show as "012 - 004", each padded to three digits.
		GameScene.scoreHome = 12;
		GameScene.scoreAway = 4;
		Device.press(Device.FIRE);
		Device.waitFor(() -> MainCanvas.screenState == 130 && field("wrappedLines") != null, 5000);
		assertTrue(message(), message().startsWith(text(28) + " win! 012 - 004"));
		Device.press(Device.FIRE);
		Device.waitFor(() -> message().startsWith(text(29)), 5000);
		// The win over team 1 leaves unlockedLevel at 2. job07b and job12 then check that it stays
		// there.
		assertEquals(2, Device.get(MainCanvas.class, "unlockedLevel"));
		Device.press(Device.FIRE);
		mainMenu();
	}

	@Test
	public void job07bDrawGivesNoWinnerAndUnlocksNothing() throws Exception {
		GameScene scene = startMatch(0, 2);
		endMatch(scene);
		GameScene.scoreHome = GameScene.scoreAway = 6;
		Device.press(Device.FIRE);
		Device.waitFor(() -> MainCanvas.screenState == 130 && message().startsWith(text(47)), 5000);
		Device.press(Device.FIRE);
		mainMenu();
		assertEquals(2, Device.get(MainCanvas.class, "unlockedLevel"));
	}

	@Test
	public void job08SettingsChangeMusicSoundKeyModeAndHints() throws Exception {
		mainMenu();
		choose(12);
		assertArrayEquals(texts(68, 70, 72, 76), items());
		// FIRE on the first settings item turns music off, which clears GameCanvas.current.
		// Pressing FIRE again restarts the menu tune, musicId 0.
		Device.press(Device.FIRE);
		assertFalse(MainCanvas.musicOn);
		assertNull("the menu music stops", Device.get(GameCanvas.class, "current"));
		Device.press(Device.FIRE);
		assertTrue(MainCanvas.musicOn);
		assertEquals("the menu music plays again", 0, MainCanvas.musicId);
		choose(70);
		assertFalse(MainCanvas.soundOn);
		choose(72);
		// The key-mode submenu opens with the focus on the current mode, text(74) at first and
		// text(75) once it has been chosen.
		assertSame(text(74), focused());
		choose(75);
		assertEquals(2, MainCanvas.keyMode);
		choose(72);
		assertSame(text(75), focused());
		choose(23);
		// Only the first nine characters of text(64) are compared; the message beginning is all
		// the test requires to match.
		Device.waitFor(() -> MainCanvas.screenState == 50 && message().startsWith(text(64).substring(0, 9)), 5000);
		Device.press(Device.SOFT_RIGHT);
		Device.waitFor(() -> MainCanvas.screenState == 30 && items() == field("keyModeItems"), 5000);
		Device.press(Device.SOFT_RIGHT);
		choose(76);
		// The hints submenu likewise opens on the current choice, text(78), and text(77) turns
		// hints off.
		assertSame(text(78), focused());
		choose(77);
		assertFalse(MainCanvas.hintsOn);
		Device.press(Device.SOFT_RIGHT);
		mainMenu();
	}

	@Test
	public void job09HelpShowsControlsRulesAndTokens() throws Exception {
		mainMenu();
		choose(11);
		choose(59);
		Device.waitFor(() -> MainCanvas.screenState == 50 && (Integer) field("transitionState") == 0, 5000);
		// The controls help starts with the fire keys and lists the digit keys used for running.
		assertTrue(message(), message().startsWith("Fire 5 / 0: kick"));
		assertTrue(message(), message().contains("tap 2 8 4 6 to run, 1 3 7 9 to run diagonally"));
		Device.press(Device.DOWN);
		// DOWN on a message in state 50 scrolls it by one line.
		assertEquals("a long text scrolls", 1, field("scrollIndex"));
		Device.press(Device.SOFT_RIGHT);
		choose(60);
		Device.waitFor(() -> MainCanvas.screenState == 50, 5000);
		assertEquals(text(67) + " ", message());
		Device.press(Device.SOFT_RIGHT);
		choose(61);
		Device.waitFor(() -> MainCanvas.screenState == 50, 5000);
		assertEquals(text(66) + " ", message());
		Device.press(Device.SOFT_RIGHT);
		Device.waitFor(() -> MainCanvas.screenState == 30, 5000);
		Device.press(Device.SOFT_RIGHT);
		mainMenu();
	}

	@Test
	public void job10AboutShowsTheMidletVersion() throws Exception {
		mainMenu();
		choose(13);
		Device.waitFor(() -> MainCanvas.screenState == 50, 5000);
		// The version is the MIDlet-Version written into the JAD by Device.start.
		assertTrue(message(), message().contains("Version 1.0.0"));
		Device.press(Device.SOFT_RIGHT);
		mainMenu();
	}

	@Test
	public void job11HidingPausesAndShowingWaitsForAKey() throws Exception {
		startMatch(0, 1);
		// Showing another Displayable hides the canvas, which moves it to state 120 and stops the
		// sound.
		MainCanvas.display.setCurrent(new Form("call"));
		Device.waitFor(() -> MainCanvas.screenState == 120, 3000);
		assertNull("the sound stops", Device.get(GameCanvas.class, "current"));
		MainCanvas.display.setCurrent(canvas);
		Thread.sleep(500);
		// Once the canvas is shown again it stays in state 120 until a key is pressed. That key
		// leads to the pause menu, and a second FIRE resumes play.
		assertEquals(120, MainCanvas.screenState);
		Device.press(Device.FIRE);
		Device.waitFor(() -> MainCanvas.screenState == 10, 3000);
		Device.press(Device.FIRE);
		Device.waitFor(() -> MainCanvas.screenState == 0, 3000);
		quitMatch();
	}

	@Test
	public void job12ExitAsksThenSavesSettingsAndEnds() throws Exception {
		mainMenu();
		choose(14);
		Device.waitFor(() -> MainCanvas.screenState == 50, 5000);
		// The first time, the exit question is only looked at and then cancelled with SOFT_RIGHT.
		assertEquals(text(15) + " ", message());
		Device.press(Device.SOFT_RIGHT);
		mainMenu();
		choose(14);
		Device.press(Device.FIRE);
		Device.waitFor(() -> !canvas.running, 5000);
		Thread.sleep(500);
		// The statics are overwritten before loadSettings, so the asserted values can only come
		// from what the exit saved. That means sound and hints off and keyMode 2 from job08, and
		// unlockedLevel 2 from job07.
		MainCanvas.musicOn = MainCanvas.soundOn = MainCanvas.hintsOn = true;
		MainCanvas.keyMode = 4;
		canvas.loadSettings(0);
		assertFalse(MainCanvas.soundOn || MainCanvas.hintsOn);
		assertEquals(2, MainCanvas.keyMode);
		assertEquals(2, Device.get(MainCanvas.class, "unlockedLevel"));
	}
}
