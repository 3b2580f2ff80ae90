/*
 * Tests single game rules by calling MainCanvas, GameScene, Chaser and Actor directly. The MIDlet
 * is started once through Device.start and then its loop is stopped, so only the test thread
 * advances frames. run() repeats the loop's step, incrementing MainCanvas.frame and calling
 * scene.update, and play() builds a new scene from reset statics and runs it until live play
 * begins. The tests share static state such as scores, keyMode, keyState and screenState. Each
 * sets the values it depends on, and several restore them at the end. Private fields and methods
 * are reached through Device.get, Device.set and call.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the jobs rest on. The MIDlet is started on the headless device for its resources, then
 * its loop is stopped, so each test drives MainCanvas, GameScene, Chaser and Actor alone.
 */
public class RulesTest {
	/**
	 * The canvas from Device.start; its loop is stopped before any test runs.
	 */
	static MainCanvas canvas;

	@BeforeClass
	public static void stopTheLoop() throws Exception {
		canvas = Device.start();
		// Waiting for frame > 0 makes sure the loop has started before it is stopped. The 300 ms
		// sleep gives the loop thread time to see running == false, so it no longer updates state
		// the tests change. Music is turned off so nothing in the tests restarts it.
		Device.waitFor(() -> MainCanvas.frame > 0, 10000);
		canvas.running = false;
		Thread.sleep(300);
		MainCanvas.musicOn = false;
	}

	/** A match of home against away, run until the ball is launched and play starts. */
	static GameScene play() {
		// resetStatics clears scores, holders and other statics left by earlier scenes.
		// screenState 0 is the state in which updates play the match.
		GameScene.setup(0, 1);
		GameScene.kickoffSide = 0;
		GameScene.resetStatics();
		MainCanvas.screenState = 0;
		GameScene scene = new GameScene(canvas);
		// Up to 300 updates are allowed for the kickoff to finish, which is when bit 128 clears.
		run(scene, 300, () -> !GameScene.hasState(128));
		return scene;
	}

