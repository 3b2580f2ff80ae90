/*
 * Runs one football-style match on a 20 by 36 tile field, and keeps in static fields the league,
 * cup and ladder progress that carries from one match to the next. loadData must run first,
 * because it fills the skill table, pairings, paths and animation tables. One of the initMode
 * methods must run next to build squadA and squadB, and only then the constructor, which loads
 * images, builds the 18 player units, the ball, the medic and token sprites, and sets up the
 * round. Each frame, onUpdate calls updateWorld, which moves the ball, players, pickups and medics
 * and applies scoring, and then paint draws the map, the depth-sorted bodies, the HUD back buffer
 * and the popup. While play is on, each paint also records packed draw packets in a 512-entry
 * ring; onStart copies that ring into replayBuf, and setRecording with paintReplay steps through
 * it again.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static fields outlive one instance and hold mode, tables and totals between matches; instance
 * fields hold the state of the match in progress.
 */
public final class GameScreen2 {

    /**
     * Used only by checkRoundEnd to end the match after the final whistle.
     */
    private MainCanvas mainCanvas;

    /**
     * Set to 0, 1, 2, 4 or 6 by the initMode methods; the round-progress functions assume the
     * matching initializer ran, and updateToken and placeFlyer also test for 5.
     */
    public static int mode;

    /**
     * Loaded only when smallScreen is set, and drawText indexes it, so drawText relies on
     * smallScreen having been set before construction.
     */
    private ImageStrip[] smallFontStrips;
    private ImageStrip[] diamondStrips;
    /**
     * Lines of the current popup; null means the diamond may show but no text is printed.
     */
    private String[] messages;
    private int iconWidth;
    private int iconHeight;
    /**
     * -1 hides the popup entirely; any other value is a frame index into diamondStrips, which
     * holds three frames, and 2 is the only kind that prints text.
     */
    private int messageKind;
    /**
     * Read by loadAssets and the paint code, so it must be decided before a GameScreen2 is built.
     */
    public static boolean smallScreen;
    private ImageStrip statusImage;
    private ImageStrip[] fontStrips;
    /**
     * Static, so it is created once and reused by later matches until resetMatch sets it to null;
     * drawHud draws into it and paint copies it under the field at y 304.
     */
    private static Image backBuffer;
    private static Graphics bufferGraphics;
    private int fontWidth;
    private int fontHeight;
    private ImageStrip[] tileStrips;
    /**
     * 720 bytes, 20 columns by 36 rows of 32-pixel tiles, indexed column + row * 20; setTile
     * indexes use this layout, for example 540 is column 0, row 27.
     */
    private byte[] tileMap;
    /**
     * Top-left of the 240 by 304 field view in map pixels; moveCamera keeps it within 0..400 and
     * 0..848, and checkRoundEnd waits for camY to settle back at 424 before kickoff.
     */
    public int camX = 200;
    public int camY = 424;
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
     * Indexed by team id 1..15; entry 0 is null because team 0 is built by initSquad instead.
     * initSquadFrom reads entries 0..31 of a row and computeStrengths sums entries 0..23.
     */
    private static short[][] skillTable;
    /**
     * Nine ints per team for 16 teams: 0 played, 1 wins, 2 draws, 3 losses, 4 score for, 5 score
     * against, 6 points, 7 rank, 8 previous rank; recordMatch writes 0..6 and rankTeams writes 7
     * and 8.
     */
    public static int[] stats;
    /**
     * In mode 1 the eight team ids of table A (B is the other table); in mode 2 the cup bracket,
     * where entries 2k and 2k+1 meet. Team id 0 is the player's team throughout.
     */
    public static int[] roundTeamsA;
    public static int[] roundTeamsB;
    /**
     * Team ids of each table in ranked order, best first, as left by rankTeams or copyTeamTable.
     */
    public static int[] savedTeamsA;
    public static int[] savedTeamsB;
    /**
     * Eight shorts per matchday, four pairs of 1-based table positions, for seven days; read as
     * pairings[day * 8 + pair * 2] and the next entry.
     */
    private static short[] pairings;
    /**
     * Meaning depends on mode: opponent counter in mode 0, bracket round 0..3 in mode 2, matchday
     * 0..13 in mode 1 with 15 marking a one-off playoff.
     */
    public static int roundIndex;
    /**
     * Mode 1 only: 2 while team 0 is in table B, 1 after startPhaseOne.
     */
    public static int phase;
    /**
     * Last score given to each team id, by computeStrengths for simulated games or by recordMatch
     * from the real score when team 0 played.
     */
    private static int[] teamStrengths;
    /**
     * Built from the recoloured player image and used by units 0-8; playerFramesAlt keeps the
     * original colours for units 9-17.
     */
    public ImageStrip[] playerFrames;
    public ImageStrip[] playerFramesAlt;
    public ImageStrip[] ballStrip;
    public ImageStrip[] ballBigStrip;
    public ImageStrip[] iconStrips;
    /**
     * Units 0-8 are built from squadA and 9-17 from squadB; code here maps a Probe carrying flag 8
     * to indices 0..8 and any other to 9..17.
     */
    public Probe[] units;
    /**
     * The 18 units plus the two medics at indices 18 and 19; sortBodies reorders it every paint,
     * so positions here do not match units indices.
     */
    public Sprite[] bodies;
    public Sprite ball;
    /**
     * Team ids of the two sides; their names are Main.strings[41 + id] and Main.strings[57 + id].
     */
    public static int firstTeam;
    public static int secondTeam;
    /**
     * Opponent of the match just played, kept because picking the next match overwrites secondTeam
     * before the result screens are built.
     */
    public static int lastSecond;
    /**
     * Twelve rows of ten shorts: 0 squad id, 1 line, 2..9 the eight skills; rows 0..8 are on the
     * field and 9..11 form the bench that substitutePlayer rotates. In mode 6 squadB is the same
     * array.
     */
    public static short[][] squadA;
    public static short[][] squadB;
    public static short[][] squadRows;
    /**
     * Passed to the ball Sprite as its layout row; the first two values are the centre spot 320,
     * 576 that the code also resets the ball to.
     */
    private static final int[] ballStart = {320, 576, 0, 128};
    /**
     * One row per unit index, passed unchanged to the Probe constructor; Probe reads the values,
     * and swapTeams later exchanges the zone, home and kickoff fields they set.
     */
    private static final int[][] unitLayouts = {{320, 672, 0, 8, 320, 1104, 160, 480, 960, 1104, 0},
            {272, 636, 0, 8, 213, 992, 32, 320, 768, 1104, 1}, {368, 636, 0, 8, 426, 992, 320, 608, 768, 1104, 1},
            {224, 622, 0, 8, 213, 768, 32, 213, 384, 768, 2}, {416, 622, 0, 8, 426, 768, 426, 608, 384, 768, 2},
            {320, 640, 0, 8, 320, 800, 213, 426, 384, 768, 2}, {176, 608, 0, 8, 106, 576, 32, 213, 48, 384, 4},
            {464, 608, 0, 8, 426, 576, 426, 608, 48, 384, 4}, {320, 608, 0, 8, 320, 640, 213, 426, 48, 384, 3},
            {320, 480, 4, 0, 320, 48, 160, 480, 48, 192, 0}, {272, 516, 4, 0, 426, 160, 320, 608, 48, 384, 1},
            {368, 516, 4, 0, 213, 160, 32, 320, 48, 384, 1}, {416, 530, 4, 0, 426, 384, 426, 608, 384, 768, 2},
            {224, 530, 4, 0, 213, 384, 32, 213, 384, 768, 2}, {320, 512, 4, 0, 320, 352, 213, 426, 384, 768, 2},
            {464, 544, 4, 0, 533, 576, 426, 608, 768, 1104, 4}, {176, 544, 4, 0, 213, 576, 32, 213, 768, 1104, 4},
            {320, 544, 4, 0, 320, 512, 213, 426, 768, 1104, 3}};
    /**
     * Set to 2 whenever an alert tile is lit or cleared; when a count reaches 0, both alert tiles
     * go back to their off state.
     */
    public int alertTimer;
    /**
     * 3 starts a flash of the bumper at y 320 and counts down; -3 starts one at y 832 and counts
     * up; 0 means idle.
     */
    private int bumperFlash;
    private ImageStrip[] launcherStrips;
    private int scriptIndex;
    /**
     * Current entry of the launcher script, used as a launcherStrips frame; 999 means the script
     * is idle and nothing is drawn.
     */
    private int scriptValue;
    private static short[] script;
    public int kickSpeed;
    /**
     * Pairs of x, y values indexed by the owner's frame * 2, used by updateWorld to place a held
     * ball beside its owner.
     */
    private static short[] offsets;
    public static short[] extraA;
    public static short[] extraB;
    public static short[] extraC;
    public static short[] idleSeq;
    public static short[] goalSeq;
    public static short[] celebrateSeq;
    /**
     * Pairs of dx, dy offsets along which the ball is moved inside a goal pocket; a 0, 0 pair or
     * 22 steps ends the path.
     */
    private static short[] leftPath;
    private static short[] rightPath;
    /**
     * 0 for the left pocket, 1 for the right, where updateCornerKick mirrors each offset.
     */
    private int pathSide;
    private short[] path;
    private int pathIndex;
    private int pathX;
    private int pathY;
    /**
     * Injured player being carried off; while it is set and has flag 1, callMedics ignores new
     * calls.
     */
    private Probe draggedPlayer;
    private ImageStrip[] medicStrips;
    /**
     * The two medic sprites; flag 0x80 hides them when no one is being carried.
     */
    private Sprite topBanner;
    private Sprite bottomBanner;
    /**
     * Stage of the medic run, 0 approach, 1 arrive, 2 lift, 3 leave, advanced by the medic
     * methods.
     */
    private int bannerStep;
    /**
     * Injured player's position within its side, 0..8; it picks the squad row to replace and the
     * name Main.strings[169 + slot].
     */
    private int bannerSlot;
    private int bannerDx;
    private int bannerX;
    private int bannerY;
    private int bannerTargetY;
    /**
     * One-frame sequences ended by -1, grouped in dirSeqs so playDirectional can pick one per
     * facing.
     */
    private static final short[] seqDir6 = {6, -1};
    private static final short[] seqDir7 = {7, -1};
    private static final short[] seqDir1 = {1, -1};
    private static final short[] seqDir2 = {2, -1};
    private static final short[] seqDir3 = {3, -1};
    private static final short[] seqDir5 = {5, -1};
    private static final short[] seqDir0 = {0, -1};
    private static final short[] seqDir4 = {4, -1};
    /**
     * Sequences that end with -2 instead of -1; the medics swap to one of them once the player is
     * lifted.
     */
    private static final short[] seqDropA = {0, 0, 8, -2};
    private static final short[] seqDropB = {4, 4, 9, -2};
    /**
     * Indexed by facing 0..7 as returned by directionFromBits; it starts from seqDir6, so the
     * frame shown for a facing is shifted from the facing value.
     */
    private static final short[][] dirSeqs = {seqDir6, seqDir7, seqDir0, seqDir1, seqDir2, seqDir3, seqDir4, seqDir5};
    private int bannerStepUnused;
    /**
     * 16 by 16 frames shared by the money tokens, the power-ups, the ability token and the
     * queued-order icon in the HUD.
     */
    private ImageStrip[] tokenStrips;
    /**
     * Money tokens, one per quarter of the field as placeRandomly decides.
     */
    private Sprite spriteA;
    private Sprite spriteB;
    private Sprite spriteC;
    private Sprite spriteD;
    /**
     * Ability token carrying frame 24..31; spawnA and spawnB are power-ups in the upper and lower
     * half.
     */
    private Sprite flyer;
    private Sprite spawnA;
    private Sprite spawnB;
    /**
     * Animation frames 12 to 23, each shown for two steps, ended by -1.
     */
    private static final short[] tokenSeq = {12, 12, 13, 13, 14, 14, 15, 15, 16, 16, 17, 17, 18, 18, 19, 19, 20, 20, 21, 21,
            22, 22, 23, 23, -1};
    /**
     * Running totals set by the mode initializers; clampDeltas adds each match's clamped spend to
     * them, and resolveTie doubles scoreA after cup rounds 1 and 2.
     */
    public static int scoreA;
    public static int scoreB;
    /**
     * Amount collected in the current match: starts at budgetFloor and grows by 100, or 200 in
     * mode 2, per token taken.
     */
    private static int spendA;
    private static int spendB;
    /**
     * Bounds that clampDeltas applies to each side's spend; budgetFloor is set only by the hard
     * variant of mode 1 and is static, so it keeps its last value.
     */
    public static int budgetFloor;
    public static int budgetCap;
    /**
     * Each side's limit on collection: a hidden token only reappears while spendA < poolA and
     * spendB < poolB.
     */
    public static int poolA;
    public static int poolB;
    /**
     * Nonzero while an ability token is on offer; 24..31 after initAbility, 0 once a player takes
     * it.
     */
    private int activeSlot;
    /**
     * Starts at 2 and drops per ability pickup; dropAbility re-creates the token when it reaches
     * 0.
     */
    private int activeCount;
    /**
     * Clock ticks left before the queued order is undone; set to 6 by queueOrder.
     */
    private int queueTimer;
    /**
     * -1 when no order is active, otherwise the power-up frame that queued it; queuedPlayer is the
     * unit that took it.
     */
    public int queuedOrder;
    public Probe queuedPlayer;
    /**
     * Lowered by 60 each update and refilled to 1000 when it reaches 0 or less, so a clock tick
     * comes every 17 updates.
     */
    private int clockTick;
    /**
     * Clock ticks per period: 20 in mode 4, 90 otherwise.
     */
    private static int periodLength;
    private int periodLeft;
    /**
     * Ticks the ball spent in each half of the field, counted by countPossession.
     */
    public static int territoryHome;
    public static int territoryAway;
    /**
     * When 0, checkRoundProgress adds half the winning margin again to deficitA.
     */
    public static int pointsMode;
    /**
     * frameCount at the final whistle; checkRoundEnd waits more than 20 frames from it before
     * showing the end screen.
     */
    public int savedPad;
    /**
     * Score of the match in progress, shown on the HUD and compared by the round-progress
     * functions.
     */
    public static int roundScoreA;
    public static int roundScoreB;
    /**
     * Identity tokens compared with ==; markerLeft is the one credited at the goal at small y, and
     * swapTeams exchanges markerLeft and markerRight at the change of ends.
     */
    private static final Integer markerA = new Integer(1);
    private static final Integer markerB = new Integer(2);
    private Integer markerLeft;
    private Integer markerRight;
    /**
     * Raised by 4 for every addScore award, or twice with a slot bonus, but only while the ball is
     * visible.
     */
    public static int timeA;
    public static int timeB;
    /**
     * Mode 0 adds the winning margin to deficitA; mode 2 uses deficitA and deficitB as the
     * aggregate score over the two legs of a tie.
     */
    public static int deficitA;
    public static int deficitB;
    /**
     * Per-match counters reported by buildStatsRows; initRound sets all of them to zero.
     */
    public static int cornersA;
    public static int cornersB;
    public static int injuriesA;
    public static int injuriesB;
    public static int possessionA;
    public static int possessionB;
    public static int tacklesA;
    public static int tacklesB;
    public static int goalsA;
    public static int goalsB;
    /**
     * Bonus level 0..2 for each side, changed by finishKick; addScore adds 50% at level 1 and 100%
     * at level 2.
     */
    public int leftSlots;
    public int rightSlots;
    /**
     * Five-bit masks of lit slots in the bands at topColumn and bottomColumn; 31 means all five
     * are lit.
     */
    private int topMask;
    private int bottomMask;
    /**
     * Tile index of the first slot of each band, 240 or 399; swapTeams exchanges them.
     */
    private int topColumn;
    private int bottomColumn;
    /**
     * Shared state bits: 0x80 play stopped, 0x20 launcher script running, 8 medics on the field, 4
     * ball on a pocket path; bits 1, 2 and 16 come from the mode initializers, for example 19 in
     * mode 4.
     */
    public static int flags;
    public int spareCount;
    /**
     * Periods finished; tickTimer treats reaching 2 as the end of the match.
     */
    public int roundPhase;
    /**
     * 0 or 4; initRound swaps ends when it differs from units[0].baseDirection.
     */
    public static int drawMask;
    public static final int[] speedTable = {16, 16, 15, 15, 14, 14, 13, 13, 12, 12, 11, 11, 10, 10, 9, 8};
    public static final int[] dirCodes = {0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 2, 2, 2, 2, 2, 2};
    public static final int[] speedSteps = {8, 8, 9, 9, 9, 9, 10, 10, 10, 10, 11, 11, 11, 11, 12, 12};
    public static final int[] bitShifts = {32, 24, 16, 8, 0, 8, 16, 24, 0, 0, 0, 0, 0, 0, 0, 0};
    public static short[] extraD;
    public static short[] extraE;
    /**
     * Maps the four-bit value from directionBits to a facing 0..7, clockwise from straight toward
     * smaller y; values with both vertical or both horizontal bits, or none, give -1.
     */
    private static final int[] dirFromBits = {-1, 0, 4, -1, 6, 7, 5, -1, 2, 1, 3, -1, -1, -1, -1, -1};
    /**
     * Home and away player nearest the ball, as chosen by updateTargets; activeSel is the side
     * credited for kicks, bumpers and goals, and ballOwner holds the ball or is null.
     */
    public static Probe homeSel;
    public static Probe awaySel;
    public static Probe activeSel;
    public static Probe ballOwner;
    /**
     * While true, updateWorld does not pin the ball to ballOwner.
     */
    public static boolean dragging;
    /**
     * Ring of 512 recorded draw packets; replayHead is the oldest entry and replayTail the next
     * slot to write.
     */
    private int[] packets;
    /**
     * Five header ints followed by a copy of the 512-entry ring, filled by onStart.
     */
    public int[] replayBuf;
    private int replayHead;
    private int replayTail;
    /**
     * replayIdx is the camera packet of the frame being replayed and replayEnd the exclusive end
     * of its sprite packets.
     */
    private int replayIdx;
    private int replayEnd;
    /**
     * Set after every update and cleared after paint, so only the first paint after each update
     * records packets.
     */
    private boolean drawing;
    /**
     * Counts down so that setRecording moves on one frame only every second call.
     */
    private int replayDelay;
    public static boolean hasReplay;
    /**
     * True only on a large screen with diamond frames under 45 pixels tall; then popups scroll one
     * line at a time in a strip at the top.
     */
    private boolean showTopMessages;
    private int messageTimer;
    private int messageIndex;
    /**
     * Frames before each side's selected player may change again, set to 10 when it changes.
     */
    public int cooldownA;
    public int cooldownB;

    /**
     * The pack is opened here and closed at the end of loadAssets, so every resource load must
     * stay between those two calls.
     */
    public GameScreen2(MainCanvas mainCanvas) {
        this.mainCanvas = mainCanvas;
        MainCanvas.openPack("/res_0.bin");
        loadAssets();
        initRound();
    }

