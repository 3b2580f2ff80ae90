/*
 * Runs one match of a top-down ball game on a 96 by 56 pixel view. It loads the tile map and
 * sprite sheets and builds eighteen players, the ball, two medics and three pickups. It then
 * advances them once per frame through update and draws them through paint. A static setup method
 * must choose the scene and fill both formations, and loadData must fill the static tables, before
 * the constructor runs. stateFlags, the selected players, ballHolder, lastKicker and the scores
 * are public statics open to other classes. World positions are twice the map's pixel scale and
 * are halved for drawing and for the camera.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Players 0 to 8 form one side and 9 to 17 the other throughout: loops, formations, selection and
 * side swaps all split the players array at index 9.
 */
public final class GameScene {
	private MainCanvas canvas;
	/**
	 * Scene kind read by initScene, setMessage and the drawing code. setup sets 0, setupDemo sets
	 * 4 and setupTraining sets 6, while update and spawnItem also test for 1 and 5.
	 */
	public static int scene;
	/**
	 * Lines of the current message, shown one at a time by drawMessage; null means nothing is
	 * shown.
	 */
	private String[] messageLines;
	/**
	 * Only type 2 is drawn; setMessage(1, null) during an injury clears the lines instead.
	 */
	public int messageType;
	/**
	 * Digit glyphs for the scoreboard; drawText indexes them by character minus '0', so the font
	 * sheet must hold ten frames.
	 */
	private SpriteSheet[] digitSprites;
	private int digitWidth;
	private int digitHeight;
	private SpriteSheet[] tileSprites;
	/**
	 * Holds 20 columns by 36 rows stored row by row, so tile (column, row) sits at column + row *
	 * 20. setTile changes entries during play and drawTiles shows them on the next paint.
	 */
	private byte[] tileMap;
	/**
	 * Top-left of the view in map pixels, kept within 0..224 and 0..520 by followCamera;
	 * updateStoppage waits for cameraY to be exactly 260 before relaunching play.
	 */
	public int cameraX = 112;
	public int cameraY = 260;
	private static short[] skill1;
	private static short[] skill2;
	private static short[] skill3;
	private static short[] skill4;
	private static short[] skill5;
	private static short[] skill6;
	private static short[] skill7;
	private static short[] skill8;
	private static short[] skill9;
	private static short[] skill10;
	private static short[] skill11;
	private static short[] skill12;
	private static short[] skill13;
	private static short[] skill14;
	private static short[] skill15;
	/**
	 * Per-team stat rows indexed by team number 1 to 15, with slot 0 null; loadFormations reads 32
	 * values from a row, eight for each of four position groups.
	 */
	private static short[][] skillTable;
	public SpriteSheet[] homeFrames;
	public SpriteSheet[] awayFrames;
	public SpriteSheet[] ballFrames;
	public SpriteSheet[] bigBallFrames;
	public SpriteSheet[] iconFrames;
	public Chaser[] players;
	/**
	 * The 18 players plus the two medics, reordered by sortSprites on every paint so that drawing
	 * order follows depth.
	 */
	public Actor[] sprites;
	public Actor ball;
	public static int homeTeam;
	public static int awayTeam;
	public static int awayCooldownBonus;
	/**
	 * Twelve rows of ten shorts per team: an id, a group number, then eight stats. Rows 0 to 8
	 * feed the players, and rows 9 to 11 are only touched by bringSubstitute.
	 */
	public static short[][] homeFormation;
	public static short[][] awayFormation;
	/**
	 * Passed as setup data to the ball Actor; 320, 576 is also the spot the code puts the ball on
	 * after goals, injuries and side swaps.
	 */
	private static final int[] ballStart = {
		320, 576, 0, 128
	};
	/**
	 * One row per player index, passed as setup data to Chaser; rows 0 to 8 go to home players and
	 * 9 to 17 to away players, and swapSides pairs row i with row i + 9.
	 */
	private static final int[][] playerSetup = { {
		320, 672, 0, 8, 320, 1104, 160, 480, 960, 1104, 0
	}, {
		272, 636, 0, 8, 213, 992, 32, 320, 768, 1104, 1
	}, {
		368, 636, 0, 8, 426, 992, 320, 608, 768, 1104, 1
	}, {
		224, 622, 0, 8, 213, 768, 32, 213, 384, 768, 2
	}, {
		416, 622, 0, 8, 426, 768, 426, 608, 384, 768, 2
	}, {
		320, 640, 0, 8, 320, 800, 213, 426, 384, 768, 2
	}, {
		176, 608, 0, 8, 106, 576, 32, 213, 48, 384, 4
	}, {
		464, 608, 0, 8, 426, 576, 426, 608, 48, 384, 4
	}, {
		320, 608, 0, 8, 320, 640, 213, 426, 48, 384, 3
	}, {
		320, 480, 4, 0, 320, 48, 160, 480, 48, 192, 0
	}, {
		272, 516, 4, 0, 426, 160, 320, 608, 48, 384, 1
	}, {
		368, 516, 4, 0, 213, 160, 32, 320, 48, 384, 1
	}, {
		416, 530, 4, 0, 426, 384, 426, 608, 384, 768, 2
	}, {
		224, 530, 4, 0, 213, 384, 32, 213, 384, 768, 2
	}, {
		320, 512, 4, 0, 320, 352, 213, 426, 384, 768, 2
	}, {
		464, 544, 4, 0, 533, 576, 426, 608, 768, 1104, 4
	}, {
		176, 544, 4, 0, 213, 576, 32, 213, 768, 1104, 4
	}, {
		320, 544, 4, 0, 320, 512, 213, 426, 768, 1104, 3
	},};
	/**
	 * Frames until the side bumper tiles are switched back; setBumperLight sets it to 2.
	 */
	public int bumperTimer;
	/**
	 * Sign picks the centre bumper, positive for the one at y 320 and negative for y 832, and the
	 * size counts frames down from 3 to 0.
	 */
	private int centerLightTimer;
	private SpriteSheet[] launcherFrames;
	/**
	 * Index into launchSequence, advanced once per frame by updateAnimations until the last entry.
	 */
	private int launchStep;
	/**
	 * Launcher sprite frame, or 999 when no launcher is drawn.
	 */
	private int launchFrame;
	private static short[] launchSequence;
	public int kickPower;
	/**
	 * Pairs of x, y offsets indexed by twice the holder's frame, used by step to place a held
	 * ball.
	 */
	private static short[] ballOffsets;
	public static short[] ballKickAnim;
	public static short[] ballLobAnim;
	public static short[] ballJumpAnim;
	public static short[] ballDefaultAnim;
	public static short[] ballLoopAnim;
	public static short[] ballLaunchAnim;
	private static short[] loopPathA;
	private static short[] loopPathB;
	/**
	 * Loop state set by checkLoopEntry. loopSide 1 mirrors the path for the right-hand loop,
	 * loopStep walks loopPath two shorts at a time, and loopOrigin is the point that the path
	 * offsets are added to.
	 */
	private int loopSide;
	private short[] loopPath;
	private int loopStep;
	private int loopOriginX;
	private int loopOriginY;
	/**
	 * Player being carried off; set by startInjury and cleared by medicLeave once the substitute
	 * comes on.
	 */
	private Chaser injuredPlayer;
	private SpriteSheet[] medicFrames;
	private Actor followMedic;
	private Actor leadMedic;
	/**
	 * Phase 0 to 3 of the medic sequence; each handler moves to the next phase and calls it in the
	 * same frame once its own target is reached.
	 */
	private int medicPhase;
	/**
	 * Slot of the injured player within its side, 0 to 8, used for the name text and the formation
	 * rotation.
	 */
	private int injuredIndex;
	/**
	 * Each single-frame sequence holds one frame number followed by -1; medicPickUp compares the
	 * lead medic's sequence by reference with faceEastSeq to choose the carry sequences.
	 */
	private static final short[] faceNorthSeq = {6, -1};
	private static final short[] faceNorthEastSeq = {7, -1};
	private static final short[] faceSouthEastSeq = {1, -1};
	private static final short[] faceSouthSeq = {2, -1};
	private static final short[] faceSouthWestSeq = {3, -1};
	private static final short[] faceNorthWestSeq = {5, -1};
	private static final short[] faceEastSeq = {0, -1};
	private static final short[] faceWestSeq = {4, -1};
	/**
	 * Carry sequences used once the injured player is picked up; which medic gets which depends on
	 * the lead medic's facing.
	 */
	private static final short[] carryLeftSeq = {0, 0, 8, -2};
	private static final short[] carryRightSeq = {4, 4, 9, -2};
	// walking frame per direction
	private static final short[][] medicWalkSeqs = {
		faceNorthSeq,
		faceNorthEastSeq,
		faceEastSeq,
		faceSouthEastSeq,
		faceSouthSeq,
		faceSouthWestSeq,
		faceWestSeq,
		faceNorthWestSeq
	};
	/**
	 * followOffsetX is the follower's x offset from the injured player; the lead and follow
	 * targets are the points each medic walks to in the current phase.
	 */
	private int followOffsetX;
	private int leadTargetX;
	private int followTargetY;
	private int leadTargetY;
	private SpriteSheet[] tokens;
	private Actor statItem;
	private Actor itemTop;
	private Actor itemBottom;
	/**
	 * Frame of the stat pickup while it lies on the pitch, 24 to 31 when spawned; 0 while a player
	 * holds it, which stops updateStatItem.
	 */
	private int statItemKind;
	/**
	 * Pickups left before a new stat item is spawned; starts at 2 and each collection lowers it.
	 */
	private int statItemsLeft;
	/**
	 * Clock ticks left for the active effect, 6 when it starts.
	 */
	private int effectTimer;
	/**
	 * Pickup kind whose effect is running, or -1; only one runs at a time because startEffect ends
	 * the previous one first.
	 */
	public int activeEffect;
	public Chaser effectOwner;
	/**
	 * Drops by 60 per frame from 1000, so one clock tick passes every 17 frames: after 16 frames
	 * 40 is left, and the 17th frame takes it to -20.
	 */
	private int tickTimer;
	/**
	 * Clock ticks per period: 20 in the demo scene and 90 otherwise.
	 */
	private static int periodLength;
	private int timeLeft;
	/**
	 * Clock ticks the ball spent in each side's half, counted by countPossession.
	 */
	public static int territoryHome;
	public static int territoryAway;
	/**
	 * MainCanvas.frame at full time; updateStoppage waits 20 frames from it before switching
	 * screen state.
	 */
	public int fullTimeFrame;
	public static int scoreHome;
	public static int scoreAway;
	/**
	 * Two separate Integer objects that addScore, checkGoal and isGoalBlocked compare with ==, so
	 * only these exact instances identify a team.
	 */
	private static final Integer homeTeamKey;
	private static final Integer awayTeamKey;
	/**
	 * Team credited for a goal at the top or bottom end; swapSides exchanges the two.
	 */
	private Integer topGoalTeam;
	private Integer bottomGoalTeam;
	public static int statPointsHome;
	public static int statPointsAway;
	public static int savesHome;
	public static int savesAway;
	public static int injuriesHome;
	public static int injuriesAway;
	public static int possessionHome;
	public static int possessionAway;
	public static int tacklesHome;
	public static int tacklesAway;
	public static int goalsHome;
	public static int goalsAway;
	/**
	 * Score multiplier level per team, 0 to 2, changed by the loop and shown by showMultiplier.
	 */
	public int multiplierHome;
	public int multiplierAway;
	/**
	 * One bit per target row, so 31 when all five rows are lit.
	 */
	private int homeTargetBits;
	private int awayTargetBits;
	/**
	 * Map index of the top tile of each team's column of five targets. 240 is column 0, row 12 on
	 * the left edge, and 399 is column 19, row 19 on the right edge; swapSides exchanges them.
	 */
	private int homeTargetTile;
	private int awayTargetTile;
	/**
	 * Bit set shared with other classes: 4 while the ball follows a loop path, 8 while an injury
	 * is handled, 0x20 during the launch and 0x80 while play is halted. Bits 1, 2 and 16 come from
	 * the setup methods and are only tested here.
	 */
	public static int stateFlags;
	public int powerHitsLeft;
	public int routeMask;
	public int period;
	/**
	 * Compared with players[0].side by initScene to decide whether to swap ends at the start.
	 */
	public static int kickoffSide;
	public static final int[] speedTable;
	public static final int[] levelTable;
	public static final int[] rangeTable;
	public static final int[] offsetTable;
	public static short[] posTableB;
	public static short[] posTableA;
	/**
	 * Maps the four bits from directionBits (1 up, 2 down, 4 left, 8 right, with y growing
	 * downward) to a direction 0 to 7. Direction 0 is up and each step turns 45 degrees clockwise;
	 * no bits, or combinations that cannot occur, give -1.
	 */
	private static final int[] directionForBits;
	public static Chaser homeSelected;
	public static Chaser awaySelected;
	/**
	 * Player who kicked last. Bumper, loop and side warp speeds come from its stats[3], and its
	 * side decides who scores from targets, bumpers and goals.
	 */
	public static Chaser lastKicker;
	/**
	 * Player carrying the ball, or null; while it is set, step keeps the ball at this player and
	 * the camera follows the player.
	 */
	public static Chaser ballHolder;
	/**
	 * True while play waits; set at each halt and injury, cleared when the launch starts or the
	 * substitute comes on.
	 */
	public static boolean stoppage;
	private boolean scrollMessages;
	private int messageTimer;
	private int messageIndex;
	/**
	 * Frames before auto-selection may change that side's player again; set to 10 after a switch.
	 */
	public int homeSwitchDelay;
	public int awaySwitchDelay;