	/** Updates the scene up to n times, stopping early once the condition holds. */
	static void run(GameScene scene, int n, Device.Condition until) {
		try {
			// The condition is checked before every update, so an update never runs once it
			// already holds. A null condition runs all n updates. The assert after the loop fails
			// when n runs out first, and checked exceptions are wrapped so the tests need no try
			// blocks.
			for (int i = 0; i < n && (until == null || !until.holds()); i++) {
				MainCanvas.frame++;
				scene.update();
			}
			assertTrue("the scene did not get there", until == null || until.holds());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static void rollBall(GameScene scene, Chaser kicker, int x, int y, int direction) {
		// lastKicker decides which team a goal, bumper or target is credited to, and clearing
		// ballHolder lets the ball move on its own.
		GameScene.lastKicker = kicker;
		GameScene.ballHolder = null;
		scene.ball.posX = x;
		scene.ball.posY = y;
		scene.ball.animId = direction;
		// Velocity comes from the pair at pairTable[128 + 2 * direction]. Direction 6 reads
		// entries 140 and 141, and direction 0 is upward, as the kick test shows with velY < 0.
		scene.ball.velX = Actor.pairTable[128 + (direction << 1)];
		scene.ball.velY = Actor.pairTable[129 + (direction << 1)];
		scene.ball.sequence = GameScene.ballDefaultAnim;
		scene.ball.frameIndex = scene.ball.frame = 0;
	}

	@Test
	public void wrapTextBreaksAtSpacesNewlinesWideCharactersAndInsideTooLongWords() {
		Font font = GameCanvas.smallFont;
		// A newline forces a break, and a width of exactly "aa bb" keeps those two words together.
		assertArrayEquals(new String[] { "one", "two" }, MainCanvas.wrapText("one\ntwo", 78, font));
		String[] lines = MainCanvas.wrapText("aa bb cc", font.stringWidth("aa bb"), font);
		assertArrayEquals(new String[] { "aa bb", "cc" }, lines);
		// A word wider than 30 px is split inside itself, each part fits, and no characters are
		// lost.
		lines = MainCanvas.wrapText("Supercalifragilistic", 30, font);
		assertTrue(lines.length > 1);
		assertTrue(font.stringWidth(lines[0]) <= 30);
		assertEquals("Supercalifragilistic", String.join("", lines));
		String wide = "\u4e00\u4e01\u4e02\u4e03\u4e04\u4e05";
		// Six wide characters with no spaces, at a width of two, wrap into three lines.
		lines = MainCanvas.wrapText(wide, font.stringWidth(wide.substring(0, 2)), font);
		assertEquals(3, lines.length);
	}

	@Test
	public void formatTextFillsEachMarkerInTurn() {
		assertEquals("7 - 3", MainMidlet.formatText(3, new String[] { "7", "3" }));
		assertEquals("Sparks win! ", MainMidlet.formatText(46, new String[] { "Sparks" }));
		// A missing token leaves the text as it is. Only the first occurrence is replaced, so
		// "%Uy%U" becomes "xy%U".
		assertEquals("a%Ub", MainMidlet.replaceToken("a%Ub", "%X", "c"));
		assertEquals("xy%U", MainMidlet.replaceToken("%Uy%U", "%U", "x"));
	}

	@Test
	public void settingsAreReadBackInTheOrderTheyAreSaved() throws Exception {
		MainCanvas.musicOn = true;
		MainCanvas.soundOn = false;
		MainCanvas.keyMode = 2;
		MainCanvas.hintsOn = false;
		Device.set(MainCanvas.class, "unlockedLevel", 7);
		// The values are saved, scrambled and then loaded, so each asserted value must have come
		// through storage. musicOn is switched off again at the end to keep the stopped canvas
		// silent.
		assertTrue(MainCanvas.saveSettings(0));
		MainCanvas.musicOn = false;
		MainCanvas.soundOn = MainCanvas.hintsOn = true;
		MainCanvas.keyMode = 4;
		Device.set(MainCanvas.class, "unlockedLevel", 1);
		canvas.loadSettings(0);
		assertTrue(MainCanvas.musicOn);
		assertFalse(MainCanvas.soundOn || MainCanvas.hintsOn);
		assertEquals(2, MainCanvas.keyMode);
		assertEquals(7, Device.get(MainCanvas.class, "unlockedLevel"));
		MainCanvas.musicOn = false;
	}

	@Test
	public void keyMasksMapDigitsSoftKeysAndFire() {
		MainCanvas.screenState = 30;
		MainCanvas.leftHanded = false;
		// Digits 2, 8, 4 and 6 map to bits 1, 2, 4 and 8, digits 1, 3, 7 and 9 to bits 256 to
		// 2048, 5 to 32, and the soft keys to 64 and 128.
		assertEquals(32, canvas.getKeyMask(53));
		assertEquals(1 | 2 | 4 | 8, canvas.getKeyMask(50) | canvas.getKeyMask(56) | canvas.getKeyMask(52) | canvas.getKeyMask(54));
		assertEquals(256 | 512 | 1024 | 2048, canvas.getKeyMask(49) | canvas.getKeyMask(51) | canvas.getKeyMask(55) | canvas.getKeyMask(57));
		assertEquals(64, canvas.getKeyMask(-6));
		assertEquals(128, canvas.getKeyMask(-7));
		assertNotEquals("0 is fire only in play", 32, canvas.getKeyMask(48));
		// 0 gives fire only in screenState 0. leftHanded swaps the soft keys, so -6 gives 128.
		MainCanvas.screenState = 0;
		assertEquals(32, canvas.getKeyMask(48));
		MainCanvas.leftHanded = true;
		assertEquals(128, canvas.getKeyMask(-6));
		MainCanvas.leftHanded = false;
	}

	@Test
	public void keyModesTurnKeysIntoARunningDirection() {
		MainCanvas.screenState = 0;
		MainCanvas.keyMode = 4;
		MainCanvas.keyState = 0;
		// In keyMode 4, tapping 2 gives up (1), and then tapping 1 gives up-left (1 | 4 = 5). Fire
		// adds 0x20 only while it is held.
		tap(50);
		assertEquals(1, MainCanvas.keyState);
		tap(49);
		assertEquals("1 runs up and left", 5, MainCanvas.keyState);
		canvas.keyPressed(53);
		assertEquals(5 | 0x20, MainCanvas.keyState);
		canvas.keyReleased(53);
		tap(49);
		assertEquals("the same key again stops", 0, MainCanvas.keyState);
		MainCanvas.keyMode = 2;
		// In keyMode 2, a key on the other axis adds to the direction: 2 then 4 gives 5. Tapping 4
		// again drops the vertical part, leaving 4, and a third tap clears it.
		tap(50);
		tap(52);
		assertEquals("another axis turns diagonal", 5, MainCanvas.keyState);
		tap(52);
		assertEquals(4, MainCanvas.keyState);
		tap(52);
		assertEquals("the same key stops", 0, MainCanvas.keyState);
		MainCanvas.keyMode = 1;
		canvas.keyPressed(54);
		assertEquals("hold keys run while held", 8, MainCanvas.keyState);
		canvas.keyReleased(54);
		assertEquals(0, MainCanvas.keyState);
		MainCanvas.keyMode = 4;
	}

	/**
	 * Press and release come straight after each other with no sleep. With the loop stopped, the
	 * handlers alone change keyState.
	 */
	static void tap(int code) {
		canvas.keyPressed(code);
		canvas.keyReleased(code);
	}

	@Test
	public void centreBumpersTargetsAndMultipliersScore() throws Exception {
		GameScene scene = play();
		Chaser home = scene.players[3], away = scene.players[12];
		int score = GameScene.scoreHome;
		// A ball moving up at (320, 330) hits the centre bumper: +2 points, and it comes back with
		// animId 4.
		rollBall(scene, home, 320, 330, 0);
		run(scene, 1, null);
		assertEquals(score + 2, GameScene.scoreHome);
		assertEquals("the bumper sends the ball back down", 4, scene.ball.animId);
		// With multiplierHome at 2 the same hit scores 4, making score + 6 in total.
		scene.multiplierHome = 2;
		rollBall(scene, home, 320, 330, 0);
		run(scene, 1, null);
		assertEquals("the top multiplier doubles", score + 6, GameScene.scoreHome);
		scene.multiplierHome = 0;
		score = GameScene.scoreHome;
		for (int row = 0; row < 4; row++) {
			// Targets are in rows 32 units apart starting at y 400, hit by a ball moving left
			// (direction 6). Four home hits give +8.
			rollBall(scene, home, 30, 400 + (row << 5), 6);
			run(scene, 1, null);
		}
		assertEquals(score + 8, GameScene.scoreHome);
		// A hit by the away team on lit row 0 takes 2 off, leaving score + 6.
		rollBall(scene, away, 30, 400, 6);
		run(scene, 1, null);
		assertEquals("the other team puts a lit target out", score + 6, GameScene.scoreHome);
		for (int row = 0; row < 5; row++) {
			rollBall(scene, home, 30, 400 + (row << 5), 6);
			run(scene, 1, null);
		}
		int lit = GameScene.scoreHome;
		// After all five rows have been hit, the ball is stopped and at most 20 updates are run
		// for the +10 bonus to arrive.
		scene.ball.velX = scene.ball.velY = 0;
		run(scene, 20, () -> GameScene.scoreHome != lit);
		assertEquals("all five lit give 10 more", lit + 10, GameScene.scoreHome);
	}

	@Test
	public void goalsScoreForTheTeamWhoseGoalItIsUnlessShielded() throws Exception {
		GameScene scene = play();
		Chaser striker = scene.players[8], away = scene.players[17];
		// (320, 24) moving up is inside the top goal. A home striker scores: goalsHome becomes 1
		// and scoreHome gets 10.
		rollBall(scene, striker, 320, 24, 0);
		run(scene, 1, null);
		assertEquals(1, GameScene.goalsHome);
		assertEquals(10, GameScene.scoreHome);
		assertArrayEquals(new String[] { "GOAL!", MainMidlet.texts[28] }, (String[]) Device.get(scene, "messageLines"));
		assertSame("the scorer keeps the ball for the restart", striker, GameScene.ballHolder);
		run(scene, 3000, () -> !GameScene.hasState(128));
		assertEquals("play restarts from the centre", 10, GameScene.scoreHome);

		// An away player sending the ball into the same goal still credits home, bringing the
		// score to 20, with text(7) as the message.
		rollBall(scene, away, 320, 24, 0);
		run(scene, 1, null);
		assertEquals("an own goal counts for the goal's owner", 20, GameScene.scoreHome);
		assertSame(MainMidlet.texts[7], ((String[]) Device.get(scene, "messageLines"))[0]);
		run(scene, 3000, () -> !GameScene.hasState(128));

		// Effect 8 owned by an away player keeps the next shot out, so the score stays at 20.
		scene.activeEffect = 8;
		scene.effectOwner = away;
		rollBall(scene, striker, 320, 24, 0);
		run(scene, 1, null);
		assertEquals("the shield keeps the ball out", 20, GameScene.scoreHome);
	}

	@Test
	public void theClockRunsTwoHalvesThenEndsTheMatch() throws Exception {
		GameScene scene = play();
		Device.set(scene, "timeLeft", 2);
		// The clock drops by one every 17 updates: timeLeft goes from 2 to 1 after 17 updates.
		run(scene, 17, null);
		assertEquals(1, Device.get(scene, "timeLeft"));
		assertEquals(0, scene.period);
		run(scene, 17, () -> scene.period == 1);
		// At half time players[0] changes to side 4.
		assertEquals("teams change ends", 4, scene.players[0].side);
		assertSame(MainMidlet.texts[1], ((String[]) Device.get(scene, "messageLines"))[0]);
		run(scene, 3000, () -> !GameScene.hasState(128));
		Device.set(scene, "timeLeft", 1);
		run(scene, 17, () -> scene.period == 2);
		assertSame(MainMidlet.texts[4], ((String[]) Device.get(scene, "messageLines"))[0]);
		// After the second half ends, up to 3000 updates are allowed for screenState to become 3.
		run(scene, 3000, () -> MainCanvas.screenState == 3);
	}

	@Test
	public void tunnelsBumpersAndRampsRedirectTheBall() throws Exception {
		GameScene scene = play();
		Chaser home = scene.players[5];
		// A ball moving left at (24, 370) enters the side tunnel and comes out past x 560.
		rollBall(scene, home, 24, 370, 6);
		run(scene, 1, null);
		assertTrue("through the side tunnel", scene.ball.posX > 560);
		// The bumper at (30, 880) sends the ball right (animId 2) with flag 8 and changes
		// tileMap[540] to 70.
		rollBall(scene, home, 30, 880, 6);
		run(scene, 1, null);
		assertTrue("the bumper powers the ball up", scene.ball.hasFlag(8));
		assertEquals(2, scene.ball.animId);
		assertEquals(70, ((byte[]) Device.get(scene, "tileMap"))[540]);
		// A ball moving up at (56, 620) enters the ramp (state bit 4). Leaving the ramp adds 1 to
		// multiplierHome, and the ball comes out moving up.
		rollBall(scene, home, 56, 620, 0);
		run(scene, 1, null);
		assertTrue("into the ramp loop", GameScene.hasState(4));
		run(scene, 100, () -> !GameScene.hasState(4));
		assertEquals("the loop raises the multiplier", 1, scene.multiplierHome);
		assertTrue(scene.ball.velY < 0);
	}

	@Test
	public void tokensHandOverTheBallKnockDownOrWeaken() throws Exception {
		GameScene scene = play();
		Chaser me = scene.players[6];
		Actor token = (Actor) Device.get(scene, "itemTop");
		// A large homeSwitchDelay stops the selection moving off me while the tokens are taken.
		scene.homeSwitchDelay = 1000;
		takeToken(scene, token, me, 6);
		assertSame(me, GameScene.ballHolder);
		// Token 11 knocks down every away player. Players marked out of view with flag 64 pass the
		// check without being knocked down.
		takeToken(scene, token, me, 11);
		for (int i = 9; i < 18; i++)
			assertTrue("all in view go down", scene.players[i].hasFlag(16) || scene.players[i].hasFlag(64));
		short skill = scene.players[9].stats[0];
		// Token 2 sets effect 2 for me and drops every away stats[0] to 100. Up to 200 updates are
		// then allowed for the effect to end and the old value to return.
		takeToken(scene, token, me, 2);
		assertEquals(2, scene.activeEffect);
		assertSame(me, scene.effectOwner);
		for (int i = 9; i < 18; i++)
			assertEquals(100, scene.players[i].stats[0]);
		run(scene, 200, () -> scene.activeEffect == -1);
		assertEquals("the effect wears off", skill, scene.players[9].stats[0]);
	}

	/**
	 * Clears flags 16 and 2 so the player can take the token, puts the token on him, and sets
	 * cooldown to 1 so it is live on the next update. Once taken, the token's cooldown is above
	 * zero again.
	 */
	static void takeToken(GameScene scene, Actor token, Chaser me, int kind) {
		GameScene.homeSelected = me;
		me.flags &= ~(16 | 2);
		token.posX = me.posX;
		token.posY = me.posY;
		token.frame = kind;
		token.cooldown = 1;
		run(scene, 1, null);
		assertTrue("the token is taken and comes back later", token.cooldown > 0);
	}

	@Test
	public void aStatItemRaisesOneSkillUntilItsHolderIsHit() throws Exception {
		GameScene scene = play();
		Chaser me = scene.players[7];
		Actor item = (Actor) Device.get(scene, "statItem");
		GameScene.homeSelected = me;
		scene.homeSwitchDelay = 1000;
		short first = me.stats[0];
		// statItemKind and the item's frame must both be 24. Taking the item raises stats[0] to
		// 250, and a hit from away player 16 drops the item, restores the old value and clears
		// flag 128.
		Device.set(scene, "statItemKind", 24);
		item.frame = 24;
		item.posX = me.posX;
		item.posY = me.posY;
		item.cooldown = 1;
		run(scene, 1, null);
		assertEquals(250, me.stats[0]);
		scene.players[16].damage(me);
		assertEquals("the stat goes back when the item drops", first, me.stats[0]);
		assertFalse(item.hasFlag(128));
	}

	@Test
	public void aKickSendsTheBallTheWayThePlayerFaces() throws Exception {
		GameScene scene = play();
		Chaser me = scene.players[8];
		GameScene.homeSelected = me;
		scene.homeSwitchDelay = 1000;
		GameScene.ballHolder = me;
		scene.ball.sequence = GameScene.ballDefaultAnim;
		// keyState 1 means up, and heldKeys 32 holds fire. Both are cleared afterwards so later
		// tests do not see a held fire key.
		MainCanvas.keyMode = 4;
		MainCanvas.keyState = 1;
		MainCanvas.heldKeys = 32;
		run(scene, 40, () -> GameScene.ballHolder == null);
		MainCanvas.heldKeys = MainCanvas.keyState = 0;
		assertSame(me, GameScene.lastKicker);
		assertEquals(0, scene.ball.animId);
		assertTrue(scene.ball.velY < 0);
	}

	@Test
	public void anInjuredPlayerIsCarriedOffAndReplaced() throws Exception {
		GameScene scene = play();
		Chaser victim = scene.players[4];
		// With health at 1, one hit takes it to 0. The test then sets the knocked-down flags and
		// animation itself so the carry-off starts straight away.
		victim.health = 1;
		scene.players[13].damage(victim);
		assertEquals(0, victim.health);
		victim.frameIndex = 0;
		victim.flags |= 0x11;
		victim.setAnimation(Chaser.knockedFrames, 48);
		run(scene, 100, () -> GameScene.stoppage);
		assertSame(Chaser.lying, victim.sequence);
		// The injury gives the away team 10 points. After the carry-off injuriesHome is 1 and the
		// player is back at 128 health.
		assertEquals("the injury gives the other team 10", 10, GameScene.scoreAway);
		run(scene, 3000, () -> GameScene.injuriesHome == 1);
		assertEquals(128, victim.health);
		run(scene, 3000, () -> !GameScene.stoppage && !GameScene.hasState(128));
	}

	@Test
	public void freezeStopsTheOtherTeamAndInvulnerabilityStopsTackles() throws Exception {
		GameScene scene = play();
		scene.activeEffect = 0;
		scene.effectOwner = scene.players[1];
		int[] x = new int[18];
		// Each away player's position is packed as x + (y << 16) so one int comparison checks both
		// coordinates.
		for (int i = 9; i < 18; i++)
			x[i] = scene.players[i].posX + (scene.players[i].posY << 16);
		// While effect 0 is owned by home player 1, no away player moves in 10 updates.
		run(scene, 10, null);
		for (int i = 9; i < 18; i++)
			assertEquals(x[i], scene.players[i].posX + (scene.players[i].posY << 16));
		scene.activeEffect = 9;
		// With effect 9 and players[1] still the owner, isSameGroup is true for home player 2 and
		// false for away player 11.
		assertTrue(scene.players[2].isSameGroup());
		assertFalse(scene.players[11].isSameGroup());
	}

	@Test
	public void damageLowersHealthAndSkillsWithinTheirFloors() throws Exception {
		GameScene scene = play();
		Chaser hitter = scene.players[12], victim = scene.players[3];
		// The victim starts at 128 health. A hit with attacker stat 4 at 120 costs 10 health and 5
		// of stats[5] (110 → 105), and stats[0] stops at 100 instead of going down to 99 or below.
		hitter.stats[4] = 120;
		victim.stats[5] = 110;
		victim.stats[0] = 104;
		hitter.damage(victim);
		assertEquals(128 - 10, victim.health);
		assertEquals(110 - 5, victim.stats[5]);
		assertEquals("skills stay at 100 or more", 100, victim.stats[0]);
		victim.health = 3;
		hitter.damage(victim);
		// With 3 health left, the next hit leaves 0; health does not go below zero.
		assertEquals(0, victim.health);
	}

	@Test
	public void playersWalkToTheirTargetAndStopWithinFourUnits() throws Exception {
		GameScene.setup(0, 1);
		assertSame("the away outfield starts facing down", Chaser.idle4, new GameScene(canvas).players[14].sequence);
		GameScene scene = play();
		Chaser p = scene.players[5];
		p.targetX = p.posX + 100;
		p.targetY = p.posY;
		// A target 100 units to the right gives animId 2, timer 8 and a positive velX.
		p.moveTowardTarget();
		assertEquals(2, p.animId);
		assertEquals(8, p.timer);
		assertTrue(p.velX > 0);
		// A target within 3 units is reached at once: posX snaps to it and the timer drops to 0.
		p.targetX = p.posX + 3;
		p.moveTowardTarget();
		assertEquals(p.targetX, p.posX);
		assertEquals("arrived players settle", 0, p.timer);
	}

	@Test
	public void chasersAimInsideTheirZone() throws Exception {
		GameScene scene = play();
		Chaser p = scene.players[3];
		p.minX = 0;
		p.maxX = 640;
		p.ballDistance = 10000;
		p.flags &= ~64;
		GameScene.ballHolder = null;
		scene.ball.posX = 400;
		scene.ball.posY = 1100;
		scene.ball.velX = 0;
		scene.ball.velY = 1;
		// With the zone opened to 0–640 and the ball at (400, 1100) drifting down, chaseTarget
		// sets targetX to 384.
		call(p, "chaseTarget");
		assertEquals("a ball heading right of the band is met at its 368 edge", 384, p.targetX);
		p.flags |= 64;
		p.rank = 1;
		GameScene.homeSelected = scene.players[4];
		scene.players[4].flags |= 16;
		scene.players[4].frame = 94;
		// A ball 301 units past maxY, with teammate 4 selected and flagged, must not give a target
		// of maxY + 302.
		scene.ball.posY = p.maxY + 301;
		call(p, "pursue");
		assertNotEquals("a ball outside the zone is not chased", p.maxY + 302, p.targetY);
	}

	/**
	 * Calls a private no-argument Chaser method by reflection.
	 */
	static void call(Chaser p, String method) throws Exception {
		Method m = Chaser.class.getDeclaredMethod(method);
		m.setAccessible(true);
		m.invoke(p);
	}

	@Test
	public void spritesAreSeenAndDrawnAtHalfScaleInThe96By56View() throws Exception {
		GameScene scene = play();
		Actor a = scene.players[2];
		// World units are twice view pixels. With the view origin at (100, 200), 300 lands 50 px
		// in, which is visible, so flag 64 stays clear. 440 lands 120 px in, past the 96 px width,
		// so flag 64 is set.
		a.posX = (100 + 50) << 1;
		a.posY = (200 + 30) << 1;
		a.updateVisibility(100, 200);
		assertFalse(a.hasFlag(64));
		assertTrue(a.isInView(100, 200));
		a.posX = (100 + 120) << 1;
		a.updateVisibility(100, 200);
		assertTrue(a.hasFlag(64));
		// 4 px from the edge is inside the margin, so it counts as out of view.
		a.posX = (100 + 4) << 1;
		assertFalse("inside the edge margin", a.isInView(100, 200));
		// A 30 by 40 offset gives 52, an estimate above the exact 50.
		assertEquals(52, a.heuristicDistance(a.posX + 30, a.posY + a.offY + 40));
	}

	@Test
	public void onlyTheBallBouncesOffTheWalls() throws Exception {
		GameScene scene = play();
		scene.ball.posX = 20;
		scene.ball.velX = -5;
		scene.ball.animId = 6;
		// At x 20 the ball's velX turns from -5 to 5 and its direction from 6 to 2. At the top
		// wall, direction 1 becomes 3.
		scene.ball.bounce(32);
		assertEquals(5, scene.ball.velX);
		assertEquals(2, scene.ball.animId);
		scene.ball.posX = 320;
		scene.ball.posY = 20;
		scene.ball.velY = -5;
		scene.ball.animId = 1;
		scene.ball.bounce(32);
		assertEquals(5, scene.ball.velY);
		assertEquals("off the top wall up-right turns down-right", 3, scene.ball.animId);
		Chaser p = scene.players[1];
		p.posX = 20;
		p.velX = -5;
		// A player at the wall keeps his velX of -5 and is instead pushed out to x 43.
		p.bounce(48);
		assertEquals(-5, p.velX);
		assertEquals(43, p.posX);
	}
}