    /**
     * Loads images, builds the sprites and units and resets per-match fields; it reads squadA,
     * squadB and the tables from loadData, so an initMode method and loadData must have run first.
     */
    private void loadAssets() {
        loadLevel("amap");
        ballStrip = new ImageStrip("ball.png").split(16, 16);
        ballBigStrip = new ImageStrip("ballbig.png").split(32, 32);
        diamondStrips = new ImageStrip("diamond.png").splitColumns(3);
        iconWidth = diamondStrips[0].width;
        iconHeight = diamondStrips[0].height;
        fontStrips = new ImageStrip("font1.png").splitColumns(10);
        if (smallScreen) {
            smallFontStrips = new ImageStrip("font2.png").split(8, 8);
        }
        iconStrips = new ImageStrip("icons.png").splitColumns(12);
        launcherStrips = new ImageStrip("launcher.png").split(32, 32);
        medicStrips = new ImageStrip("medic.png").split(32, 32);
        // recolorPalette changes playerBytes in place and returns the same array. playerFramesAlt is
        // created from the bytes before that change and playerFrames after it; units 0-8 use the
        // changed frames.
        byte[] playerBytes = MainCanvas.loadResource("player.png");
        playerFramesAlt = new ImageStrip(playerBytes).split(32, 32);
        playerFrames = new ImageStrip(recolorPalette(playerBytes)).split(32, 32);
        statusImage = new ImageStrip("status.png");
        tileStrips = new ImageStrip("tiles.png").split(32, 32);
        tokenStrips = new ImageStrip("tokens.png").split(16, 16);
        MainCanvas.closePack(true);
        units = new Probe[18];
        for (int i = 0; i < units.length; i++) {
            // Unit 0 and unit 9 take the keeper sequences and the rest take their side's field
            // sequence; the i >= 9 test only runs after i == 9 has been ruled out.
            short[] seqs = i == 0 ? Probe.homeKeeperSeq : i == 9 ? Probe.awayKeeperSeq : i >= 9 ? Probe.awayFieldSeq : Probe.homeFieldSeq;
            short[] rowCopy = new short[8];
            short[][] srcRows;
            int srcIndex;
            if (i < 9) {
                srcRows = squadA;
                srcIndex = i;
            } else {
                srcRows = squadB;
                srcIndex = i - 9;
            }
            // Columns 2..9 of a squad row are the eight skills, so the Probe gets a fresh copy and
            // not the squad row itself.
            System.arraycopy(srcRows[srcIndex], 2, rowCopy, 0, rowCopy.length);
            units[i] = new Probe(this, i < 9 ? playerFrames : playerFramesAlt, unitLayouts[i], seqs, rowCopy);
            units[i].reset();
            units[i].restart();
        }

        // Both medics start hidden by flag 0x80 and only appear when callMedics clears it.
        topBanner = new Sprite(this, medicStrips, null, seqDropA);
        bottomBanner = new Sprite(this, medicStrips, null, seqDropA);
        topBanner.flags |= 0x80;
        bottomBanner.flags |= 0x80;
        bodies = new Sprite[20];
        // The first 18 body slots are the units, so sorting and drawing bodies covers every player
        // plus the two medics.
        for (int i = 0; i < 18; i++) {
            bodies[i] = units[i];
        }

        bodies[bodies.length - 2] = topBanner;
        bodies[bodies.length - 1] = bottomBanner;
        ball = new Sprite(this, ballStrip, ballStart, idleSeq);
        ball.reset();
        spriteA = new Sprite(this, tokenStrips, null, tokenSeq);
        spriteB = new Sprite(this, tokenStrips, null, tokenSeq);
        spriteC = new Sprite(this, tokenStrips, null, tokenSeq);
        spriteD = new Sprite(this, tokenStrips, null, tokenSeq);
        spawnA = new Sprite(this, tokenStrips, null, null);
        spawnB = new Sprite(this, tokenStrips, null, null);
        flyer = new Sprite(this, tokenStrips, null, null);
        // Created only when absent; resetMatch sets it to null so that the next match builds a new
        // one.
        if (backBuffer == null) {
            backBuffer = Image.createImage(statusImage.width, statusImage.height);
            bufferGraphics = backBuffer.getGraphics();
        }

        fontWidth = fontStrips[0].width;
        fontHeight = fontStrips[0].height;
        // The 512 recorded packets plus the 5 header ints of onStart give the 517 entries of
        // replayBuf.
        packets = new int[512];
        replayBuf = new int[517];
        spareCount = 0;
        alertTimer = 0;
        kickSpeed = 0;
        bottomMask = 0;
        topMask = 0;
        topColumn = 240;
        bottomColumn = 399;
        // Each side starts with its own marker at the small-y goal; swapTeams exchanges them at
        // the change of ends.
        markerLeft = markerA;
        markerRight = markerB;
        // Play starts stopped; checkRoundEnd then gathers the players and runs the launcher script
        // before releasing it.
        flags |= 0x80;
        queuedOrder = -1;
        // 999 marks the launcher script as idle until checkRoundEnd starts it.
        scriptValue = 999;
        bumperFlash = 0;
        showTopMessages = !smallScreen && 45 > iconHeight;
    }

    /**
     * Single-team mode: one squad serves both sides because squadB is the same array as squadA,
     * and initRound hides the away units.
     */
    public static void initMode6() {
        mode = 6;
        budgetCap = 10000;
        poolB = 10000;
        poolA = 10000;
        flags = 0;
        squadA = new short[12][];
        firstTeam = 0;
        initSquad(squadA);
        squadB = squadA;
        drawMask = 0;
    }

    /**
     * Fixed match between teams 15 and 14, both squads read from skillTable, with flags 19 and the
     * 20-tick period that initRound picks for this mode.
     */
    public static void initMode4() {
        mode = 4;
        budgetCap = 550;
        poolB = 550;
        poolA = 550;
        flags = 19;
        squadA = new short[12][];
        squadB = new short[12][];
        firstTeam = 15;
        secondTeam = 14;
        initSquadFrom(squadA, firstTeam);
        initSquadFrom(squadB, secondTeam);
        drawMask = 0;
    }

    /**
     * Ladder mode: team 0 meets teams 1, 2, ... in turn; checkRoundProgress moves on one team per
     * win until roundIndex reaches 15.
     */
    public static void initMode0() {
        mode = 0;
        flags = 2;
        budgetCap = 1100;
        poolB = 1100;
        poolA = 1100;
        scoreB = 1100;
        scoreA = 1100;
        stats = new int[144];
        for (int i = stats.length; i-- != 0;) {
            stats[i] = 0;
        }
        roundIndex = 1;
        firstTeam = 0;
        secondTeam = 1;
        deficitA = 0;
        squadA = new short[12][];
        squadB = new short[12][];
        initSquad(squadA);
        initSquadFrom(squadB, secondTeam);
        drawMask = 0;
    }

    /**
     * Knockout cup over 16 teams built as 8 pairs.
     */
    public static void initMode2() {
        mode = 2;
        flags = 2;
        budgetCap = 2000;
        poolB = 2000;
        poolA = 2000;
        scoreB = 2000;
        scoreA = 2000;
        stats = new int[144];
        for (int i = stats.length; i-- != 0;) {
            stats[i] = 0;
        }

        deficitB = 0;
        deficitA = 0;
        roundIndex = 0;
        roundTeamsA = new int[16];
        int[] idsA = new int[8];
        int[] idsB = new int[8];
        for (int i = 8; i-- != 0;) {
            idsA[i] = i + 8;
            idsB[i] = i;
        }
        // Each pass draws an index into the unused front of both id lists, which shrinks by one
        // per pass. Because both lists are drawn with the same pick and shifted alike,
        // roundTeamsA[i + 8] is always roundTeamsA[i] - 8, and team 0 lands in the second half of
        // the bracket.
        for (int i = 8; i-- != 0;) {
            int pick = MainCanvas.randomInt(i + 1);
            roundTeamsA[i] = idsA[pick];
            roundTeamsA[i + 8] = idsB[pick];
            shiftTeams(idsA, pick);
            shiftTeams(idsB, pick);
        }

        squadA = new short[12][];
        squadB = new short[12][];
        initSquad(squadA);
        pickBracketMatch();
        drawMask = 0;
    }

    /**
     * Two-table league: team 0 starts in table B with teams 1..7 and table A holds 8..15. hard
     * sets flag 1, a spend floor of 300 and a budget of 650.
     */
    public static void initMode1(boolean hard)
    {
        mode = 1;
        flags = 2;
        scoreB = 1100;
        scoreA = 1100;
        int budget;
        if (hard)
        {
            flags |= 1;
            budgetFloor = 300;
            budget = 650;
        } else
        {
            budget = 550;
        }
        budgetCap = budget;
        poolB = budget;
        poolA = budget;
        stats = new int[144];
        for (int i = stats.length; i-- != 0;)
        {
            stats[i] = 0;
        }

        roundTeamsA = new int[8];
        roundTeamsB = new int[8];
        savedTeamsA = new int[8];
        savedTeamsB = new int[8];
        // Phase 2 means team 0 is in table B; startPhaseOne later switches to phase 1.
        phase = 2;
        roundIndex = 0;
        squadA = new short[12][];
        squadB = new short[12][];
        teamStrengths = new int[16];
        initSquad(squadA);
        initRandomTable();
        copyTeamTable();
        pickNextMatch();
        drawMask = 0;
    }

    /**
     * Prepares the next match: in mode 1 it reranks both tables so the saved order reflects the
     * latest stats, then rebuilds the away squad for secondTeam.
     */
    public static void advanceStage() {
        if (mode == 1) {
            teamStrengths = new int[16];
            savedTeamsA = new int[8];
            savedTeamsB = new int[8];
            // rankTeams keeps each team's old rank in stats slot 8 before writing the new one, so
            // buildStatRows can show the movement.
            rankTeams(savedTeamsA, roundTeamsA);
            rankTeams(savedTeamsB, roundTeamsB);
        }

        squadB = new short[12][];
        initSquadFrom(squadB, secondTeam);
    }

    /**
     * Removes ids[index] by sliding the tail left one place; the last entry stays duplicated,
     * which is harmless because the next draw only looks at a shorter front part.
     */
    private static void shiftTeams(int[] ids, int index) {
        System.arraycopy(ids, index + 1, ids, index, ids.length - (index + 1));
    }

    /**
     * Insertion sort of eight team ids into ranked, best first, then stores each team's new rank.
     * The key is points plus score for (stats 6 + stats 4), with the difference between score for
     * and against as the tie-break; a team equal on both goes after those already placed.
     */
    private static void rankTeams(int[] ranked, int[] source) {
        for (int i = 0; i < 8; i++) {
            ranked[i] = -1;
        }

        for (int i = 0; i < 8; i++) {
            int base = source[i] * 9;
            // Example: points 20 and score for 3 give 23; a rival with 23 and difference 1 beats
            // this team's difference 0 only if it comes first, because only a strictly greater
            // difference moves a team up.
            int points = stats[base + 6] + stats[base + 4];
            int diff = stats[base + 4] - stats[base + 5];
            for (int k = 0; k < 8; k++) {
                if (ranked[k] == -1) {
                    ranked[k] = source[i];
                    break;
                }

                int otherBase = ranked[k] * 9;
                int otherPoints = stats[otherBase + 6] + stats[otherBase + 4];
                int otherDiff = stats[otherBase + 4] - stats[otherBase + 5];
                if (points > otherPoints || points == otherPoints && diff > otherDiff) {
                    // Opens slot k by pushing the rest down one place; the entry pushed off the
                    // end is always -1 while fewer than eight teams are placed.
                    System.arraycopy(ranked, k, ranked, k + 1, 8 - k - 1);
                    ranked[k] = source[i];
                    break;
                }
            }

        }

        // The previous rank is copied to slot 8 before slot 7 is overwritten with the new 0-based
        // rank.
        for (int i = 0; i < 8; i++) {
            int base = ranked[i] * 9;
            stats[base + 8] = stats[base + 7];
            stats[base + 7] = i;
        }
    }

    /**
     * Ladder result after a match: returns 1 on a loss, 0 to play on, and 3 after the last
     * opponent is beaten. A draw rebuilds the same opponent's squad for a replay.
     */
    public static int checkRoundProgress() {
        if (roundScoreA < roundScoreB) {
            return 1;
        }

        if (roundScoreA == roundScoreB) {
            initSquadFrom(squadB, secondTeam);
            return 0;
        }

        // Example with pointsMode 0 and a 30-10 win: the margin 20 is added, then 20 >> 1 = 10
        // more, so deficitA grows by 30.
        deficitA += roundScoreA - roundScoreB;
        if (pointsMode == 0) {
            deficitA += roundScoreA - roundScoreB >> 1;
        }

        // roundIndex reaches 15 only after 14 wins starting from 1, so beating the opponent met at
        // roundIndex 15 ends the ladder.
        if (roundIndex == 15) {
            return 3;
        } else {
            roundIndex++;
            secondTeam++;
            initSquadFrom(squadB, secondTeam);
            return 0;
        }
    }

    /**
     * Cup result after a leg: returns 0 to play the second leg or a replay, 1 when out, 2 after
     * moving to the next round, 3 after winning the final. Toggling drawMask swaps ends for the
     * next leg.
     */
    public static int resolveTie() {
        drawMask ^= 4;
        // After the first leg both aggregates are 0, so the scores are stored and the same
        // opponent is kept; the same happens when the aggregate is level. A 0-0 first leg leaves
        // both at zero, so the next leg counts as a first leg again.
        if ((deficitA == 0 && deficitB == 0) || roundScoreA + deficitA == roundScoreB + deficitB) {
            lastSecond = secondTeam;
            deficitA += roundScoreA;
            deficitB += roundScoreB;
            initSquadFrom(squadB, secondTeam);
            return 0;
        }

        if (deficitA + roundScoreA < deficitB + roundScoreB) {
            return 1;
        }

        // roundIndex 0..2 are the rounds with 16, 8 and 4 teams; winning at roundIndex 3 with two
        // teams left returns 3.
        if (roundIndex < 3) {
            int[] shuffled = new int[roundTeamsA.length >> 1];
            for (int i = 0; i < roundTeamsA.length; i += 2) {
                int teamA = roundTeamsA[i];
                int teamB = roundTeamsA[i + 1];
                int[] target;
                int index;
                int winner;
                // Pairs without team 0 are settled at random; in the pair with team 0, Math.min
                // picks team 0, which has just won its tie.
                if (teamA != 0 && teamB != 0) {
                    target = shuffled;
                    index = i >> 1;
                    winner = MainCanvas.randomInt(2) == 0 ? teamA : teamB;
                } else {
                    target = shuffled;
                    index = i >> 1;
                    winner = Math.min(teamA, teamB);
                }

                target[index] = winner;
            }

            roundTeamsA = shuffled;
            deficitB = 0;
            deficitA = 0;
            drawMask = 0;
            // After round 1 the four survivors have entries 0 and 3 swapped, which changes the
            // next pairings, and scoreA is doubled after rounds 1 and 2.
            if (roundIndex == 1) {
                int swap = roundTeamsA[0];
                roundTeamsA[0] = roundTeamsA[3];
                roundTeamsA[3] = swap;
                scoreA <<= 1;
            } else if (roundIndex == 2) {
                scoreA <<= 1;
            }

            roundIndex++;
            pickBracketMatch();
            return 2;
        } else {
            return 3;
        }
    }

    /**
     * League step after team 0 plays: records all four games of the day in both tables, reranks
     * them and moves to the next day. Returns 5 after day 14, 0 otherwise, and handles the playoff
     * at roundIndex 15 separately.
     */
    public static int runRoundStep() {
        if (roundIndex == 15) {
            // The playoff returns 4 for a replay on a draw, 2 after a win, which swaps team 0 into
            // the other table and starts phase 1, and 1 on a loss.
            if (roundScoreA == roundScoreB) {
                initSquadFrom(squadB, secondTeam);
                return 4;
            }

            if (roundScoreA > roundScoreB) {
                swapTeamIds(secondTeam, firstTeam);
                startPhaseOne();
                return 2;
            }

            return 1;
        }

        for (int i = 0; i < 4; i++) {
            // Days 7..13 reuse the seven schedules of days 0..6; drawMask set at day 7 makes
            // initRound swap ends for the second half of the season.
            int day = roundIndex >= 7 ? roundIndex - 7 : roundIndex;
            int first = pairings[(day << 3) + (i << 1)] - 1;
            int second = pairings[(day << 3) + (i << 1) + 1] - 1;
            recordMatch(roundTeamsA[first], roundTeamsA[second]);
            recordMatch(roundTeamsB[first], roundTeamsB[second]);
        }

        rankTeams(savedTeamsA, roundTeamsA);
        rankTeams(savedTeamsB, roundTeamsB);
        roundIndex++;
        if (roundIndex == 7) {
            drawMask = 4;
        } else if (roundIndex == 14) {
            return 5;
        }

        return 0;
    }

    /**
     * End-of-season step for mode 1. In phase 1 it returns 3 if team 0 tops table A, else 1. In
     * phase 2 it moves teams between tables and may set up a playoff.
     */
    public static int runGroupStep() {
        if (phase == 1) {
            if (savedTeamsA[0] == 0) {
                return 3;
            }

            return 1;
        }

        if (phase == 2) {
            // The last team of A and the top team of B swap tables; swapTeamIds puts lastA where
            // firstB was in A's list and firstB where lastA was in B's list.
            int lastA = savedTeamsA[7];
            int firstB = savedTeamsB[0];
            swapTeamIds(lastA, firstB);
            int secondLastA = savedTeamsA[6];
            int secondB = savedTeamsB[1];
            // If team 0 is in the second pairing, that game is played for real: the other team
            // becomes the opponent and roundIndex 15 marks it as the playoff, so runRoundStep
            // handles its result.
            if (secondLastA == 0 || secondB == 0) {
                firstTeam = 0;
                secondTeam = Math.max(secondLastA, secondB);
                initSquadFrom(squadB, secondTeam);
                roundIndex = 15;
                return 4;
            }

            // Otherwise the pairing is simulated, and the two teams swap tables when the team from
            // A scores at least as much as the team from B.
            computeStrengths(secondLastA, secondB);
            if (teamStrengths[secondLastA] >= teamStrengths[secondB]) {
                swapTeamIds(secondLastA, secondB);
            }

            // firstB == 0 means team 0 just moved up from table B, so the new season in table A
            // begins.
            if (firstB == 0) {
                startPhaseOne();
                return 2;
            }
        }

        return 1;
    }

    /**
     * Starts a new season in phase 1: clears all 144 stats, resets the day counter and copies the
     * current tables as the starting ranking.
     */
    private static void startPhaseOne() {
        phase = 1;
        roundIndex = 0;
        drawMask = 0;
        for (int i = stats.length; i-- != 0;)
        {
            stats[i] = 0;
        }

        copyTeamTable();
    }