	static {
		// Each key is its own object because team logic compares the keys by identity, not value.
		homeTeamKey = new Integer(1);
		awayTeamKey = new Integer(2);
		speedTable = new int[]{
			16, 16, 15, 15, 14, 14, 13, 13, 12, 12,
			11, 11, 10, 10, 9, 8
		};
		levelTable = new int[]{
			0, 0, 0, 0, 0, 1, 1, 1, 1, 1,
			2, 2, 2, 2, 2, 2
		};
		rangeTable = new int[]{
			8, 8, 9, 9, 9, 9, 10, 10, 10, 10,
			11, 11, 11, 11, 12, 12
		};
		offsetTable = new int[]{
			32, 24, 16, 8, 0, 8, 16, 24, 0, 0,
			0, 0, 0, 0, 0, 0
		};
		directionForBits = new int[]{
			-1, 0, 4, -1, 6, 7, 5, -1,
			2, 1, 3, -1, -1, -1, -1, -1
		};
	}

	/**
	 * The resource root must be set before loadSprites reads any resource, and initScene needs the
	 * players that loadSprites builds.
	 */
	public GameScene(MainCanvas canvas) {
		this.canvas = canvas;
		MainCanvas.setResourceRoot("/res_0.bin");
		this.loadSprites();
		this.initScene();
	}

	private final void loadSprites() {
		this.loadMap("amap");
		this.ballFrames = (new SpriteSheet("ball.png")).split(8, 8);
		this.bigBallFrames = (new SpriteSheet("ballbig.png")).split(16, 16);
		this.digitSprites = (new SpriteSheet("font1.png")).split(10);
		this.iconFrames = (new SpriteSheet("icons.png")).split(12);
		this.launcherFrames = (new SpriteSheet("launcher.png")).split(16, 16);
		this.medicFrames = (new SpriteSheet("medic.png")).split(16, 16);
		// Away frames come from player.png with the extra argument "r"; home frames are then built
		// one per away frame with the copy constructor, so the two sides hold separate SpriteSheet
		// objects.
		byte[] playerImage = MainCanvas.loadResourceBytes("player.png");
		this.awayFrames = (new SpriteSheet(playerImage, "r")).split(16, 16);
		this.homeFrames = new SpriteSheet[this.awayFrames.length];

		for(int i = 0; i < this.awayFrames.length; ++i) {
			this.homeFrames[i] = new SpriteSheet(this.awayFrames[i]);
		}

		this.tileSprites = (new SpriteSheet("tiles.png")).split(16, 16);
		this.tokens = (new SpriteSheet("tokens.png")).split(8, 8);
		// Player i takes its eight stats from formation row i (home) or i - 9 (away), skipping the
		// id and group in the first two shorts.
		this.players = new Chaser[18];

		for(int i = 0; i < this.players.length; ++i) {
			short[] anim;
			// Indices 0 and 9 start with their own idle sequences, 10 to 17 with idle4 and 1 to 8
			// with idle0.
			if(i == 0) {
				anim = Chaser.homeKeeperIdle;
			} else if(i == 9) {
				anim = Chaser.awayKeeperIdle;
			} else if(i >= 9) {
				anim = Chaser.idle4;
			} else {
				anim = Chaser.idle0;
			}

			short[] stats = new short[8];
			System.arraycopy(i < 9 ? homeFormation[i] : awayFormation[i - 9], 2, stats, 0, stats.length);
			this.players[i] = new Chaser(this, i < 9 ? this.homeFrames : this.awayFrames, playerSetup[i], anim, stats);
			this.players[i].reset();
			this.players[i].restoreBaseStats();
		}

		// Medics start with flag 0x80, which makes updateMedics skip them until startInjury clears
		// it.
		this.followMedic = new Actor(this, this.medicFrames, null, carryLeftSeq);
		this.leadMedic = new Actor(this, this.medicFrames, null, carryLeftSeq);
		this.followMedic.flags |= 0x80;
		this.leadMedic.flags |= 0x80;
		this.sprites = new Actor[20];

		for(int i = 0; i < 18; ++i) {
			this.sprites[i] = this.players[i];
		}

		// The medics take the last two slots, so drawPlayers, which walks all 20, draws them among
		// the players in depth order.
		this.sprites[this.sprites.length - 2] = this.followMedic;
		this.sprites[this.sprites.length - 1] = this.leadMedic;
		this.ball = new Actor(this, this.ballFrames, ballStart, ballDefaultAnim);
		this.ball.reset();
		// Pickup actors get no setup data; spawnItem and spawnStatItem give them position, frame
		// and cooldown in initScene.
		this.itemTop = new Actor(this, this.tokens, null, null);
		this.itemBottom = new Actor(this, this.tokens, null, null);
		this.statItem = new Actor(this, this.tokens, null, null);
		this.digitWidth = this.digitSprites[0].width;
		this.digitHeight = this.digitSprites[0].height;
		this.powerHitsLeft = 0;
		this.bumperTimer = 0;
		this.kickPower = 0;
		this.awayTargetBits = 0;
		this.homeTargetBits = 0;
		// Home targets start in the left edge column and away targets in the right one.
		this.homeTargetTile = 240;
		this.awayTargetTile = 399;
		this.topGoalTeam = homeTeamKey;
		this.bottomGoalTeam = awayTeamKey;
		// Play starts halted, so step runs updateStoppage, which waits for the players to come
		// home and then starts the launch.
		stateFlags |= 0x80;
		this.activeEffect = -1;
		this.launchFrame = 999;
		this.centerLightTimer = 0;
		this.scrollMessages = true;
	}

	/**
	 * Training uses a single team whose formation array serves both sides; initScene later flags
	 * all away players with 0x80.
	 */
	public static final void setupTraining() {
		scene = 6;
		stateFlags = 0;
		homeFormation = new short[12][];
		homeTeam = 0;
		initFormations(homeFormation);
		awayFormation = homeFormation;
		kickoffSide = 0;
	}

	/**
	 * The demo sets teams 15 and 14 with stats from skillTable; stateFlags 19 sets bits 1, 2 and
	 * 16.
	 */
	public static final void setupDemo() {
		scene = 4;
		stateFlags = 19;
		homeFormation = new short[12][];
		awayFormation = new short[12][];
		homeTeam = 15;
		awayTeam = 14;
		loadFormations(homeFormation, homeTeam);
		loadFormations(awayFormation, awayTeam);
		kickoffSide = 0;
	}

	/**
	 * Team 0 gets uniform stats of 100 from initFormations; any other team number reads its row of
	 * skillTable, which loadData must have filled.
	 */
	public static final void setup(int home, int away) {
		scene = 0;
		stateFlags = 2;
		homeFormation = new short[12][];
		awayFormation = new short[12][];
		homeTeam = home;
		awayTeam = away;
		if(homeTeam == 0) {
			initFormations(homeFormation);
		} else {
			loadFormations(homeFormation, homeTeam);
		}

		if(awayTeam == 0) {
			initFormations(awayFormation);
		} else {
			loadFormations(awayFormation, awayTeam);
		}

		// Kickoff side is random; initScene swaps ends when it differs from players[0].side.
		kickoffSide = MainCanvas.randomInt(2);
	}

	private final void initScene() {
		// Training starts at period 3, so updateClock's increments never reach 2 and the full-time
		// branch never runs; the away players get flag 0x80.
		if(scene == 6) {
			this.period = 3;

			for(int i = 9; i < 18; ++i) {
				this.players[i].flags |= 0x80;
			}
		}

		// A match starts at period 0, shows texts[1] on moving to 1 and ends on moving to 2. The
		// demo starts at 1 with 20-tick periods, so it ends after one short period.
		if(scene == 4) {
			this.period = 1;
			periodLength = 20;
		} else {
			periodLength = 90;
		}

		this.awaySwitchDelay = 0;
		this.homeSwitchDelay = 0;
		// Swapping here, before updateZoneCenters below, puts players[0] on the kickoff side with
		// zone centres that match.
		if(kickoffSide != this.players[0].side) {
			this.swapSides();
		}

		this.setMessage(2, MainMidlet.texts[9]);
		this.finishEffect();
		// Both random pickups and the stat pickup start hidden with a random cooldown.
		this.spawnItem(this.itemTop);
		this.spawnItem(this.itemBottom);
		this.spawnStatItem(this.statItem);
		scoreAway = 0;
		scoreHome = 0;
		territoryAway = 0;
		territoryHome = 0;
		statPointsAway = 0;
		statPointsHome = 0;
		this.multiplierAway = 0;
		this.multiplierHome = 0;
		possessionAway = 0;
		possessionHome = 0;
		savesAway = 0;
		savesHome = 0;
		injuriesAway = 0;
		injuriesHome = 0;
		tacklesAway = 0;
		tacklesHome = 0;
		goalsAway = 0;
		goalsHome = 0;
		// Repaints both target columns as unlit and clears their bits.
		this.resetHomeTargets();
		this.resetAwayTargets();
		this.timeLeft = periodLength;
		this.tickTimer = 1000;
		this.updateZoneCenters();
	}

	/**
	 * Centre of each player's zone, halved and rounded down to an even value: minX 213 and maxX
	 * 426 give 639 >> 1 = 319, which the mask turns into 318.
	 */
	private final void updateZoneCenters() {
		for(int i = 0; i < 18; ++i) {
			Chaser player = this.players[i];
			player.centerX = player.minX + player.maxX >> 1 & 0xfffe;
			player.centerY = player.minY + player.maxY >> 1 & 0xfffe;
		}
	}

	/**
	 * Builds uniform rows: id i, then group 1 for rows 0 to 2, 2 for rows 3 to 5 and 3 for rows 6
	 * to 11, and every stat 100.
	 */
	private static final void initFormations(short[][] formation) {
		for(int i = 0; i < 12; ++i) {
			formation[i] = new short[10];
			short[] entry = formation[i];
			entry[0] = (short)i;
			if(i < 3) {
				entry[1] = 1;
			} else if(i < 6) {
				entry[1] = 2;
			} else {
				entry[1] = 3;
			}

			for(int j = 2; j < entry.length; ++j) {
				entry[j] = 100;
			}
		}
	}

	/**
	 * Fills each row's eight stats from skillTable[team] at offset 0 for rows 0 to 2, 8 for rows 3
	 * to 5, 16 for rows 6 to 8 and 24 for rows 9 to 11, so each team row needs 32 values; id and
	 * group stay 0.
	 */
	private static final void loadFormations(short[][] formation, int team) {
		for(int i = 0; i < 12; ++i) {
			formation[i] = new short[10];
			short[] entry = formation[i];
			entry[0] = 0;
			entry[1] = 0;
			int offset;
			if(i < 3) {
				offset = 0;
			} else if(i < 6) {
				offset = 8;
			} else if(i < 9) {
				offset = 16;
			} else {
				offset = 24;
			}

			for(int j = 0; j < 8; ++j) {
				entry[j + 2] = skillTable[team][j + offset];
			}
		}
	}

	/**
	 * In scene 1 with state bit 1, holding key 32 or 4096 sets MainCanvas.frameTick to 5 whenever
	 * it is negative, before the frame is stepped.
	 */
	public final void update() {
		if(scene == 1 && hasState(1) && (MainCanvas.isKeyHeld(32) || MainCanvas.isKeyHeld(4096)) && MainCanvas.frameTick < 0) {
			MainCanvas.frameTick = 5;
		}

		this.step();
	}

	/**
	 * Draw order matters: the map first, then pickups, players and ball, then the scoreboard strip
	 * and last the message bar on top.
	 */
	public final void paint(Graphics g) {
		this.drawTiles(g, this.cameraX, this.cameraY);
		this.drawOverlays(g);
		this.drawScoreboard(g);
		this.drawMessage(g);
	}