    /**
     * Records one game in stats. When team 0 plays, the real match score is used, roundScoreA for
     * team 0 and roundScoreB for its opponent, instead of a simulation.
     */
    private static void recordMatch(int teamA, int teamB) {
        if (teamA == 0 || teamB == 0) {
            teamStrengths[teamA] = teamA == 0 ? roundScoreA : roundScoreB;
            teamStrengths[teamB] = teamB == 0 ? roundScoreA : roundScoreB;
        } else {
            computeStrengths(teamA, teamB);
        }

        int base1 = 9 * teamA;
        int base2 = 9 * teamB;
        stats[base1 + 0]++;
        stats[base2 + 0]++;
        int[] target;
        int index;
        int current;
        int points;
        // Higher score wins 10 points; a draw gives both teams 5, the first team directly and the
        // second through the shared update below.
        if (teamStrengths[teamA] > teamStrengths[teamB]) {
            stats[base1 + 1]++;
            stats[base2 + 3]++;
            target = stats;
            index = base1 + 6;
            current = target[index];
            points = 10;
        } else if (teamStrengths[teamB] > teamStrengths[teamA]) {
            stats[base2 + 1]++;
            stats[base1 + 3]++;
            target = stats;
            index = base2 + 6;
            current = target[index];
            points = 10;
        } else {
            stats[base1 + 2]++;
            stats[base2 + 2]++;
            stats[base1 + 6] += 5;
            target = stats;
            index = base2 + 6;
            current = target[index];
            points = 5;
        }

        target[index] = current + points;
        // Scores are stored in tenths, for example a score of 37 adds 3 to score for.
        stats[base1 + 4] += teamStrengths[teamA] / 10;
        stats[base2 + 4] += teamStrengths[teamB] / 10;
        stats[base1 + 5] += teamStrengths[teamB] / 10;
        stats[base2 + 5] += teamStrengths[teamA] / 10;
    }

    /**
     * Same draw as initMode2 but into two eight-team tables, so roundTeamsA[i] is always
     * roundTeamsB[i] + 8.
     */
    private static void initRandomTable() {
        int[] idsA = new int[8];
        int[] idsB = new int[8];
        for (int i = 8; i-- != 0;) {
            idsA[i] = i + 8;
            idsB[i] = i;
        }

        for (int i = 8; i-- != 0;) {
            int pick = MainCanvas.randomInt(i + 1);
            roundTeamsA[i] = idsA[pick];
            roundTeamsB[i] = idsB[pick];
            shiftTeams(idsA, pick);
            shiftTeams(idsB, pick);
        }

    }

    /**
     * Both saved tables start in draw order until rankTeams runs.
     */
    private static void copyTeamTable() {
        for (int i = 0; i < 8; i++) {
            savedTeamsA[i] = roundTeamsA[i];
            savedTeamsB[i] = roundTeamsB[i];
        }

    }

    /**
     * Swaps teams between the tables: teamA is replaced in table A by teamB, and teamB is replaced
     * in table B by teamA.
     */
    private static void swapTeamIds(int teamA, int teamB) {
        for (int i = 0; i < 8; i++) {
            if (roundTeamsA[i] == teamA) {
                roundTeamsA[i] = teamB;
            }

            if (roundTeamsB[i] == teamB) {
                roundTeamsB[i] = teamA;
            }
        }

    }

    /**
     * Finds the pair on today's schedule that contains team 0 in either table and makes its
     * partner the opponent; if none is found, secondTeam is left as it was, with lastSecond
     * already set to it.
     */
    public static void pickNextMatch() {
        lastSecond = secondTeam;
        for (int i = 0; i < 4; i++) {
            int day = roundIndex >= 7 ? roundIndex - 7 : roundIndex;
            int first = pairings[(day << 3) + (i << 1)] - 1;
            int second = pairings[(day << 3) + (i << 1) + 1] - 1;
            int next = -1;
            int[] source;
            int index;
            if (roundTeamsA[first] == 0) {
                source = roundTeamsA;
                index = second;
                next = source[index];
            } else if (roundTeamsA[second] == 0) {
                source = roundTeamsA;
                index = first;
                next = source[index];
            } else if (roundTeamsB[first] == 0) {
                source = roundTeamsB;
                index = second;
                next = source[index];
            } else if (roundTeamsB[second] == 0) {
                source = roundTeamsB;
                index = first;
                next = source[index];
            }

            if (next != -1) {
                initSquadFrom(squadB, next);
                firstTeam = 0;
                secondTeam = next;
                return;
            }
        }

    }

    /**
     * The first bracket pair containing team 0 gives the opponent; since team 0 is the smallest
     * id, Math.max gives the partner.
     */
    private static void pickBracketMatch() {
        lastSecond = secondTeam;
        for (int i = 0; i < roundTeamsA.length; i += 2) {
            int teamA = roundTeamsA[i];
            int teamB = roundTeamsA[i + 1];
            if (teamA == 0 || teamB == 0) {
                secondTeam = Math.max(teamA, teamB);
                initSquadFrom(squadB, secondTeam);
                return;
            }
        }

    }

    /**
     * Table rows for display: eight strings per team in ranking order, name, wins, draws, losses,
     * score for, score against, points plus score for, and a trend mark.
     */
    public static String[] buildStatRows(int[] teams) {
        String[] rows = new String[64];
        int k = 0;
        for (int slot = 0; slot < 8; slot++) {
            int team;
            int base = (team = teams[slot]) * 9;
            rows[k++] = Main.strings[41 + team];
            rows[k++] = padTwo(stats[base + 1]);
            rows[k++] = padTwo(stats[base + 2]);
            rows[k++] = padTwo(stats[base + 3]);
            rows[k++] = formatThree(stats[base + 4]);
            rows[k++] = formatThree(stats[base + 5]);
            rows[k++] = formatThree(stats[base + 4] + stats[base + 6]);
            int rank = stats[base + 7];
            int previousRank = stats[base + 8];
            String[] target;
            int index;
            String trend;
            // The trend is "+" when the rank number fell (moved up), "-" when it rose, and "="
            // when it is unchanged or before the second matchday, when no earlier rank exists.
            if (roundIndex >= 2 && rank != previousRank) {
                if (rank < previousRank) {
                    target = rows;
                    index = k++;
                    trend = "+";
                } else {
                    if (rank <= previousRank) {
                        continue;
                    }

                    target = rows;
                    index = k++;
                    trend = "-";
                }
            } else {
                target = rows;
                index = k++;
                trend = "=";
            }

            target[index] = trend;
        }

        return rows;
    }

    /**
     * Side-by-side rows for team 0 and the opponent: names, 1-based ranks, score for and against,
     * then MainCanvas.squadRating at offsets 0, 3, 6 and 9, the row boundaries used for the line
     * groups in initSquad and initSquadFrom.
     */
    public static String[] buildSummaryRows() {
        String[] rows = new String[16];
        int base = 9 * secondTeam;
        rows[0] = Main.strings[41 + firstTeam];
        rows[1] = Main.strings[41 + secondTeam];
        // stats[7], stats[4] and stats[5] are team 0's block at offset 0, which matches firstTeam
        // while it is 0.
        rows[2] = padTwo(stats[7] + 1);
        rows[3] = padTwo(stats[base + 7] + 1);
        rows[4] = formatThree(stats[4]);
        rows[5] = formatThree(stats[base + 4]);
        rows[6] = formatThree(stats[5]);
        rows[7] = formatThree(stats[base + 5]);
        rows[8] = formatThree(MainCanvas.squadRating(0, squadA));
        rows[9] = formatThree(MainCanvas.squadRating(0, squadB));
        rows[10] = formatThree(MainCanvas.squadRating(3, squadA));
        rows[11] = formatThree(MainCanvas.squadRating(3, squadB));
        rows[12] = formatThree(MainCanvas.squadRating(6, squadA));
        rows[13] = formatThree(MainCanvas.squadRating(6, squadB));
        rows[14] = formatThree(MainCanvas.squadRating(9, squadA));
        rows[15] = formatThree(MainCanvas.squadRating(9, squadB));
        return rows;
    }

    /**
     * Lists every bracket pair as two names separated by Main.strings[85], under the heading
     * Main.strings[113].
     */
    public static String buildBracketText() {
        StringBuffer buffer;
        (buffer = new StringBuffer()).append(Main.strings[113]);
        for (int i = 0; i < roundTeamsA.length; i += 2) {
            int teamA = roundTeamsA[i];
            int teamB = roundTeamsA[i + 1];
            buffer.append("\n\n");
            buffer.append(Main.strings[41 + teamA]);
            buffer.append("\n");
            buffer.append(Main.strings[85]);
            buffer.append("\n");
            buffer.append(Main.strings[41 + teamB]);
        }

        return buffer.toString();
    }

    /**
     * Match report rows, alternating home and away values; lastSecond is used because picking the
     * next match may already have replaced secondTeam.
     */
    public static String[] buildStatsRows() {
        String[] rows;
        (rows = new String[18])[0] = Main.strings[41 + firstTeam];
        rows[1] = Main.strings[41 + lastSecond];
        rows[2] = formatThree(tacklesB + goalsA);
        rows[3] = formatThree(tacklesA + goalsB);
        rows[4] = formatThree(goalsA);
        rows[5] = formatThree(goalsB);
        rows[6] = formatThree(tacklesA);
        rows[7] = formatThree(tacklesB);
        rows[8] = formatThree(possessionA);
        rows[9] = formatThree(possessionB);
        rows[10] = formatThree(territoryHome);
        rows[11] = formatThree(territoryAway);
        rows[12] = formatThree(cornersA);
        rows[13] = formatThree(cornersB);
        rows[14] = formatThree(injuriesA);
        rows[15] = formatThree(injuriesB);
        rows[16] = formatThree(timeA);
        rows[17] = formatThree(timeB);
        return rows;
    }

    /**
     * Shows the previous day's results for both tables, because runRoundStep has already advanced
     * roundIndex. Example: roundIndex 7 gives day 0 - 1 = -1, which wraps to 6, the day just
     * played.
     */
    public static String buildScheduleText() {
        StringBuffer buffer;
        (buffer = new StringBuffer()).append(Main.formatString(103, new String[]{"1"}));
        buffer.append("\n\n");
        int day;
        if ((day = (roundIndex >= 7 ? roundIndex - 7 : roundIndex) - 1) < 0) {
            day = 6;
        }

        for (int i = 0; i < 4; i++) {
            int first = pairings[(day << 3) + (i << 1)] - 1;
            int second = pairings[(day << 3) + (i << 1) + 1] - 1;
            int teamA = roundTeamsA[first];
            int teamB = roundTeamsA[second];
            buffer.append(Main.strings[41 + teamA]);
            buffer.append(" - ");
            buffer.append(formatThree(teamStrengths[teamA]));
            buffer.append("\n");
            buffer.append(Main.strings[41 + teamB]);
            buffer.append(" - ");
            buffer.append(formatThree(teamStrengths[teamB]));
            buffer.append("\n\n");
        }

        buffer.append(Main.formatString(103, new String[]{"2"}));
        for (int i = 0; i < 4; i++) {
            buffer.append("\n\n");
            int first = pairings[(day << 3) + (i << 1)] - 1;
            int second = pairings[(day << 3) + (i << 1) + 1] - 1;
            int teamA = roundTeamsB[first];
            int teamB = roundTeamsB[second];
            buffer.append(Main.strings[41 + teamA]);
            buffer.append(" - ");
            buffer.append(formatThree(teamStrengths[teamA]));
            buffer.append("\n");
            buffer.append(Main.strings[41 + teamB]);
            buffer.append(" - ");
            buffer.append(formatThree(teamStrengths[teamB]));
        }

        return buffer.toString();
    }

    /**
     * Simulated game: each side's strength is the sum of its first 24 skill values, and the
     * stronger side usually wins. Example: sums 2400 and 2000 give step (400 / 38) = 10 and limit
     * 2400 + 3200 = 5600, so the stronger side wins when the roll out of 7601 values lands at or
     * under 5600, about three times in four.
     */
    private static void computeStrengths(int teamA, int teamB) {
        int sumA = 0;
        int sumB = 0;
        for (int k = 0; k < 24; k++) {
            sumA += skillTable[teamA][k];
            sumB += skillTable[teamB][k];
        }

        int[] target;
        int idx;
        int value;
        if (sumA > sumB) {
            int step = (sumA - sumB) / 38;
            int total = sumA;
            int limit;
            int roll;
            // On a win, the loser gets a small random score from its own sum, and the winner gets
            // that plus a random amount up to twice step; on an upset, the winner's margin is
            // capped by step >> 1, with at least 1.
            if ((roll = MainCanvas.randomInt((limit = sumA + (sumA - sumB << 3)) + sumB + 1)) <= limit) {
                teamStrengths[teamB] = MainCanvas.randomInt(sumB / 38 + 1) >> 1;
                target = teamStrengths;
                idx = teamA;
                value = teamStrengths[teamB] + MainCanvas.randomInt(step << 1);
            } else {
                teamStrengths[teamA] = MainCanvas.randomInt(total / 38 + 1) >> 1;
                target = teamStrengths;
                idx = teamB;
                value = teamStrengths[teamA] + MainCanvas.randomInt(Math.max(1, step >> 1));
            }
        } else if (sumB > sumA) {
            int step = (sumB - sumA) / 38;
            int total = sumB;
            int limit = sumB + (sumB - sumA << 3);
            int roll;
            if ((roll = MainCanvas.randomInt(sumA + limit + 1)) <= limit) {
                teamStrengths[teamA] = MainCanvas.randomInt(sumA / 38 + 1) >> 1;
                target = teamStrengths;
                idx = teamB;
                value = teamStrengths[teamA] + MainCanvas.randomInt(step << 1);
            } else {
                teamStrengths[teamB] = MainCanvas.randomInt(total / 38 + 1) >> 1;
                target = teamStrengths;
                idx = teamA;
                value = teamStrengths[teamB] + MainCanvas.randomInt(Math.max(1, step >> 1));
            }
        } else {
            target = teamStrengths;
            idx = teamA;
            // Equal sums give both teams the same random score, so the game is always a draw.
            teamStrengths[teamB] = value = MainCanvas.randomInt(75);
        }

        target[idx] = value;
        // Each score, with two chances in three, loses its lowest bit and becomes even.
        if (MainCanvas.randomInt(3) != 0) {
            teamStrengths[teamA] &= -2;
        }

        if (MainCanvas.randomInt(3) != 0) {
            teamStrengths[teamB] &= -2;
        }

    }

    /**
     * Per-match setup, run after loadAssets: period length, ends, popup, tokens, power-ups,
     * counters and a full HUD draw. Mode 4 starts at roundPhase 1, so one period ends the match;
     * mode 6 starts at 3, so the increment in tickTimer never lands on 2.
     */
    private void initRound() {
        spendA = spendB = budgetFloor;
        if (mode == 6) {
            roundPhase = 3;
            for (int i = 9; i < 18; i++) {
                units[i].flags |= 0x80;
            }
        }

        int length;
        if (mode == 4)
        {
            roundPhase = 1;
            length = 20;
        } else
        {
            length = 90;
        }
        periodLength = length;
        cooldownB = 0;
        cooldownA = 0;
        // Ends are chosen by comparing drawMask with unit 0's facing, so a toggled drawMask in the
        // cup or league swaps ends for the next match.
        if (drawMask != units[0].baseDirection) {
            swapTeams();
        }

        addPopupText(2, Main.strings[10]);
        replayTail = 0;
        replayHead = 0;
        initSprite(spriteA);
        initSprite(spriteB);
        initSprite(spriteC);
        initSprite(spriteD);
        Sprite sA = spriteA;
        Sprite sB = spriteB;
        Sprite sC = spriteC;
        // All four money tokens reuse spriteD's random wait, so they come back together.
        int wait = spriteD.turnCooldown;
        sC.turnCooldown = wait;
        sB.turnCooldown = wait;
        sA.turnCooldown = wait;
        // Undoes any order left queued before the new match starts.
        releaseControl();
        placeFlyer(spawnA);
        placeFlyer(spawnB);
        initAbility(flyer);
        roundScoreB = 0;
        roundScoreA = 0;
        territoryAway = 0;
        territoryHome = 0;
        timeB = 0;
        timeA = 0;
        rightSlots = 0;
        leftSlots = 0;
        possessionB = 0;
        possessionA = 0;
        cornersB = 0;
        cornersA = 0;
        injuriesB = 0;
        injuriesA = 0;
        tacklesB = 0;
        tacklesA = 0;
        goalsB = 0;
        goalsA = 0;
        clearTopBanner();
        clearBottomBanner();
        periodLeft = periodLength;
        clockTick = 1000;
        hasReplay = false;
        updateZoneCenters();
        drawHud(63);
    }

    /**
     * Each unit's centre is the middle of its zone, rounded down to an even number; for example x
     * 213..426 gives 639 >> 1 = 319, stored as 318.
     */
    private void updateZoneCenters() {
        for (int i = 0; i < 18; i++) {
            Probe p;
            (p = units[i]).centerX = p.zoneMinX + p.zoneMaxX >> 1 & 0xfffe;
            p.centerY = p.zoneMinY + p.zoneMaxY >> 1 & 0xfffe;
        }

    }

    private static void initSquad(short[][] squad) {
        for (int i = 0; i < 12; i++) {
            squad[i] = new short[10];
            short[] row;
            (row = squad[i])[0] = (short) (0 + i);
            short[] target;
            int index;
            short line;
            if (i < 3) {
                target = row;
                index = 1;
                line = 1;
            } else if (i < 6) {
                target = row;
                index = 1;
                line = 2;
            } else {
                target = row;
                index = 1;
                line = 3;
            }

            target[index] = line;
            for (int k = 2; k < row.length; k++) {
                row[k] = 100;
            }

        }

    }

    /**
     * Builds a computer squad from skillTable: each group of three rows shares the eight skills at
     * offset 0, 8, 16 or 24, and id and line are left at 0.
     */
    private static void initSquadFrom(short[][] squad, int team) {
        for (int i = 0; i < 12; i++) {
            squad[i] = new short[10];
            short[] row;
            (row = squad[i])[0] = 0;
            row[1] = 0;
            int offset = i < 3 ? 0 : i < 6 ? 8 : i < 9 ? 16 : 24;
            for (int k = 0; k < 8; k++) {
                row[k + 2] = skillTable[team][k + offset];
            }

        }

    }

    /**
     * Moves each side's spend into its total. The spend is clamped to budgetFloor..budgetCap, and
     * the pool becomes budgetCap plus whatever the clamped spend left of the old pool. Example:
     * cap 550, pool 550, spend 200 gives pool 550 + 350 = 900; spend 700 is clamped to 550 and
     * gives pool 550.
     */
    public static void clampDeltas() {
        int spend1;
        int clamped;
        if ((spend1 = spendA) < budgetFloor) {
            clamped = budgetFloor;
            spend1 = clamped;
        } else if (spend1 > budgetCap) {
            clamped = budgetCap;
            spend1 = clamped;
        }

        scoreA += spend1;
        int rest = poolA - spend1;
        poolA = budgetCap + rest;
        int spend2;
        int clamped2;
        if ((spend2 = spendB) < budgetFloor) {
            clamped2 = budgetFloor;
            spend2 = clamped2;
        } else if (spend2 > budgetCap) {
            clamped2 = budgetCap;
            spend2 = clamped2;
        }

        scoreB += spend2;
        int rest2 = poolB - spend2;
        poolB = budgetCap + rest2;
    }

    /**
     * One game update, called before paint: key handling, then updateWorld, then drawing is set so
     * the next paint records packets.
     */
    public final void onUpdate()
    {
        // Only the hard variant of mode 1 sets flag 1; holding key code 32 or 4096 there starts a
        // 5-frame pause when no pause is running.
        if (mode == 1 && hasFlag(1) && (MainCanvas.isKeyDown(32) || MainCanvas.isKeyDown(4096)) && MainCanvas.pauseFrames < 0)
        {
            MainCanvas.pauseFrames = 5;
        }
        if (MainCanvas.tutorialDone && MainCanvas.isKeyPressed(64))
        {
            roundScoreA += 10;
            drawHud(1);
        }
        updateWorld();
        drawing = true;
    }

    /**
     * The order matters: the map first, the field sprites over it, the HUD buffer below the
     * 304-pixel field (anchor 20 is top-left), and the popup last so it sits on top.
     */
    public final void paint(Graphics graphics) {
        drawMap(graphics, camX, camY);
        paintHud(graphics);
        graphics.drawImage(backBuffer, 0, 304, 20);
        paintPopup(graphics);
        drawing = false;
    }

    private void paintHud(Graphics graphics) {
        paintField(graphics);
    }

    /**
     * Builds the popup lines for a known message. The text is compared by identity with
     * Main.strings entries, so callers must pass those exact String objects; any other text
     * changes only the kind.
     */
    private void addPopupText(int kind, String text) {
        messageKind = kind;
        if (text == null) {
            messages = null;
            return;
        }
        // In the top-strip style each new message restarts the line cycle at its first line.
        if (showTopMessages) {
            messageTimer = 10;
            messageIndex = 0;
        }

        if (text == Main.strings[8]) {
            // screenState 2 puts Main.strings[1] above the message as an extra first line.
            if (MainCanvas.screenState == 2) {
                messages = new String[] { Main.strings[1], Main.strings[8] };
            } else {
                messages = new String[] { Main.strings[8] };
            }

            return;
        }

        if (text == Main.strings[9]) {
            int newline = Main.strings[9].indexOf("\n");
            String[] parts;
            (parts = new String[2])[0] = Main.strings[9].substring(0, newline);
            parts[1] = Main.strings[9].substring(newline + 1, Main.strings[9].length());
            String[] target;
            int index;
            String[] strings;
            int nameIndex;
            // The line that reads "%U" is replaced by the name of the side taking the kickoff; if
            // the first line is not "%U", the second is replaced without being checked.
            if (parts[0].equals("%U")) {
                target = parts;
                index = 0;
                strings = Main.strings;
                nameIndex = 57 + (activeSel.hasFlag(8) ? firstTeam : secondTeam);
            } else {
                target = parts;
                index = 1;
                strings = Main.strings;
                nameIndex = 57 + (activeSel.hasFlag(8) ? firstTeam : secondTeam);
            }

            target[index] = strings[nameIndex];
            if (MainCanvas.screenState == 2) {
                messages = new String[] { Main.strings[1], parts[0], parts[1] };
            } else {
                messages = new String[] { parts[0], parts[1] };
            }

            return;
        }

        if (text == Main.strings[10]) {
            // Kickoff popup: home team name, the message, then the away name, or an empty line in
            // single-team mode 6.
            messages = new String[] { Main.strings[57 + firstTeam], Main.strings[10], mode != 6 ? Main.strings[57 + secondTeam] : "" };
        } else if (text == Main.strings[7]) {
            messages = new String[] { Main.strings[169 + bannerSlot], Main.strings[7] };
        } else if (text == Main.strings[5] || text == Main.strings[2]) {
            messages = new String[3];
            messages[0] = text;
            messages[1] = Main.strings[3];
            messages[2] = Main.formatString(4, new String[] { formatThree(roundScoreA), formatThree(roundScoreB) });
        }

    }

    /**
     * Popups show only while play is stopped, when flag 0x80 is set.
     */
    private void paintPopup(Graphics graphics) {
        if (!hasFlag(128)) {
            return;
        }

        if (messageKind != -1) {
            // Anchor 17 is top plus horizontal centre, so each line is centred at x 120 of the
            // 240-pixel strip.
            if (showTopMessages && messageKind == 2 && messages != null) {
                graphics.setColor(2184530);
                if (smallScreen) {
                    graphics.fillRect(0, 0, 240, 8);
                    drawText(graphics, messages[messageIndex], 120, 0, 17);
                } else {
                    graphics.fillRect(0, 0, 240, 14);
                    graphics.setFont(GameScreen.font);
                    graphics.setColor(16759552);
                    graphics.drawString(messages[messageIndex], 120, 0, 17);
                }

                // scroll through the lines one after another
                if (--messageTimer == 0) {
                    messageTimer = 10;
                    if (++messageIndex >= messages.length) {
                        messageIndex = 0;
                        return;
                    }
                }
            } else {
                diamondStrips[messageKind].drawRegion(graphics, 8, 8);
                if (messageKind == 2 && messages != null) {
                    paintMessages(graphics);
                }
            }
        }
    }

    /**
     * Centres the lines in the diamond: y = 8 + (iconHeight - lines * 15) / 2. Example: height 60
     * with 3 lines gives 8 + 15 / 2 = 15.
     */
    private void paintMessages(Graphics graphics) {
        if (smallScreen) {
            int y = 8 + (iconHeight - messages.length * 12 >> 1) + 2;
            for (int i = 0; i < messages.length; i++) {
                drawText(graphics, messages[i], 8 + (iconWidth >> 1), y, 17);
                y += 12;
            }
        } else {
            graphics.setClip(0, 0, 240, 320);
            int y = 8 + (iconHeight - messages.length * 15 >> 1);
            for (int i = 0; i < messages.length; i++) {
                graphics.setFont(GameScreen.font);
                graphics.setColor(16759552);
                graphics.drawString(messages[i], 8 + (iconWidth >> 1), y + 0, 17);
                y += 15;
            }

        }
    }

    /**
     * Draws text with the 8-pixel small font using the MIDP anchor bits: 8 right, 1 centre, 0x20
     * bottom and 2 vertical centre. Example: "GO" centred at x 120 starts at 120 - 8 = 112.
     */
    private void drawText(Graphics graphics, String text, int x, int y, int align) {
        char[] chars = text.toCharArray();
        int x1;
        int width;
        if ((align & 8) != 0) {
            x1 = x;
            width = chars.length * 8;
            x = x1 - width;
        } else if ((align & 1) != 0) {
            x1 = x;
            width = chars.length * 8 >> 1;
            x = x1 - width;
        }

        if ((align & 0x20) != 0) {
            y -= 8;
        } else if ((align & 2) != 0) {
            y -= 4;
        }

        // the small font holds A-Z first, then the digits
        for (int i = 0; i < chars.length; i++) {
            char ch;
            ImageStrip[] strips;
            char ch2;
            int base;
            // Digit index is ch - 22, so '0' (48) gives 26, right after the 26 letters; lower case
            // uses the same glyphs as upper case, and any other character leaves an 8-pixel gap.
            if ((ch = chars[i]) >= '0' && ch <= '9') {
                strips = smallFontStrips;
                ch2 = ch;
                base = 22;
                strips[ch2 - base].drawRegion(graphics, x, y);
            } else if (ch >= 'A' && ch <= 'Z') {
                strips = smallFontStrips;
                ch2 = ch;
                base = 65;
                strips[ch2 - base].drawRegion(graphics, x, y);
            } else if (ch >= 'a' && ch <= 'z') {
                strips = smallFontStrips;
                ch2 = ch;
                base = 97;
                strips[ch2 - base].drawRegion(graphics, x, y);
            }

            x += 8;
        }

    }

    /**
     * Draws the field layer: camera packet, launcher, pickups, then the y-sorted bodies and the
     * ball in an order that decides which covers which, then the blinking selection marks.
     */
    private void paintField(Graphics graphics) {
        pushCameraPacket();
        if (scriptValue != 999) {
            int x = 304 - camX;
            int y = 560 - camY;
            launcherStrips[scriptValue].drawRegion(graphics, x, y);
            recordSprite(launcherStrips, x, y, scriptValue);
        }

        spawnA.draw(graphics, camX, camY);
        spawnB.draw(graphics, camX, camY);
        flyer.draw(graphics, camX, camY);
        spriteA.draw(graphics, camX, camY);
        spriteB.draw(graphics, camX, camY);
        spriteC.draw(graphics, camX, camY);
        spriteD.draw(graphics, camX, camY);
        sortBodies();
        // While a player holds the ball, it is drawn over the bodies when he faces 3, 4 or 5
        // (toward larger y, between the two diagonals) and under them otherwise; a loose ball on
        // the ground that is not moving goes under the bodies.
        if (!dragging && ballOwner != null) {
            if (ballOwner.hasFlag(2)) {
                if (ballOwner.frameIndex < 3 || ballOwner.frameIndex > 5) {
                    paintBall(graphics);
                    paintBodies(graphics);
                } else {
                    paintBodies(graphics);
                    paintBall(graphics);
                }
            } else {
                paintBodies(graphics);
                paintBall(graphics);
            }
        } else if (ball.frame <= 2 && !ball.isMoving()) {
            paintBall(graphics);
            paintBodies(graphics);
        } else {
            paintBodies(graphics);
            paintBall(graphics);
        }

        // The marks blink because they are only drawn when bit 2 of frameCount is set, and only
        // while play is running; the home mark uses frames 6 further on, and frame 5 marks a
        // selected player without the ball.
        if (!hasFlag(128) && (MainCanvas.frameCount & 4) != 0) {
            int homeX = homeSel.posX;
            int homeY = homeSel.posY;
            int x = homeX - camX - (iconStrips[0].width >> 1);
            // The mark sits 2 pixels above a point 16 pixels over the player's drawn position,
            // centred horizontally on him.
            int y = homeY + homeSel.offsetY - 16 - iconStrips[0].height - camY - 2;
            int icon = homeSel != ballOwner ? 5 : homeSel.iconIndex;
            iconStrips[icon + 6].drawRegion(graphics, x, y);
            recordSprite(iconStrips, x, y, icon + 6);
            if (mode != 6) {
                int awayX = awaySel.posX;
                int awayY = awaySel.posY;
                int x2 = awayX - camX - (iconStrips[0].width >> 1);
                int y2 = awayY + awaySel.offsetY - 16 - iconStrips[0].height - camY - 2;
                int icon2 = awaySel != ballOwner ? 5 : awaySel.iconIndex;
                iconStrips[icon2].drawRegion(graphics, x2, y2);
                recordSprite(iconStrips, x2, y2, icon2);
            }
        }

    }

    /**
     * Ball flag 8, set by alertKick, draws frames 11 further along the strip; the frame is put
     * back at once, so animation state is unchanged.
     */
    private void paintBall(Graphics graphics) {
        if (ball.hasFlag(8)) {
            ball.frame += 11;
            ball.draw(graphics, camX, camY);
            ball.frame -= 11;
        } else {
            ball.draw(graphics, camX, camY);
        }

    }

    private void paintBodies(Graphics graphics) {
        for (int i = 0; i < 20; i++) {
            bodies[i].draw(graphics, camX, camY);
        }

    }

    /**
     * Bubble sort by y so that sprites lower on the field are drawn last and overlap those behind;
     * a sprite with flag 16 sorts as if 16 pixels higher. Equal keys keep their order, and since
     * the list is nearly sorted from the last frame a pass or two is usually enough.
     */
    private void sortBodies() {
        int swapped;
        do {
            swapped = 0;
            for (int i = 0; i < 19; i++) {
                Sprite lower = bodies[i];
                Sprite upper = bodies[i + 1];
                int lowerY = lower.posY;
                if (lower.hasFlag(16)) {
                    lowerY -= 16;
                }

                int upperY = upper.posY;
                if (upper.hasFlag(16)) {
                    upperY -= 16;
                }

                if (lowerY > upperY) {
                    bodies[i] = upper;
                    bodies[i + 1] = lower;
                    swapped = -1;
                } else {
                    bodies[i] = lower;
                    bodies[i + 1] = upper;
                }
            }

        } while (swapped != 0);
    }

    /**
     * Frame order: stop-time handling, ball physics and its zone checks only while the ball is
     * visible, then medics, unit distances, AI and pickups, goals, and movement with bounds. After
     * that a held ball is pinned to its owner, the camera follows the owner or the ball, and the
     * clock advances.
     */
    private void updateWorld() {
        if (hasFlag(128)) {
            checkRoundEnd();
            updateEndSequence();
        }

        if (!ball.hasFlag(128)) {
            ball.update();
            checkGoalZone();
            updateCornerKick();
            checkSideWarp();
            checkBannerSlots();
            checkBumper();
            updateGoalTimers();
            updateDistances();
            updateTargets();
        }

        updateMedics();
        updateUnits();
        updateMoves();
        checkGoal();
        applyBounds();
        Sprite target;
        if (ballOwner != null && !dragging) {
            if (!hasFlag(128)) {
                ball.posX = ballOwner.posX;
                ball.posY = ballOwner.posY;
                ball.velX = ballOwner.velX;
                ball.velY = ballOwner.velY;
                // The ball sprite is 16 pixels wide, so subtracting 8 centres it on the offset
                // point; frame 0 is moved a further 4 pixels up and left.
                int index = ballOwner.frame << 1;
                int dx = ballOwner.offsetX + offsets[index] - 8;
                int dy = ballOwner.offsetY + offsets[index + 1] - 8;
                if (ball.frame == 0) {
                    dx -= 4;
                    dy -= 4;
                }
                ball.posX += dx;
                ball.posY += dy;
            }
            target = ballOwner;
        } else {
            target = ball;
        }
        moveCamera(target);
        tickTimer();
    }

    /**
     * Clock tick every 17 updates: the medic, banner and possession work, the queued order
     * countdown and the clock display. When a period runs out, ends are swapped, play stops and
     * the half-time or full-time popup appears.
     */
    private void tickTimer() {
        clockTick -= 60;
        if (clockTick > 0) {
            return;
        }

        clockTick = 1000;
        updateBanner();
        if (!hasFlag(128)) {
            periodLeft--;
            countPossession();
        }

        // A queued order lasts six ticks; releaseControl then undoes its effect.
        if (queuedOrder != -1 && --queueTimer == 0) {
            releaseControl();
        }

        drawHud(16);
        if (hasFlag(128) || periodLeft != 0) {
            return;
        }

        if (periodLeft == 0) {
            swapTeams();
            roundPhase++;
            periodLeft = periodLength;
            flags |= 0x80;
            GameScreen2 self;
            int kind;
            String[] strings;
            int index;
            // roundPhase 2 is full time: the current frame is saved so checkRoundEnd can time the
            // end screen, and keys are cleared.
            if (roundPhase == 2) {
                savedPad = MainCanvas.frameCount;
                MainCanvas.resetKeys();
                self = this;
                kind = 2;
                strings = Main.strings;
                index = 5;
            } else {
                self = this;
                kind = 2;
                strings = Main.strings;
                index = 2;
            }

            self.addPopupText(kind, strings[index]);
        }

    }

    /**
     * Change of ends: each home unit i exchanges zones, home spots, kickoff spots and facing with
     * away unit i + 9. The slot bands and markers are swapped too, so each side keeps scoring at
     * its new end. The ball is hidden at the centre spot.
     */
    private void swapTeams() {
        for (int i = 9; i-- != 0;) {
            Probe home = units[0 + i];
            Probe away = units[9 + i];
            int minX = home.zoneMinX;
            home.zoneMinX = away.zoneMinX;
            away.zoneMinX = minX;
            int maxX = home.zoneMaxX;
            home.zoneMaxX = away.zoneMaxX;
            away.zoneMaxX = maxX;
            int minY = home.zoneMinY;
            home.zoneMinY = away.zoneMinY;
            away.zoneMinY = minY;
            int maxY = home.zoneMaxY;
            home.zoneMaxY = away.zoneMaxY;
            away.zoneMaxY = maxY;
            int homeX = home.homeX;
            home.homeX = away.homeX;
            away.homeX = homeX;
            int homeY = home.homeY;
            home.homeY = away.homeY;
            away.homeY = homeY;
            int kickoffX = home.kickoffX;
            home.kickoffX = away.kickoffX;
            away.kickoffX = kickoffX;
            int kickoffY = home.kickoffY;
            home.kickoffY = away.kickoffY;
            away.kickoffY = kickoffY;
            int direction = home.baseDirection;
            home.baseDirection = away.baseDirection;
            away.baseDirection = direction;
        }

        updateZoneCenters();
        int column = topColumn;
        topColumn = bottomColumn;
        bottomColumn = column;
        Integer marker = markerLeft;
        markerLeft = markerRight;
        markerRight = marker;
        clearTopBanner();
        clearBottomBanner();
        ball.flags |= 0x80;
        ball.posX = 320;
        ball.posY = 576;
    }

    /**
     * Once per tick, the counter for the half holding the ball (split at y 576, read through
     * units[0].baseDirection) goes up, and possessionA or possessionB goes up for the side holding it.
     */
    private void countPossession() {
        if (ball.posY > 576) {
            if (units[0].baseDirection != 0) {
                territoryHome++;
            } else {
                territoryAway++;
            }
        } else if (units[0].baseDirection == 0) {
            territoryHome++;
        } else {
            territoryAway++;
        }

        if (ballOwner != null) {
            if (ballOwner.hasFlag(8)) {
                possessionA++;
                return;
            }

            possessionB++;
        }

    }

    /**
     * Runs while play is stopped and the launcher script has not started: it waits for the ball
     * owner, shows the kickoff popup, handles the end screen at full time, and when every player
     * is on his kickoff spot it starts the launcher script.
     */
    private void checkRoundEnd() {
        if (hasFlag(32)) {
            return;
        }

        if (ballOwner != null) {
            // While the owner still has flag 1, which resetTeam sets, nothing else happens this
            // frame.
            if (ballOwner.hasFlag(1)) {
                return;
            }

            if (messages == null) {
                if (!hasFlag(8)) {
                    addPopupText(2, Main.strings[10]);
                }

                releaseControl();
            }
        }

        dragging = true;
        // Everything below waits for the camera to return to y 424; the ball stays hidden
        // meanwhile.
        if (camY == 424) {
            ball.flags |= 0x80;
            if (roundPhase == 2) {
                // At full time, screenState 3 appears once more than 20 frames have passed since
                // the whistle, and any key then ends the match.
                if (MainCanvas.screenState == 3) {
                    if (MainCanvas.anyKeyPressed()) {
                        mainCanvas.finishMatch(false);
                        return;
                    }
                } else if (Math.abs(MainCanvas.frameCount - savedPad) > 20 && !hasFlag(8)) {
                    MainCanvas.resetKeys();
                    MainCanvas.screenState = 3;
                }
            }

            // wait until every player is back on its kickoff spot
            for (int i = 0; i < 18; i++) {
                Probe player;
                if (!(player = units[i]).hasFlag(128) && (player.posX != player.kickoffX || player.posY != player.kickoffY || player.frameIndex != player.baseDirection)) {
                    return;
                }
            }

            // Starting the script sets flag 0x20, so this method does nothing more until
            // updateEndSequence clears the flag.
            scriptIndex = 0;
            scriptValue = script[scriptIndex];
            dragging = false;
            ballOwner = null;
            flags |= 0x20;
            ball.flags |= 0x80;
            ball.posX = 320;
            ball.posY = 576;
            ball.velX = ball.velY = 0;
            flags &= ~4;
            MainCanvas.flushInput();
        }
    }