	/**
	 * Chooses the lines by comparing text by reference with entries of MainMidlet.texts, so
	 * callers must pass those exact String objects; any other text leaves the previous lines in
	 * place, and null clears them.
	 */
	private final void setMessage(int type, String text) {
		this.messageType = type;
		if(text == null) {
			this.messageLines = null;
			return;
		}

		// Restarting the cycle makes a new message show from its first line.
		if(this.scrollMessages) {
			this.messageTimer = 10;
			this.messageIndex = 0;
		}

		// When MainCanvas.screenState is 2, texts[0] is added as a first line here and for
		// texts[8].
		if(text == MainMidlet.texts[7]) {
			if(MainCanvas.screenState == 2) {
				this.messageLines = new String[]{ MainMidlet.texts[0], MainMidlet.texts[7] };
				return;
			}

			this.messageLines = new String[]{ MainMidlet.texts[7] };
			return;
		}

		if(text == MainMidlet.texts[8]) {
			// texts[8] must contain a newline, and its two halves become two lines; lastKicker
			// must be set, since its side picks the team name.
			int split = MainMidlet.texts[8].indexOf("\n");
			String[] parts = new String[2];
			parts[0] = MainMidlet.texts[8].substring(0, split);
			parts[1] = MainMidlet.texts[8].substring(split + 1, MainMidlet.texts[8].length());
			// the placeholder line is replaced by the scoring team's name
			if(parts[0].equals("%U")) {
				parts[0] = MainMidlet.texts[28 + (lastKicker.hasFlag(8) ? homeTeam : awayTeam)];
			} else {
				parts[1] = MainMidlet.texts[28 + (lastKicker.hasFlag(8) ? homeTeam : awayTeam)];
			}

			if(MainCanvas.screenState == 2) {
				this.messageLines = new String[]{ MainMidlet.texts[0], parts[0], parts[1] };
				return;
			}

			this.messageLines = new String[]{ parts[0], parts[1] };
			return;
		}

		if(text == MainMidlet.texts[9]) {
			// Team names come from texts at 28 plus the team number; training has no away team, so
			// the third line is empty.
			this.messageLines = new String[]{ MainMidlet.texts[28 + homeTeam], MainMidlet.texts[9], scene != 6 ? MainMidlet.texts[28 + awayTeam] : "" };
			return;
		}

		if(text == MainMidlet.texts[6]) {
			// The name line is texts[50 + injuredIndex], so startInjury must set injuredIndex
			// before this message is chosen.
			this.messageLines = new String[]{ MainMidlet.texts[50 + this.injuredIndex], MainMidlet.texts[6] };
			return;
		}

		// Both texts[4] at full time and texts[1] at the other period end get texts[2] and a score
		// line built from three-digit strings.
		if(text == MainMidlet.texts[4] || text == MainMidlet.texts[1]) {
			this.messageLines = new String[3];
			this.messageLines[0] = text;
			this.messageLines[1] = MainMidlet.texts[2];
			this.messageLines[2] = MainMidlet.formatText(3, new String[]{ formatThree(scoreHome), formatThree(scoreAway) });
		}
	}

	/**
	 * Shown only while play is halted. One line is centred in a 96 by 10 bar, and the next line
	 * replaces it every 10 paints, wrapping back to the first.
	 */
	private final void drawMessage(Graphics g) {
		if(!hasState(128)) {
			return;
		}

		if(this.messageType != -1 && this.scrollMessages && this.messageType == 2 && this.messageLines != null) {
			g.setColor(2184530);
			g.fillRect(0, 0, 96, 10);
			g.setFont(GameCanvas.mediumFont);
			g.setColor(16759552);
			// Anchor 17 is HCENTER | TOP, so x 48 centres the text on the 96-pixel screen.
			g.drawString(this.messageLines[this.messageIndex], 48, 1, 17);
			if(--this.messageTimer == 0) {
				this.messageTimer = 10;
				if(++this.messageIndex >= this.messageLines.length) {
					this.messageIndex = 0;
				}
			}
		}
	}

	private final void drawOverlays(Graphics g) {
		if(this.launchFrame != 999) {
			// The launcher sits at map pixel 152, 280, shifted by the camera.
			int x = 152 - this.cameraX;
			int y = 280 - this.cameraY;
			this.launcherFrames[this.launchFrame].drawClipped(g, x, y);
		}

		this.itemTop.draw(g, this.cameraX, this.cameraY);
		this.itemBottom.draw(g, this.cameraX, this.cameraY);
		this.statItem.draw(g, this.cameraX, this.cameraY);
		this.sortSprites();
		// A held ball is drawn first, under the players, only when the holder has flag 2 and
		// animId is not 3 to 5. A free ground ball (frame 2 or less) goes under them when still
		// and over them when moving, and any other frame goes over.
		if(!stoppage && ballHolder != null) {
			if(ballHolder.hasFlag(2)) {
				if(ballHolder.animId >= 3 && ballHolder.animId <= 5) {
					this.drawPlayers(g);
					this.drawBall(g);
				} else {
					this.drawBall(g);
					this.drawPlayers(g);
				}
			} else {
				this.drawPlayers(g);
				this.drawBall(g);
			}
		} else if(this.ball.frame <= 2) {
			if(this.ball.isMoving()) {
				this.drawPlayers(g);
				this.drawBall(g);
			} else {
				this.drawBall(g);
				this.drawPlayers(g);
			}
		} else {
			this.drawPlayers(g);
			this.drawBall(g);
		}

		// blinking markers above the selected players
		if(!hasState(128) && (MainCanvas.frame & 4) != 0) {
			// Icon frame is rank when that player holds the ball and 5 otherwise; home markers use
			// frames from 6 and away markers frames 0 to 5. Each sits at offY - 8 above the halved
			// position, less the icon height and 2 pixels.
			int homeX = homeSelected.posX >> 1;
			int homeY = homeSelected.posY >> 1;
			int iconX = homeX - this.cameraX - (this.iconFrames[0].width >> 1);
			int iconY = homeY + homeSelected.offY - 8 - this.iconFrames[0].height - this.cameraY - 2;
			int icon = homeSelected != ballHolder ? 5 : homeSelected.rank;
			this.iconFrames[icon + 6].drawClipped(g, iconX, iconY);
			// Training has no away side, so only the home marker is drawn.
			if(scene != 6) {
				int awayX = awaySelected.posX >> 1;
				int awayY = awaySelected.posY >> 1;
				int awayIconX = awayX - this.cameraX - (this.iconFrames[0].width >> 1);
				int awayIconY = awayY + awaySelected.offY - 8 - this.iconFrames[0].height - this.cameraY - 2;
				int awayIcon = awaySelected != ballHolder ? 5 : awaySelected.rank;
				this.iconFrames[awayIcon].drawClipped(g, awayIconX, awayIconY);
			}
		}
	}

	private final void drawBall(Graphics g) {
		// With flag 8 set by a side bumper, the ball is drawn 11 frames further on. The frame is
		// then put back so that checks such as frame <= 2 still see the stored value.
		if(this.ball.hasFlag(8)) {
			this.ball.frame += 11;
			this.ball.draw(g, this.cameraX, this.cameraY);
			this.ball.frame -= 11;
			return;
		}

		this.ball.draw(g, this.cameraX, this.cameraY);
	}

	private final void drawPlayers(Graphics g) {
		for(int i = 0; i < 20; ++i) {
			this.sprites[i].draw(g, this.cameraX, this.cameraY);
		}
	}

	// bubble sort by depth so lower sprites are drawn last
	private final void sortSprites() {
		// Actors with flag 16 sort as if 16 higher up. Equal keys keep their order, and passes
		// repeat until one makes no swap, so an array already in order costs a single pass.
		boolean swapped;
		do {
			swapped = false;

			for(int i = 0; i < 19; ++i) {
				Actor first = this.sprites[i];
				Actor second = this.sprites[i + 1];
				int firstY = first.posY;
				if(first.hasFlag(16)) {
					firstY -= 16;
				}

				int secondY = second.posY;
				if(second.hasFlag(16)) {
					secondY -= 16;
				}

				if(firstY > secondY) {
					this.sprites[i] = second;
					this.sprites[i + 1] = first;
					swapped = true;
				} else {
					this.sprites[i] = first;
					this.sprites[i + 1] = second;
				}
			}
		} while(swapped);
	}

	private final void step() {
		// While halted, updateStoppage waits for players and starts the launch, and updateLaunch
		// runs it to the end.
		if(hasState(128)) {
			this.updateStoppage();
			this.updateLaunch();
		}

		// Ball physics, bumpers, targets and auto-selection run only while the ball is not frozen
		// with flag 0x80.
		if(!this.ball.hasFlag(128)) {
			this.ball.updateMotion();
			this.checkLoopEntry();
			this.updateLoop();
			this.checkSideWarp();
			this.checkTargets();
			this.checkCenterBumper();
			this.updateBumpers();
			this.updateBallDistances();
			this.updateSelection();
		}

		this.updateMedics();
		this.updateDistances();
		this.updateAnimations();
		this.checkGoal();
		this.moveSprites();
		Actor target;
		// The held ball is placed after moveSprites so it tracks the holder's new position: the
		// holder's position plus offX or offY and the ballOffsets pair for the holder's frame,
		// minus 8, and minus 4 more on each axis when the ball shows frame 0.
		if(ballHolder != null && !stoppage) {
			if(!hasState(128)) {
				this.ball.posX = ballHolder.posX;
				this.ball.posY = ballHolder.posY;
				this.ball.velX = ballHolder.velX;
				this.ball.velY = ballHolder.velY;
				int index = ballHolder.frame << 1;
				int dx = ballHolder.offX + ballOffsets[index] - 8;
				int dy = ballHolder.offY + ballOffsets[index + 1] - 8;
				if(this.ball.frame == 0) {
					dx -= 4;
					dy -= 4;
				}

				this.ball.posX += dx;
				this.ball.posY += dy;
			}

			target = ballHolder;
		} else {
			target = this.ball;
		}

		// The camera follows the holder when there is one, else the ball; the clock runs last.
		this.followCamera(target);
		this.updateClock();
	}

	/**
	 * Counts a clock tick every 17 frames and handles effect expiry and the end of each period.
	 */
	private final void updateClock() {
		this.tickTimer -= 60;
		if(this.tickTimer > 0) {
			return;
		}

		this.tickTimer = 1000;
		// Completed target columns are checked once per tick, even while halted.
		this.checkTargetsComplete();
		if(!hasState(128)) {
			--this.timeLeft;
			this.countPossession();
		}

		// An active effect lasts 6 ticks, and its expiry is counted even while halted.
		if(this.activeEffect != -1 && --this.effectTimer == 0) {
			this.finishEffect();
		}

		// At the end of a period the ends are swapped and play halts. Reaching period 2 marks full
		// time, records the frame and shows texts[4]; any other period shows texts[1].
		if(!hasState(128) && this.timeLeft == 0) {
			if(this.timeLeft == 0) {
				this.swapSides();
				++this.period;
				this.timeLeft = periodLength;
				stateFlags |= 0x80;
				if(this.period == 2) {
					this.fullTimeFrame = MainCanvas.frame;
					MainCanvas.clearKeys();
					this.setMessage(2, MainMidlet.texts[4]);
					return;
				}

				this.setMessage(2, MainMidlet.texts[1]);
			}
		}
	}

	/**
	 * Exchanges the zone, ambush, start and side values of home player i with away player i for
	 * all nine pairs, then swaps the target columns and the goal keys.
	 */
	private final void swapSides() {
		int i = 9;
		while(i-- != 0) {
			Chaser home = this.players[0 + i];
			Chaser away = this.players[9 + i];
			int value = home.minX;
			home.minX = away.minX;
			away.minX = value;
			value = home.maxX;
			home.maxX = away.maxX;
			away.maxX = value;
			value = home.minY;
			home.minY = away.minY;
			away.minY = value;
			value = home.maxY;
			home.maxY = away.maxY;
			away.maxY = value;
			value = home.ambushX;
			home.ambushX = away.ambushX;
			away.ambushX = value;
			value = home.ambushY;
			home.ambushY = away.ambushY;
			away.ambushY = value;
			value = home.startX;
			home.startX = away.startX;
			away.startX = value;
			value = home.startY;
			home.startY = away.startY;
			away.startY = value;
			value = home.side;
			home.side = away.side;
			away.side = value;
		}

		this.updateZoneCenters();
		int tile = this.homeTargetTile;
		this.homeTargetTile = this.awayTargetTile;
		this.awayTargetTile = tile;
		Integer goalTeam = this.topGoalTeam;
		this.topGoalTeam = this.bottomGoalTeam;
		this.bottomGoalTeam = goalTeam;
		// Resetting after the swap repaints both columns with the tiles for their new edges and
		// drops any lit targets.
		this.resetHomeTargets();
		this.resetAwayTargets();
		// The ball waits frozen at the centre until the next launch.
		this.ball.flags |= 0x80;
		this.ball.posX = 320;
		this.ball.posY = 576;
	}

	/**
	 * Credits territory to one side for the half holding the ball. With players[0].side 0 the
	 * lower half (y above 576) counts for away and the upper half for home, and side 1 reverses
	 * this. Possession goes to the holder's side; a free ball counts for neither side.
	 */
	private final void countPossession() {
		if(this.ball.posY > 576) {
			if(this.players[0].side == 0) {
				++territoryAway;
			} else {
				++territoryHome;
			}
		} else if(this.players[0].side == 0) {
			++territoryHome;
		} else {
			++territoryAway;
		}

		if(ballHolder != null) {
			if(ballHolder.hasFlag(8)) {
				++possessionHome;
				return;
			}

			++possessionAway;
		}
	}

	/**
	 * Runs on each halted frame. It waits out celebrations and injuries, then waits for the camera
	 * and every active player to reach their places, then starts the launch. At full time it hands
	 * over to the end screen instead.
	 */
	private final void updateStoppage() {
		if(hasState(32)) {
			return;
		}

		// A holder with flag 1 is still celebrating after celebrateGoal, so the halt waits.
		// Otherwise the texts[9] message goes up unless an injury is running, and any effect ends.
		if(ballHolder != null) {
			if(ballHolder.hasFlag(1)) {
				return;
			}

			if(this.messageLines == null) {
				if(!hasState(8)) {
					this.setMessage(2, MainMidlet.texts[9]);
				}

				this.finishEffect();
			}
		}

		stoppage = true;
		// Nothing more happens until the camera has settled at y 260.
		if(this.cameraY == 260) {
			this.ball.flags |= 0x80;
			if(this.period == 2) {
				// Screen state 3 ends the match on any key; the switch to it waits 20 frames after
				// full time and for any injury to finish.
				if(MainCanvas.screenState == 3) {
					if(MainCanvas.consumeAnyKey()) {
						this.canvas.endMatch(false);
						return;
					}
				} else if(Math.abs(MainCanvas.frame - this.fullTimeFrame) > 20 && !hasState(8)) {
					MainCanvas.clearKeys();
					MainCanvas.screenState = 3;
				}
				// the match is over: no new launch takes the key away
				return;
			}

			// wait until every active player is back at the home position
			for(int i = 0; i < 18; ++i) {
				Chaser player = this.players[i];
				if(!player.hasFlag(128) && (player.posX != player.startX || player.posY != player.startY || player.animId != player.side)) {
					return;
				}
			}

			// The launch starts: launchStep restarts, ballHolder is cleared, the ball is frozen at
			// the centre with no speed, and bit 0x20 lets updateLaunch take over.
			this.launchStep = 0;
			this.launchFrame = launchSequence[this.launchStep];
			stoppage = false;
			ballHolder = null;
			stateFlags |= 0x20;
			this.ball.flags |= 0x80;
			this.ball.posX = 320;
			this.ball.posY = 576;
			this.ball.velX = this.ball.velY = 0;
			stateFlags &= ~4;
			GameCanvas.playEffect(3);
			MainCanvas.clearKeyDirection();
		}
	}

	/**
	 * Nothing happens until launchStep reaches 19, so launchSequence needs at least 20 entries;
	 * then the ball unfreezes on the launch animation.
	 */
	private final void updateLaunch() {
		if(!hasState(32)) {
			return;
		}

		if(this.launchStep < 19) {
			return;
		}

		if(this.launchStep == 19) {
			this.ball.flags &= ~0x80;
			this.ball.sequence = ballLaunchAnim;
			this.ball.frameIndex = 0;
		}

		// From frame index 11 the big ball sheet is used. At index 21 the small sheet returns, the
		// launch ends and play resumes unless it is full time.
		if(this.ball.frameIndex < 11) {
			return;
		}

		if(this.ball.frameIndex == 11) {
			this.ball.frames = this.bigBallFrames;
			return;
		}

		if(this.ball.frameIndex == 21) {
			this.ball.frames = this.ballFrames;
			if(this.period != 2) {
				stateFlags &= ~0x80;
			}

			stateFlags &= ~0x20;
			MainCanvas.clearKeys();
			this.launchFrame = 999;
		}
	}

	/**
	 * A free ball moves unless a loop is running, because updateLoop sets its position directly; a
	 * ground frame (2 or less) uses 32 and a higher frame 24. Players and medics always move with
	 * 48.
	 */
	private final void moveSprites() {
		if(ballHolder == null && !hasState(4)) {
			if(this.ball.frame > 2) {
				this.ball.bounce(24);
			} else {
				this.ball.bounce(32);
			}
		}

		for(int i = 0; i < 18; ++i) {
			this.players[i].bounce(48);
		}

		this.followMedic.bounce(48);
		this.leadMedic.bounce(48);
	}

	/**
	 * Fills each player's nearDistances with its distance to every opponent, by opponent slot 0 to
	 * 8. The table is symmetric; pairs involving a flag 64 player keep their old values, while
	 * both counters still advance to keep slots aligned.
	 */
	private final void updateDistances() {
		if(hasState(128)) {
			return;
		}

		int homeIndex = 0;
		int i = 0;
		while(i < 9) {
			Chaser home = this.players[i];
			if(!home.hasFlag(64)) {
				int awayIndex = 0;
				int j = 9;
				while(j < 18) {
					Chaser away = this.players[j];
					if(!away.hasFlag(64)) {
						short distance = (short)home.heuristicDistance(away.posX, away.posY);
						home.nearDistances[awayIndex] = distance;
						away.nearDistances[homeIndex] = distance;
					}

					++j;
					++awayIndex;
				}
			}

			++i;
			++homeIndex;
		}
	}

	/**
	 * Each player gets its distance to the holder, or to the ball when it is free, and updates its
	 * visibility against the camera.
	 */
	private final void updateBallDistances() {
		if(hasState(128)) {
			return;
		}

		int x;
		int y;
		if(ballHolder != null) {
			x = ballHolder.posX;
			y = ballHolder.posY;
		} else {
			x = this.ball.posX;
			y = this.ball.posY;
		}

		for(int i = 0; i < 18; ++i) {
			this.players[i].ballDistance = this.players[i].heuristicDistance(x, y);
			this.players[i].updateVisibility(this.cameraX, this.cameraY);
		}
	}

	/**
	 * Delays count down even while halted, but the selection itself only changes in play.
	 */
	private final void updateSelection() {
		if(this.homeSwitchDelay > 0) {
			--this.homeSwitchDelay;
		}

		if(this.awaySwitchDelay > 0) {
			--this.awaySwitchDelay;
		}

		if(hasState(128)) {
			return;
		}

		Chaser oldHome = homeSelected;
		Chaser oldAway = awaySelected;
		// A side keeps its selected player while that player holds the ball; otherwise the player
		// nearest the ball is chosen.
		if(this.homeSwitchDelay == 0 && (ballHolder == null || ballHolder != homeSelected)) {
			homeSelected = this.nearestToBall(0);
		}

		if(this.awaySwitchDelay == 0 && (ballHolder == null || ballHolder != awaySelected)) {
			awaySelected = this.nearestToBall(9);
		}

		// A new home choice clears the key direction, and starts the 10-frame delay unless state
		// bit 1 is set or the new player is lastKicker. The away side does the same with bit 2.
		if(homeSelected != oldHome) {
			if(!hasState(1) && homeSelected != lastKicker) {
				this.homeSwitchDelay = 10;
			}

			MainCanvas.clearKeyDirection();
		}

		if(awaySelected != oldAway && !hasState(2) && awaySelected != lastKicker) {
			this.awaySwitchDelay = 10;
		}
	}

	/**
	 * Because of <=, a tie goes to the higher index, and since every distance is at most
	 * Integer.MAX_VALUE a player is always returned.
	 */
	private final Chaser nearestToBall(int first) {
		int end = first + 9;
		int best = Integer.MAX_VALUE;
		Chaser nearest = null;

		for(int i = first; i < end; ++i) {
			if(this.players[i].ballDistance <= best) {
				best = this.players[i].ballDistance;
				nearest = this.players[i];
			}
		}

		return nearest;
	}

	private final void updateAnimations() {
		for(int i = 0; i < 9; ++i) {
			this.players[0 + i].update();
			this.players[9 + i].update();
		}

		if(this.launchFrame != 999) {
			if(this.launchStep < launchSequence.length - 1) {
				++this.launchStep;
			}

			this.launchFrame = launchSequence[this.launchStep];
		}

		// Tiles 189, 190, 209 and 210 form the 2 by 2 block at columns 9 and 10, rows 9 and 10,
		// around the bumper at y 320; 509 to 530 are rows 25 and 26, around y 832. Timer values 3
		// and 2 use tiles from 124, value 1 uses tiles from 120, and 0 stops.
		if(this.centerLightTimer != 0) {
			int tile = Math.abs(this.centerLightTimer) == 1 ? 120 : 124;
			if(this.centerLightTimer > 0) {
				this.setTile(189, tile++);
				this.setTile(190, tile++);
				this.setTile(209, tile++);
				this.setTile(210, tile);
				--this.centerLightTimer;
			} else {
				this.setTile(509, tile++);
				this.setTile(510, tile++);
				this.setTile(529, tile++);
				this.setTile(530, tile);
				++this.centerLightTimer;
			}
		}

		this.updateItem(this.itemTop);
		this.updateItem(this.itemBottom);
		this.updateStatItem(this.statItem);
		this.ball.advanceFrame();
		this.followMedic.advanceFrame();
		this.leadMedic.advanceFrame();
	}

	/**
	 * Halves world coordinates and tests them against the 96 by 56 view, edges included.
	 */
	public final boolean isOnScreen(int x, int y) {
		int screenX = x >> 1;
		int screenY = y >> 1;
		int dy = screenY - this.cameraY;
		if(dy >= 0 && dy <= 56) {
			int dx = screenX - this.cameraX;
			if(dx >= 0 && dx <= 96) {
				return true;
			}

			return false;
		}

		return false;
	}

	public final int directionFromBits(int bits) {
		return directionForBits[bits & 0xf];
	}

	/**
	 * An axis counts only when its distance exceeds half of the other axis. From (0, 0) to (10,
	 * 3): halfDx is 5 and halfDy is 1, so only right counts, giving bits 8 and direction 2. To
	 * (10, 8): dy 8 exceeds 5, so down counts too, giving bits 10 and direction 3. Equal points
	 * give 0.
	 */
	public final int directionBits(int fromX, int fromY, int toX, int toY) {
		int bits = 0;
		int dx = toX - fromX;
		int dy = toY - fromY;
		int halfDx = Math.abs(dx) >> 1;
		int halfDy = Math.abs(dy) >> 1;
		if(dy > halfDx) {
			bits = 2;
		} else if(dy < -halfDx) {
			bits = 1;
		}

		if(dx > halfDy) {
			bits |= 8;
		} else if(dx < -halfDy) {
			bits |= 4;
		}

		return bits;
	}

	/**
	 * True when value equals either 16-bit half of pair.
	 */
	public final boolean pairContains(int pair, int value) {
		if(value != (pair & 0xffff)) {
			if(value == (pair >> 16 & 0xffff)) {
				return true;
			}

			return false;
		}

		return true;
	}

	/**
	 * Exchanges the two 16-bit halves: 0x00010002 becomes 0x00020001.
	 */
	public final int swapHalves(int value) {
		return (value & 0xffff) << 16 | value >> 16 & 0xffff;
	}

	/**
	 * A free ground ball crossing the side edge in the y bands 355 to 385 or 767 to 797 comes back
	 * in at the other edge, x 32 becoming 608 and the other way round.
	 */
	private final void checkSideWarp() {
		if(ballHolder == null && this.ball.frame <= 2) {
			if(this.ball.posY >= 355 && this.ball.posY <= 385 || this.ball.posY >= 767 && this.ball.posY <= 797) {
				if(this.ball.posX < 32) {
					this.ball.posX = 608;
				} else {
					if(this.ball.posX <= 608) {
						return;
					}

					this.ball.posX = 32;
				}

				// Speed comes from lastKicker.stats[3]. Velocity is reset from Actor.pairTable at
				// 128 + 2 * direction only for directions 0 and 4, straight up and down.
				this.setBallSpeed(lastKicker.stats[3]);
				if((this.ball.animId & 3) == 0) {
					this.ball.velX = Actor.pairTable[128 + (this.ball.animId << 1)];
					this.ball.velY = Actor.pairTable[128 + (this.ball.animId << 1) + 1];
				}

				GameCanvas.playEffect(3);
			}
		}
	}

	/**
	 * Example: speed 100 gives cooldown 50 and kickPower 25 + 12 + 6 = 43, about 7/16 of the
	 * speed.
	 */
	public final void setBallSpeed(int speed) {
		this.ball.cooldown = speed >> 1;
		this.kickPower = (speed >> 2) + (speed >> 3) + (speed >> 4);
	}

	/**
	 * Bumpers are tested only while the ball is free or its holder's timer is 1, and only for
	 * ground frames.
	 */
	private final void updateBumpers() {
		if(this.bumperTimer != 0 && --this.bumperTimer == 0) {
			this.setBumperLight(540, false);
			this.setBumperLight(179, false);
		}

		if(ballHolder != null && ballHolder.timer != 1) {
			return;
		}

		if(this.ball.frame <= 2) {
			this.checkBumper(540);
			this.checkBumper(179);
		}
	}