    /**
     * Follows the launcher script: at entry 19 the ball appears with its celebrate sequence,
     * switches to the large frames at step 11 and back at step 21, and then play resumes unless
     * the match is over.
     */
    private void updateEndSequence() {
        if (!hasFlag(32)) {
            return;
        }

        if (scriptIndex < 19) {
            return;
        }

        if (scriptIndex == 19) {
            ball.flags &= ~0x80;
            ball.seqAnimation = celebrateSeq;
            ball.seqIndex = 0;
        }

        if (ball.seqIndex < 11) {
            return;
        }

        if (ball.seqIndex == 11) {
            ball.frames = ballBigStrip;
            return;
        }

        if (ball.seqIndex == 21) {
            ball.frames = ballStrip;
            // At full time play stays stopped so the end screen in checkRoundEnd can run.
            if (roundPhase != 2) {
                flags &= ~0x80;
            }

            flags &= ~0x20;
            MainCanvas.resetKeys();
            scriptValue = 999;
        }

    }

    /**
     * Applies movement: a loose ball not on a pocket path moves with margin 24 when its frame is
     * above 2 and 32 otherwise; units and medics always use 48.
     */
    private void applyBounds() {
        if (ballOwner == null && !hasFlag(4)) {
            Sprite target;
            int margin;
            if (ball.frame > 2) {
                target = ball;
                margin = 24;
            } else {
                target = ball;
                margin = 32;
            }

            target.move(margin);
        }

        for (int i = 0; i < 18; i++) {
            units[i].move(48);
        }

        topBanner.move(48);
        bottomBanner.move(48);
    }

    /**
     * Fills each unit's table of distances to every opponent that lacks flag 64: home unit i
     * writes slot k - 9, and away unit k writes slot i, so both sides read the same value.
     */
    private void updateUnits() {
        if (hasFlag(128)) {
            return;
        }

        int homeIndex = 0;
        int i = 0;
        while (i < 9) {
            Probe home;
            if (!(home = units[i]).hasFlag(64)) {
                int awayIndex = 0;
                int k = 9;
                while (k < 18) {
                    Probe away;
                    if (!(away = units[k]).hasFlag(64)) {
                        short distance = (short) home.distanceTo(away.posX, away.posY);
                        home.distances[awayIndex] = distance;
                        away.distances[homeIndex] = distance;
                    }

                    k++;
                    awayIndex++;
                }
            }

            i++;
            homeIndex++;
        }

    }

    /**
     * Stores each unit's distance to the ball, or to its holder, which pickClosest uses, and lets
     * each unit check whether it is on screen.
     */
    private void updateDistances() {
        if (hasFlag(128)) {
            return;
        }

        int targetX;
        int targetY;
        if (ballOwner != null) {
            targetX = ballOwner.posX;
            targetY = ballOwner.posY;
        } else {
            targetX = ball.posX;
            targetY = ball.posY;
        }
        for (int i = 0; i < 18; i++) {
            units[i].ballDistance = units[i].distanceTo(targetX, targetY);
            units[i].checkOnScreen(camX, camY);
        }

    }

    /**
     * Moves each side's selection to its player nearest the ball, unless a cooldown is running or
     * the current selection holds the ball. A change starts a 10-frame cooldown unless flag 1
     * (home) or flag 2 (away) is set, or the new pick is activeSel.
     */
    private void updateTargets() {
        if (cooldownA > 0) {
            cooldownA--;
        }

        if (cooldownB > 0) {
            cooldownB--;
        }

        if (hasFlag(128)) {
            return;
        }

        Probe oldHome = homeSel;
        Probe oldAway = awaySel;
        if (cooldownA == 0 && (ballOwner == null || ballOwner != homeSel)) {
            homeSel = pickClosest(0);
        }

        if (cooldownB == 0 && (ballOwner == null || ballOwner != awaySel)) {
            awaySel = pickClosest(9);
        }

        if (homeSel != oldHome) {
            if (!hasFlag(1) && homeSel != activeSel) {
                cooldownA = 10;
            }

            MainCanvas.flushInput();
            drawHud(4);
        }

        if (awaySel != oldAway) {
            if (!hasFlag(2) && awaySel != activeSel) {
                cooldownB = 10;
            }

            drawHud(8);
        }

    }

    /**
     * Nearest of nine units from start; <= means that on equal distances the later unit wins.
     */
    private Probe pickClosest(int start) {
        int end = start + 9;
        int best = Integer.MAX_VALUE;
        Probe found = null;
        for (int i = start; i < end; i++) {
            if (units[i].ballDistance <= best) {
                best = units[i].ballDistance;
                found = units[i];
            }
        }

        return found;
    }

    /**
     * Runs AI for home and away units in turn, advances the launcher script, and steps the bumper
     * flash and the pickup animations.
     */
    private void updateMoves() {
        for (int i = 0; i < 9; i++) {
            units[0 + i].updateAI();
            units[9 + i].updateAI();
        }

        if (scriptValue != 999) {
            // The script index stops at the last entry, so the last value repeats until
            // updateEndSequence sets 999.
            if (scriptIndex < script.length - 1) {
                scriptIndex++;
            }

            scriptValue = script[scriptIndex];
        }

        // A count of 1 in either direction shows tiles 120..123 and any other count 124..127, so a
        // flash shows the 124 set twice and ends on the 120 set. 189, 190, 209 and 210 are the 2
        // by 2 tiles around the bumper at (320, 320); 509, 510, 529 and 530 are those around (320,
        // 832).
        if (bumperFlash != 0) {
            int tile = Math.abs(bumperFlash) == 1 ? 120 : 124;
            if (bumperFlash > 0) {
                setTile(189, tile++);
                setTile(190, tile++);
                setTile(209, tile++);
                setTile(210, tile);
                bumperFlash--;
            } else {
                setTile(509, tile++);
                setTile(510, tile++);
                setTile(529, tile++);
                setTile(530, tile);
                bumperFlash++;
            }
        }

        updateToken(spriteA);
        updateToken(spriteB);
        updateToken(spriteC);
        updateToken(spriteD);
        updatePowerUp(spawnA);
        updatePowerUp(spawnB);
        updateBody(flyer);
        ball.animate();
        topBanner.animate();
        bottomBanner.animate();
    }

    /**
     * True when the point lies in the 240 by 304 view, edges included.
     */
    public final boolean inField(int x, int y) {
        int dy;
        if ((dy = y - camY) >= 0 && dy <= 304) {
            int dx;
            if ((dx = x - camX) >= 0 && dx <= 240) {
                return true;
            }

            return false;
        }

        return false;
    }

    /**
     * Only the low four bits are used, so any value indexes within the 16-entry table.
     */
    public static int directionFromBits(int bits) {
        return dirFromBits[bits & 0xf];
    }

    /**
     * Returns bit 1 for smaller y, 2 for larger y, 4 for smaller x and 8 for larger x. An axis
     * counts only when it exceeds half of the other axis, so nearly straight moves give one bit.
     * Example: dx 10, dy -20: -20 < -5 sets 1, and 10 is not above 10, so 1 is returned, which
     * dirFromBits maps to facing 0.
     */
    public static int directionBits(int x1, int y1, int x2, int y2) {
        int bits = 0;
        int dx = x2 - x1;
        int dy = y2 - y1;
        int halfX = Math.abs(dx) >> 1;
        int halfY = Math.abs(dy) >> 1;
        int b1;
        if (dy > halfX) {
            b1 = 2;
            bits = b1;
        } else if (dy < -halfX) {
            b1 = 1;
            bits = b1;
        }

        int b2;
        int b3;
        if (dx > halfY) {
            b2 = bits;
            b3 = 8;
        } else {
            if (dx >= -halfY) {
                return bits;
            }
            b2 = bits;
            b3 = 4;
        }

        bits = b2 | b3;
        return bits;
    }

    /**
     * True when half equals either 16-bit half of value.
     */
    public static boolean halfMatches(int value, int half) {
        if (half != (value & 65535)) {
            if (half == (value >> 16 & 65535)) {
                return true;
            }

            return false;
        }

        return true;
    }

    /**
     * Exchanges the two 16-bit halves, for example 0x00010002 becomes 0x00020001.
     */
    public static int swapHalves(int value) {
        return (value & 65535) << 16 | value >> 16 & 65535;
    }

    /**
     * A loose ground ball inside the y bands 355..385 or 767..797 that crosses x 32 or 608
     * reappears at the other side; the kick speed is reset from the active side's skill 3, and
     * velocity is rebuilt for the facings 0 and 4 only.
     */
    private void checkSideWarp() {
        if (ballOwner == null && ball.frame <= 2) {
            // side tunnels carry the ball to the opposite edge
            if (ball.posY >= 355 && ball.posY <= 385 || ball.posY >= 767 && ball.posY <= 797) {
                if (ball.posX < 32) {
                    ball.posX = 608;
                } else {
                    if (ball.posX <= 608) {
                        return;
                    }

                    ball.posX = 32;
                }

                setSpeed(activeSel.skills[3]);
                if ((ball.frameIndex & 3) == 0) {
                    ball.velX = Sprite.frameOffsets[128 + (ball.frameIndex << 1)];
                    ball.velY = Sprite.frameOffsets[128 + (ball.frameIndex << 1) + 1];
                }

                return;
            }

            return;
        }
    }

    /**
     * Example: speed 100 gives a ball cooldown of 50 and kickSpeed 25 + 12 + 6 = 43, about seven
     * sixteenths of the speed.
     */
    public final void setSpeed(int speed) {
        ball.turnCooldown = speed >> 1;
        kickSpeed = (speed >> 2) + (speed >> 3) + (speed >> 4);
    }

    /**
     * Turns both alert tiles off when the timer runs out, then tests the alert zones whenever the
     * ball is on the ground and loose, or just taken (owner tick 1).
     */
    private void updateGoalTimers() {
        if (alertTimer != 0 && --alertTimer == 0) {
            scheduleAlert(540, false);
            scheduleAlert(179, false);
        }

        if (ballOwner != null && ballOwner.tick != 1) {
            return;
        }

        if (ball.frame <= 2) {
            alertKick(540);
            alertKick(179);
        }

    }

    /**
     * The zone at (20, 880) matches tile 540 (column 0, row 27) and the one at (620, 272) matches
     * tile 179 (column 19, row 8). A ball within 15 pixels on both axes lights the tile; unless it
     * sits exactly on the zone centre, it is also pushed to x 32 or 608 and sent away from the
     * zone with flag 8 set.
     */
    private void alertKick(int goal) {
        int zoneX;
        int zoneY;
        if (goal == 540) {
            zoneX = 20;
            zoneY = 880;
        } else {
            zoneX = 620;
            zoneY = 272;
        }

        int y = zoneY;
        if (outOfRange(zoneX, y, ball.posX, ball.posY, 15)) {
            return;
        }

        scheduleAlert(goal, true);
        int dir;
        if ((dir = directionBits(zoneX, y, ball.posX, ball.posY)) != 0) {
            ball.posX = ball.posX <= 320 ? 32 : 608;
            ball.flags |= 8;
            ball.frameIndex = directionFromBits(dir);
            ball.velX = Sprite.frameOffsets[128 + (ball.frameIndex << 1)];
            ball.velY = Sprite.frameOffsets[128 + (ball.frameIndex << 1) + 1];
            ball.seqIndex = 0;
            setSpeed(activeSel.skills[3]);
        }

    }

    /**
     * Every change sets alertTimer to 2, so a lit tile goes back off two updates later.
     */
    private void scheduleAlert(int goal, boolean on) {
        if (goal == 540) {
            setTile(goal, on ? 70 : 68);
        } else {
            setTile(goal, on ? 71 : 69);
        }

        alertTimer = 2;
    }

    /**
     * Goal pockets: the left one covers x 24..63 and y 576..640, the right one x 577..616 and y
     * 512..576. A ball moving straight at facing 0 or 4 deep enough in starts a path; otherwise
     * the ball bounces off the pocket.
     */
    private void checkGoalZone() {
        if (ballOwner != null || hasFlag(4) || ball.frame > 2 || ball.posX < 24 || ball.posX > 616) {
            return;
        }

        GameScreen2 self;
        if (ball.posX < 64) {
            if (ball.posY > 640 || ball.posY < 576) {
                return;
            }

            if (ball.posX >= 48 && (ball.frameIndex == 0 || ball.frameIndex == 4)) {
                flags |= 4;
                path = ball.frameIndex == 0 ? leftPath : rightPath;
                ball.seqAnimation = goalSeq;
                ball.seqIndex = 0;
                pathIndex = 0;
                pathX = 0;
                pathY = 576;
                pathSide = 0;
                return;
            }

            // The position two steps back tells which edge the ball crossed: coming in across x
            // reverses x, and coming in across y reverses y and turns the facing.
            int x = ball.posX - (ball.velX << 1);
            int y = ball.posY - (ball.velY << 1);
            if (x >= 64) {
                ball.velX = -ball.velX;
                ball.frameIndex = Sprite.reverseDirs[ball.frameIndex];
            }

            if (y >= 576 && y <= 640) {
                return;
            }

            self = this;
        } else {
            if (ball.posX <= 576) {
                return;
            }

            if (ball.posY > 576 || ball.posY < 512) {
                return;
            }

            if (ball.posX <= 592 && (ball.frameIndex == 0 || ball.frameIndex == 4)) {
                flags |= 4;
                path = ball.frameIndex == 0 ? rightPath : leftPath;
                ball.seqAnimation = goalSeq;
                ball.seqIndex = 0;
                pathIndex = 0;
                pathX = 640;
                pathY = 512;
                pathSide = 1;
                return;
            }

            int x = ball.posX - (ball.velX << 1);
            int y = ball.posY - (ball.velY << 1);
            if (x <= 576) {
                ball.velX = -ball.velX;
                ball.frameIndex = Sprite.reverseDirs[ball.frameIndex];
            }

            if (y >= 512 && y <= 576) {
                return;
            }

            self = this;
        }

        self.ball.velY = -ball.velY;
        ball.frameIndex = Sprite.turnDirs[ball.frameIndex];
    }

    /**
     * Moves the ball along the pocket path, one pair per update, and on the right side mirrors
     * each pair. Example: pair (10, 20) on the right gives x 640 - 10 = 630 and y 512 + 44 = 556.
     * A 0, 0 pair releases the ball; 22 pairs complete the kick.
     */
    private void updateCornerKick() {
        if (!hasFlag(4)) {
            return;
        }

        int dx = path[pathIndex];
        int dy = path[pathIndex + 1];
        if (dx == 0 && dy == 0) {
            setSpeed(activeSel.skills[3]);
            flags &= ~4;
            ball.seqAnimation = idleSeq;
            ball.seqIndex = 0;
            // The ball leaves at vertical speed 8, keeping the sign it had.
            ball.velY = ball.velY < 0 ? -8 : 8;
            return;
        }

        pathIndex += 2;
        if (pathSide == 1) {
            dx = -dx;
            dy = 64 - dy;
        }

        ball.posX = dx + pathX;
        ball.posY = dy + pathY;
        if (pathIndex == 44) {
            finishKick();
        }

    }

    /**
     * A completed pocket kick shifts the bonus toward the active side: the rival's level falls
     * first, and only when it is 0 does the side's own level rise, to at most 2.
     */
    private void finishKick() {
        GameScreen2 self;
        int next;
        GameScreen2 self1;
        int kind;
        int count;
        if (activeSel.hasFlag(8)) {
            if (rightSlots == 0) {
                if (leftSlots < 2) {
                    leftSlots++;
                    self1 = this;
                    kind = 1;
                    count = leftSlots;
                    self1.overlayFrame(kind, count);
                    return;
                }

                return;
            }

            self = this;
            next = self.rightSlots - 1;
        } else {
            if (leftSlots != 0) {
                leftSlots--;
                self1 = this;
                kind = 1;
                count = leftSlots;
                self1.overlayFrame(kind, count);
                return;
            }

            if (rightSlots >= 2) {
                return;
            }

            self = this;
            next = self.rightSlots + 1;
        }

        self.rightSlots = next;
        self1 = this;
        kind = 2;
        count = rightSlots;
        self1.overlayFrame(kind, count);
    }

    /**
     * Draws the level: kind 1 (leftSlots) uses tiles 360 and 359, kind 2 (rightSlots) uses 380 and
     * 339, with one tile pair for each of levels 0, 1 and 2.
     */
    private void overlayFrame(int kind, int index) {
        GameScreen2 self;
        int position;
        int tile;
        if (kind == 1) {
            if (index == 0) {
                setTile(360, 60);
                self = this;
                position = 359;
                tile = 67;
            } else if (index == 1) {
                setTile(360, 80);
                self = this;
                position = 359;
                tile = 76;
            } else {
                setTile(360, 81);
                self = this;
                position = 359;
                tile = 77;
            }
        } else if (index == 0) {
            setTile(380, 62);
            self = this;
            position = 339;
            tile = 65;
        } else if (index == 1) {
            setTile(380, 82);
            self = this;
            position = 339;
            tile = 78;
        } else {
            setTile(380, 83);
            self = this;
            position = 339;
            tile = 79;
        }

        self.setTile(position, tile);
    }

    /**
     * Once per tick, a band with all five slots lit is cleared and earns its side 10 points; when
     * both are full, the top band goes first and the bottom waits for the next tick.
     */
    private void updateBanner() {
        GameScreen2 self;
        Integer marker;
        if (topMask == 31) {
            clearTopBanner();
            self = this;
            marker = markerA;
        } else {
            if (bottomMask != 31) {
                return;
            }

            clearBottomBanner();
            self = this;
            marker = markerB;
        }

        self.addScore(marker, 10);
    }

    /**
     * topColumn is 240 (column 0, rows 12-16, y 384-543) or 399 (column 19, rows 19-23, y
     * 608-767); swapTeams exchanges them. These are the bands checkBannerSlots tests.
     */
    private void clearTopBanner() {
        for (int i = 0; i < 5; i++) {
            setTile(topColumn + i * 20, topColumn == 240 ? 72 : 85);
        }

        topMask = 0;
    }

    /**
     * Resets the five slots of the band at bottomColumn to their unlit tiles and clears
     * bottomMask.
     */
    private void clearBottomBanner() {
        for (int i = 0; i < 5; i++) {
            setTile(bottomColumn + i * 20, bottomColumn == 240 ? 74 : 87);
        }

        bottomMask = 0;
    }

    /**
     * Slot bands at the side edges: x <= 32 with y 384..543 uses column 240, and x >= 608 with y
     * 608..767 uses column 399. Example: y 450 gives slot (450 - 384) >> 5 = 2 and tile 240 + 40 =
     * 280.
     */
    private void checkBannerSlots() {
        if (ballOwner != null && ballOwner.tick != 1) {
            return;
        }

        int slot;
        int column;
        if (ball.posX <= 32) {
            if (ball.posY < 384 || ball.posY >= 544) {
                return;
            }

            slot = ball.posY - 384 >> 5;
            column = 240;
        } else {
            if (ball.posX < 608) {
                return;
            }

            if (ball.posY < 608 || ball.posY >= 768) {
                return;
            }

            slot = ball.posY - 608 >> 5;
            column = 399;
        }

        GameScreen2 self;
        int kind;
        if (activeSel.hasFlag(8)) {
            // In its own band a side lights a new slot for 2 points; in the rival's band it turns
            // off a lit slot and takes 2 points straight off the rival, with no bonus applied.
            if (column == topColumn) {
                if ((topMask & 1 << slot) == 0) {
                    topMask |= 1 << slot;
                    setTile(column + slot * 20, ball.posX < 320 ? 73 : 84);
                    addScore(markerA, 2);
                    return;
                }

                return;
            }

            if ((bottomMask & 1 << slot) == 0) {
                return;
            }

            bottomMask &= ~(1 << slot);
            setTile(column + slot * 20, ball.posX < 320 ? 74 : 87);
            roundScoreB -= 2;
            self = this;
            kind = 2;
        } else {
            if (column == bottomColumn) {
                if ((bottomMask & 1 << slot) == 0) {
                    bottomMask |= 1 << slot;
                    setTile(column + slot * 20, ball.posX < 320 ? 75 : 86);
                    addScore(markerB, 2);
                    return;
                }

                return;
            }

            if ((topMask & 1 << slot) == 0) {
                return;
            }

            topMask &= ~(1 << slot);
            setTile(column + slot * 20, ball.posX < 320 ? 72 : 85);
            roundScoreA -= 2;
            self = this;
            kind = 1;
        }

        self.drawHud(kind);
    }

    /**
     * Adds points with the side's bonus: level 1 adds half again and level 2 doubles. Example: 10
     * points at leftSlots 2 give 20, and timeA grows by 8 while the ball is visible. A marker that
     * is neither markerA nor markerB changes nothing.
     */
    private void addScore(Integer marker, int amount) {
        int bonus = ball.hasFlag(128) ? 0 : 4;
        GameScreen2 self;
        int kind;
        if (marker == markerA) {
            roundScoreA += amount;
            timeA += bonus;
            int score;
            int add;
            if (leftSlots == 1) {
                score = roundScoreA;
                add = amount >> 1;
                roundScoreA = score + add;
                timeA += bonus;
            } else if (leftSlots == 2) {
                score = roundScoreA;
                add = amount;
                roundScoreA = score + add;
                timeA += bonus;
            }

            self = this;
            kind = 1;
        } else {
            if (marker != markerB) {
                return;
            }

            roundScoreB += amount;
            timeB += bonus;
            int score;
            int add;
            if (rightSlots == 1) {
                score = roundScoreB;
                add = amount >> 1;
                roundScoreB = score + add;
                timeB += bonus;
            } else if (rightSlots == 2) {
                score = roundScoreB;
                add = amount;
                roundScoreB = score + add;
                timeB += bonus;
            }

            self = this;
            kind = 2;
        }

        self.drawHud(kind);
    }

    /**
     * A loose ground ball between x 272 and 368 is a goal when past y 32 moving toward smaller y
     * (markerLeft) or past y 1120 moving toward larger y (markerRight), unless order 8 blocks it.
     */
    private void checkGoal() {
        if (ballOwner == null && !hasFlag(128) && this.ball.frame <= 2 && this.ball.posX >= 272 && this.ball.posX <= 368) {
            Integer marker;
            if (this.ball.posY < 32 && this.ball.velY < 0) {
                marker = this.markerLeft;
            } else {
                if (this.ball.posY <= 1120 || this.ball.velY <= 0) {
                    return;
                }
                marker = markerRight;
            }
            if (isGoalBlocked(marker)) {
                return;
            }
            // screenState 2 is set unless flag 16 is set, or flag 1 is set with key 32 or 4096
            // held.
            if (!hasFlag(16) && (!hasFlag(1) || !MainCanvas.isKeyDown(32) && !MainCanvas.isKeyDown(4096))) {
                MainCanvas.screenState = 2;
            }
            if (activeSel.hasFlag(8)) {
                GameScreen2 self;
                int kind;
                String[] strings;
                int index;
                // When the marker is not the active side's own, activeSel switches to the other
                // side and popup 8 is used; otherwise popup 9 names the side. goalsA or goalsB
                // counts by the active side as it was before this check.
                if (markerA != marker) {
                    activeSel = awaySel;
                    self = this;
                    kind = 2;
                    strings = Main.strings;
                    index = 8;
                } else {
                    self = this;
                    kind = 2;
                    strings = Main.strings;
                    index = 9;
                }
                self.addPopupText(kind, strings[index]);
                goalsA++;
            } else {
                GameScreen2 self;
                int kind;
                String[] strings;
                int index;
                if (markerB != marker) {
                    activeSel = homeSel;
                    self = this;
                    kind = 2;
                    strings = Main.strings;
                    index = 8;
                } else {
                    self = this;
                    kind = 2;
                    strings = Main.strings;
                    index = 9;
                }
                self.addPopupText(kind, strings[index]);
                goalsB++;
            }
            this.ball.flags |= 0x80;
            addScore(marker, 10);
            this.ball.posX = 320;
            this.ball.posY = 576;
            this.ball.velY = 0;
            this.ball.velX = 0;
            // With screenState 2 the team reset is left to onStart, which calls resetTeam itself.
            if (MainCanvas.screenState != 2) {
                resetTeam(activeSel);
                flags |= 0x80;
            }
            return;
        }
    }

    /**
     * Puts a side in kickoff pose: every unit not down and not hidden gets flag 1 and the stand
     * sequence, while the given unit turns to face opposite its base facing (0 ^ 4 = 4) and runs.
     * It becomes the ball owner if no one holds the ball.
     */
    private void resetTeam(Probe team) {
        int start;
        int end = (start = team.hasFlag(8) ? 0 : 9) + 9;
        for (int i = start; i < end; i++) {
            Probe player;
            if (!(player = units[i]).hasFlag(16) && !player.hasFlag(128)) {
                player.flags |= 1;
                player.seqIndex = 0;
                if (player != team) {
                    player.frameIndex &= 4;
                    player.playDirectional(Probe.standAnims, 0);
                    player.tick = 0;
                } else {
                    player.frameIndex = player.baseDirection ^ 4;
                    player.playDirectional(Probe.runAnims, 80);
                    player.tick = 0;
                    if (ballOwner == null) {
                        ballOwner = player;
                    }
                }
            }
        }
        if (ballOwner == null) {
            ballOwner = team;
        }
    }

    /**
     * Bumpers at (320, 320) and (320, 832): a loose ground ball within 16 pixels starts the flash,
     * is sent straight away from the centre with a new speed, and gives the active side 2 points;
     * a ball exactly on the centre only flashes.
     */
    private void checkBumper() {
        if (ballOwner == null && ball.frame <= 2) {
            if (Math.abs(ball.posX - 320) > 16) {
                return;
            }
            int bumperY;
            if (Math.abs(ball.posY - 320) < 16) {
                bumperY = 320;
            } else {
                if (Math.abs(ball.posY - 832) >= 16) {
                    return;
                }
                bumperY = 832;
            }
            if (ball.distanceTo(320, bumperY) > 16) {
                return;
            }
            bumperFlash = bumperY == 320 ? 3 : -3;
            int dir;
            if ((dir = directionBits(320, bumperY, ball.posX, ball.posY)) != 0) {
                ball.frameIndex = directionFromBits(dir);
                ball.velX = Sprite.frameOffsets[128 + (ball.frameIndex << 1)];
                ball.velY = Sprite.frameOffsets[128 + (ball.frameIndex << 1) + 1];
                ball.seqIndex = 0;
                setSpeed(activeSel.skills[3]);
                addScore(activeSel.hasFlag(8) ? markerA : markerB, 2);
            }
            return;
        }
    }

    /**
     * Box test, not a distance: true when either axis differs by more than range.
     */
    public static boolean outOfRange(int x1, int y1, int x2, int y2, int range) {
        if (Math.abs(x1 - x2) > range) {
            return true;
        }
        if (Math.abs(y1 - y2) > range) {
            return true;
        }
        return false;
    }

    /**
     * Hides the token at a new random spot and waits 32..63 updates before it may come back.
     */
    private void initSprite(Sprite sprite) {
        placeRandomly(sprite);
        sprite.flags |= 0x80;
        sprite.turnCooldown = (MainCanvas.random.nextInt() & 0x1f) + 32;
    }

    /**
     * x = (random & 0xe0) + 80 gives 80..304 in steps of 32, and y = (random & 0x1e0) + 80 gives
     * 80..560; B and D move 256 to the right and C and D 512 down, so each token keeps to its own
     * quarter.
     */
    private void placeRandomly(Sprite sprite) {
        int x = (MainCanvas.random.nextInt() & 0xe0) + 64 + 16;
        if (sprite == spriteB || sprite == spriteD) {
            x += 256;
        }

        sprite.posX = x;
        int y = (MainCanvas.random.nextInt() & 0x1e0) + 64 + 16;
        if (sprite == spriteC || sprite == spriteD) {
            y += 512;
        }

        sprite.posY = y;
    }

    /**
     * While play runs, a hidden token counts down and reappears only while both sides are under
     * their pool, with the home limit not checked in mode 5. A selected player within 16 pixels
     * takes it, home first, adding 100, or 200 in mode 2, to his side's spend.
     */
    private void updateToken(Sprite sprite) {
        if (!hasFlag(128)) {
            if (sprite.hasFlag(128)) {
                if (--sprite.turnCooldown != 0) {
                    return;
                }
                if (spendA >= poolA && mode != 5) {
                    return;
                }
                if (spendB >= poolB) {
                    return;
                }
                sprite.flags &= ~0x80;
            }
            GameScreen2 self;
            if (homeSel.distanceToSprite(sprite) <= 16) {
                int spend;
                int add;
                if (mode == 2) {
                    spend = spendA;
                    add = 200;
                } else {
                    spend = spendA;
                    add = 100;
                }
                spendA = spend + add;
                self = this;
                self.initSprite(sprite);
            } else if (awaySel.distanceToSprite(sprite) <= 16) {
                int spend;
                int add;
                if (mode == 2) {
                    spend = spendB;
                    add = 200;
                } else {
                    spend = spendB;
                    add = 100;
                }
                spendB = spend + add;
                self = this;
                self.initSprite(sprite);
            }
        }
        sprite.animate();
    }

    /**
     * Hides a power-up for 128..255 updates, because bit 7 is forced on, and picks effect frame
     * 0..11 from the same random value. Outside mode 5, a result of 1 is redrawn as (1 +
     * randomInt(10)) % 11 + 1, which falls in 2..11.
     */
    private void placeFlyer(Sprite sprite) {
        int wait = MainCanvas.random.nextInt();
        placeRandomMid(sprite);
        sprite.flags |= 0x80;
        sprite.turnCooldown = (wait | 0x80) & 0xff;
        int bonus;
        if ((bonus = Math.abs((wait >> 8) % 11 + 1)) == 1 && mode != 5) {
            bonus = (bonus + MainCanvas.randomInt(10)) % 11 + 1;
        }

        sprite.frame = bonus;
    }

    /**
     * Same 80..560 spread on both axes, with spawnB moved 512 down into the lower half.
     */
    private void placeRandomMid(Sprite sprite) {
        sprite.posX = (MainCanvas.random.nextInt() & 0x1e0) + 64 + 16;
        sprite.posY = (MainCanvas.random.nextInt() & 0x1e0) + 64 + 16 + (sprite == spawnA ? 0 : 512);
    }

    /**
     * When the wait ends the power-up shows, and a selected player within 16 pixels, home first,
     * triggers the effect of its frame and makes it respawn.
     */
    private void updatePowerUp(Sprite sprite) {
        if (hasFlag(128)) {
            return;
        }

        if (sprite.turnCooldown > 0) {
            sprite.turnCooldown--;
        }

        if (sprite.turnCooldown == 0) {
            sprite.flags &= ~0x80;
            Probe taker = null;
            Probe pick;
            if (homeSel.distanceToSprite(sprite) <= 16) {
                pick = homeSel;
                taker = pick;
            } else if (awaySel.distanceToSprite(sprite) <= 16) {
                pick = awaySel;
                taker = pick;
            }

            if (taker != null) {
                switch (sprite.frame) {
                    case 0:
                        queueOrder(taker, 0);
                        break;
                    case 1:
                        queueOrder(taker, 1);
                        break;
                    case 2:
                        queueOrder(taker, 2);
                        // Frames 2..5 also act on a whole side at once: 2 and 5 on the taker's
                        // opponents, 3 on his own side and 4 on both; releaseControl later undoes
                        // 2..5 on the same groups.
                        setRange(taker.hasFlag(8) ? 9 : 0, 100);
                        break;
                    case 3:
                        queueOrder(taker, 3);
                        setRange(taker.hasFlag(8) ? 0 : 9, 250);
                        break;
                    case 4:
                        queueOrder(taker, 4);
                        setRange(0, 250);
                        setRange(9, 250);
                        break;
                    case 5:
                        queueOrder(taker, 5);
                        thawGroup(taker.hasFlag(8) ? 9 : 0);
                        break;
                    case 6:
                        ballOwner = taker;
                        ball.seqAnimation = idleSeq;
                        ball.seqIndex = 0;
                        flags &= ~4;
                        break;
                    case 7:
                        giveBallToCentre(taker);
                        break;
                    case 8:
                        queueOrder(taker, 8);
                        break;
                    case 9:
                        queueOrder(taker, 9);
                        break;
                    case 10:
                        taker.restart();
                        drawHud(taker.hasFlag(8) ? 4 : 8);
                        break;
                    case 11:
                        knockDownTeam(taker);
                        break;
                    default:
                        break;
                }

                placeFlyer(sprite);
            }
        }

    }

    /**
     * Undoes the active order for the groups chosen in updatePowerUp, using the queuing side's
     * selected player to tell the sides apart, then clears the order and redraws the whole HUD,
     * which also removes the order icon.
     */
    private void releaseControl() {
        if (queuedOrder == -1) {
            return;
        }

        Probe owner = queuedPlayer.hasFlag(8) ? homeSel : awaySel;
        switch (queuedOrder) {
            case 2:
                freezeGroup(owner.hasFlag(8) ? 9 : 0);
                break;
            case 3:
                freezeGroup(owner.hasFlag(8) ? 0 : 9);
                break;
            case 4:
                freezeGroup(0);
                freezeGroup(9);
                break;
            case 5:
                resetGroup(owner.hasFlag(8) ? 9 : 0);
                break;
            default:
                break;
        }

        queuedOrder = -1;
        drawHud(63);
    }

    /**
     * Only one order can be active: the previous one is undone first, and the new one lasts six
     * clock ticks.
     */
    private void queueOrder(Probe probe, int order) {
        releaseControl();
        queueTimer = 6;
        queuedOrder = order;
        queuedPlayer = probe;
        drawHud(32);
    }

    /**
     * Hands the ball to the side's last unit, 8 or 17, unless that unit is down.
     */
    private void giveBallToCentre(Probe probe) {
        Probe[] list;
        int index;
        if (probe.hasFlag(8)) {
            list = units;
            index = 8;
        } else {
            list = units;
            index = 17;
        }

        Probe receiver;
        if (!(receiver = list[index]).hasFlag(16)) {
            ballOwner = receiver;
            ball.seqAnimation = idleSeq;
            ball.seqIndex = 0;
            flags &= ~4;
        }

    }

    /**
     * Knocks down every opponent that is up and in play: each gets flags 1 and 16 and the fall
     * sequence, played at 64, or 48 for a player standing still, and one holding the ball loses
     * it.
     */
    private void knockDownTeam(Probe probe) {
        int start;
        for (int i = start = probe.hasFlag(8) ? 9 : 0; i < start + 9; i++) {
            Probe other;
            if (!(other = units[i]).hasFlag(64) && !other.isDown() && !other.hasFlag(16)) {
                probe.tackle(other);
                other.seqIndex = 0;
                other.flags |= 0x11;
                other.tick = 0;
                other.playDirectional(Probe.fallAnims, 64 - (other.isMoving() ? 0 : 16));
                if (ballOwner == other) {
                    ballOwner = null;
                }

            }
        }

    }

    /**
     * Order 8 makes one goal refuse points: markerRight when the queuing unit's base facing is 0,
     * markerLeft otherwise.
     */
    private boolean isGoalBlocked(Integer marker) {
        if (queuedOrder == 8) {
            if (queuedPlayer.baseDirection == 0) {
                if (marker == markerRight) {
                    return true;
                }

                return false;
            }

            if (marker == markerLeft) {
                return true;
            }

            return false;
        }

        return false;
    }

    private void setRange(int start, int value) {
        for (int i = start; i < start + 9; i++) {
            units[i].applyModifier(value);
        }

    }

    private void freezeGroup(int start) {
        for (int i = start; i < start + 9; i++) {
            units[i].freeze();
        }

    }

    private void thawGroup(int start) {
        for (int i = start; i < start + 9; i++) {
            units[i].thaw();
        }

    }

    private void resetGroup(int start) {
        for (int i = start; i < start + 9; i++) {
            units[i].resetState();
        }

    }

    /**
     * Pickups are tested in a fixed order, so when two overlap the power-ups win over the ability
     * and the money tokens.
     */
    public final Sprite findSprite(Probe probe) {
        if (spawnA.touches(probe)) {
            return spawnA;
        }

        if (spawnB.touches(probe)) {
            return spawnB;
        }

        if (flyer.touches(probe)) {
            return flyer;
        }

        if (spriteA.touches(probe)) {
            return spriteA;
        }

        if (spriteB.touches(probe)) {
            return spriteB;
        }

        if (spriteC.touches(probe)) {
            return spriteC;
        }

        if (spriteD.touches(probe)) {
            return spriteD;
        }

        return null;
    }

    /**
     * Hides the ability token at a random spot for up to 255 updates and gives it frame 24..31
     * from bits 8..10 of the same random value; two pickups are allowed before a new one is made.
     */
    private void initAbility(Sprite sprite) {
        int nextInt = MainCanvas.random.nextInt();
        placeRandomHigh(sprite);
        sprite.flags |= 0x80;
        sprite.turnCooldown = nextInt & 0xff;
        activeSlot = 24 + (nextInt >> 8 & 7);
        sprite.frame = activeSlot;
        activeCount = 2;
    }

    /**
     * x in 80..560 and y in 80..1072, in steps of 32, anywhere on the field.
     */
    private static void placeRandomHigh(Sprite sprite) {
        sprite.posX = (MainCanvas.random.nextInt() & 0x1e0) + 64 + 16;
        sprite.posY = (MainCanvas.random.nextInt() & 0x3e0) + 64 + 16;
    }