	/**
	 * The bumper at tile 540 (column 0, row 27) is hit within 15 of world point 20, 880, and the
	 * one at tile 179 (column 19, row 8) within 15 of 620, 272. isFar makes the test a square box.
	 */
	private final void checkBumper(int tile) {
		int bumperX;
		int bumperY;
		if(tile == 540) {
			bumperX = 20;
			bumperY = 880;
		} else {
			bumperX = 620;
			bumperY = 272;
		}

		if(this.isFar(bumperX, bumperY, this.ball.posX, this.ball.posY, 15)) {
			return;
		}

		this.setBumperLight(tile, true);
		int bits;
		// A hit pushes the ball to x 32 or 608, sends it away from the bumper, marks it with flag
		// 8 for drawing and resets its speed. A ball exactly on the point keeps its course, though
		// the light and the sound still come on.
		if((bits = this.directionBits(bumperX, bumperY, this.ball.posX, this.ball.posY)) != 0) {
			this.ball.posX = this.ball.posX <= 320 ? 32 : 608;
			this.ball.flags |= 8;
			this.ball.animId = this.directionFromBits(bits);
			this.ball.velX = Actor.pairTable[128 + (this.ball.animId << 1)];
			this.ball.velY = Actor.pairTable[128 + (this.ball.animId << 1) + 1];
			this.ball.frameIndex = 0;
			this.setBallSpeed(lastKicker.stats[3]);
		}

		GameCanvas.playEffect(3);
	}

	private final void setBumperLight(int tile, boolean lit) {
		if(tile == 540) {
			this.setTile(tile, lit ? 70 : 68);
		} else {
			this.setTile(tile, lit ? 71 : 69);
		}

		this.bumperTimer = 2;
	}

	/**
	 * The left loop mouth spans x 24 to 63 and y 576 to 640, and the right one x 577 to 616 and y
	 * 512 to 576. A ground ball moving straight up or down (direction 0 or 4) that is in far
	 * enough enters the loop: x 48 or more on the left, x 592 or less on the right. Otherwise it
	 * bounces off the mouth.
	 */
	private final void checkLoopEntry() {
		if(ballHolder == null && !hasState(4) && this.ball.frame <= 2 && this.ball.posX >= 24 && this.ball.posX <= 616) {
			if(this.ball.posX < 64) {
				if(this.ball.posY > 640 || this.ball.posY < 576) {
					return;
				}

				if(this.ball.posX >= 48 && (this.ball.animId == 0 || this.ball.animId == 4)) {
					stateFlags |= 4;
					// Direction picks the path; the right loop uses the paths the other way round,
					// and updateLoop mirrors it.
					this.loopPath = this.ball.animId == 0 ? loopPathA : loopPathB;
					this.ball.sequence = ballLoopAnim;
					this.ball.frameIndex = 0;
					this.loopStep = 0;
					this.loopOriginX = 0;
					this.loopOriginY = 576;
					this.loopSide = 0;
					return;
				}

				// The previous position is taken two velocity steps back. The x velocity flips if
				// the ball came from the open side, the y velocity if it came from above or below
				// the mouth, and animId is turned to match.
				int prevX = this.ball.posX - (this.ball.velX << 1);
				int prevY = this.ball.posY - (this.ball.velY << 1);
				if(prevX >= 64) {
					this.ball.velX = -this.ball.velX;
					this.ball.animId = Actor.mirrorDir[this.ball.animId];
				}

				if(prevY < 576 || prevY > 640) {
					this.ball.velY = -this.ball.velY;
					this.ball.animId = Actor.oppositeDir[this.ball.animId];
					return;
				}
			} else if(this.ball.posX > 576) {
				if(this.ball.posY > 576 || this.ball.posY < 512) {
					return;
				}

				if(this.ball.posX <= 592 && (this.ball.animId == 0 || this.ball.animId == 4)) {
					stateFlags |= 4;
					this.loopPath = this.ball.animId == 0 ? loopPathB : loopPathA;
					this.ball.sequence = ballLoopAnim;
					this.ball.frameIndex = 0;
					this.loopStep = 0;
					this.loopOriginX = 640;
					this.loopOriginY = 512;
					this.loopSide = 1;
					return;
				}

				int prevX = this.ball.posX - (this.ball.velX << 1);
				int prevY = this.ball.posY - (this.ball.velY << 1);
				if(prevX <= 576) {
					this.ball.velX = -this.ball.velX;
					this.ball.animId = Actor.mirrorDir[this.ball.animId];
				}

				if(prevY < 512 || prevY > 576) {
					this.ball.velY = -this.ball.velY;
					this.ball.animId = Actor.oppositeDir[this.ball.animId];
				}
			}
		}
	}

	/**
	 * Each frame places the ball at the origin plus the next offset pair, with x negated and y
	 * taken as 64 - dy on the right side. A 0, 0 pair ends the path, so every path must contain
	 * one.
	 */
	private final void updateLoop() {
		if(!hasState(4)) {
			return;
		}

		int dx = this.loopPath[this.loopStep];
		int dy = this.loopPath[this.loopStep + 1];
		// a 0,0 pair ends the loop path
		if(dx == 0 && dy == 0) {
			this.setBallSpeed(lastKicker.stats[3]);
			stateFlags &= ~4;
			this.ball.sequence = ballDefaultAnim;
			this.ball.frameIndex = 0;
			// On exit the ball keeps only its vertical sense, at speed 8, and gets the kicker's
			// speed back.
			this.ball.velY = this.ball.velY < 0 ? -8 : 8;
			return;
		}

		this.loopStep += 2;
		if(this.loopSide == 1) {
			dx = -dx;
			dy = 64 - dy;
		}

		this.ball.posX = dx + this.loopOriginX;
		this.ball.posY = dy + this.loopOriginY;
		// After 22 pairs (loopStep 44) the sound plays and the multipliers shift, once per loop.
		if(this.loopStep == 44) {
			GameCanvas.playEffect(5);
			this.adjustMultiplier();
		}
	}

	/**
	 * The kicker's side first lowers the other side's multiplier one level at a time, and only
	 * when that is 0 raises its own, up to 2.
	 */
	private final void adjustMultiplier() {
		if(lastKicker.hasFlag(8)) {
			if(this.multiplierAway != 0) {
				--this.multiplierAway;
				this.showMultiplier(2, this.multiplierAway);
				return;
			}

			if(this.multiplierHome < 2) {
				++this.multiplierHome;
				this.showMultiplier(1, this.multiplierHome);
				return;
			}
		} else {
			if(this.multiplierHome != 0) {
				--this.multiplierHome;
				this.showMultiplier(1, this.multiplierHome);
				return;
			}

			if(this.multiplierAway < 2) {
				++this.multiplierAway;
				this.showMultiplier(2, this.multiplierAway);
			}
		}
	}

	/**
	 * Each team has two tiles, 360 and 359 for team 1 and 380 and 339 for team 2, whose images
	 * change with level 0, 1 or 2.
	 */
	private final void showMultiplier(int team, int level) {
		if(team == 1) {
			if(level == 0) {
				this.setTile(360, 60);
				this.setTile(359, 67);
				return;
			}

			if(level == 1) {
				this.setTile(360, 80);
				this.setTile(359, 76);
				return;
			}

			this.setTile(360, 81);
			this.setTile(359, 77);
			return;
		}

		if(level == 0) {
			this.setTile(380, 62);
			this.setTile(339, 65);
			return;
		}

		if(level == 1) {
			this.setTile(380, 82);
			this.setTile(339, 78);
			return;
		}

		this.setTile(380, 83);
		this.setTile(339, 79);
	}

	/**
	 * At most one column is rewarded per tick: a full column (bits 31) is reset and scores 10.
	 */
	private final void checkTargetsComplete() {
		if(this.homeTargetBits == 31) {
			this.resetHomeTargets();
			this.addScore(homeTeamKey, 10);
			return;
		}

		if(this.awayTargetBits == 31) {
			this.resetAwayTargets();
			this.addScore(awayTeamKey, 10);
		}
	}

	private final void resetHomeTargets() {
		for(int i = 0; i < 5; ++i) {
			// Five tiles down one column, 20 indices apart; the unlit image depends on which edge
			// column it is.
			this.setTile(this.homeTargetTile + i * 20, this.homeTargetTile == 240 ? 72 : 85);
		}

		this.homeTargetBits = 0;
	}

	private final void resetAwayTargets() {
		for(int i = 0; i < 5; ++i) {
			this.setTile(this.awayTargetTile + i * 20, this.awayTargetTile == 240 ? 74 : 87);
		}

		this.awayTargetBits = 0;
	}

	/**
	 * Tracks hits on the edge target columns by row: y 384 to 543 on the left and 608 to 767 on
	 * the right, 32 per row. Example: y 450 on the left gives row (450 - 384) >> 5 = 2 and tile
	 * 240 + 40 = 280.
	 */
	private final void checkTargets() {
		if(ballHolder != null && ballHolder.timer != 1) {
			return;
		}

		int row;
		int targetTile;
		if(this.ball.posX <= 32) {
			if(this.ball.posY < 384 || this.ball.posY >= 544) {
				return;
			}

			row = this.ball.posY - 384 >> 5;
			targetTile = 240;
		} else {
			if(this.ball.posX < 608) {
				return;
			}

			if(this.ball.posY < 608 || this.ball.posY >= 768) {
				return;
			}

			row = this.ball.posY - 608 >> 5;
			targetTile = 399;
		}

		// Hitting your own column lights that row once and scores 2; hitting a lit row of the
		// other side's column puts it out and takes 2 straight off their score, with no
		// multiplier.
		if(lastKicker.hasFlag(8)) {
			if(targetTile == this.homeTargetTile) {
				if((this.homeTargetBits & 1 << row) == 0) {
					this.homeTargetBits |= 1 << row;
					this.setTile(targetTile + row * 20, this.ball.posX < 320 ? 73 : 84);
					this.addScore(homeTeamKey, 2);
					return;
				}
			} else if((this.awayTargetBits & 1 << row) != 0) {
				this.awayTargetBits &= ~(1 << row);
				this.setTile(targetTile + row * 20, this.ball.posX < 320 ? 74 : 87);
				scoreAway -= 2;
				GameCanvas.playEffect(3);
				return;
			}
		} else if(targetTile == this.awayTargetTile) {
			if((this.awayTargetBits & 1 << row) == 0) {
				this.awayTargetBits |= 1 << row;
				this.setTile(targetTile + row * 20, this.ball.posX < 320 ? 75 : 86);
				this.addScore(awayTeamKey, 2);
				return;
			}
		} else if((this.homeTargetBits & 1 << row) != 0) {
			this.homeTargetBits &= ~(1 << row);
			this.setTile(targetTile + row * 20, this.ball.posX < 320 ? 72 : 85);
			scoreHome -= 2;
			GameCanvas.playEffect(3);
		}
	}

	/**
	 * Adds the points plus 4 stat points, or no stat points when the ball is frozen. Multiplier 1
	 * adds half the points again and multiplier 2 adds them again: 10 points give 15 at level 1
	 * and 20 at level 2, with 8 stat points. Teams are matched by identity.
	 */
	private final void addScore(Integer team, int points) {
		int bonus = this.ball.hasFlag(128) ? 0 : 4;
		if(team == homeTeamKey) {
			scoreHome += points;
			statPointsHome += bonus;
			if(this.multiplierHome == 1) {
				scoreHome += points >> 1;
				statPointsHome += bonus;
				return;
			}

			if(this.multiplierHome == 2) {
				scoreHome += points;
				statPointsHome += bonus;
				return;
			}
		} else if(team == awayTeamKey) {
			scoreAway += points;
			statPointsAway += bonus;
			if(this.multiplierAway == 1) {
				scoreAway += points >> 1;
				statPointsAway += bonus;
				return;
			}

			if(this.multiplierAway == 2) {
				scoreAway += points;
				statPointsAway += bonus;
			}
		}
	}

	/**
	 * A free ground ball between x 272 and 368 scores when it passes y 32 moving up or y 1120
	 * moving down, unless effect 8 blocks that end.
	 */
	private final void checkGoal() {
		if(ballHolder == null && !hasState(128) && this.ball.frame <= 2 && this.ball.posX >= 272 && this.ball.posX <= 368) {
			Integer goalTeam;
			if(this.ball.posY < 32 && this.ball.velY < 0) {
				goalTeam = this.topGoalTeam;
			} else {
				if(this.ball.posY <= 1120 || this.ball.velY <= 0) {
					return;
				}

				goalTeam = this.bottomGoalTeam;
			}

			if(this.isGoalBlocked(goalTeam)) {
				return;
			}

			GameCanvas.playEffect(7);
			// The kicker's side always counts the goal in goalsHome or goalsAway. When the end
			// belongs to the other team, lastKicker passes to the opposing selected player and
			// texts[7] is shown instead of texts[8].
			if(lastKicker.hasFlag(8)) {
				if(homeTeamKey != goalTeam) {
					lastKicker = awaySelected;
					this.setMessage(2, MainMidlet.texts[7]);
				} else {
					this.setMessage(2, MainMidlet.texts[8]);
				}

				++goalsHome;
			} else {
				if(awayTeamKey != goalTeam) {
					lastKicker = homeSelected;
					this.setMessage(2, MainMidlet.texts[7]);
				} else {
					this.setMessage(2, MainMidlet.texts[8]);
				}

				++goalsAway;
			}

			// The ball is frozen before addScore, so a goal gives 10 points but no stat bonus.
			this.ball.flags |= 0x80;
			this.addScore(goalTeam, 10);
			this.ball.posX = 320;
			this.ball.posY = 576;
			this.ball.velX = this.ball.velY = 0;
			// With screenState 2 there is no celebration and no halt here.
			if(MainCanvas.screenState != 2) {
				this.celebrateGoal(lastKicker);
				stateFlags |= 0x80;
			}
		}
	}