    /**
     * While an ability token is on offer and play runs, its wait counts down; then it shows and
     * goes to the first selected player within 16 pixels, home first.
     */
    private void updateBody(Sprite sprite) {
        if (activeSlot != 0 && !hasFlag(128)) {
            if (sprite.turnCooldown > 0) {
                sprite.turnCooldown--;
            }
            if (sprite.turnCooldown == 0) {
                sprite.flags &= ~0x80;
                GameScreen2 self;
                Probe picker;
                if (homeSel.distanceToSprite(sprite) <= 16) {
                    self = this;
                    picker = homeSel;
                } else {
                    if (awaySel.distanceToSprite(sprite) > 16) {
                        return;
                    }
                    self = this;
                    picker = awaySel;
                }
                self.collectAbility(picker, sprite);
            }
            return;
        }
    }

    /**
     * Raises one skill (frame - 24) to 250 and remembers the old value. When skillBackup already
     * holds a value for that skill, both the current and the backup values are saved and the
     * backup is also set to 250, so dropAbility can restore both.
     */
    private void collectAbility(Probe player, Sprite token) {
        token.flags |= 0x80;
        activeSlot = 0;
        player.boostedSkill = token.frame - 24;
        int skill = player.boostedSkill;
        if (player.skillBackup[skill] == 0) {
            player.savedSkill = player.skills[skill];
        } else {
            player.savedSkillAlt = player.skills[skill];
            player.savedSkill = player.skillBackup[skill];
            player.skillBackup[skill] = 250;
        }
        player.skills[skill] = 250;
        activeCount--;
    }

    /**
     * Puts the saved skill values back and drops the token at the centre of the player's 32-pixel
     * cell, for example x 70 becomes 64 + 16 = 80; when activeCount has reached 0 a new ability
     * token is created.
     */
    public final void dropAbility(Probe player) {
        if (player.boostedSkill == 0) {
            return;
        }
        flyer.flags &= ~0x80;
        flyer.posX = (player.posX & 0xfe0) + 16;
        flyer.posY = (player.posY & 0xfe0) + 16;
        activeSlot = player.boostedSkill;
        int skill = player.boostedSkill;
        short[] target;
        if (player.skillBackup[skill] == 0) {
            target = player.skills;
        } else {
            player.skills[skill] = (short) player.savedSkillAlt;
            target = player.skillBackup;
        }
        target[skill] = (short) player.savedSkill;
        player.boostedSkill = 0;
        player.savedSkill = 0;
        if (activeCount == 0) {
            initAbility(flyer);
        }
    }

    /**
     * Starts carrying an injured player off: he becomes his side's selection, is held at least 48
     * pixels inside the field, the medics enter from the far edge and head for both sides of him,
     * play stops with the medic flag, and the other side gets 10 points.
     */
    public final void callMedics(Probe player) {
        if (draggedPlayer != null && draggedPlayer.hasFlag(1)) {
            return;
        }
        if (player.hasFlag(8)) {
            homeSel = player;
        } else {
            awaySel = player;
        }
        player.seqAnimation = Probe.downSeq;
        player.seqIndex = 0;
        // The mask clears bit 0 of x (and bit 16), making x even so the 2-pixel steps of the
        // medics line up with it.
        player.posX &= ~0x10001;
        Probe target;
        int limit;
        if (player.posX > 592) {
            target = player;
            limit = 592;
            target.posX = limit;
        } else if (player.posX < 48) {
            target = player;
            limit = 48;
            target.posX = limit;
        }
        Probe target2;
        int limit2;
        if (player.posY < 48) {
            target2 = player;
            limit2 = 48;
            target2.posY = limit2;
        } else if (player.posY > 1104) {
            target2 = player;
            limit2 = 1104;
            target2.posY = limit2;
        }
        draggedPlayer = player;
        dragging = true;
        int start;
        for (int i = start = draggedPlayer.hasFlag(8) ? 0 : 9; i < start + 9; i++) {
            if (draggedPlayer == units[i]) {
                bannerSlot = i - start;
                break;
            }
        }
        this.ball.flags |= 0x80;
        Sprite ball = this.ball;
        int x = player.posX;
        ball.posX = x;
        bannerDx = x;
        bannerX = x;
        Sprite ball2 = this.ball;
        int y = player.posY;
        ball2.posY = y;
        bannerY = y;
        bannerTargetY = y;
        bannerStep = 0;
        bottomBanner.posY = topBanner.posY = player.posY;
        GameScreen2 self;
        int nextX;
        // For a player past x 320 the medics start at x 48 and 80 and aim 32 pixels left of him
        // and 26 to his right; on the other half this is mirrored from x 592 and 560.
        if (player.posX > 320) {
            bottomBanner.posX = 48;
            topBanner.posX = 80;
            bannerDx = 26;
            self = this;
            nextX = self.bannerX - 32;
        } else {
            bottomBanner.posX = 592;
            topBanner.posX = 560;
            bannerDx = -26;
            self = this;
            nextX = self.bannerX + 32;
        }
        self.bannerX = nextX;
        GameScreen2 self1;
        int nextY;
        // The top medic first aims 32 pixels above or below the player, toward the middle row y
        // 576.
        if (player.posY > 576) {
            self1 = this;
            nextY = self1.bannerY - 32;
        } else {
            self1 = this;
            nextY = self1.bannerY + 32;
        }
        self1.bannerY = nextY;
        flags |= 0x88;
        topBanner.flags &= ~0x80;
        bottomBanner.flags &= ~0x80;
        addScore(player.hasFlag(8) ? markerB : markerA, 10);
        addPopupText(1, null);
    }

    /**
     * Runs the medic stage; each stage calls the next one directly when it finishes, so two stages
     * can run in one update.
     */
    private void updateMedics() {
        if (topBanner.hasFlag(128)) {
            return;
        }
        switch (bannerStep) {
            case 0:
                medicsApproach();
                return;
            case 1:
                medicsArrive();
                return;
            case 2:
                medicsLift();
                return;
            case 3:
                medicsLeave();
                break;
            default:
                break;
        }
    }

    /**
     * Walks the lower medic to its target and the upper one beside the player; moveToward returns
     * 0 on arrival and directionFromBits(0) is -1, which stops the upper medic. On arrival the
     * lower medic's targets move onto the player's row, 4 pixels further out.
     */
    private void medicsApproach() {
        int dir;
        if ((dir = bottomBanner.moveToward(bannerX, bannerTargetY)) != 0) {
            bottomBanner.frameIndex = directionFromBits(dir);
            bottomBanner.playDirectional(dirSeqs, 32);
            bottomBanner.seqIndex = 0;
            int dir2;
            if ((dir2 = directionFromBits(this.topBanner.moveToward(bannerDx + draggedPlayer.posX, bannerY))) == -1) {
                Sprite topBanner = this.topBanner;
                this.topBanner.velY = 0;
                topBanner.velX = 0;
                return;
            }
            this.topBanner.frameIndex = dir2;
            this.topBanner.playDirectional(dirSeqs, 32);
            this.topBanner.seqIndex = 0;
            return;
        }
        bannerTargetY = draggedPlayer.posY;
        GameScreen2 self;
        int nextX;
        if (draggedPlayer.posX > 320) {
            bannerDx = 26;
            self = this;
            nextX = self.bannerX + 4;
        } else {
            bannerDx = -26;
            self = this;
            nextX = self.bannerX - 4;
        }
        self.bannerX = nextX;
        bannerStep++;
        medicsArrive();
    }

    /**
     * Once the lower medic reaches the player's row the popup names the injured player, the upper
     * medic heads for the same row, and the lower medic and the player start moving 2 pixels per
     * update toward the exit side.
     */
    private void medicsArrive() {
        int dir;
        if ((dir = this.bottomBanner.moveToward(bannerX, bannerTargetY)) != 0) {
            this.bottomBanner.frameIndex = directionFromBits(dir);
            this.bottomBanner.playDirectional(dirSeqs, 32);
            int dir2;
            if ((dir2 = directionFromBits(this.topBanner.moveToward(bannerDx + draggedPlayer.posX, bannerY))) == -1) {
                Sprite topBanner = this.topBanner;
                this.topBanner.velY = 0;
                topBanner.velX = 0;
                return;
            }
            this.topBanner.frameIndex = dir2;
            this.topBanner.playDirectional(dirSeqs, 32);
            return;
        }
        addPopupText(2, Main.strings[7]);
        this.bottomBanner.velY = 0;
        bannerY = bannerTargetY;
        GameScreen2 self;
        int nextX;
        if (draggedPlayer.posX > 320) {
            Sprite bottomBanner = this.bottomBanner;
            draggedPlayer.velX = -2;
            bottomBanner.velX = -2;
            this.bottomBanner.seqAnimation = seqDir0;
            self = this;
            nextX = 48;
        } else {
            Sprite bottomBanner = this.bottomBanner;
            draggedPlayer.velX = 2;
            bottomBanner.velX = 2;
            this.bottomBanner.seqAnimation = seqDir4;
            self = this;
            nextX = 592;
        }
        self.bannerX = nextX;
        bannerStep++;
        medicsLift();
    }

    /**
     * Waits until the upper medic is level with its target row, then shows the player carried and
     * gives the medics their carrying sequences, chosen by the direction of travel.
     */
    private void medicsLift() {
        int dir = this.topBanner.moveToward(bannerDx + draggedPlayer.posX, bannerY);
        if (bannerY != this.topBanner.posY) {
            int direction = directionFromBits(dir);
            this.topBanner.frameIndex = Math.max(0, direction);
            this.topBanner.playDirectional(dirSeqs, 32);
            return;
        }
        draggedPlayer.seqAnimation = Probe.carriedSeq;
        Sprite topBanner;
        short[] seq;
        if (bottomBanner.seqAnimation == seqDir0) {
            bottomBanner.seqAnimation = seqDropA;
            topBanner = this.topBanner;
            seq = seqDropB;
        } else {
            bottomBanner.seqAnimation = seqDropB;
            topBanner = this.topBanner;
            seq = seqDropA;
        }
        topBanner.seqAnimation = seq;
        bannerStep++;
        medicsLeave();
    }

    /**
     * The upper medic copies the lower one's speed each update; once it is outside the 272-pixel
     * strip from camX to camX + 272, the substitute comes on at the side edge near the middle, 32
     * pixels toward his own half, and the medics are hidden again.
     */
    private void medicsLeave() {
        topBanner.velX = bottomBanner.velX;
        topBanner.velY = bottomBanner.velY;
        int right;
        int left;
        if ((right = topBanner.posX + 16) >= camX && (left = right - 272) <= camX) {
            return;
        }
        flags &= ~8;
        Probe substitute = substitutePlayer();
        addPopupText(2, Main.strings[10]);
        substitute.restart();
        if (substitute.hasFlag(8)) {
            injuriesA++;
        } else {
            injuriesB++;
        }
        substitute.turnCooldown = 25;
        substitute.targetX = 320;
        substitute.targetY = 576;
        substitute.flags &= ~1;
        substitute.posX = draggedPlayer.posX > 320 ? 592 : 48;
        substitute.posY = 576 + (draggedPlayer.baseDirection == 0 ? 32 : -32);
        substitute.enterField();
        drawHud(substitute.hasFlag(8) ? 2 : 1);
        draggedPlayer = null;
        dragging = false;
        topBanner.flags |= 0x80;
        bottomBanner.flags |= 0x80;
        ball.posX = 320;
        ball.posY = 576;
    }

    /**
     * Sends the injured player to the bench with his skills rounded down to tens (137 becomes
     * 130), brings on the first reserve in his row, and gives the same unit the reserve's skills.
     */
    private Probe substitutePlayer() {
        int base = draggedPlayer.hasFlag(8) ? 0 : 9;
        for (int i = 0; i < draggedPlayer.skills.length; i++) {
            draggedPlayer.skills[i] = (short) (draggedPlayer.skills[i] / 10 * 10);
        }
        short[][] squad;
        int length;
        short[] saved = new short[length = (squad = draggedPlayer.hasFlag(8) ? squadA : squadB)[0].length];
        // the injured player goes to the end of the bench, the first reserve comes on
        System.arraycopy(squad[bannerSlot], 0, saved, 0, length);
        System.arraycopy(squad[9], 0, squad[bannerSlot], 0, length);
        // Bench rows shift up so the reserve from row 10 becomes the next to come on, and the
        // injured player goes last.
        System.arraycopy(squad[10], 0, squad[9], 0, length);
        System.arraycopy(squad[11], 0, squad[10], 0, length);
        System.arraycopy(saved, 0, squad[11], 0, length);
        System.arraycopy(draggedPlayer.skills, 0, squad[11], 2, draggedPlayer.skills.length);
        System.arraycopy(squad[bannerSlot], 2, units[bannerSlot + base].baseSkills, 0, draggedPlayer.skills.length);
        // Squad ids below 12 come from initSquad, whose rows carry a line number, so the incoming
        // reserve gets the line of the slot he takes.
        if (squad[bannerSlot][0] < 12) {
            short[] row;
            int index;
            short line;
            if (bannerSlot < 3) {
                row = squad[bannerSlot];
                index = 1;
                line = 1;
            } else if (bannerSlot < 6) {
                row = squad[bannerSlot];
                index = 1;
                line = 2;
            } else {
                row = squad[bannerSlot];
                index = 1;
                line = 3;
            }
            row[index] = line;
        }
        return units[bannerSlot + base];
    }

    /**
     * Eases the view toward the target so it sits at (120, 152) of the view; horizontal moves
     * below 2 pixels are skipped unless it is full time, which leaves a small dead zone. Limits
     * 400 and 848 are the map size minus the view, 640 - 240 and 1152 - 304.
     */
    private void moveCamera(Sprite sprite) {
        int targetX = sprite.posX;
        int targetY = sprite.posY;
        int wantX = targetX - 120;
        int newCamX = this.camX;
        int stepX = stepSize(wantX, newCamX);
        if (roundPhase == 2 || stepX >= 2)
        {
            int limit;
            if (wantX < newCamX)
            {
                newCamX -= stepX;
                if (wantX > newCamX)
                {
                    newCamX = wantX;
                }
                if (newCamX < 0)
                {
                    limit = 0;
                    newCamX = limit;
                }
            } else
            if (wantX > newCamX)
            {
                newCamX += stepX;
                if (wantX < newCamX)
                {
                    newCamX = wantX;
                }
                if (newCamX > 400)
                {
                    limit = 400;
                    newCamX = limit;
                }
            }
        }
        this.camX = newCamX;
        int wantY = targetY - 152;
        int newCamY = camY;
        int stepY = stepSize(wantY, newCamY);
        int limitY;
        if (wantY < newCamY)
        {
            newCamY -= stepY;
            if (wantY > newCamY)
            {
                newCamY = wantY;
            }
            if (newCamY < 0)
            {
                limitY = 0;
                newCamY = limitY;
            }
        } else
        if (wantY > newCamY)
        {
            newCamY += stepY;
            if (wantY < newCamY)
            {
                newCamY = wantY;
            }
            if (newCamY > 848)
            {
                limitY = 848;
                newCamY = limitY;
            }
        }
        camY = newCamY;
    }

    /**
     * Moves an eighth of the gap plus one, at most 16 pixels. Example: a gap of 40 gives 6, and
     * 200 gives 16.
     */
    private static int stepSize(int target, int current) {
        return Math.min((Math.abs(target - current) >> 3) + 1, 16);
    }

    /**
     * Skips a two-int header and reads the map column by column into a row-major array; if reading
     * fails, the rest of the map stays zero.
     */
    private void loadLevel(String name) {
        ByteArrayInputStream stream = new ByteArrayInputStream(MainCanvas.loadResource(name));
        DataInputStream dataStream = new DataInputStream(stream);
        try {
            dataStream.readInt();
            dataStream.readInt();
            tileMap = new byte[720];
            // stored column by column, 20 columns of 36 rows
            for (int i = 0; i < 20; i++) {
                for (int k = 0; k < 36; k++) {
                    tileMap[i + k * 20] = dataStream.readByte();
                }

            }

            dataStream.close();
            return;
        } catch (Exception e1) {
            return;
        }
    }

    /**
     * Draws only the tiles that overlap the view, starting from the partly hidden top-left tile.
     * Example: x 200 gives column 6 and an offset of -8; tile 90 is skipped, leaving the fill
     * colour.
     */
    private void drawMap(Graphics graphics, int x, int y) {
        graphics.setColor(6588569);
        graphics.fillRect(0, 0, 240, 304);
        int col = x / 32;
        int row = y / 32;
        int offX = -(x % 32);
        int offY = -(y % 32);
        int r = row;
        for (int py = offY; py < 304; py += 32) {
            int c = col;
            for (int px = offX; px < 240; px += 32) {
                int tile;
                if ((tile = tileMap[c + r * 20] & 0xff) != 90) {
                    tileStrips[tile].drawRegion(graphics, px, py);
                }

                c++;
            }

            r++;
        }

    }

    private void setTile(int index, int tile) {
        tileMap[index] = (byte) tile;
    }

    public static boolean hasFlag(int bit) {
        if ((flags & bit) != 0) {
            return true;
        }

        return false;
    }

    /**
     * Redraws parts of the HUD buffer chosen by mask: 1 home score, 2 away score, 4 and 8 energy
     * bars, 0x10 clock, 0x20 order icon; 63 first repaints the whole background, which is needed
     * before the others when the layout must be reset.
     */
    private void drawHud(int mask) {
        if (mask == 63) {
            statusImage.drawFull(bufferGraphics, 0, 0);
        }

        if ((mask & 4) != 0) {
            // The bar is energy / 4 pixels wide over a 32-pixel black track.
            int w = homeSel != null ? homeSel.energy >> 2 : 0;
            bufferGraphics.setColor(0);
            bufferGraphics.fillRect(64, 9, 32, 3);
            bufferGraphics.setColor(2258892);
            bufferGraphics.fillRect(64, 9, w, 3);
        }

        if ((mask & 8) != 0) {
            int w = awaySel != null ? awaySel.energy >> 2 : 0;
            bufferGraphics.setColor(0);
            bufferGraphics.fillRect(144, 9, 32, 3);
            bufferGraphics.setColor(13391155);
            bufferGraphics.fillRect(144, 9, w, 3);
        }

        if ((mask & 0x20) != 0 && queuedOrder != -1) {
            ImageStrip strip;
            Graphics g;
            int px;
            if (queuedPlayer.hasFlag(8)) {
                strip = tokenStrips[queuedOrder];
                g = bufferGraphics;
                px = 47;
            } else {
                strip = tokenStrips[queuedOrder];
                g = bufferGraphics;
                px = 179;
            }

            strip.drawRegion(g, px, 0);
        }

        if ((mask & 1) != 0) {
            bufferGraphics.setColor(0);
            bufferGraphics.fillRect(18, 4, (fontWidth + 3) * 3, fontHeight);
            drawNumberText(bufferGraphics, formatThree(roundScoreA), 18, 4, 20);
        }

        if ((mask & 2) != 0) {
            bufferGraphics.setColor(0);
            bufferGraphics.fillRect(201, 4, (fontWidth + 3) * 3, fontHeight);
            drawNumberText(bufferGraphics, formatThree(roundScoreB), 201, 4, 20);
        }

        if ((mask & 0x10) != 0) {
            bufferGraphics.setColor(0);
            bufferGraphics.fillRect(113, 3, (fontWidth + 3) * 2 - 3, fontHeight);
            drawNumberText(bufferGraphics, padTwo(periodLeft), 113, 3, 20);
        }

    }

    /**
     * Example: 7 gives "07"; values of 10 or more are unchanged.
     */
    private static String padTwo(int value) {
        StringBuffer buffer = new StringBuffer(2);
        if (value < 10) {
            buffer.append('0');
        }
        buffer.append(value);
        return buffer.toString();
    }

    /**
     * Example: 5 gives "005" and 42 gives "042".
     */
    public static String formatThree(int value) {
        StringBuffer buffer = new StringBuffer(3);
        if (value < 10) {
            buffer.append('0');
            buffer.append('0');
        } else if (value < 100) {
            buffer.append('0');
        }
        buffer.append(value);
        return buffer.toString();
    }

    /**
     * Example: 42 gives "00042".
     */
    public static String padFive(int value) {
        StringBuffer buffer = new StringBuffer(5);
        if (value < 10000) {
            buffer.append('0');
        }

        if (value < 1000) {
            buffer.append('0');
        }

        if (value < 100) {
            buffer.append('0');
        }

        if (value < 10) {
            buffer.append('0');
        }

        if (value < 1) {
            buffer.append('0');
        }

        buffer.append(value);
        return buffer.toString();
    }

    /**
     * Only digits are drawn, each fontWidth + 3 pixels apart; any other character leaves a gap of
     * the same width.
     */
    private void drawNumberText(Graphics graphics, String text, int x, int y, int align) {
        char[] chars = text.toCharArray();
        if ((align & 8) != 0) {
            x -= chars.length * (fontWidth + 3);
        }

        for (int i = 0; i < chars.length; i++) {
            char ch;
            if ((ch = chars[i]) > '/' && ch < ':') {
                fontStrips[ch - 48].drawRegion(graphics, x, y);
            }

            x += fontWidth + 3;
        }

    }

    /**
     * Puts the teams back in kickoff pose after a stop and starts playback. When the home side was
     * active, outside mode 6 and without flag 1, the recorded ring is first copied into replayBuf
     * with a header.
     */
    public final void onStart() {
        resetTeam(activeSel);
        flags |= 0x80;
        MainCanvas.screenState = 1;
        replayDelay = 0;
        if (activeSel.hasFlag(8) && mode != 6 && !hasFlag(1)) {
            short squadIndex = -1;
            short line = -1;
            for (int i = 0; i < 9; i++) {
                if (activeSel == units[i]) {
                    int slot = i - 0;
                    squadIndex = squadA[slot][0];
                    line = squadA[slot][1];
                    break;
                }
            }

            // replay header followed by the packet ring buffer
            replayBuf[0] = 19923184;
            // Shift binds looser than + and -, so the elapsed match time in ticks is shifted left
            // 8. Example: period 90, 30 left, roundPhase 1 gives 60 + 90 = 150, stored as 150 <<
            // 8.
            replayBuf[1] = 0 | periodLength - periodLeft + periodLength * roundPhase << 8;
            // One byte each for the squad id, line, home team id and away team id.
            replayBuf[2] = squadIndex | line << 8 | firstTeam << 16 | secondTeam << 24;
            replayBuf[3] = 512;
            replayBuf[4] = replayHead | replayTail << 16;
            System.arraycopy(packets, 0, replayBuf, 5, 512);
            hasReplay = true;
        }

        MainCanvas.resetKeys();
        setRecording(false);
    }

    /**
     * Recorded at the start of each field paint, so every recorded frame in the ring begins with
     * its camera packet.
     */
    private void pushCameraPacket() {
        if (!hasFlag(128) && drawing) {
            // camera packets carry the top bit
            pushPacket((camX << 16) + camY | 0x80000000);
            return;
        }
    }

    /**
     * When the ring is full, the oldest packet is dropped by moving replayHead past the one just
     * overwritten.
     */
    private void pushPacket(int packet) {
        packets[replayTail++] = packet;
        if (replayTail == 512) {
            replayTail = 0;
        }

        if (replayHead == replayTail && ++replayHead == 512) {
            replayHead = 0;
        }

    }

    /**
     * Records a sprite draw at view position (x, y), mapping the strip array to a set number 0..6;
     * an unknown strip gives -1, stored as 63, which playback skips.
     */
    public final void recordSprite(ImageStrip[] strips, int x, int y, int frame) {
        if (!hasFlag(128) && drawing) {
            int set = -1;
            lookup: {
                int index;
                if (strips == playerFrames) {
                    index = 0;
                } else if (strips == playerFramesAlt) {
                    index = 1;
                } else if (strips == ballStrip) {
                    index = 2;
                } else if (strips == ballBigStrip) {
                    index = 3;
                } else if (strips == tokenStrips) {
                    index = 4;
                } else if (strips == launcherStrips) {
                    index = 5;
                } else {
                    if (strips != iconStrips) {
                        break lookup;
                    }
                    index = 6;
                }
                set = index;
            }
            // The 32 added keeps sprites partly off the left or top edge, down to -32, positive in
            // 9 bits. Example: x -10 is stored as 22.
            x += 32;
            y += 32;
            // 9 bits y, 7 bits frame, 9 bits x, 6 bits strip set
            pushPacket((y & 0x1ff) + ((frame & 0x7f) << 9) + ((x & 0x1ff) << 16) + ((set & 0x3f) << 25));
            return;
        }
    }

    /**
     * Steps playback one frame every second call: it finds the next camera packet, makes it
     * replayIdx, skips to the camera packet that follows and makes that replayEnd. When no frame
     * is left, or finish is true, playback ends with screenState 0 and the popup is cleared.
     */
    public final void setRecording(boolean finish) {
        if (--replayDelay > 0 && !finish) {
            return;
        }

        replayDelay = 2;
        int next;
        if ((next = replayHead + 1) == 512) {
            next = 0;
        }

        if (next != replayTail && !finish) {
            int packet;
            do {
                packet = nextPacket();
                // replayIdx ends up on the camera packet just read, since nextPacket has already
                // moved the head past it.
                replayIdx = replayHead - 1;
                if (replayIdx < 0) {
                    replayIdx = 511;
                }
            } while ((packet & 0x80000000) == 0 && replayHead != replayTail);
            if ((packet & 0x80000000) != 0) {
                int skipped;
                while (((skipped = nextPacket()) & 0x80000000) == 0 && replayHead != replayTail) {}
            }

            // Stepping back one leaves the head on the next frame's camera packet, so the
            // following call starts there.
            if (--replayHead < 0) {
                replayHead = 511;
            }

            replayEnd = replayHead;
            return;
        }

        MainCanvas.screenState = 0;
        addPopupText(0, null);
    }

    /**
     * Returns the packet at the head and advances the head, wrapping at 512.
     */
    private int nextPacket() {
        int head = this.replayHead;
        if (++this.replayHead == 512) {
            this.replayHead = 0;
        }
        return packets[head];
    }

    /**
     * Redraws one recorded frame: the camera comes from the packet (y in the low 16 bits, x in
     * bits 16..30), then the map, the recorded sprites, the HUD and the popup.
     */
    public final void paintReplay(Graphics graphics) {
        int packet = packets[replayIdx];
        camY = packet & 0xffff;
        camX = packet >> 16 & 0x7fff;
        drawMap(graphics, camX, camY);
        drawReplayEntries(graphics, replayIdx + 1, replayEnd);
        graphics.drawImage(backBuffer, 0, 304, 20);
        paintPopup(graphics);
    }

    /**
     * Draws packets from start up to end, wrapping from 511 to 0; more is 0 exactly when the next
     * read must restart at index 0.
     */
    private void drawReplayEntries(Graphics graphics, int start, int end) {
        int more;
        if (start == 512) {
            more = 0;
        } else {
            more = 1;
        }
        for (;;) {
            if (more != 0) {
                if (start != end) {
                    int packet;
                    // Fields are unpacked in the same layout recordSprite used, removing its
                    // offset of 32.
                    int y = ((packet = packets[start]) & 0x1ff) - 32;
                    int frame = packet >> 9 & 0x7f;
                    int x = (packet >> 16 & 0x1ff) - 32;
                    int set = packet >> 25 & 0x3f;
                    ImageStrip[] strips = null;
                    lookup: {
                        ImageStrip[] chosen;
                        if (set == 0) {
                            chosen = this.playerFrames;
                        } else if (set == 1) {
                            chosen = playerFramesAlt;
                        } else if (set == 2) {
                            chosen = ballStrip;
                        } else if (set == 3) {
                            chosen = ballBigStrip;
                        } else if (set == 4) {
                            chosen = tokenStrips;
                        } else if (set == 5) {
                            chosen = launcherStrips;
                        } else {
                            if (set != 6) {
                                break lookup;
                            }

                            chosen = iconStrips;
                        }

                        strips = chosen;
                    }

                    if (strips != null) {
                        strips[frame].drawRegion(graphics, x, y);
                    }

                    if (++start == 512) {
                        more = 0;
                        continue;
                    }

                    more = 1;
                    continue;
                }

                return;
            }

            start = 0;
            more = 1;
        }

    }

    /**
     * Changes three bytes of the first palette entry in a PNG byte array and recomputes that
     * chunk's CRC-32 so the image still decodes. If no palette chunk is found, the search result
     * defaults to 37.
     */
    private static byte[] recolorPalette(byte[] bs) {
        int chunk = 37;
        // look for the "PLTE" chunk
        for (int i = 0; i < bs.length - 4; i++) {
            if (bs[i] == 80 && bs[i + 1] == 76 && bs[i + 2] == 84 && bs[i + 3] == 69) {
                chunk = i;
                break;
            }
        }

        // A PNG chunk is a 4-byte big-endian length, a 4-byte type, the data and a 4-byte CRC over
        // type and data, so the length sits 4 bytes before the type.
        chunk -= 4;
        int length = ((bs[chunk] & 0xff) << 24 | (bs[chunk + 1] & 0xff) << 16 | (bs[chunk + 2] & 0xff) << 8 | bs[chunk + 3] & 0xff) & ~0;
        chunk += 4;
        int crc = -1;
        for (int i = 0; i < 4; i++) {
            crc = crcStep(bs[chunk + i], crc);
        }

        chunk += 4;
        int dataStart = chunk;
        // Offset 39 into the palette data is the entry at index 13, since each entry is three
        // bytes.
        int color = chunk + 39;
        // recolour one palette entry, then fix the chunk CRC
        bs[color] = 34;
        bs[color + 1] = 119;
        bs[color + 2] = -52;
        // The CRC loop takes three bytes per pass, palette entries being three bytes each.
        for (int i = chunk; i < chunk + length; i += 3) {
            int crc1 = crcStep(bs[i], crc);
            int crc2 = crcStep(bs[i + 1], crc1);
            crc = crcStep(bs[i + 2], crc2);
        }

        // The CRC is complemented and written big-endian right after the data, where the chunk's
        // CRC field is.
        int sum = ~crc;
        int end = dataStart + length;
        bs[end] = (byte) (sum >> 24);
        bs[end + 1] = (byte) (sum >> 16);
        bs[end + 2] = (byte) (sum >> 8);
        bs[end + 3] = (byte) sum;
        return bs;
    }

    /**
     * One byte of the standard reflected CRC-32 with polynomial 0xedb88320; callers start from -1
     * and complement at the end.
     */
    private static int crcStep(byte value, int crc) {
        int c = crc ^ value & 0xff;
        for (int k = 0; k < 8; k++) {
            c = (c & 1) != 0 ? c >>> 1 ^ 0xedb88320 : c >>> 1;
        }

        return c;
    }

    /**
     * Clears the static selections and the HUD buffer so the next match starts with none of this
     * match's sprites or images.
     */
    public static void resetMatch() {
        MainCanvas.pauseFrames = 0;
        homeSel = null;
        awaySel = null;
        ballOwner = null;
        activeSel = null;
        backBuffer = null;
        bufferGraphics = null;
    }

    /**
     * Reads every table from the "adata" resource in a fixed order, so the order of reads must
     * match the file; one result is read and discarded to keep that order. Any exception stops
     * reading, leaving later tables unset.
     */
    public static void loadData() {
        try {
            DataInputStream stream;
            skill1 = readShortArray(stream = new DataInputStream(new ByteArrayInputStream(MainCanvas.loadResource("adata"))));
            skill2 = readShortArray(stream);
            skill3 = readShortArray(stream);
            skill4 = readShortArray(stream);
            skill5 = readShortArray(stream);
            skill6 = readShortArray(stream);
            skill7 = readShortArray(stream);
            skill8 = readShortArray(stream);
            skill9 = readShortArray(stream);
            skill10 = readShortArray(stream);
            skill11 = readShortArray(stream);
            skill12 = readShortArray(stream);
            skill13 = readShortArray(stream);
            skill14 = readShortArray(stream);
            skill15 = readShortArray(stream);
            // Index 0 stays null so team ids 1..15 index their own rows directly.
            skillTable = new short[][]{null, skill1, skill2, skill3, skill4, skill5, skill6, skill7, skill8, skill9, skill10, skill11, skill12, skill13, skill14, skill15};
            pairings = readShortArray(stream);
            short[] rows = readShortArray(stream);
            // The flat array is cut into 18 rows of 10.
            squadRows = new short[18][10];
            for (int i = 0; i < 18; i++) {
                System.arraycopy(rows, i * 10, squadRows[i], 0, 10);
            }

            script = readShortArray(stream);
            offsets = readShortArray(stream);
            extraA = readShortArray(stream);
            extraB = readShortArray(stream);
            extraC = readShortArray(stream);
            idleSeq = readShortArray(stream);
            goalSeq = readShortArray(stream);
            celebrateSeq = readShortArray(stream);
            leftPath = readShortArray(stream);
            rightPath = readShortArray(stream);
            extraD = readShortArray(stream);
            extraE = readShortArray(stream);
            Sprite.frameOffsets = readShortArray(stream);
            Probe.seq1 = readShortArray(stream);
            Probe.homeFieldSeq = readShortArray(stream);
            Probe.seq3 = readShortArray(stream);
            Probe.seq4 = readShortArray(stream);
            Probe.seq5 = readShortArray(stream);
            Probe.awayFieldSeq = readShortArray(stream);
            Probe.seq7 = readShortArray(stream);
            Probe.seq8 = readShortArray(stream);
            Probe.seq9 = readShortArray(stream);
            Probe.seq10 = readShortArray(stream);
            Probe.seq11 = readShortArray(stream);
            Probe.seq12 = readShortArray(stream);
            Probe.seq13 = readShortArray(stream);
            Probe.seq14 = readShortArray(stream);
            Probe.seq15 = readShortArray(stream);
            Probe.seq16 = readShortArray(stream);
            Probe.seq17 = readShortArray(stream);
            Probe.seq18 = readShortArray(stream);
            Probe.seq19 = readShortArray(stream);
            Probe.seq20 = readShortArray(stream);
            Probe.seq21 = readShortArray(stream);
            Probe.seq22 = readShortArray(stream);
            Probe.seq23 = readShortArray(stream);
            Probe.seq24 = readShortArray(stream);
            Probe.seq25 = readShortArray(stream);
            Probe.seq26 = readShortArray(stream);
            Probe.seq27 = readShortArray(stream);
            Probe.seq28 = readShortArray(stream);
            Probe.seq29 = readShortArray(stream);
            Probe.seq30 = readShortArray(stream);
            Probe.seq31 = readShortArray(stream);
            Probe.seq32 = readShortArray(stream);
            Probe.seq33 = readShortArray(stream);
            Probe.seq34 = readShortArray(stream);
            Probe.seq35 = readShortArray(stream);
            Probe.seq36 = readShortArray(stream);
            Probe.seq37 = readShortArray(stream);
            Probe.seq38 = readShortArray(stream);
            Probe.seq39 = readShortArray(stream);
            Probe.seq40 = readShortArray(stream);
            Probe.seq41 = readShortArray(stream);
            Probe.seq42 = readShortArray(stream);
            Probe.seq43 = readShortArray(stream);
            Probe.seq44 = readShortArray(stream);
            Probe.seq45 = readShortArray(stream);
            Probe.seq46 = readShortArray(stream);
            Probe.seq47 = readShortArray(stream);
            Probe.seq48 = readShortArray(stream);
            Probe.seq49 = readShortArray(stream);
            Probe.seq50 = readShortArray(stream);
            Probe.seq51 = readShortArray(stream);
            Probe.seq52 = readShortArray(stream);
            Probe.seq53 = readShortArray(stream);
            Probe.seq54 = readShortArray(stream);
            Probe.seq55 = readShortArray(stream);
            Probe.seq56 = readShortArray(stream);
            Probe.seq57 = readShortArray(stream);
            Probe.seq58 = readShortArray(stream);
            readShortArray(stream);
            Probe.downSeq = readShortArray(stream);
            Probe.carriedSeq = readShortArray(stream);
            Probe.seq62 = readShortArray(stream);
            Probe.seq63 = readShortArray(stream);
            Probe.seq64 = readShortArray(stream);
            Probe.seq65 = readShortArray(stream);
            Probe.seq66 = readShortArray(stream);
            Probe.seq67 = readShortArray(stream);
            Probe.seq68 = readShortArray(stream);
            Probe.seq69 = readShortArray(stream);
            Probe.homeKeeperSeq = readShortArray(stream);
            Probe.seq71 = readShortArray(stream);
            Probe.seq72 = readShortArray(stream);
            Probe.awayKeeperSeq = readShortArray(stream);
            Probe.seq74 = readShortArray(stream);
            Probe.seq75 = readShortArray(stream);
            Probe.seq76 = readShortArray(stream);
            Probe.seq77 = readShortArray(stream);
            Probe.initTables();
            stream.close();
            return;
        } catch (Exception e1) {
            return;
        }
    }

    /**
     * Each array starts with a count byte and a kind byte. An unknown kind reads no values and
     * leaves zeros, and any read error returns null.
     */
    private static short[] readShortArray(DataInputStream stream) {
        try {
            int count = stream.readUnsignedByte();
            int kind = stream.readUnsignedByte();
            short[] values = new short[count];
            // kind 0: unsigned bytes, 5: signed bytes, 10: shorts
            for (int i = 0; i < count; i++) {
                short[] target;
                int index;
                short value;
                if (kind == 0) {
                    target = values;
                    index = i;
                    value = (short) (stream.readByte() & 0xff);
                } else if (kind == 5) {
                    target = values;
                    index = i;
                    value = (short) stream.readByte();
                } else {
                    if (kind != 10) {
                        continue;
                    }

                    target = values;
                    index = i;
                    value = stream.readShort();
                }

                target[index] = value;
            }

            return values;
        } catch (Exception e1) {
            return null;
        }
    }
}