	/**
	 * Gives flag 1 to the scoring side's players, unless they have flag 16 or 128, and
	 * updateStoppage waits while the holder keeps that flag. Teammates cheer, and the scorer runs
	 * back facing side ^ 4 and becomes the holder if nobody holds the ball.
	 */
	private final void celebrateGoal(Chaser scorer) {
		int first = scorer.hasFlag(8) ? 0 : 9;
		int end = first + 9;

		for(int i = first; i < end; ++i) {
			Chaser player = this.players[i];
			if(!player.hasFlag(16) && !player.hasFlag(128)) {
				player.flags |= 1;
				player.frameIndex = 0;
				if(player != scorer) {
					// animId & 4 keeps only the 0 or 4 facing.
					player.animId &= 4;
					player.setAnimation(Chaser.cheerFrames, 0);
					player.timer = 0;
				} else {
					player.animId = player.side ^ 4;
					player.setAnimation(Chaser.runBackFrames, 80);
					player.timer = 0;
					if(ballHolder == null) {
						ballHolder = player;
					}
				}
			}
		}

		// A scorer skipped for flag 16 or 128 still becomes the holder when nobody else holds the
		// ball.
		if(ballHolder == null) {
			ballHolder = scorer;
		}
	}

	/**
	 * Centre bumpers sit at 320, 320 and 320, 832. A free ground ball within 16 on each axis and
	 * within heuristic distance 16 lights the bumper. Unless it sits exactly on the point, it is
	 * also sent away at the kicker's speed and scores 2 for the kicker's side.
	 */
	private final void checkCenterBumper() {
		if(ballHolder == null && this.ball.frame <= 2) {
			if(Math.abs(this.ball.posX - 320) > 16) {
				return;
			}

			int bumperY;
			if(Math.abs(this.ball.posY - 320) < 16) {
				bumperY = 320;
			} else {
				if(Math.abs(this.ball.posY - 832) >= 16) {
					return;
				}

				bumperY = 832;
			}

			if(this.ball.heuristicDistance(320, bumperY) > 16) {
				return;
			}

			this.centerLightTimer = bumperY == 320 ? 3 : -3;
			int bits;
			if((bits = this.directionBits(320, bumperY, this.ball.posX, this.ball.posY)) != 0) {
				this.ball.animId = this.directionFromBits(bits);
				this.ball.velX = Actor.pairTable[128 + (this.ball.animId << 1)];
				this.ball.velY = Actor.pairTable[128 + (this.ball.animId << 1) + 1];
				this.ball.frameIndex = 0;
				this.setBallSpeed(lastKicker.stats[3]);
				this.addScore(lastKicker.hasFlag(8) ? homeTeamKey : awayTeamKey, 2);
				GameCanvas.playEffect(4);
			}
		}
	}

	/**
	 * Square test, far when either axis differs by more than range, so (0, 0) and (10, 10) count
	 * as near for range 15.
	 */
	public final boolean isFar(int x1, int y1, int x2, int y2, int range) {
		if(Math.abs(x1 - x2) > range) {
			return true;
		}

		if(Math.abs(y1 - y2) > range) {
			return true;
		}

		return false;
	}

	/**
	 * Hides the item for 128 to 255 frames, since bit 7 of the cooldown is always set. The kind is
	 * |(rnd >> 8) % 11 + 1|, which lies in 0 to 11. Outside scene 5, kind 1 is replaced by (1 +
	 * randomInt(10)) % 11 + 1.
	 */
	private final void spawnItem(Actor item) {
		int rnd = MainCanvas.random.nextInt();
		this.placeItem(item);
		item.flags |= 0x80;
		item.cooldown = (rnd | 0x80) & 0xff;
		int kind;
		if((kind = Math.abs((rnd >> 8) % 11 + 1)) == 1 && scene != 5) {
			kind = (kind + MainCanvas.randomInt(10)) % 11 + 1;
		}

		item.frame = kind;
	}

	/**
	 * Positions fall on a 32 grid: x from 80 to 560, and y from 80 to 560 for the top item or 592
	 * to 1072 for the bottom one.
	 */
	private final void placeItem(Actor item) {
		item.posX = (MainCanvas.random.nextInt() & 0x1e0) + 64 + 16;
		item.posY = (MainCanvas.random.nextInt() & 0x1e0) + 64 + 16 + (item == this.itemTop ? 0 : 512);
	}

	/**
	 * Counts the cooldown down in play, then shows the item. The home selected player is tested
	 * first, and a pickup within distanceScore 16 applies the item's kind and respawns the item.
	 */
	private final void updateItem(Actor item) {
		if(hasState(128)) {
			return;
		}

		if(item.cooldown > 0) {
			--item.cooldown;
		}

		if(item.cooldown == 0) {
			item.flags &= ~0x80;
			Chaser collector = null;
			if(homeSelected.distanceScore(item) <= 16) {
				collector = homeSelected;
				GameCanvas.playEffect(6);
			} else if(awaySelected.distanceScore(item) <= 16) {
				collector = awaySelected;
				GameCanvas.playEffect(6);
			}

			if(collector != null) {
				switch(item.frame) {
				case 0:
					this.startEffect(collector, 0);
					break;
				case 1:
					this.startEffect(collector, 1);
					break;
				// Kind 2 sets the other side's stats to 100, kind 3 sets the collector's side to
				// 250, kind 4 sets both sides to 250, and kind 5 pushes the other side's agility;
				// finishEffect undoes the same teams.
				case 2:
					this.startEffect(collector, 2);
					this.applyTeamEffect(collector.hasFlag(8) ? 9 : 0, 100);
					break;
				case 3:
					this.startEffect(collector, 3);
					this.applyTeamEffect(collector.hasFlag(8) ? 0 : 9, 250);
					break;
				case 4:
					this.startEffect(collector, 4);
					this.applyTeamEffect(0, 250);
					this.applyTeamEffect(9, 250);
					break;
				case 5:
					this.startEffect(collector, 5);
					this.applyTeamStun(collector.hasFlag(8) ? 9 : 0);
					break;
				// Kinds 6 and 7 hand over the ball and cancel any loop; kind 10 restores the
				// collector's base stats and kind 11 knocks down the other side.
				case 6:
					ballHolder = collector;
					this.ball.sequence = ballDefaultAnim;
					this.ball.frameIndex = 0;
					stateFlags &= ~4;
					break;
				case 7:
					this.giveBallToCentre(collector);
					break;
				case 8:
					this.startEffect(collector, 8);
					break;
				case 9:
					this.startEffect(collector, 9);
					break;
				case 10:
					collector.restoreBaseStats();
					break;
				case 11:
					this.knockDownTeam(collector);
					break;
				default:
					break;
				}

				this.spawnItem(item);
			}
		}
	}

	/**
	 * To find the team that was changed, the undo uses the selected player of the owner's side, as
	 * updateItem used the collector.
	 */
	private final void finishEffect() {
		if(this.activeEffect == -1) {
			return;
		}

		Actor selected;
		if(this.effectOwner.hasFlag(8)) {
			selected = homeSelected;
		} else {
			selected = awaySelected;
		}

		switch(this.activeEffect) {
		case 2:
			this.endTeamEffect(selected.hasFlag(8) ? 9 : 0);
			break;
		case 3:
			this.endTeamEffect(selected.hasFlag(8) ? 0 : 9);
			break;
		case 4:
			this.endTeamEffect(0);
			this.endTeamEffect(9);
			break;
		case 5:
			this.endTeamStun(selected.hasFlag(8) ? 9 : 0);
			break;
		default:
			break;
		}

		this.activeEffect = -1;
	}

	/**
	 * Ends the running effect before starting the new one, which lasts 6 clock ticks.
	 */
	private final void startEffect(Chaser owner, int effect) {
		this.finishEffect();
		this.effectTimer = 6;
		this.activeEffect = effect;
		this.effectOwner = owner;
	}

	/**
	 * Gives the ball to player 8 or 17 of the collector's side, unless that player has flag 16.
	 */
	private final void giveBallToCentre(Chaser player) {
		Chaser receiver = player.hasFlag(8) ? this.players[8] : this.players[17];
		if(!receiver.hasFlag(16)) {
			ballHolder = receiver;
			this.ball.sequence = ballDefaultAnim;
			this.ball.frameIndex = 0;
			stateFlags &= ~4;
		}
	}

	/**
	 * Each opponent without flag 64 or 16 and not in isSameGroup takes damage, gets flags 1 and 16
	 * and the knocked animation, and loses the ball if it held it. The animation gets 64 when
	 * moving and 48 when still.
	 */
	private final void knockDownTeam(Chaser attacker) {
		int first = attacker.hasFlag(8) ? 9 : 0;

		for(int i = first; i < first + 9; ++i) {
			Chaser victim = this.players[i];
			if(!victim.hasFlag(64) && !victim.isSameGroup() && !victim.hasFlag(16)) {
				attacker.damage(victim);
				victim.frameIndex = 0;
				victim.flags |= 0x11;
				victim.timer = 0;
				victim.setAnimation(Chaser.knockedFrames, 64 - (victim.isMoving() ? 0 : 16));
				if(ballHolder == victim) {
					ballHolder = null;
				}
			}
		}
	}

	/**
	 * Effect 8 blocks the bottom end's goal when its owner's side is 0, and the top end's goal
	 * otherwise.
	 */
	private final boolean isGoalBlocked(Integer goalTeam) {
		if(this.activeEffect == 8) {
			if(this.effectOwner.side == 0) {
				if(goalTeam == this.bottomGoalTeam) {
					return true;
				}

				return false;
			}

			if(goalTeam == this.topGoalTeam) {
				return true;
			}

			return false;
		}

		return false;
	}

	private final void applyTeamEffect(int first, int statValue) {
		for(int i = first; i < first + 9; ++i) {
			this.players[i].fillStats(statValue);
		}
	}

	private final void endTeamEffect(int first) {
		for(int i = first; i < first + 9; ++i) {
			this.players[i].restoreStats();
		}
	}

	private final void applyTeamStun(int first) {
		for(int i = first; i < first + 9; ++i) {
			this.players[i].pushAgility();
		}
	}

	private final void endTeamStun(int first) {
		for(int i = first; i < first + 9; ++i) {
			this.players[i].popAgility();
		}
	}

	/**
	 * Offers each pickup in turn (top, bottom, then the stat item) and returns the first one that
	 * accepts.
	 */
	public final Actor findItem(Chaser player) {
		if(this.itemTop.offerAsTarget(player)) {
			return this.itemTop;
		}

		if(this.itemBottom.offerAsTarget(player)) {
			return this.itemBottom;
		}

		if(this.statItem.offerAsTarget(player)) {
			return this.statItem;
		}

		return null;
	}

	/**
	 * The stat pickup waits 0 to 255 frames and shows a frame from 24 to 31; two collections are
	 * allowed before a new one spawns.
	 */
	private final void spawnStatItem(Actor item) {
		int rnd = MainCanvas.random.nextInt();
		this.placeStatItem(item);
		item.flags |= 0x80;
		item.cooldown = rnd & 0xff;
		this.statItemKind = 24 + (rnd >> 8 & 7);
		item.frame = this.statItemKind;
		this.statItemsLeft = 2;
	}

	/**
	 * Any 32-grid spot from x 80 to 560 and y 80 to 1072.
	 */
	private final void placeStatItem(Actor item) {
		item.posX = (MainCanvas.random.nextInt() & 0x1e0) + 64 + 16;
		item.posY = (MainCanvas.random.nextInt() & 0x3e0) + 64 + 16;
	}

	private final void updateStatItem(Actor item) {
		// A statItemKind of 0 means a player holds the item, so nothing is checked.
		if(this.statItemKind != 0 && !hasState(128)) {
			if(item.cooldown > 0) {
				--item.cooldown;
			}

			if(item.cooldown == 0) {
				item.flags &= ~0x80;
				if(homeSelected.distanceScore(item) <= 16) {
					this.collectStatItem(homeSelected, item);
					GameCanvas.playEffect(6);
					return;
				}

				if(awaySelected.distanceScore(item) <= 16) {
					this.collectStatItem(awaySelected, item);
					GameCanvas.playEffect(6);
				}
			}
		}
	}

	/**
	 * Frames 24 to 31 give heldItem 1 to 8 and stat index 0 to 7; frame 27, for example, boosts
	 * stats[3]. The stat becomes 250 and the old value is kept. When an effect has saved stats,
	 * the saved copy is also kept and set to 250.
	 */
	private final void collectStatItem(Chaser player, Actor item) {
		item.flags |= 0x80;
		this.statItemKind = 0;
		player.heldItem = item.frame - 23;
		int stat = player.heldItem - 1;
		if(player.savedStats[stat] == 0) {
			player.statBeforeItem = player.stats[stat];
		} else {
			player.savedStatBeforeItem = player.stats[stat];
			player.statBeforeItem = player.savedStats[stat];
			player.savedStats[stat] = 250;
		}

		player.stats[stat] = 250;
		--this.statItemsLeft;
	}

	/**
	 * Puts the item back on the 32 grid at the player's spot plus 16 (x 333 gives 320 + 16 = 336)
	 * and restores the values collectStatItem kept; after the second collection a new random stat
	 * item spawns.
	 */
	public final void dropStatItem(Chaser player) {
		if(player.heldItem == 0) {
			return;
		}

		this.statItem.flags &= ~0x80;
		this.statItem.posX = (player.posX & 0xfe0) + 16;
		this.statItem.posY = (player.posY & 0xfe0) + 16;
		// statItemKind gets 1 to 8 here, while the frame stays as it was.
		this.statItemKind = player.heldItem;
		int stat = player.heldItem - 1;
		if(player.savedStats[stat] == 0) {
			player.stats[stat] = (short)player.statBeforeItem;
		} else {
			player.stats[stat] = (short)player.savedStatBeforeItem;
			player.savedStats[stat] = (short)player.statBeforeItem;
		}

		player.heldItem = 0;
		player.statBeforeItem = 0;
		if(this.statItemsLeft == 0) {
			this.spawnStatItem(this.statItem);
		}
	}

	/**
	 * Ignored while an injured player still has flag 1. Otherwise the player becomes its side's
	 * selection and lies down at an even x clamped to 48..592 and y clamped to 48..1104, and play
	 * halts.
	 */
	public final void startInjury(Chaser player) {
		if(this.injuredPlayer != null && this.injuredPlayer.hasFlag(1)) {
			return;
		}

		if(player.hasFlag(8)) {
			homeSelected = player;
		} else {
			awaySelected = player;
		}

		player.sequence = Chaser.lying;
		player.frameIndex = 0;
		player.posX &= ~0x10001;
		if(player.posX > 592) {
			player.posX = 592;
		} else if(player.posX < 48) {
			player.posX = 48;
		}

		if(player.posY < 48) {
			player.posY = 48;
		} else if(player.posY > 1104) {
			player.posY = 1104;
		}

		this.injuredPlayer = player;
		stoppage = true;
		// Finds the slot 0 to 8 within the side, used for the name and the substitution.
		int first = this.injuredPlayer.hasFlag(8) ? 0 : 9;

		for(int i = first; i < first + 9; ++i) {
			if(this.injuredPlayer == this.players[i]) {
				this.injuredIndex = i - first;
				break;
			}
		}

		this.ball.flags |= 0x80;
		int x = player.posX;
		this.ball.posX = x;
		this.followOffsetX = x;
		this.leadTargetX = x;
		int y = player.posY;
		this.ball.posY = y;
		this.followTargetY = y;
		this.leadTargetY = y;
		this.medicPhase = 0;
		this.leadMedic.posY = this.followMedic.posY = player.posY;
		// medics enter from the far touchline
		if(player.posX > 320) {
			this.leadMedic.posX = 48;
			this.followMedic.posX = 80;
			this.followOffsetX = 26;
			this.leadTargetX -= 32;
		} else {
			this.leadMedic.posX = 592;
			this.followMedic.posX = 560;
			this.followOffsetX = -26;
			this.leadTargetX += 32;
		}

		// The follower aims 32 toward the halfway line at y 576.
		if(player.posY > 576) {
			this.followTargetY -= 32;
		} else {
			this.followTargetY += 32;
		}

		// Bits 0x80 and 8 halt play and mark an injury; the opposing side gets 10 points, and the
		// message stays blank until the medics arrive.
		stateFlags |= 0x88;
		this.followMedic.flags &= ~0x80;
		this.leadMedic.flags &= ~0x80;
		this.addScore(player.hasFlag(8) ? awayTeamKey : homeTeamKey, 10);
		this.setMessage(1, null);
	}

	/**
	 * Runs only while the medics are active, that is, without flag 0x80.
	 */
	private final void updateMedics() {
		if(this.followMedic.hasFlag(128)) {
			return;
		}

		switch(this.medicPhase) {
		case 0:
			this.medicApproach();
			return;
		case 1:
			this.medicArrive();
			return;
		case 2:
			this.medicPickUp();
			return;
		case 3:
			this.medicLeave();
			break;
		default:
			break;
		}
	}

	/**
	 * The lead walks to its target beside the player, and the follower heads for the player's x
	 * plus followOffsetX, stopping if it has no direction. On arrival the lead target moves 4
	 * further out and the next phase runs at once.
	 */
	private final void medicApproach() {
		int bits;
		if((bits = this.leadMedic.directionTo(this.leadTargetX, this.leadTargetY)) != 0) {
			this.leadMedic.animId = this.directionFromBits(bits);
			this.leadMedic.setAnimation(medicWalkSeqs, 32);
			this.leadMedic.frameIndex = 0;
			int direction;
			if((direction = this.directionFromBits(this.followMedic.directionTo(this.followOffsetX + this.injuredPlayer.posX, this.followTargetY))) == -1) {
				this.followMedic.velX = this.followMedic.velY = 0;
				return;
			}

			this.followMedic.animId = direction;
			this.followMedic.setAnimation(medicWalkSeqs, 32);
			this.followMedic.frameIndex = 0;
			return;
		}

		this.leadTargetY = this.injuredPlayer.posY;
		if(this.injuredPlayer.posX > 320) {
			this.followOffsetX = 26;
			this.leadTargetX += 4;
		} else {
			this.followOffsetX = -26;
			this.leadTargetX -= 4;
		}

		++this.medicPhase;
		this.medicArrive();
	}

	/**
	 * When the lead arrives, texts[6] shows, and the lead and the injured player get an x speed of
	 * 2 back toward the edge the medics came from. The follower's y target moves to the player's
	 * row.
	 */
	private final void medicArrive() {
		int bits;
		if((bits = this.leadMedic.directionTo(this.leadTargetX, this.leadTargetY)) != 0) {
			this.leadMedic.animId = this.directionFromBits(bits);
			this.leadMedic.setAnimation(medicWalkSeqs, 32);
			int direction;
			if((direction = this.directionFromBits(this.followMedic.directionTo(this.followOffsetX + this.injuredPlayer.posX, this.followTargetY))) == -1) {
				this.followMedic.velX = this.followMedic.velY = 0;
				return;
			}

			this.followMedic.animId = direction;
			this.followMedic.setAnimation(medicWalkSeqs, 32);
			return;
		}

		this.setMessage(2, MainMidlet.texts[6]);
		this.leadMedic.velY = 0;
		this.followTargetY = this.leadTargetY;
		if(this.injuredPlayer.posX > 320) {
			this.leadMedic.velX = this.injuredPlayer.velX = -2;
			this.leadMedic.sequence = faceEastSeq;
			this.leadTargetX = 48;
		} else {
			this.leadMedic.velX = this.injuredPlayer.velX = 2;
			this.leadMedic.sequence = faceWestSeq;
			this.leadTargetX = 592;
		}

		++this.medicPhase;
		this.medicPickUp();
	}

	/**
	 * The follower keeps walking until it reaches the target row. Then the injured player shows
	 * the carried sequence, and each medic gets the carry sequence that matches the lead's facing.
	 */
	private final void medicPickUp() {
		int bits = this.followMedic.directionTo(this.followOffsetX + this.injuredPlayer.posX, this.followTargetY);
		if(this.followTargetY != this.followMedic.posY) {
			int direction = this.directionFromBits(bits);
			// Math.max turns a -1 direction into 0.
			this.followMedic.animId = Math.max(0, direction);
			this.followMedic.setAnimation(medicWalkSeqs, 32);
			return;
		}

		this.injuredPlayer.sequence = Chaser.carried;
		if(this.leadMedic.sequence == faceEastSeq) {
			this.leadMedic.sequence = carryLeftSeq;
			this.followMedic.sequence = carryRightSeq;
		} else {
			this.leadMedic.sequence = carryRightSeq;
			this.followMedic.sequence = carryLeftSeq;
		}

		++this.medicPhase;
		this.medicLeave();
	}

	/**
	 * The follower keeps pace with the lead, and the carry goes on while (followMedic.posX + 16)
	 * >> 1 lies from cameraX to cameraX + 128.
	 */
	private final void medicLeave() {
		this.followMedic.velX = this.leadMedic.velX;
		this.followMedic.velY = this.leadMedic.velY;
		int screenX = (this.followMedic.posX + 16) >> 1;
		if(screenX >= this.cameraX) {
			screenX -= 128;
			if(screenX <= this.cameraX) {
				return;
			}
		}

		stateFlags &= ~8;
		// Once out of that range the injury ends. The substitute counts the injury for its side
		// and gets cooldown 25. It is placed at x 592 if the injured player ended right of 320,
		// else at x 48, and at y 576 + 32 for side 0 or 576 - 32 otherwise, then walks toward the
		// centre.
		Chaser sub = this.bringSubstitute();
		this.setMessage(2, MainMidlet.texts[9]);
		sub.restoreBaseStats();
		if(sub.hasFlag(8)) {
			++injuriesHome;
		} else {
			++injuriesAway;
		}

		sub.cooldown = 25;
		sub.targetX = 320;
		sub.targetY = 576;
		sub.flags &= ~1;
		sub.posX = this.injuredPlayer.posX > 320 ? 592 : 48;
		sub.posY = 576 + (this.injuredPlayer.side == 0 ? 32 : -32);
		sub.moveTowardTarget();
		this.injuredPlayer = null;
		stoppage = false;
		this.followMedic.flags |= 0x80;
		this.leadMedic.flags |= 0x80;
		this.ball.posX = 320;
		this.ball.posY = 576;
	}

	// rotates the injured player to the end of the bench and brings in the first reserve
	private final Chaser bringSubstitute() {
		// The substitute is the same Chaser object, players[injuredIndex + first]; only its
		// formation row and base stats change. Stats are first rounded down to tens, so 87 becomes
		// 80.
		int first = this.injuredPlayer.hasFlag(8) ? 0 : 9;

		for(int i = 0; i < this.injuredPlayer.stats.length; ++i) {
			this.injuredPlayer.stats[i] = (short)(this.injuredPlayer.stats[i] / 10 * 10);
		}

		short[][] formation = this.injuredPlayer.hasFlag(8) ? homeFormation : awayFormation;
		int length = formation[0].length;
		short[] saved = new short[length];
		// Row rotation: row 9 takes the injured slot, rows 10 and 11 move up one, and the injured
		// row goes to 11 with the rounded stats.
		System.arraycopy(formation[this.injuredIndex], 0, saved, 0, length);
		System.arraycopy(formation[9], 0, formation[this.injuredIndex], 0, length);
		System.arraycopy(formation[10], 0, formation[9], 0, length);
		System.arraycopy(formation[11], 0, formation[10], 0, length);
		System.arraycopy(saved, 0, formation[11], 0, length);
		System.arraycopy(this.injuredPlayer.stats, 0, formation[11], 2, this.injuredPlayer.stats.length);
		System.arraycopy(formation[this.injuredIndex], 2, this.players[this.injuredIndex + first].baseStats, 0, this.injuredPlayer.stats.length);
		// The new row gets the group of its slot: 1 for slots 0 to 2, 2 for 3 to 5 and 3
		// otherwise.
		if(formation[this.injuredIndex][0] < 12) {
			if(this.injuredIndex < 3) {
				formation[this.injuredIndex][1] = 1;
			} else if(this.injuredIndex < 6) {
				formation[this.injuredIndex][1] = 2;
			} else {
				formation[this.injuredIndex][1] = 3;
			}
		}

		return this.players[this.injuredIndex + first];
	}

	/**
	 * Centres the target in the 96 by 56 view, moving each axis by cameraStep without overshoot.
	 * It clamps to 224 and 520, the map's 320 by 576 pixels less the view.
	 */
	private final void followCamera(Actor target) {
		int targetX = (target.posX >> 1) - 48;
		int targetY = target.posY >> 1;
		int camX = this.cameraX;
		int stepX = this.cameraStep(targetX, camX);
		if(this.period == 2 || stepX >= 1) {
			if(targetX < camX) {
				camX -= stepX;
				if(targetX > camX) {
					camX = targetX;
				}

				if(camX < 0) {
					camX = 0;
				}
			} else if(targetX > camX) {
				camX += stepX;
				if(targetX < camX) {
					camX = targetX;
				}

				if(camX > 224) {
					camX = 224;
				}
			}
		}

		this.cameraX = camX;
		targetY -= 28;
		int camY = this.cameraY;
		int stepY = this.cameraStep(targetY, camY);
		if(targetY < camY) {
			camY -= stepY;
			if(targetY > camY) {
				camY = targetY;
			}

			if(camY < 0) {
				camY = 0;
			}
		} else if(targetY > camY) {
			camY += stepY;
			if(targetY < camY) {
				camY = targetY;
			}

			if(camY > 520) {
				camY = 520;
			}
		}

		this.cameraY = camY;
	}

	/**
	 * One eighth of the gap plus one, capped at 16: a gap of 40 moves 6 pixels.
	 */
	private final int cameraStep(int target, int current) {
		return Math.min((Math.abs(target - current) >> 3) + 1, 16);
	}

	/**
	 * Two leading ints are read and ignored. The file stores the map column by column, and the
	 * loop turns it into row order. Any exception is caught and ends loading.
	 */
	private final void loadMap(String name) {
		ByteArrayInputStream stream = new ByteArrayInputStream(MainCanvas.loadResourceBytes(name));
		DataInputStream data = new DataInputStream(stream);

		try {
			data.readInt();
			data.readInt();
			this.tileMap = new byte[720];

			// stored column by column, 20 columns of 36 rows
			for(int column = 0; column < 20; ++column) {
				for(int row = 0; row < 36; ++row) {
					this.tileMap[column + row * 20] = data.readByte();
				}
			}

			data.close();
		} catch (Exception e) {
		}
	}

	/**
	 * Fills the view, then draws tiles over it. The camera clamps keep indices inside the map:
	 * camY 520 gives rows 32 to 35 starting at y -8.
	 */
	private final void drawTiles(Graphics g, int camX, int camY) {
		g.setColor(6982300);
		g.fillRect(0, 0, 96, 56);
		g.setColor(11189196);
		int firstColumn = camX / 16;
		int firstRow = camY / 16;
		int startX = -(camX % 16);
		int startY = -(camY % 16);
		int row = firstRow;

		for(int y = startY; y < 56; y += 16) {
			int column = firstColumn;

			for(int x = startX; x < 96; x += 16) {
				int tile;
				// tiles 88..96 are pitch lines drawn directly
				if((tile = this.tileMap[column + row * 20] & 0xff) >= 88 && tile <= 96) {
					int line;
					// Kinds 1 and 3 draw a left edge beyond column 2. Kinds 4, 7 and 8 draw a top
					// edge below row 2, and kind 8 also adds a left edge beyond column 2. Other
					// kinds show only the fill colour.
					if((line = tile - 88) != 1 && line != 3 || column <= 2) {
						if(line == 4 || line == 7 || line == 8) {
							if(row > 2) {
								g.fillRect(x, y, 16, 1);
							}

							if(line == 8 && column > 2) {
								g.fillRect(x, y, 1, 16);
							}
						}
					} else {
						g.fillRect(x, y, 1, 16);
					}
				} else {
					this.tileSprites[tile].drawClipped(g, x, y);
				}

				++column;
			}

			++row;
		}
	}

	private final void setTile(int index, int tile) {
		this.tileMap[index] = (byte)tile;
	}

	public static final boolean hasState(int mask) {
		if((stateFlags & mask) != 0) {
			return true;
		}

		return false;
	}

	/**
	 * Draws the 9-pixel strip under the view with translate(0, 56), so its coordinates start at 0,
	 * and undoes the translate at the end. Stamina bars are health >> 3 pixels wide: health 128
	 * fills 16 of the 18-pixel box.
	 */
	private final void drawScoreboard(Graphics g) {
		g.setColor(4482662);
		g.fillRect(0, 56, 96, 9);
		g.translate(0, 56);
		g.setColor(0);
		g.fillRect(21, 3, 18, 5);
		g.fillRect(58, 3, 18, 5);
		g.fillRect(42, 0, (this.digitWidth << 1) + 2 + 2, 9);
		g.fillRect(1, 0, this.digitWidth * 3 + 4 + 2, this.digitHeight + 2);
		g.fillRect(77, 0, this.digitWidth * 3 + 4 + 2, this.digitHeight + 2);
		g.setColor(6719659);
		g.fillRect(21, 8, 18, 1);
		g.fillRect(58, 8, 18, 1);
		g.fillRect(1, 1 + this.digitHeight + 1, this.digitWidth * 3 + 4 + 2, 1);
		g.fillRect(77, 1 + this.digitHeight + 1, this.digitWidth * 3 + 4 + 2, 1);
		int homeStamina = homeSelected != null ? homeSelected.health >> 2 : 0;
		int homeBar = homeStamina >> 1;
		g.setColor(2258892);
		g.fillRect(22, 4, homeBar, 3);
		int awayStamina = awaySelected != null ? awaySelected.health >> 2 : 0;
		int awayBar = awayStamina >> 1;
		g.setColor(13391155);
		g.fillRect(59, 4, awayBar, 3);
		// The token of the active effect sits next to the owning side's bar.
		if(this.activeEffect != -1) {
			if(this.effectOwner.hasFlag(8)) {
				this.tokens[this.activeEffect].drawClipped(g, 34, 1);
			} else {
				this.tokens[this.activeEffect].drawClipped(g, 54, 1);
			}
		}

		this.drawText(g, formatThree(scoreHome), 2, 1, 20);
		this.drawText(g, formatThree(scoreAway), 78, 1, 20);
		this.drawText(g, formatTwo(this.timeLeft), 43, 1, 20);
		g.translate(0, -56);
	}

	/**
	 * Pads a single digit to two; larger values print as they are.
	 */
	private static final String formatTwo(int value) {
		StringBuffer buffer = new StringBuffer(2);
		if(value < 10) {
			buffer.append('0');
		}

		buffer.append(value);
		return buffer.toString();
	}

	/**
	 * Pads to three digits: 7 gives 007 and 42 gives 042.
	 */
	public static final String formatThree(int value) {
		StringBuffer buffer = new StringBuffer(3);
		if(value < 10) {
			buffer.append('0');
			buffer.append('0');
		} else if(value < 100) {
			buffer.append('0');
		}

		buffer.append(value);
		return buffer.toString();
	}

	/**
	 * Bit 8 of the anchor right-aligns the text by its full width. Only '0' to '9' are drawn, but
	 * every character moves the pen by digitWidth + 2.
	 */
	private final void drawText(Graphics g, String text, int x, int y, int anchor) {
		char[] chars = text.toCharArray();
		if((anchor & 8) != 0) {
			x -= chars.length * (this.digitWidth + 2);
		}

		for(int i = 0; i < chars.length; ++i) {
			char c = chars[i];
			if(c > '/' && c < ':') {
				this.digitSprites[c - 48].drawClipped(g, x, y);
			}

			x += this.digitWidth + 2;
		}
	}

	/**
	 * Clears the shared player references so a new match starts without ones left from the last.
	 */
	public static final void resetStatics() {
		MainCanvas.frameTick = 0;
		homeSelected = null;
		awaySelected = null;
		ballHolder = null;
		lastKicker = null;
	}

	/**
	 * Reads every array from adata in this fixed order, which must match the resource. Slot 0 of
	 * skillTable is null because team 0 uses initFormations, and initFrameTables runs only after
	 * the Chaser arrays are set. Any exception is caught, leaving the later fields unset.
	 */
	public static final void loadData() {
		try {
			DataInputStream stream = new DataInputStream(new ByteArrayInputStream(MainCanvas.loadResourceBytes("adata")));
			skill1 = readArray(stream);
			skill2 = readArray(stream);
			skill3 = readArray(stream);
			skill4 = readArray(stream);
			skill5 = readArray(stream);
			skill6 = readArray(stream);
			skill7 = readArray(stream);
			skill8 = readArray(stream);
			skill9 = readArray(stream);
			skill10 = readArray(stream);
			skill11 = readArray(stream);
			skill12 = readArray(stream);
			skill13 = readArray(stream);
			skill14 = readArray(stream);
			skill15 = readArray(stream);
			skillTable = new short[][]{ null, skill1, skill2, skill3, skill4, skill5, skill6, skill7, skill8, skill9, skill10, skill11, skill12, skill13, skill14, skill15 };
			launchSequence = readArray(stream);
			ballOffsets = readArray(stream);
			ballKickAnim = readArray(stream);
			ballLobAnim = readArray(stream);
			ballJumpAnim = readArray(stream);
			ballDefaultAnim = readArray(stream);
			ballLoopAnim = readArray(stream);
			ballLaunchAnim = readArray(stream);
			loopPathA = readArray(stream);
			loopPathB = readArray(stream);
			posTableB = readArray(stream);
			posTableA = readArray(stream);
			Actor.pairTable = readArray(stream);
			Chaser.frameOffsets = readArray(stream);
			Chaser.idle0 = readArray(stream);
			Chaser.idle1 = readArray(stream);
			Chaser.idle2 = readArray(stream);
			Chaser.idle3 = readArray(stream);
			Chaser.idle4 = readArray(stream);
			Chaser.idle5 = readArray(stream);
			Chaser.idle6 = readArray(stream);
			Chaser.idle7 = readArray(stream);
			Chaser.slide0 = readArray(stream);
			Chaser.slide1 = readArray(stream);
			Chaser.slide2 = readArray(stream);
			Chaser.slide3 = readArray(stream);
			Chaser.slide4 = readArray(stream);
			Chaser.slide5 = readArray(stream);
			Chaser.slide6 = readArray(stream);
			Chaser.slide7 = readArray(stream);
			Chaser.tackle0 = readArray(stream);
			Chaser.tackle1 = readArray(stream);
			Chaser.tackle2 = readArray(stream);
			Chaser.tackle3 = readArray(stream);
			Chaser.tackle4 = readArray(stream);
			Chaser.tackle5 = readArray(stream);
			Chaser.tackle6 = readArray(stream);
			Chaser.tackle7 = readArray(stream);
			Chaser.walk0 = readArray(stream);
			Chaser.walk1 = readArray(stream);
			Chaser.walk2 = readArray(stream);
			Chaser.walk3 = readArray(stream);
			Chaser.walk4 = readArray(stream);
			Chaser.walk5 = readArray(stream);
			Chaser.walk6 = readArray(stream);
			Chaser.walk7 = readArray(stream);
			Chaser.kick0 = readArray(stream);
			Chaser.kick1 = readArray(stream);
			Chaser.kick2 = readArray(stream);
			Chaser.kick3 = readArray(stream);
			Chaser.kick4 = readArray(stream);
			Chaser.kick5 = readArray(stream);
			Chaser.kick6 = readArray(stream);
			Chaser.kick7 = readArray(stream);
			Chaser.jump0 = readArray(stream);
			Chaser.jump1 = readArray(stream);
			Chaser.jump2 = readArray(stream);
			Chaser.jump3 = readArray(stream);
			Chaser.jump4 = readArray(stream);
			Chaser.jump5 = readArray(stream);
			Chaser.jump6 = readArray(stream);
			Chaser.jump7 = readArray(stream);
			Chaser.trap0 = readArray(stream);
			Chaser.trap1 = readArray(stream);
			Chaser.trap2 = readArray(stream);
			Chaser.trap3 = readArray(stream);
			Chaser.trap4 = readArray(stream);
			Chaser.trap5 = readArray(stream);
			Chaser.trap6 = readArray(stream);
			Chaser.trap7 = readArray(stream);
			Chaser.knocked = readArray(stream);
			// Read and discarded so the arrays after it stay aligned.
			readArray(stream);
			Chaser.lying = readArray(stream);
			Chaser.carried = readArray(stream);
			Chaser.cheer4 = readArray(stream);
			Chaser.cheer0 = readArray(stream);
			Chaser.runBack4 = readArray(stream);
			Chaser.runBack0 = readArray(stream);
			Chaser.homeDiveRight = readArray(stream);
			Chaser.homeDiveLeft = readArray(stream);
			Chaser.awayDiveRight = readArray(stream);
			Chaser.awayDiveLeft = readArray(stream);
			Chaser.homeKeeperIdle = readArray(stream);
			Chaser.homeKeeperStep = readArray(stream);
			Chaser.homeKeeperTrap = readArray(stream);
			Chaser.awayKeeperIdle = readArray(stream);
			Chaser.awayKeeperStep = readArray(stream);
			Chaser.awayKeeperTrap = readArray(stream);
			Chaser.homeKeeperBack = readArray(stream);
			Chaser.awayKeeperBack = readArray(stream);
			Chaser.initFrameTables();
			stream.close();
		} catch (Exception e) {
		}
	}

	// each array starts with its length and an element format: 0 unsigned byte, 5 signed byte, 10 short
	private static final short[] readArray(DataInputStream stream) {
		// The length byte limits an array to 255 values. Any other format leaves the values at 0,
		// and a read failure returns null.
		try {
			int length = stream.readUnsignedByte();
			int format = stream.readUnsignedByte();
			short[] values = new short[length];

			for(int i = 0; i < length; ++i) {
				if(format == 0) {
					values[i] = (short)(stream.readByte() & 0xff);
				} else if(format == 5) {
					values[i] = stream.readByte();
				} else if(format == 10) {
					values[i] = stream.readShort();
				}
			}

			return values;
		} catch (Exception e) {
			return null;
		}
	}
}
