/**
 * Runs one player actor per instance. Each update picks a goal, runs the state handler chosen by
 * timer, then corrects position and animation. decideAction sends the two selected chasers through
 * tryTakeBall and then seekTarget or pause, and every other chaser through pursue. These planners
 * write targetX and targetY and start a walk, kick, jump, slide or tackle that sets timer for
 * later updates. Flag 8 picks a chaser's block of world.players (0..8 or 9..17) and the team input
 * word it reads and writes, MainCanvas.keyState or pendingKeys. Shared state includes the static
 * animation tables, GameScene.ballHolder and lastKicker, and world.routeMask, which findRouteMask
 * writes before fallbackMove or fleeFrom read it.
 */
public final class Chaser extends Actor {
    /**
     * Per-facing frame sequences for each action. advanceFrame reads each one as frame numbers
     * followed by one of the negative control codes it handles, so every sequence needs such a
     * code to keep frameIndex inside the array. Every frame number must also stay below half of
     * frameOffsets' length.
     */
    public static short[] idle0;
    public static short[] idle1;
    public static short[] idle2;
    public static short[] idle3;
    public static short[] idle4;
    public static short[] idle5;
    public static short[] idle6;
    public static short[] idle7;
    public static short[] slide0;
    public static short[] slide1;
    public static short[] slide2;
    public static short[] slide3;
    public static short[] slide4;
    public static short[] slide5;
    public static short[] slide6;
    public static short[] slide7;
    public static short[] tackle0;
    public static short[] tackle1;
    public static short[] tackle2;
    public static short[] tackle3;
    public static short[] tackle4;
    public static short[] tackle5;
    public static short[] tackle6;
    public static short[] tackle7;
    public static short[] walk0;
    public static short[] walk1;
    public static short[] walk2;
    public static short[] walk3;
    public static short[] walk4;
    public static short[] walk5;
    public static short[] walk6;
    public static short[] walk7;
    public static short[] kick0;
    public static short[] kick1;
    public static short[] kick2;
    public static short[] kick3;
    public static short[] kick4;
    public static short[] kick5;
    public static short[] kick6;
    public static short[] kick7;
    public static short[] jump0;
    public static short[] jump1;
    public static short[] jump2;
    public static short[] jump3;
    public static short[] jump4;
    public static short[] jump5;
    public static short[] jump6;
    public static short[] jump7;
    public static short[] trap0;
    public static short[] trap1;
    public static short[] trap2;
    public static short[] trap3;
    public static short[] trap4;
    public static short[] trap5;
    public static short[] trap6;
    public static short[] trap7;
    /**
     * One sequence that fills all eight entries of knockedFrames, so a knocked chaser looks the
     * same whatever its facing. hitByPowerBall and tackleNearby start it.
     */
    public static short[] knocked;
    /**
     * advanceFrame switches to this sequence on the -5 code when the knocked chaser still has
     * health left.
     */
    public static short[] lying;
    public static short[] carried;
    public static short[] cheer4;
    public static short[] cheer0;
    public static short[] runBack4;
    public static short[] runBack0;
    /**
     * Keeper sequences, split by side: the home* ones serve side 0 and the away* ones every other
     * side. setIdleAnim, setWalkAnim, startSlide and startTrap choose them only for rank-0
     * chasers.
     */
    public static short[] homeDiveRight;
    public static short[] homeDiveLeft;
    public static short[] awayDiveRight;
    public static short[] awayDiveLeft;
    public static short[] homeKeeperIdle;
    public static short[] homeKeeperStep;
    public static short[] homeKeeperTrap;
    public static short[] awayKeeperIdle;
    public static short[] awayKeeperStep;
    public static short[] awayKeeperTrap;
    public static short[] homeKeeperBack;
    public static short[] awayKeeperBack;
    public static short[][] idleFrames;
    public static short[][] slideFrames;
    public static short[][] tackleFrames;
    public static short[][] walkFrames;
    public static short[][] kickFrames;
    public static short[][] jumpFrames;
    public static short[][] knockedFrames;
    public static short[][] trapFrames;
    public static short[][] homeKeeperTrapFrames;
    public static short[][] awayKeeperTrapFrames;
    public static short[][] homeKeeperIdleFrames;
    public static short[][] homeKeeperWalkFrames;
    public static short[][] awayKeeperIdleFrames;
    public static short[][] awayKeeperWalkFrames;
    public static short[][] homeDiveFrames;
    public static short[][] awayDiveFrames;
    public static short[][] cheerFrames;
    public static short[][] runBackFrames;
    /**
     * Holds an x,y offset pair for each frame number. applyFrameOffset reads entries frame*2 and
     * frame*2+1, so frame 5 uses entries 10 and 11.
     */
    public static short[] frameOffsets;
    /**
     * parryBall indexes this table by a side block (0 for side 0, 8 otherwise) plus animId 0..7.
     * The entry becomes the ball's facing and picks its pairTable velocity.
     */
    private static final int[] parryDirections = { 0, 0, 1, 2, 0, 6, 7, 0, 4, 2, 3, 4, 4, 4, 5, 6 };
    /**
     * reset sets 1152. The value gates ball pickup (at most 16 in tryTakeBall) and jumps (waitTime
     * * 6 must reach it). In teammate choice the smaller value wins.
     */
    public int ballDistance;
    /**
     * The point that moveTowardTarget and walkToTarget steer toward. Many planners write it as a
     * side effect even when they then choose another action, so it is only meaningful after the
     * action that follows.
     */
    public int targetX;
    public int targetY;
    /**
     * Taken from values[4] and values[5]. Under global state 128 a chaser heads here unless
     * world.messageType is 2.
     */
    public int ambushX;
    public int ambushY;
    /**
     * Zone center read by chooseEscape, chooseSide, setTargetInZone, findSafeStep and seekTarget's
     * advance test. The constructor does not set these.
     */
    public int centerX;
    public int centerY;
    /**
     * Zone bounds from values[6..9], inclusive in isInBounds. clampX and clampY pull targets into
     * them, and applyPush keeps rank-0 chasers inside minY..maxY.
     */
    public int minX;
    public int maxX;
    public int minY;
    public int maxY;
    /**
     * A 0..255 roll drawn once per plan by pursue or seekTarget. It is compared with halved stats
     * such as stats[7] >> 1, and its bits 0x4, 0x8 and 0x40 choose between paired options in
     * fallbackMove, seekTarget and pickHomeX.
     */
    private int rollValue;
    /**
     * Set from getDelay. waitAfterJump ends a jump at frameIndex waitTime + 2, and checkSlideEnd
     * ends a slide or dive at waitTime - 1.
     */
    private int waitTime;
    /**
     * restoreBaseStats sets 128 and damage lowers it, floored at 0. At 0, the -5 code in
     * advanceFrame calls world.startInjury instead of switching to lying.
     */
    public int health;
    /**
     * The facing copied from animId at construction. Tests compare it with 0, and avoidBlocked
     * also with 4. pickHomeY maps 0 to y 0 and any other value to 1152, and a different side from
     * lastKicker or the holder marks an opponent.
     */
    public int side;
    /**
     * From values[10]. Rank 0 gets keeper animations, chaseTarget or chaseWide and save counting.
     * Higher ranks drive pass thresholds and positioning, and ranks 3 and 4 are treated alike in
     * several checks.
     */
    public int rank;
    /**
     * Eight stats. damage floors every one at 100, and several lookups use (stat - 100) / 10 as a
     * table index. Here stats[0] and [1] set tackle odds, [2] delay and animation steps, [3] kick
     * power, [4] and [5] damage, [6] look-ahead, cooldown and distance limits, and [7] decision
     * rolls.
     */
    public final short[] baseStats;
    /**
     * fillStats and restoreStats save and restore all eight stats here, and pushAgility and
     * popAgility use slot 2 of the same array. Nesting one pair inside the other makes the later
     * save overwrite slot 2.
     */
    public final short[] stats;
    public final short[] savedStats;
    public int heldItem;
    public int statBeforeItem;
    public int savedStatBeforeItem;
    /**
     * Entry k is read as the distance to slot start + k of the block scanned by tryCatchNearby,
     * findNearestFree, tackleNearby and updateNeighbors. That block starts at 9 when flag 8 is
     * set and at 0 otherwise. This class only reads it.
     */
    public short[] nearDistances;
    /**
     * The position read right after construction. Under global state 128 it is the target when
     * messageType is 2.
     */
    public int startX;
    public int startY;

    /**
     * values[4..10] supply the ambush point, zone bounds and rank, and baseValues needs at least
     * eight entries because the copy runs for stats.length. side, startX and startY are read after
     * super() because the Actor constructor sets animId and the position.
     */
    public Chaser(GameScene world, SpriteSheet[] frames, int[] values, short[] sequence, short[] baseValues) {
        super(world, frames, values, sequence);
        this.baseStats = new short[8];
        this.stats = new short[8];
        this.savedStats = new short[8];
        this.nearDistances = new short[9];
        this.ambushX = values[4];
        this.ambushY = values[5];
        this.minX = values[6];
        this.maxX = values[7];
        this.minY = values[8];
        this.maxY = values[9];
        this.rank = values[10];
        for (int index = 0; index < this.stats.length; index++) {
            this.baseStats[index] = baseValues[index];
        }
        for (int index = 0; index < this.savedStats.length; index++) {
            this.savedStats[index] = 0;
        }
        this.side = super.animId;
        this.startX = super.posX;
        this.startY = super.posY;
    }
    
    /**
     * 1152 makes the pickup test (at most 16) and the jump test fail while it holds. The target,
     * roll and waitTime are cleared before Actor's own reset runs.
     */
    public final void reset() {
        this.ballDistance = 1152;
        this.targetY = 0;
        this.targetX = 0;
        this.rollValue = 0;
        this.waitTime = 0;
        super.reset();
    }
    
    /**
     * Stores the current array references. It must run after every anim field is assigned, because
     * a later reassignment does not reach these tables. Each table is indexed by facing 0..7.
     * cheerFrames and runBackFrames hold only facings 0 and 4, and the rest are null.
     */
    public static final void initFrameTables() {
        idleFrames = new short[][] { idle0,  idle1,  idle2,  idle3,  idle4,  idle5,  idle6,  idle7};
        slideFrames = new short[][] { slide0,  slide1,  slide2,  slide3,  slide4,  slide5,  slide6,  slide7};
        tackleFrames = new short[][] { tackle0,  tackle1,  tackle2,  tackle3,  tackle4,  tackle5,  tackle6,  tackle7};
        walkFrames = new short[][] { walk0,  walk1,  walk2, walk3, walk4, walk5, walk6, walk7};
        kickFrames = new short[][] { kick0, kick1, kick2, kick3, kick4, kick5, kick6, kick7};
        jumpFrames = new short[][] { jump0, jump1, jump2, jump3, jump4, jump5, jump6, jump7};
        // The same knocked sequence fills every facing, so any animId gives the same animation.
        knockedFrames = new short[][] { knocked, knocked, knocked, knocked, knocked, knocked, knocked, knocked};
        trapFrames = new short[][] { trap0, trap1, trap2, trap3, trap4, trap5, trap6, trap7};
        // Keepers use their own trap sequence at every facing except 2 and 6, which fall back to
        // trap2 and trap6.
        homeKeeperTrapFrames = new short[][] { homeKeeperTrap, homeKeeperTrap, trap2, homeKeeperTrap, homeKeeperTrap, homeKeeperTrap, trap6, homeKeeperTrap};
        awayKeeperTrapFrames = new short[][] { awayKeeperTrap, awayKeeperTrap, trap2, awayKeeperTrap, awayKeeperTrap, awayKeeperTrap, trap6, awayKeeperTrap};
        // Only facing 0 for home and facing 4 for away get the keeper idle sequence. setIdleAnim
        // turns a keeper to face side, so it lands on exactly that entry.
        homeKeeperIdleFrames = new short[][] { homeKeeperIdle, idle1,  idle2,  idle3,  idle4,  idle5,  idle6,  idle7};
        // The home keeper walk replaces facings 2..6, with the back sequence at 4. The away keeper
        // walk replaces facings 0..2 and 6..7, with the back sequence at 0. The remaining facings
        // reuse the field walk.
        homeKeeperWalkFrames = new short[][] { walk0,  walk1,  homeKeeperStep, homeKeeperStep, homeKeeperBack, homeKeeperStep, homeKeeperStep, walk7};
        awayKeeperIdleFrames = new short[][] { idle0,  idle1,  idle2,  idle3,  awayKeeperIdle, idle5,  idle6,  idle7};
        awayKeeperWalkFrames = new short[][] { awayKeeperBack, awayKeeperStep, awayKeeperStep, walk3, walk4, walk5, awayKeeperStep, awayKeeperStep};
        // Dive tables keep slide0 and slide4 at facings 0 and 4, use the right dive for 1..3 and
        // the left dive for 5..7. startSlide never dives at facings 0 or 4.
        homeDiveFrames = new short[][] { slide0,  homeDiveRight, homeDiveRight, homeDiveRight, slide4,  homeDiveLeft, homeDiveLeft, homeDiveLeft};
        awayDiveFrames = new short[][] { slide0,  awayDiveRight, awayDiveRight, awayDiveRight, slide4,  awayDiveLeft, awayDiveLeft, awayDiveLeft};
        cheerFrames = new short[][] { cheer0, null, null, null, cheer4, null, null, null};
        runBackFrames = new short[][] { runBack0, null, null, null, runBack4, null, null, null};
    }
    
    /**
     * savedStats is left untouched, so a later restoreStats still brings back whatever fillStats
     * saved, overriding these base values.
     */
    public final void restoreBaseStats() {
        this.health = 128;
        System.arraycopy(this.baseStats, 0, this.stats, 0, this.stats.length);
        this.heldItem = 0;
    }
    
    /**
     * Shows the entry at frameIndex, advances, then peeks at the next entry for a control code.
     * Example {10, 11, -1}: index 0 shows 10 and moves to 1. The next tick shows 11, moves to 2
     * and sees -1, so the index returns to 0 and 10 shows again.
     */
    public final void advanceFrame() {
        if (this.hasFlag(128)) {
            return;
        }
        super.frame = this.sequence[super.frameIndex];
        ++super.frameIndex;
        short code;
        if ((code = this.sequence[super.frameIndex]) == -1) {
            super.frameIndex = 0;
            return;
        }
        // -2 holds: stepping back makes the last real frame repeat on every later tick.
        if (code == -2) {
            --super.frameIndex;
            return;
        }
        // -5 stops all motion and clears flags 2, 4, 16 and 32, whatever the health. A chaser at 0
        // health is then removed from the world, and the flag-1 clear and the switch to lying are
        // skipped.
        if (code == -5) {
            super.velY = 0;
            super.velX = 0;
            --super.frameIndex;
            // -3, -5, -17 and -33 are the complements of bits 2, 4, 16 and 32, so each line clears
            // one flag.
            super.flags &= -3;
            super.flags &= -5;
            super.flags &= -17;
            super.flags &= -33;
            super.timer = 0;
            if (this.health == 0) {
                super.world.startInjury(this);
                return;
            }
            this.sequence = Chaser.lying;
            super.frameIndex = 0;
            super.flags &= -2;
            return;
        }
        // -3 ends an action. Timer 9 makes the next update settle, but timer 7 re-aims through
        // moveTowardTarget when flag 4 was set and this chaser does not hold the ball. Flag 4 is
        // read before it is cleared. Clearing flag 1 lets pursue and seekTarget plan again.
        if (code == -3) {
            super.timer = 9;
            if (GameScene.ballHolder != this && this.hasFlag(4)) {
                super.timer = 7;
            }
            super.flags &= -2;
            super.flags &= -3;
            super.flags &= -5;
            super.flags &= -17;
            super.flags &= -33;
            return;
        }
        // -4 freezes the sequence: flag 128 makes every later advanceFrame return at once. Under
        // global state 128, decideAction then puts the chaser straight onto its target.
        if (code == -4) {
            super.flags |= 128;
            super.frameIndex = 0;
        }
    }
    
    /**
     * Order matters. The cooldown check in decideAction must see the value before this update's
     * decrement. advanceFrame must set frame before applyFrameOffset reads its offsets. updateNeighbors
     * and applyPush run after the handler so they can undo the step it chose.
     */
    public final void update() {
        this.decideAction();
        // This runs after decideAction tests cooldown == 0. A cooldown of 1 set this update
        // reaches 0 here, and the floor stops an idle cooldown from going negative.
        if (--super.cooldown < 0) {
            super.cooldown = 0;
        }
        // Timer selects this update's handler. Timer 0, or any value outside 1..9, runs none and
        // leaves the current animation playing.
        switch (super.timer) {
            case 1: {
                this.launchBall();
                break;
            }
            case 2: {
                this.waitAfterJump();
                break;
            }
            case 3: {
                this.updateDive();
                break;
            }
            case 4: {
                this.updateSlide();
                break;
            }
            case 5: {
                this.checkSlideEnd();
                break;
            }
            case 6: {
                this.checkTackle();
                break;
            }
            case 7: {
                this.moveTowardTarget();
                break;
            }
            case 8: {
                this.walkToTarget();
                break;
            }
            case 9: {
                this.settle();
                break;
            }
        }
        this.updateNeighbors();
        this.advanceFrame();
        this.applyFrameOffset();
        this.applyPush();
    }
    
    /**
     * Under global state 128, every chaser with flag 1 clear and cooldown 0 walks to its ambush or
     * start spot. Otherwise the selected home and away chasers first try to pick up the ball and
     * then either plan or pause. All others call pursue once their cooldown reaches 0.
     */
    private final void decideAction() {
        if (GameScene.hasState(128)) {
            if (!this.hasFlag(1) && super.cooldown == 0) {
                this.setCooldown();
                // messageType 2 sends chasers back to the spot they were built at; any other value
                // sends them to the ambush point.
                if (super.world.messageType != 2) {
                    this.targetX = this.ambushX;
                    this.targetY = this.ambushY;
                }
                else {
                    this.targetX = this.startX;
                    this.targetY = this.startY;
                }
                if (this.hasFlag(128)) {
                    super.posX = this.targetX;
                    super.posY = this.targetY;
                    this.moveTowardTarget();
                    return;
                }
                // updateVisibility gets the camera position before flag 64 is tested. With flag 64
                // clear, the chaser just walks there.
                this.updateVisibility(super.world.cameraX, super.world.cameraY);
                if (!this.hasFlag(64)) {
                    this.moveTowardTarget();
                    return;
                }
                // Jumps straight onto the target only when isOnScreen reports that spot off screen.
                if (!super.world.isOnScreen(this.targetX, this.targetY)) {
                    super.posX = this.targetX;
                    super.posY = this.targetY;
                }
                this.moveTowardTarget();
                return;
            }
        }
        else {
            if (this == GameScene.homeSelected) {
                this.tryTakeBall();
                if (!GameScene.hasState(1)) {
                    // These two checks apply only while global state 1 is clear. With hintsOn, a
                    // rank-0 home chaser plans for itself, and otherwise an in-view home chaser
                    // pauses so that startMove follows the team input word.
                    if (MainCanvas.hintsOn && this.rank == 0) {
                        this.seekTarget();
                        return;
                    }
                    if (this.isInView(super.world.cameraX, super.world.cameraY)) {
                        this.pause();
                        return;
                    }
                }
                // Out of view, or with state 1 set, the selected chaser plans by itself once
                // cooldown reaches 0.
                if (super.cooldown == 0) {
                    this.seekTarget();
                    return;
                }
            }
            else if (this == GameScene.awaySelected) {
                this.tryTakeBall();
                // The away chaser has no hint case. It pauses in view only while global state 2 is
                // clear.
                if (!GameScene.hasState(2) && this.isInView(super.world.cameraX, super.world.cameraY)) {
                    this.pause();
                    return;
                }
                if (super.cooldown == 0) {
                    this.seekTarget();
                    return;
                }
            }
            else if (super.cooldown == 0) {
                this.pursue();
            }
        }
    }
    
    /**
     * Plans for a chaser that is not selected, in priority order. It acts on a close opponent,
     * then keeper positioning for rank 0, then marking a free opponent, then leading the ball for
     * a downed partner. Last comes positioning relative to the team's selected chaser. Every
     * branch ends by writing a target or starting an action.
     */
    private final void pursue() {
        if (this.hasFlag(1)) {
            return;
        }
        this.rollValue = (MainCanvas.random.nextInt() & 0xFF);
        this.setCooldown();
        if (this.tryCatchNearby()) {
            return;
        }
        if (this.rank == 0) {
            this.chaseWide();
            return;
        }
        Chaser nearestFree;
        // Marking needs flag 64 clear and stats[7] >> 1 >= roll. With stats[7] 150 that passes for
        // rolls 0..75, 76 of 256. The target is that opponent's predicted position.
        if (!this.hasFlag(64) && this.stats[7] >> 1 >= this.rollValue && (nearestFree = this.findNearestFree()) != null) {
            this.targetX = this.predictX(nearestFree);
            this.targetY = this.predictY(nearestFree);
            this.moveTowardTarget();
            return;
        }
        Chaser partner;
        if (this.hasFlag(8)) {
            partner = GameScene.homeSelected;
        }
        else {
            partner = GameScene.awaySelected;
        }
        int nextX;
        int nextY;
        // When the team's selected chaser has flag 16 and shows frame 94, the ball's next position
        // becomes the target, but only if its y lies inside this chaser's zone.
        if (partner.hasFlag(16) && partner.frame == 94) {
            nextX = super.world.ball.posX + super.world.ball.velX;
            if ((nextY = super.world.ball.posY + super.world.ball.velY) >= this.minY && nextY <= this.maxY) {
                this.targetX = nextX;
                this.targetY = nextY;
                this.moveTowardTarget();
                return;
            }
        }
        nextX = partner.posX + partner.velX;
        nextY = partner.posY + partner.velY;
        // When both chasers are rank 3 or more, steerToward supplies a preset spot. A rank-1
        // chaser instead escapes relative to pickNeighbor's result.
        if (partner.rank >= 3 && this.rank >= 3) {
            this.steerToward(partner, nextX, nextY);
            this.moveTowardTarget();
            return;
        }
        if (this.rank == 1) {
            this.chooseEscape(this.pickNeighbor(partner));
            this.moveTowardTarget();
            return;
        }
        // A partner about to be strictly inside the zone's x range gets a matching y from
        // chooseSide. Otherwise chooseEscape moves toward the zone center.
        if (nextX > this.minX && nextX < this.maxX) {
            this.chooseSide(partner);
        }
        else {
            this.chooseEscape(partner);
        }
        this.moveTowardTarget();
    }
    
    /**
     * Cooldown 1 drops to 0 later in the same update, so the next update decides again. An idle
     * chaser gets timer 0, so no handler runs, and startMove turns the team input word into
     * facing, walking or a fire action.
     */
    private final void pause() {
        super.cooldown = 1;
        if (!this.hasFlag(1)) {
            super.timer = 0;
            this.startMove();
        }
    }
    
    /**
     * Plan for a leader. The controlled leader picks a teammate, a route or a retreat using the
     * flags from findRouteMask. Otherwise it heads for the ball or a loose ball.
     */
    private final void seekTarget() {
        if (this.hasFlag(1)) {
            return;
        }
        // One roll serves the whole plan. Every stat check below compares against the same value,
        // so their outcomes are linked.
        this.rollValue = (MainCanvas.random.nextInt() & 0xFF);
        this.setCooldown();
        // A chaser holding the ball skips the close-opponent check so it can still pass, run or
        // kick.
        if (GameScene.ballHolder != this && this.tryCatchNearby()) {
            return;
        }
        Chaser leader;
        if (this.hasFlag(8)) {
            leader = GameScene.awaySelected;
        }
        else {
            leader = GameScene.homeSelected;
        }
        Actor target = leader;
        if (GameScene.ballHolder == this) {
            // findRouteMask also writes world.routeMask. fallbackMove and fleeFrom read that field,
            // so this call must come before them.
            final int direction = this.findRouteMask(leader);
            // A rank-0 holder always passes, handing the route mask to passToTeammate so that
            // blocked teammates are skipped.
            if (this.rank == 0) {
                this.passToTeammate(direction);
                return;
            }
            if (this.avoidBlocked(direction)) {
                return;
            }
            // The holder tries to advance only when the rival leader is knocked down (flag 16) or
            // at least 64 away from the ball.
            if (leader.hasFlag(16) || leader.ballDistance >= 64) {
                // Ranks above 2 get half the stats[6] chance of heading for an item. With stats[6]
                // 160, a rank-3 holder needs a roll of 80 or less.
                int speedStat = this.stats[6];
                if (this.rank > 2) {
                    speedStat >>= 1;
                }
                if (speedStat >= this.rollValue && super.world.findItem(this) != null) {
                    this.moveTowardTarget();
                    return;
                }
                final int curY = super.posY;
                int nextY;
                // Side 0 advances toward minY, other sides toward maxY. A holder already past
                // centerY passes, or flees at rank 3 or more. Otherwise targetY becomes the
                // midpoint of its y and that edge: side 0 at y 800 with minY 600 aims at 700.
                if (this.side == 0) {
                    if (curY <= this.centerY) {
                        if (this.rank >= 3) {
                            this.fleeFrom(leader);
                            return;
                        }
                        this.passToTeammate(direction);
                        return;
                    }
                    else {
                        nextY = curY + this.minY;
                    }
                }
                else {
                    if (curY >= this.centerY) {
                        if (this.rank >= 3) {
                            this.fleeFrom(leader);
                            return;
                        }
                        this.passToTeammate(direction);
                        return;
                    }
                    else {
                        nextY = curY + this.maxY;
                    }
                }
                this.targetY = nextY >> 1;
                // Bit 3 of the roll chooses which candidate order to try. A candidate whose trace
                // fails pairContains against the route mask is taken, and its x is already in
                // targetX.
                if ((this.rollValue & 0x8) != 0x0) {
                    final int safeStep = this.findSafeStep(direction);
                    if (!super.world.pairContains(direction, safeStep)) {
                        this.moveTowardTarget();
                        return;
                    }
                }
                else {
                    final int altStep = this.findAltStep(direction);
                    if (!super.world.pairContains(direction, altStep)) {
                        this.moveTowardTarget();
                        return;
                    }
                }
            }
            // Reached when no advance was taken: rank 3 or more flees, lower ranks pass.
            if (this.rank >= 3) {
                this.fleeFrom(leader);
                return;
            }
            this.passToTeammate(direction);
        }
        else {
            // Without the ball, a rank-0 chaser positions itself through chaseTarget.
            if (this.rank == 0) {
                this.chaseTarget();
                return;
            }
            if (this.isInView(super.world.cameraX, super.world.cameraY)) {
                Actor looseBall;
                if ((looseBall = super.world.findItem(this)) != null) {
                    // A loose ball further than ballDistance from the current target is ignored.
                    if (super.world.ball.heuristicDistance(this.targetX, this.targetY) > this.ballDistance) {
                        looseBall = null;
                    }
                    else {
                        target = looseBall;
                    }
                }
                // The ball becomes the target when no item was kept and the rival leader does not
                // hold the ball with state 4 clear. One of these must also hold: the leader is
                // knocked, the stats[7] roll fails, or this chaser is no further from the ball.
                if (looseBall == null && leader != GameScene.ballHolder && !GameScene.hasState(4) && (leader.hasFlag(16) || this.stats[7] >> 1 < this.rollValue || this.ballDistance <= leader.ballDistance)) {
                    target = super.world.ball;
                }
                // A passed stats[7] roll rushes the target with a jump or slide through
                // moveToSprite. A failed one walks to the predicted spot below.
                if (this.stats[7] >> 1 >= this.rollValue) {
                    this.moveToSprite(target);
                    return;
                }
            }
            else {
                // Out of view, the chaser always walks toward the ball's predicted position.
                target = super.world.ball;
            }
            this.targetX = this.predictX(target);
            this.targetY = this.predictY(target);
            this.moveTowardTarget();
        }
    }
    
    /**
     * Returns true once it has issued a move (startLobKick or startGroundKick). On false the targets it
     * wrote are left for the caller to overwrite. When the ball has flag 8 or the stats[7] roll
     * fails, the two fixed routes at the end are not tried.
     */
    private final boolean avoidBlocked(final int n) {
        // The touchline check is skipped when this team's multiplier is exactly 2.
        final int n2 = this.hasFlag(8) ? super.world.multiplierHome : super.world.multiplierAway;
        if (n2 != 2) {
            boolean nearTouchline;
            // There are two bands: x 48..64 outside y 576..640, and x 576..592 outside y 512..576.
            // Example: x 50, y 700 counts, and the target is straight across at y 576.
            if (super.posX <= 64) {
                nearTouchline = (super.posX >= 48 && (super.posY > 640 || super.posY < 576));
            }
            else {
                nearTouchline = (super.posX >= 576 && super.posX <= 592 && (super.posY > 576 || super.posY < 512));
            }
            if (nearTouchline) {
                this.targetX = super.posX;
                this.targetY = 576;
                final int traceFlags = super.world.directionBits(super.posX, super.posY, this.targetX, this.targetY);
                if (super.world.ball.hasFlag(8) || !super.world.pairContains(n, traceFlags)) {
                    this.startGroundKick();
                    return true;
                }
            }
        }
        boolean hasWingTarget = false;
        // Wing targets: x below 213 aims at (32, 464) and x above 426 at (608, 688). The middle
        // band gets none and goes on to the ball and route checks.
        if (super.posX < 213) {
            this.targetX = 32;
            this.targetY = 464;
            hasWingTarget = true;
        }
        else if (super.posX > 426) {
            this.targetX = 608;
            this.targetY = 688;
            hasWingTarget = true;
        }
        if (hasWingTarget) {
            final int traceFlags = super.world.directionBits(super.posX, super.posY, this.targetX, this.targetY);
            if (super.world.ball.hasFlag(8) || !super.world.pairContains(n, traceFlags)) {
                final int dirFromFlags = super.world.directionFromBits(traceFlags);
                // A lob to the wing fits only certain directions: 1 or 7 for side 0, and 3 or 5
                // for side 4. Any other side never lobs here.
                if (this.side == 0) {
                    if (dirFromFlags == 1 || dirFromFlags == 7) {
                        this.startLobKick();
                        return true;
                    }
                }
                else if (this.side == 4 && (dirFromFlags == 3 || dirFromFlags == 5)) {
                    this.startLobKick();
                    return true;
                }
            }
        }
        if (super.world.ball.hasFlag(8)) {
            return false;
        }
        if (this.stats[7] >> 1 < this.rollValue) {
            return false;
        }
        // The fixed routes are tried in order, (20, 880) then (620, 272). Each is considered only
        // when isFar with limit 106 reports it is not far.
        if (this.tryRoute(20, 880, n)) {
            return true;
        }
        if (this.tryRoute(620, 272, n)) {
            return true;
        }
        return false;
    }
    
    /**
     * Accepts a fixed point only if the line to it is clear and the trace fails pairContains.
     * Directions 0 and 4 are also excluded. Even on false, targetX and targetY may already be set
     * to the point.
     */
    private final boolean tryRoute(final int n, final int n2, final int n3) {
        if (!super.world.isFar(super.posX, super.posY, n, n2, 106)) {
            this.targetX = n;
            this.targetY = n2;
            final int traceFlags = super.world.directionBits(super.posX, super.posY, n, n2);
            if (!super.world.pairContains(n3, traceFlags)) {
                final int dirFromFlags = super.world.directionFromBits(traceFlags);
                if (dirFromFlags != 0 && dirFromFlags != 4) {
                    this.startGroundKick();
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * Tries candidate steps in order and returns the first whose trace fails pairContains. The order is
     * left, center, right at the current targetY, then center, right halfway to centerY, then
     * center halfway to the far zone edge. If all fail it returns the right candidate at that last
     * y.
     */
    private final int findSafeStep(final int n) {
        // Each pick* call overwrites targetX and returns its own trace, so the returned trace
        // always matches the current targetX and targetY.
        final int pickLeftTarget = this.pickLeftTarget();
        if (!super.world.pairContains(n, pickLeftTarget)) {
            return pickLeftTarget;
        }
        final int pickCenterTarget = this.pickCenterTarget();
        if (!super.world.pairContains(n, pickCenterTarget)) {
            return pickCenterTarget;
        }
        final int pickRightTarget = this.pickRightTarget();
        if (!super.world.pairContains(n, pickRightTarget)) {
            return pickRightTarget;
        }
        // Example: y 400 with centerY 576 gives 488. The following x candidates are computed at
        // this new targetY.
        this.targetY = super.posY + this.centerY >> 1;
        final int pickCenterTarget2 = this.pickCenterTarget();
        if (!super.world.pairContains(n, pickCenterTarget2)) {
            return pickCenterTarget2;
        }
        final int pickRightTarget2 = this.pickRightTarget();
        if (!super.world.pairContains(n, pickRightTarget2)) {
            return pickRightTarget2;
        }
        this.targetY = super.posY + ((this.side == 0) ? this.maxY : this.minY) >> 1;
        final int pickCenterTarget3 = this.pickCenterTarget();
        if (!super.world.pairContains(n, pickCenterTarget3)) {
            return pickCenterTarget3;
        }
        return this.pickRightTarget();
    }
    
    /**
     * This tries the same three rows as findSafeStep in a different order. First left, right,
     * center at the current y, then right and center halfway to centerY. Last comes right halfway
     * to the far edge, falling back to center there. targetX and targetY again match the returned
     * trace.
     */
    private final int findAltStep(final int n) {
        final int pickLeftTarget = this.pickLeftTarget();
        if (!super.world.pairContains(n, pickLeftTarget)) {
            return pickLeftTarget;
        }
        final int pickRightTarget = this.pickRightTarget();
        if (!super.world.pairContains(n, pickRightTarget)) {
            return pickRightTarget;
        }
        final int pickCenterTarget = this.pickCenterTarget();
        if (!super.world.pairContains(n, pickCenterTarget)) {
            return pickCenterTarget;
        }
        this.targetY = super.posY + this.centerY >> 1;
        final int pickRightTarget2 = this.pickRightTarget();
        if (!super.world.pairContains(n, pickRightTarget2)) {
            return pickRightTarget2;
        }
        final int pickCenterTarget2 = this.pickCenterTarget();
        if (!super.world.pairContains(n, pickCenterTarget2)) {
            return pickCenterTarget2;
        }
        this.targetY = super.posY + ((this.side == 0) ? this.maxY : this.minY) >> 1;
        final int pickRightTarget3 = this.pickRightTarget();
        if (!super.world.pairContains(n, pickRightTarget3)) {
            return pickRightTarget3;
        }
        return this.pickCenterTarget();
    }
    
    /**
     * Keeps the current x, clamped to the zone, except that x at or below 96 becomes 56 and x at
     * or above 544 becomes 584; the result is then clamped again. Example: x 90 with minX 64 turns
     * into 56 and is clamped up to 64.
     */
    private final int pickLeftTarget() {
        int n;
        if ((n = this.clampX(super.posX)) <= 96) {
            n = 56;
        }
        else if (n >= 544) {
            n = 584;
        }
        this.targetX = this.clampX(n);
        return super.world.directionBits(super.posX, super.posY, this.targetX, this.targetY);
    }
    
    /**
     * Halfway toward minX: x 300 with minX 100 gives 200.
     */
    private final int pickCenterTarget() {
        this.targetX = super.posX + this.minX >> 1;
        return super.world.directionBits(super.posX, super.posY, this.targetX, this.targetY);
    }
    
    /**
     * Halfway toward maxX: x 300 with maxX 500 gives 400.
     */
    private final int pickRightTarget() {
        this.targetX = super.posX + this.maxX >> 1;
        return super.world.directionBits(super.posX, super.posY, this.targetX, this.targetY);
    }
    
    private final int clampX(final int n) {
        if (n < this.minX) {
            return this.minX;
        }
        if (n > this.maxX) {
            return this.maxX;
        }
        return n;
    }
    
    private final int clampY(final int n) {
        if (n < this.minY) {
            return this.minY;
        }
        if (n > this.maxY) {
            return this.maxY;
        }
        return n;
    }
    
    /**
     * Picks a teammate from this chaser's own block (0..8 with flag 8, else 9..17). The teammate
     * must meet the rank threshold, lack flag 16, and fail the isPathBlocked test. Among those,
     * the one with the smallest ballDistance not above getSpeed() wins, and on a tie the later slot
     * wins.
     */
    private final void passToTeammate(int n) {
        // With the ball's flag 8 set, mask 0 is passed to isPathBlocked instead of the route mask.
        if (super.world.ball.hasFlag(8)) {
            n = 0;
        }
        int speed = this.getSpeed();
        Chaser nearest = null;
        // The first threshold is 2 for a keeper and own rank + 1 otherwise. Rank 2 tries
        // thresholds 3, 2, 1 and stops once the threshold falls below its rank. Rank 0 tries 2
        // then 1 before n2 reaches 0.
        int n2 = (this.rank == 0) ? 2 : (this.rank + 1);
        final int n3 = this.hasFlag(8) ? 0 : 9;
        final int n4 = n3 + 9;
        int i;
        // Lowers the required rank step by step until a reachable teammate is found.
        do {
            i = n3;
            while (i < n4) {
                final Chaser nearest2;
                if (n2 <= (nearest2 = super.world.players[i]).rank && !nearest2.hasFlag(16) && nearest2 != this && !this.isPathBlocked(nearest2, n) && speed >= nearest2.ballDistance) {
                    nearest = super.world.players[i];
                    speed = nearest2.ballDistance;
                }
                ++i;
            }
            if (nearest != null) {
                break;
            }
            if (n2 < this.rank) {
                break;
            }
            --n2;
        } while (n2 != 0);
        // With no teammate at any threshold, fallbackMove kicks toward the home line or a
        // touchline.
        if (nearest == null) {
            this.fallbackMove();
            return;
        }
        this.targetX = this.predictX(nearest);
        this.targetY = this.predictY(nearest);
        // A keeper lobs to any teammate except one of rank 1, whatever the distance.
        if (this.rank == 0 && nearest.rank != 1) {
            this.startLobKick();
            return;
        }
        // startLobKick when the target's ballDistance exceeds twice stats[3], otherwise startGroundKick.
        if (this.stats[3] << 1 < nearest.ballDistance) {
            this.startLobKick();
            return;
        }
        this.startGroundKick();
    }
    
    /**
     * Heads for the center line at the home y unless the trace differs from routeMask. In that
     * case it holds when global flag 1 is clear or the rival leader's ballDistance is over 40.
     */
    private final void fallbackMove() {
        // pickHomeX also writes left/right bits into the team input word, which launchBall reads
        // when the kick has no sideways velocity.
        this.targetX = this.pickHomeX();
        this.targetY = this.pickHomeY();
        if (super.world.directionBits(super.posX, super.posY, this.targetX, this.targetY) != (super.world.routeMask & 0xFFFF)) {
            if (!GameScene.hasState(1)) {
                this.startLobKick();
                return;
            }
            Chaser chaser;
            if (this.hasFlag(8)) {
                chaser = GameScene.awaySelected;
            }
            else {
                chaser = GameScene.homeSelected;
            }
            if (chaser.ballDistance > 40) {
                this.startLobKick();
                return;
            }
        }
        // Roll bit 2 picks x 608 or 32, and y moves forward by the same distance for a diagonal.
        // Example: x 200 to 608 is 408 away, so side 0 aims at posY - 408 and other sides at posY
        // + 408.
        this.targetX = (((this.rollValue & 0x4) == 0x0) ? 608 : 32);
        final int abs = Math.abs(this.targetX - super.posX);
        this.targetY = super.posY + ((this.side == 0) ? (-abs) : abs);
        this.startLobKick();
    }
    
    private final void fleeFrom(final Chaser chaser) {
        // A ball with flag 8 makes the holder kick straight toward home through retreat.
        if (super.world.ball.hasFlag(8)) {
            this.retreat();
            return;
        }
        final int routeMask = super.world.routeMask;
        final int pickHomeX;
        final int pickHomeY;
        int traceFlags;
        // When the route home differs from the route mask and has a y bit (0x1 or 0x2), the holder
        // retreats at once.
        if ((traceFlags = super.world.directionBits(super.posX, super.posY, pickHomeX = this.pickHomeX(), pickHomeY = this.pickHomeY())) != (routeMask & 0xFFFF) && ((traceFlags & 0x1) != 0x0 || (traceFlags & 0x2) != 0x0)) {
            this.retreat();
            return;
        }
        // With the rival leader knocked or far, a preset spot from steerToward is taken when its
        // trace is nonzero and fails pairContains.
        if (chaser.hasFlag(16) || chaser.ballDistance >= 64) {
            this.steerToward(this, super.posX, super.posY);
            traceFlags = super.world.directionBits(super.posX, super.posY, this.targetX, this.targetY);
            if (traceFlags != 0 && !super.world.pairContains(routeMask, traceFlags)) {
                this.moveTowardTarget();
                return;
            }
        }
        // There are two passes: rank 3 or more first, then rank 2 or more. An empty first pass
        // leaves speed at twice stats[6], so both passes share that limit, and later slots win
        // ties.
        int speed = this.getSpeed();
        Chaser fallback = null;
        final int n = this.hasFlag(8) ? 0 : 9;
        final int n2 = n + 9;
        for (int i = n; i < n2; ++i) {
            final Chaser nearest;
            if ((nearest = super.world.players[i]).rank >= 3 && !nearest.hasFlag(16) && nearest != this && !this.isPathBlocked(nearest, routeMask) && speed >= nearest.ballDistance) {
                speed = nearest.ballDistance;
                fallback = super.world.players[i];
            }
        }
        if (fallback == null) {
            for (int j = n; j < n2; ++j) {
                final Chaser nearest2;
                if ((nearest2 = super.world.players[j]).rank >= 2 && !nearest2.hasFlag(16) && nearest2 != this && !this.isPathBlocked(nearest2, routeMask) && speed >= nearest2.ballDistance) {
                    speed = nearest2.ballDistance;
                    fallback = super.world.players[j];
                }
            }
            if (fallback == null) {
                this.retreat();
                return;
            }
        }
        this.targetX = this.predictX(fallback);
        this.targetY = this.predictY(fallback);
        // Same rule as passToTeammate: a teammate further than twice stats[3] gets a lob.
        if (this.stats[3] << 1 < fallback.ballDistance) {
            this.startLobKick();
            return;
        }
        this.startGroundKick();
    }
    
    /**
     * Retreat to the home line. startLobKick when home is further than twice stats[3] by
     * heuristicDistance, startGroundKick otherwise.
     */
    private final void retreat() {
        this.targetX = this.pickHomeX();
        this.targetY = this.pickHomeY();
        if (this.heuristicDistance(this.targetX, this.targetY) > this.stats[3] << 1) {
            this.startLobKick();
            return;
        }
        this.startGroundKick();
    }
    
    /**
     * 0xFFFFFFDF clears bit 0x20 in the team's input word. Flag 8 uses keyState, otherwise
     * pendingKeys.
     */
    private final void startGroundKick() {
        if (this.hasFlag(8)) {
            MainCanvas.keyState &= 0xFFFFFFDF;
        }
        else {
            MainCanvas.pendingKeys &= 0xFFFFFFDF;
        }
        this.startKick();
    }
    
    /**
     * Sets bit 0x20 in the same team input word that startGroundKick clears. launchBall reads this bit.
     */
    private final void startLobKick() {
        if (this.hasFlag(8)) {
            MainCanvas.keyState |= 0x20;
        }
        else {
            MainCanvas.pendingKeys |= 0x20;
        }
        this.startKick();
    }
    
    /**
     * Timer 1 hands off to launchBall, which waits for frameIndex 4 before launching the ball. A zero
     * trace falls back to facing side.
     */
    private final void startKick() {
        final int traceFlags;
        if ((traceFlags = super.world.directionBits(super.posX, super.posY, this.targetX, this.targetY)) == 0) {
            super.animId = this.side;
        }
        else {
            super.animId = super.world.directionFromBits(traceFlags);
        }
        super.frameIndex = 0;
        this.setAnimation(Chaser.kickFrames, 0);
        // Flag 1 blocks new plans and flag 4 marks the kick until the -3 code clears both.
        // lastKicker feeds the side checks in tryTakeBall and parryBall.
        super.flags |= 0x1;
        super.flags |= 0x4;
        super.timer = 1;
        GameScene.lastKicker = this;
    }
    
    /**
     * Returns pairContains for the trace toward the chaser's predicted position. Callers skip a
     * candidate when this is true.
     */
    private final boolean isPathBlocked(final Chaser chaser, final int n) {
        final int targetX = this.predictX(chaser);
        final int targetY = this.predictY(chaser);
        return super.world.pairContains(n, super.world.directionBits(super.posX, super.posY, targetX, targetY));
    }
    
    // Picks an x near the middle and stores the matching left/right bits in the team's input state.
    private final int pickHomeX() {
        // Example: x 400 gives 304 with bit 0x4, and x 200 gives 336 with bit 0x8. Exactly 320
        // picks 272 or 368 by roll bit 0x40.
        final int n = this.hasFlag(8) ? MainCanvas.keyState : MainCanvas.pendingKeys;
        int n3 = 320;
        int i;
        if (320 < super.posX) {
            n3 -= 16;
            i = (n | 0x4);
        }
        else if (320 > super.posX) {
            n3 += 16;
            i = (n | 0x8);
        }
        else if ((this.rollValue & 0x40) == 0x0) {
            n3 = 272;
            i = (n | 0x4);
        }
        else {
            n3 = 368;
            i = (n | 0x8);
        }
        // When stats[6] >> 1 <= roll, both 0x4 and 0x8 are cleared, so the kick gets no sideways
        // input. With stats[6] 140 that happens for rolls 70..255.
        if (this.stats[6] >> 1 <= this.rollValue) {
            i &= 0xFFFFFFF3;
        }
        if (this.hasFlag(8)) {
            MainCanvas.keyState = i;
        }
        else {
            MainCanvas.pendingKeys = i;
        }
        return n3;
    }
    
    /**
     * The home line's y: 0 for side 0 and 1152 for every other side.
     */
    private final int pickHomeY() {
        if (this.side == 0) {
            return 0;
        }
        return 1152;
    }
    
    /**
     * Combines the reverse of the trace to the rival leader (skipped when it has flag 16) with the
     * trace to the closest free chaser in the other block. Closest means smallest ballDistance
     * below getSpeed(). The result is stored in world.routeMask and returned.
     */
    private final int findRouteMask(final Chaser chaser) {
        int traceFlags = 0;
        if (!chaser.hasFlag(16)) {
            final int targetX = this.predictX(chaser);
            final int targetY = this.predictY(chaser);
            traceFlags = super.world.directionBits(super.posX, super.posY, targetX, targetY);
        }
        int n = super.world.swapHalves(traceFlags);
        int speed = this.getSpeed();
        Chaser nearest = null;
        final int n2 = this.hasFlag(8) ? 9 : 0;
        final int n3 = n2 + 9;
        for (int i = n2; i < n3; ++i) {
            final Chaser nearest2;
            // Strict < keeps the earlier slot on a tie, and the rival leader itself is skipped.
            // The limit starts at twice stats[6], so 150 allows ballDistance up to 299.
            if ((nearest2 = super.world.players[i]).ballDistance < speed && nearest2 != chaser && !nearest2.hasFlag(16)) {
                nearest = super.world.players[i];
                speed = nearest2.ballDistance;
            }
        }
        if (nearest != null) {
            final int targetX2 = this.predictX(nearest);
            final int targetY2 = this.predictY(nearest);
            n |= super.world.directionBits(super.posX, super.posY, targetX2, targetY2);
        }
        return super.world.routeMask = super.world.swapHalves(n);
    }
    
    /**
     * Scans the block that tryCatchNearby scans, skipping chasers with flag 16 or 64 and those
     * whose predicted spot lies outside this zone. n3 runs 0..8 alongside i to index
     * nearDistances. <= lets a later slot win a tie.
     */
    private final Chaser findNearestFree() {
        final int n = this.hasFlag(8) ? 9 : 0;
        final int n2 = n + 9;
        int speed = this.getSpeed();
        Chaser nearestFree = null;
        int n3 = 0;
        for (int i = n; i < n2; ++i, ++n3) {
            final Actor actor;
            if (!(actor = super.world.players[i]).hasFlag(16) && !actor.hasFlag(64) && this.isInBounds(this.predictX(actor), this.predictY(actor)) && this.nearDistances[n3] <= speed) {
                nearestFree = super.world.players[i];
                speed = this.nearDistances[n3];
            }
        }
        return nearestFree;
    }
    
    /**
     * All four bounds are inclusive, so a point on the edge counts as inside.
     */
    private final boolean isInBounds(final int n, final int n2) {
        return n >= this.minX && n <= this.maxX && n2 >= this.minY && n2 <= this.maxY;
    }
    
    /**
     * Twice stats[6], e.g. 150 gives 300. It is the upper limit for the ballDistance and
     * nearDistances comparisons.
     */
    private final int getSpeed() {
        return this.stats[6] << 1;
    }
    
    /**
     * Positions a rank-0 chaser without the ball between the ball, or its holder, and its own edge
     * line at y 1120 or 32. A close target that is not a teammate gets a direct rush. Otherwise
     * the predicted x picks a band: left of 272, right of 368, or the middle. In the middle, the
     * target's facing decides how far to shift x.
     */
    private final void chaseTarget() {
        Actor target;
        boolean holderIsTeammate = false;
        if (GameScene.ballHolder == null) {
            target = super.world.ball;
        }
        else {
            target = GameScene.ballHolder;
            if (GameScene.ballHolder.side == this.side) {
                holderIsTeammate = true;
            }
        }
        if (!holderIsTeammate) {
            // waitTime is refreshed only with flag 64 clear, and the same flag blocks the direct
            // rush.
            if (!this.hasFlag(64)) {
                this.waitTime = this.getDelay();
            }
            // Example: waitTime 5 gives 40, so a ballDistance up to 40 takes the moveToPoint path.
            if (!this.hasFlag(64) && this.waitTime << 3 >= this.ballDistance) {
                final int shift = this.getShift(target);
                this.moveToPoint(target.posX + (target.velX << shift), target.posY + (target.velY << shift));
                return;
            }
            // A stationary target with a passed stats[7] roll is met at its clamped position.
            if (!target.isMoving() && this.stats[7] >> 1 >= this.rollValue) {
                this.targetX = this.clampX(target.posX);
                this.targetY = this.clampY(target.posY);
                this.moveTowardTarget();
                return;
            }
        }
        final int shift2 = this.getShift(target);
        final int n = target.posX + (target.velX << shift2);
        final int n2 = target.posY + (target.velY << shift2);
        final int edgeY = this.getEdgeY();
        // In the left band, x is averaged with a distance point bounded to 272..368. Example:
        // predicted (200, 1000) with edge 1120 gives distance 320, so targetX = (200 + 320) >> 1 =
        // 260 and targetY = (1000 + 1120) >> 1 = 1060, both clamped.
        if (n < 272) {
            int n3;
            if ((n3 = this.distance(n, n2, edgeY)) > 368) {
                n3 = 320;
            }
            else if (n3 <= 272) {
                n3 = 272;
            }
            this.targetX = this.clampX(n + n3 >> 1);
            this.targetY = this.clampY(n2 + edgeY >> 1);
            this.moveTowardTarget();
            return;
        }
        // The right band mirrors this with negDistance. A point below 272 becomes 320 and one at
        // 368 or more becomes 368.
        if (n > 368) {
            int n4;
            if ((n4 = this.negDistance(n, n2, edgeY)) < 272) {
                n4 = 320;
            }
            else if (n4 >= 368) {
                n4 = 368;
            }
            this.targetX = this.clampX(n + n4 >> 1);
            this.targetY = this.clampY(n2 + edgeY >> 1);
            this.moveTowardTarget();
            return;
        }
        // In the middle band, while the target is still away from the edge (y below 1024 for side
        // 0, above 128 otherwise), keep its x and stand halfway to the edge.
        if ((this.side == 0 && n2 < 1024) || (this.side != 0 && n2 > 128)) {
            this.targetX = this.clampX(n);
            this.targetY = this.clampY(n2 + edgeY >> 1);
            this.moveTowardTarget();
            return;
        }
        // Target facing 3 for side 0, or 1 otherwise. A ball or kicking target moves x halfway to
        // the distance point; any other target moves only a quarter. Example: x 300 and point 340
        // give 320 halfway or 310 a quarter.
        if ((this.side == 0 && target.animId == 3) || (this.side != 0 && target.animId == 1)) {
            int n5;
            if ((n5 = this.distance(n, n2, edgeY)) <= 368) {
                if (target != super.world.ball && target.timer != 1) {
                    this.targetX = this.clampX((n + n5 >> 1) + n >> 1);
                }
                else {
                    this.targetX = this.clampX(n + n5 >> 1);
                }
            }
            else {
                final int negDistance = this.negDistance(n, n2, edgeY);
                if (negDistance >= 272) {
                    this.targetX = this.clampX((n + negDistance >> 1) + n >> 1);
                }
                else {
                    this.targetX = this.clampX(n);
                }
            }
            this.targetY = this.clampY(n2 + edgeY >> 1);
            this.moveTowardTarget();
            return;
        }
        // Facing 5 for side 0, or 7 otherwise, mirrors the case above and tries negDistance first.
        if ((this.side == 0 && target.animId == 5) || (this.side != 0 && target.animId == 7)) {
            final int negDistance;
            if ((negDistance = this.negDistance(n, n2, edgeY)) >= 272) {
                if (target != super.world.ball && target.timer != 1) {
                    this.targetX = this.clampX((n + negDistance >> 1) + n >> 1);
                }
                else {
                    this.targetX = this.clampX(n + negDistance >> 1);
                }
            }
            else {
                final int distance = this.distance(n, n2, edgeY);
                if (distance <= 368) {
                    this.targetX = this.clampX((n + distance >> 1) + n >> 1);
                }
                else {
                    this.targetX = this.clampX(n);
                }
            }
            this.targetY = this.clampY(n2 + edgeY >> 1);
            this.moveTowardTarget();
            return;
        }
        // Facing 4 for side 0, or 0 otherwise, while the target is the ball or is kicking: stay on
        // its x.
        if (((this.side == 0 && target.animId == 4) || (this.side != 0 && target.animId == 0)) && (target == super.world.ball || target.timer == 1)) {
            this.targetX = this.clampX(n);
            this.targetY = this.clampY(n2 + edgeY >> 1);
            this.moveTowardTarget();
            return;
        }
        // Any other case: keep x when the negDistance point is at least 272 and the distance point
        // within 352. Otherwise shift a quarter toward whichever point qualifies, or stay on x.
        final int negDistance;
        if ((negDistance = this.negDistance(n, n2, edgeY)) >= 272) {
            if (this.distance(n, n2, edgeY) <= 352) {
                this.targetX = this.clampX(n);
            }
            else {
                this.targetX = this.clampX((n + this.negDistance(n, n2, edgeY) >> 1) + n >> 1);
            }
        }
        else {
            final int distance = this.distance(n, n2, edgeY);
            if (distance <= 368) {
                this.targetX = this.clampX((n + distance >> 1) + n >> 1);
            }
            else {
                this.targetX = this.clampX(n);
            }
        }
        this.targetY = this.clampY(n2 + edgeY >> 1);
        this.moveTowardTarget();
    }
    
    /**
     * Same banding as chaseTarget, used by a rank-0 chaser that is not selected. It always stands
     * on its zone edge from getLowerLimit, uses bounds 256..352 and 288..384, and shifts halfway
     * rather than a quarter. Example: predicted (200, 900) with maxY 1100 on side 0 gives distance
     * 400, above 352, so targetX = clamp(320).
     */
    private final void chaseWide() {
        final Actor actor = (GameScene.ballHolder == null) ? super.world.ball : GameScene.ballHolder;
        final int shift = this.getShift(actor);
        final int n = actor.posX + (actor.velX << shift);
        final int n2 = actor.posY + (actor.velY << shift);
        final int lowerLimit = this.getLowerLimit();
        if (n < 272) {
            int n3;
            if ((n3 = this.distance(n, n2, lowerLimit)) > 352) {
                n3 = 320;
            }
            else if (n3 <= 256) {
                n3 = 256;
            }
            this.targetX = this.clampX(n3);
            this.targetY = lowerLimit;
            this.moveTowardTarget();
            return;
        }
        if (n > 368) {
            int n4;
            if ((n4 = this.negDistance(n, n2, lowerLimit)) < 288) {
                n4 = 320;
            }
            else if (n4 >= 384) {
                n4 = 384;
            }
            this.targetX = this.clampX(n4);
            this.targetY = lowerLimit;
            this.moveTowardTarget();
            return;
        }
        if ((this.side == 0 && n2 < 1024) || (this.side != 0 && n2 > 128)) {
            this.targetX = this.clampX(n);
            this.targetY = lowerLimit;
            this.moveTowardTarget();
            return;
        }
        if ((this.side == 0 && actor.animId == 3) || (this.side != 0 && actor.animId == 1)) {
            int n5;
            if ((n5 = this.distance(n, n2, lowerLimit)) <= 352) {
                if (actor != super.world.ball && actor.timer != 1) {
                    this.targetX = this.clampX(n5 + n >> 1);
                }
                else {
                    this.targetX = this.clampX(n5);
                }
            }
            else {
                final int negDistance = this.negDistance(n, n2, lowerLimit);
                if (negDistance >= 288) {
                    this.targetX = this.clampX(negDistance + n >> 1);
                }
                else {
                    this.targetX = this.clampX(n);
                }
            }
            this.targetY = lowerLimit;
            this.moveTowardTarget();
            return;
        }
        if ((this.side == 0 && actor.animId == 5) || (this.side != 0 && actor.animId == 7)) {
            final int negDistance;
            if ((negDistance = this.negDistance(n, n2, lowerLimit)) >= 288) {
                if (actor != super.world.ball && actor.timer != 1) {
                    this.targetX = this.clampX(negDistance + n >> 1);
                }
                else {
                    this.targetX = this.clampX(negDistance);
                }
            }
            else {
                final int distance = this.distance(n, n2, lowerLimit);
                if (distance <= 352) {
                    this.targetX = this.clampX(distance + n >> 1);
                }
                else {
                    this.targetX = this.clampX(n);
                }
            }
            this.targetY = lowerLimit;
            this.moveTowardTarget();
            return;
        }
        if (((this.side == 0 && actor.animId == 4) || (this.side != 0 && actor.animId == 0)) && (actor == super.world.ball || actor.timer == 1)) {
            this.targetX = this.clampX(n);
            this.targetY = lowerLimit;
            this.moveTowardTarget();
            return;
        }
        final int negDistance;
        if ((negDistance = this.negDistance(n, n2, lowerLimit)) >= 288) {
            if (this.distance(n, n2, lowerLimit) <= 352) {
                this.targetX = this.clampX(n);
            }
            else {
                this.targetX = this.clampX(this.negDistance(n, n2, lowerLimit) + n >> 1);
            }
        }
        else {
            final int distance = this.distance(n, n2, lowerLimit);
            if (distance <= 352) {
                this.targetX = this.clampX(distance + n >> 1);
            }
            else {
                this.targetX = this.clampX(n);
            }
        }
        this.targetY = lowerLimit;
        this.moveTowardTarget();
    }
    
    // Shrinks the look-ahead shift until the predicted y stays inside this chaser's zone.
    private final int getShift(final Actor actor) {
        // The index (stats[6] - 100) / 10 needs stats[6] of at least 100. damage() floors every
        // stat at 100. Example: stats[6] = 137 gives index 3. Each extra 10 points moves one entry
        // along levelTable.
        int n = GameScene.levelTable[(this.stats[6] - 100) / 10];
        int n2;
        // Example: levelTable gives 3, velY 8, posY 1000, maxY 1040, side 0. The first check gives
        // 1000 + 64 = 1064, over 1040, so the shift drops to 2. The next check gives 1032, which
        // fits, so 2 is returned.
        do {
            n2 = 0;
            final int n3 = actor.velY << n;
            if (n != 0) {
                final int n4 = actor.posY + n3;
                if ((this.side != 0 || n4 <= this.maxY) && (this.side == 0 || n4 >= this.minY)) {
                    // continue jumps to the while test with n2 still 0, so an accepted shift ends
                    // the loop. Shift 0 is always accepted.
                    continue;
                }
                --n;
                n2 = 1;
            }
        } while (n2 != 0);
        return n;
    }
    
    /**
     * The zone edge chaseWide stands on: maxY for side 0, minY otherwise.
     */
    private final int getLowerLimit() {
        if (this.side == 0) {
            return this.maxY;
        }
        return this.minY;
    }
    
    /**
     * The fixed edge lines chaseTarget aims between: 1120 for side 0, 32 otherwise.
     */
    private final int getEdgeY() {
        if (this.side == 0) {
            return 1120;
        }
        return 32;
    }
    
    /**
     * x moved left by the y gap: x 300, y 1000 and edge 1120 give 180.
     */
    private final int negDistance(final int n, final int n2, final int n3) {
        return -Math.abs(n3 - n2) + n;
    }
    
    /**
     * x moved right by the y gap: x 300, y 1000 and edge 1120 give 420.
     */
    private final int distance(final int n, final int n2, final int n3) {
        return Math.abs(n3 - n2) + n;
    }
    
    private final void startMove() {
        // directionFromBits returns -1 when the input word gives no direction. The chaser then
        // stays idle from frame 0.
        final int dirFromFlags = super.world.directionFromBits(this.hasFlag(8) ? MainCanvas.keyState : MainCanvas.pendingKeys);
        this.setIdleAnim();
        if (dirFromFlags != -1) {
            // While effect 1 is owned by the other side, input is reversed: xor 4 turns facing 2
            // into 6.
            if (super.world.activeEffect == 1 && super.world.effectOwner.side != this.side) {
                super.animId = (dirFromFlags ^ 0x4);
            }
            else {
                super.animId = dirFromFlags;
            }
            this.setWalkAnim();
        }
        else {
            super.frameIndex = 0;
        }
        // Fire (key 32) is read only for flag-8 chasers. A holder kicks in its current facing.
        // Otherwise it jumps when waitTime * 6 reaches ballDistance with a free ball, state 4
        // clear and ball frame above 2. Failing that, it slides when moving or tackles standing.
        // Delay 5 allows a jump up to ballDistance 30.
        final boolean fireHeld = this.hasFlag(8) && MainCanvas.isKeyHeld(32);
        if (fireHeld) {
            if (GameScene.ballHolder == this) {
                this.setAnimation(Chaser.kickFrames, 0);
                super.flags |= 0x1;
                super.flags |= 0x4;
                super.frameIndex = 0;
                super.timer = 1;
                GameScene.lastKicker = this;
                return;
            }
            this.waitTime = this.getDelay();
            if (this.waitTime * 6 >= this.ballDistance && GameScene.ballHolder == null && !GameScene.hasState(4) && super.world.ball.frame > 2) {
                this.setAnimation(Chaser.jumpFrames, 0);
                super.flags |= 0x1;
                super.flags |= 0x2;
                super.frameIndex = 0;
                super.timer = 2;
                return;
            }
            super.flags |= 0x1;
            if (this.isMoving()) {
                this.startSlide();
                return;
            }
            this.setAnimation(Chaser.tackleFrames, 0);
            super.timer = 6;
        }
    }
    
    /**
     * stats[2] of at least 100 is required; 125 reads rangeTable[2].
     */
    private final int getDelay() {
        return GameScene.rangeTable[(this.stats[2] - 100) / 10];
    }
    
    private final void setIdleAnim() {
        // Keeper tables apply to rank 0 only outside state 128, and they also turn the keeper to
        // face side.
        if (this.rank != 0 || GameScene.hasState(128)) {
            this.setAnimation(Chaser.idleFrames, 0);
        }
        else {
            super.animId = this.side;
            this.setAnimation((this.side == 0) ? Chaser.homeKeeperIdleFrames : Chaser.awayKeeperIdleFrames, 0);
        }
    }
    
    private final void setWalkAnim() {
        // The step value starts at 64 and gains 16 above stats[2] 140 and again above 200. It
        // gains another 16 without the ball unless already 112. Example: 210 without the ball
        // gives 112, and 150 with it gives 80.
        int n = 64;
        if (this.stats[2] > 140) {
            n += 16;
        }
        if (this.stats[2] > 200) {
            n += 16;
        }
        if (GameScene.ballHolder != this && n != 112) {
            n += 16;
        }
        if (this.rank != 0 || GameScene.hasState(128)) {
            this.setAnimation(Chaser.walkFrames, n);
        }
        else {
            this.setAnimation((this.side == 0) ? Chaser.homeKeeperWalkFrames : Chaser.awayKeeperWalkFrames, n);
        }
        // setAnimation's result is masked so frameIndex stays in 0..7.
        super.frameIndex &= 0x7;
    }
    
    private final void startSlide() {
        super.flags |= 0x20;
        super.frameIndex = 0;
        // animId & 0xB is zero only for facings 0 and 4. A keeper therefore dives only at other
        // facings, and only at a free, moving ball.
        if (this.rank == 0 && GameScene.ballHolder == null && super.world.ball.isMoving() && (super.animId & 0xB) != 0x0) {
            this.setAnimation((this.side == 0) ? Chaser.homeDiveFrames : Chaser.awayDiveFrames, 128);
            super.timer = 3;
            return;
        }
        // The slide step is 80 plus 16 for each of stats[2] above 140, 170 and 200. Example: 180
        // gives 112.
        int n = 80;
        if (this.stats[2] > 140) {
            n += 16;
        }
        if (this.stats[2] > 170) {
            n += 16;
        }
        if (this.stats[2] > 200) {
            n += 16;
        }
        this.setAnimation(Chaser.slideFrames, n);
        super.timer = 4;
    }
    
    private final void applyFrameOffset() {
        super.offX = Chaser.frameOffsets[super.frame << 1];
        super.offY = Chaser.frameOffsets[(super.frame << 1) + 1];
    }
    
    private final void settle() {
        // Under state 128, the facing turns one step per call toward side: up when side is not 0,
        // down for side 0, wrapping through & 7. Cooldown 2 delays the next plan. Side 0 from
        // facing 2 goes to 1, then 0.
        if (GameScene.hasState(128) && super.animId != this.side) {
            if (this.side != 0) {
                ++super.animId;
            }
            else {
                --super.animId;
            }
            super.animId &= 0x7;
            super.cooldown = 2;
        }
        this.setIdleAnim();
        super.frameIndex = 0;
        super.timer = 0;
    }
    
    private final void launchBall() {
        // Waits until the kick sequence reaches index 4 before the ball moves, so the call repeats
        // each update while timer is 1.
        if (super.frameIndex < 4) {
            return;
        }
        super.world.homeSwitchDelay = 0;
        super.world.awaySwitchDelay = 0;
        if (!GameScene.hasState(128)) {
            // Under state 128 the kicker stays the holder.
            GameScene.ballHolder = null;
        }
        super.world.setBallSpeed(this.stats[3]);
        super.world.ball.animId = this.animId;
        // pairTable from entry 128 holds one x,y velocity pair per facing. Facing 3 reads entries
        // 134 and 135.
        super.world.ball.velX = Actor.pairTable[128 + (super.world.ball.animId << 1)];
        super.world.ball.velY = Actor.pairTable[128 + (super.world.ball.animId << 1) + 1];
        super.world.ball.sequence = GameScene.ballKickAnim;
        super.world.ball.frameIndex = 0;
        int n3;
        if (this.hasFlag(8)) {
            // world.powerHitsLeft starts from the team's multiplier plus one. multiplierHome and
            // multiplierAway are not changed here.
            super.world.powerHitsLeft = super.world.multiplierHome;
            super.world.powerHitsLeft++;
            // n3 keeps the input word from before the clear below, so this kick still uses its lob
            // and side bits.
            n3 = MainCanvas.keyState;
            if (GameScene.hasState(1)) {
                // -33 clears bit 0x20 and -13 clears 0x4 and 0x8, so the next kick starts without
                // these inputs.
                MainCanvas.keyState &= -33;
                MainCanvas.keyState &= -13;
            }
        }
        else {
            super.world.powerHitsLeft = super.world.multiplierAway;
            super.world.powerHitsLeft++;
            n3 = MainCanvas.pendingKeys;
            if (GameScene.hasState(2)) {
                MainCanvas.pendingKeys &= -33;
                MainCanvas.pendingKeys &= -13;
            }
        }
        if ((n3 & 0x20) != 0x0) {
            super.world.ball.sequence = GameScene.ballLobAnim;
        }
        // A purely vertical kick can be angled with the left/right bits (velX -4 or 4), and a
        // purely horizontal one with the up/down bits 0x1 and 0x2 (velY -4 or 4).
        if (super.world.ball.velX == 0) {
            if ((n3 & 0x4) != 0x0) {
                super.world.ball.velX = -4;
            }
            else if ((n3 & 0x8) != 0x0) {
                super.world.ball.velX = 4;
            }
        }
        else if (super.world.ball.velY == 0) {
            if ((n3 & 0x1) != 0x0) {
                super.world.ball.velY = -4;
            }
            else if ((n3 & 0x2) != 0x0) {
                super.world.ball.velY = 4;
            }
        }
        super.timer = 0;
    }
    
    /**
     * Takes the ball only when no one is controlled and the ball is free of flag 4. This chaser
     * must lack flags 16, 4 and 128 and have ballDistance of at most 16. A rank-0 chaser taking it
     * from a moving ball off the other side adds to its team's tally.
     */
    private final void tryTakeBall() {
        if (GameScene.ballHolder != null) {
            return;
        }
        if (this.hasFlag(16) || this.hasFlag(4) || this.hasFlag(128)) {
            return;
        }
        if (this.ballDistance > 16) {
            return;
        }
        if (GameScene.hasState(4)) {
            return;
        }
        // A diving keeper (timer 3) deflects the ball through parryBall instead of catching it.
        if (super.timer == 3) {
            this.parryBall();
            return;
        }
        // A ball frame above 2 can only be taken while jumping (flag 2).
        if (super.world.ball.frame > 2 && !this.hasFlag(2)) {
            return;
        }
        // A ball with flag 8 and power hits left knocks down a chaser from a side other than the
        // kicker's, unless effect 9 covers its side.
        if (super.world.ball.hasFlag(8) && super.world.powerHitsLeft != 0 && !this.isSameGroup() && GameScene.lastKicker.side != this.side) {
            this.hitByPowerBall();
            return;
        }
        // The ball sequence follows the catch type. A standing chaser with flag 1 clear meeting a
        // moving ball also plays a trap.
        if (this.hasFlag(2)) {
            super.world.ball.sequence = GameScene.ballJumpAnim;
        }
        else {
            super.world.ball.sequence = GameScene.ballDefaultAnim;
            if (!this.hasFlag(1) && !this.isMoving() && super.world.ball.isMoving()) {
                this.startTrap();
            }
        }
        // Copying frameIndex keeps the ball's sequence in step with the catcher's.
        super.world.ball.frameIndex = super.frameIndex;
        GameScene.ballHolder = this;
        if (super.world.ball.isMoving() && this.side != GameScene.lastKicker.side) {
            if (this.rank == 0) {
                if (this.hasFlag(8)) {
                    ++GameScene.savesHome;
                }
                else {
                    ++GameScene.savesAway;
                }
            }
            final Actor ball = super.world.ball;
            // 0xFFFFFFF7 clears the ball's flag 8 once the other side has taken it.
            ball.flags &= 0xFFFFFFF7;
        }
    }
    
    private final void startTrap() {
        final int posX = super.world.ball.posX;
        final int posY = super.world.ball.posY;
        final int traceFlags;
        // A zero trace, meaning the chaser is on the ball's spot, only clears timer and keeps the
        // current animation.
        if ((traceFlags = super.world.directionBits(super.posX, super.posY, posX, posY)) == 0) {
            super.timer = 0;
            return;
        }
        super.animId = super.world.directionFromBits(traceFlags);
        // Keepers use their side's trap table entry for this facing.
        if (this.rank == 0) {
            this.sequence = ((this.side == 0) ? Chaser.homeKeeperTrapFrames[super.animId] : Chaser.awayKeeperTrapFrames[super.animId]);
        }
        else {
            this.sequence = Chaser.trapFrames[super.animId];
        }
        super.frameIndex = 0;
        super.flags |= 0x1;
        // Flag 1 blocks new plans until the trap sequence's -3 code clears it.
        super.timer = 0;
    }
    
    /**
     * Clears the ball's flag 8 when taking over from the other side. It then launches the ball
     * with a reduced kick in the direction given by parryDirections.
     */
    private final void parryBall() {
        if (super.world.ball.frame > 2) {
            return;
        }
        if (super.world.ball.hasFlag(8) && super.world.powerHitsLeft != 0 && this.side != GameScene.lastKicker.side) {
            this.hitByPowerBall();
            return;
        }
        if (this.side != GameScene.lastKicker.side) {
            if (this.rank == 0) {
                if (this.hasFlag(8)) {
                    ++GameScene.savesHome;
                }
                else {
                    ++GameScene.savesAway;
                }
            }
            final Actor ball = super.world.ball;
            ball.flags &= 0xFFFFFFF7;
        }
        // Index = 0 for side 0 or 8 otherwise, plus animId, so side and facing together choose the
        // deflection.
        final int n = Chaser.parryDirections[((this.side == 0) ? 0 : 8) + super.animId];
        // Roughly three quarters of the kick power. stats[3] 160 gives (80 | 160) >> 1 = 240 >> 1
        // = 120. The OR gives the same result as a sum only when the halves share no bits.
        final int i = (this.stats[3] >> 1 | this.stats[3]) >> 1;
        super.world.setBallSpeed(i);
        super.world.ball.animId = n;
        super.world.ball.sequence = GameScene.ballLobAnim;
        super.world.ball.velX = Actor.pairTable[128 + (super.world.ball.animId << 1)];
        super.world.ball.velY = Actor.pairTable[128 + (super.world.ball.animId << 1) + 1];
        super.world.ball.frameIndex = 0;
    }
    
    /**
     * Damages itself, facing the ball's direction, and takes one off world.powerHitsLeft.
     */
    private final void hitByPowerBall() {
        --super.world.powerHitsLeft;
        super.animId = super.world.ball.animId;
        // damage(this) pits this chaser's own stats[4] against its own stats[5]. With 140 and 130,
        // health drops by 10 and each stat by 5.
        this.damage(this);
        super.frameIndex = 0;
        super.flags |= 0x1;
        super.flags |= 0x10;
        super.timer = 0;
        // Step value 48, the same as a standing tackle.
        this.setAnimation(Chaser.knockedFrames, 48);
    }
    
    private final void waitAfterJump() {
        // Example: waitTime 5 ends the jump at frameIndex 7. Jumping to index 18 for both chaser
        // and held ball moves them to the landing part of their sequences.
        if (this.waitTime + 2 <= super.frameIndex) {
            super.frameIndex = 18;
            if (GameScene.ballHolder == this) {
                super.world.ball.frameIndex = 18;
            }
            super.timer = 0;
            super.flags &= 0xFFFFFFFD;
        }
    }
    
    /**
     * Dive and slide run the same two checks. Timer 5 runs only the end check and timer 6 only the
     * tackle check.
     */
    private final void updateDive() {
        this.checkSlideEnd();
        this.checkTackle();
    }
    
    private final void updateSlide() {
        this.checkSlideEnd();
        this.checkTackle();
    }
    
    private final void checkSlideEnd() {
        // Example: waitTime 6 ends the slide at frameIndex 5 and jumps to index 15.
        if (this.waitTime - 1 <= super.frameIndex) {
            super.frameIndex = 15;
            super.timer = 0;
        }
    }
    
    /**
     * Flag 64 or global state 128 blocks tackles. Flag 8 scans opponent slots 9..17, otherwise
     * 0..8.
     */
    private final void checkTackle() {
        if (this.hasFlag(64) || GameScene.hasState(128)) {
            return;
        }
        this.tackleNearby(this.hasFlag(8) ? 9 : 0);
    }
    
    private final void tackleNearby(final int n) {
        final int n2 = n + 9;
        int n3 = 0;
        for (int i = n; i < n2; ++i, ++n3) {
            final Chaser chaser;
            // Only the first close opponent gets a roll: nearDistances at most 30, flags 16 and 64
            // clear, and no effect-9 cover. Timer 0 ends the tackle whether the roll hits or
            // misses.
            if (!(chaser = super.world.players[i]).hasFlag(64) && !chaser.hasFlag(16) && this.nearDistances[n3] <= 30 && !chaser.isSameGroup()) {
                super.timer = 0;
                final int tackleChance = this.tackleChance(chaser);
                final int n4 = MainCanvas.random.nextInt() & 0xFF;
                if (n4 > tackleChance) {
                    return;
                }
                if (this.hasFlag(8)) {
                    ++GameScene.tacklesHome;
                }
                else {
                    ++GameScene.tacklesAway;
                }
                this.damage(chaser);
                chaser.frameIndex = 0;
                chaser.flags |= 0x1;
                chaser.flags |= 0x10;
                // A victim already diving, sliding or tackling keeps its timer, so that handler
                // still runs under the knock.
                if (chaser.timer != 3 && chaser.timer != 4 && chaser.timer != 6) {
                    chaser.timer = 0;
                }
                // If the tackler is itself knocked, the victim faces the opposite way: facing 1
                // gives 5.
                if (this.hasFlag(16)) {
                    chaser.animId = (super.animId + 4 & 0x7);
                }
                else {
                    chaser.animId = super.animId;
                }
                // A sliding tackle (flag 32) uses step 64 and a standing one 48.
                if (!this.hasFlag(32)) {
                    chaser.setAnimation(Chaser.knockedFrames, 48);
                }
                else {
                    chaser.setAnimation(Chaser.knockedFrames, 64);
                }
                if (chaser != GameScene.ballHolder) {
                    return;
                }
                // A knocked tackler only knocks the ball loose. Otherwise it becomes the holder,
                // and the ball restarts its default sequence.
                if (this.hasFlag(16)) {
                    GameScene.ballHolder = null;
                    return;
                }
                GameScene.ballHolder = this;
                super.world.ball.sequence = GameScene.ballDefaultAnim;
                super.world.ball.frameIndex = 0;
                return;
            }
        }
    }
    
    /**
     * The result is the hit chance out of 256 against a 0..255 roll. Example: stats[0] 150 against
     * stats[1] 140 on rank 0 (140 + 35 = 175) with an offsetTable entry of 15 gives (256 + 150 -
     * 160) >> 1 = 123.
     */
    private final int tackleChance(final Chaser chaser) {
        final int n = this.stats[0];
        int n2 = chaser.stats[1];
        // Keepers defend with a quarter more, capped at 255: 220 becomes 275 and is cut to 255.
        if (chaser.rank == 0 && (n2 += n2 >> 2) > 255) {
            n2 = 255;
        }
        // The facing difference, wrapped to 0..7, indexes offsetTable.
        final int n3 = chaser.animId - super.animId & 0x7;
        int n4 = n2 - GameScene.offsetTable[n3];
        // A sliding tackler lowers the defense by 16, and a jumping victim lowers it by a further
        // 32.
        if (this.hasFlag(32)) {
            n4 -= 16;
        }
        if (chaser.hasFlag(2)) {
            n4 -= 32;
        }
        return 256 + n - n4 >> 1;
    }
    
    public final void damage(final Chaser chaser) {
        int n;
        // Example: attacker stats[4] 140 against defender stats[5] 130 gives (140 + 150 - 130) >>
        // 4 = 10 health. A zero result becomes 1.
        if ((n = this.stats[4] + 150 - chaser.stats[5] >> 4) == 0) {
            n = 1;
        }
        chaser.health -= n;
        if (chaser.health < 0) {
            chaser.health = 0;
        }
        int n2;
        if ((n2 = n >> 1) == 0) {
            n2 = 1;
        }
        // Each stat drops by half the health loss, at least 1, and stops at 100 so the (stat -
        // 100) / 10 lookups stay at index 0 or above.
        int i = this.stats.length;
        while (i-- != 0) {
            chaser.stats[i] -= n2;
            if (chaser.stats[i] < 100) {
                chaser.stats[i] = 100;
            }
        }
        super.world.dropStatItem(chaser);
    }
    
    /**
     * Turns away from the actor: a trace in direction 2 gives facing 6. A zero trace faces side.
     */
    private final void faceTo(final Actor actor) {
        final int traceFlags;
        if ((traceFlags = super.world.directionBits(super.posX, super.posY, actor.posX, actor.posY)) == 0) {
            super.animId = this.side;
        }
        else {
            super.animId = (super.world.directionFromBits(traceFlags) + 4 & 0x7);
        }
        this.setWalkAnim();
        super.timer = 0;
    }
    
    /**
     * Within 4 units on an axis, the chaser snaps onto the target and that axis's bits are
     * cleared, so directionFromBits gets a straight direction. Timer 8 keeps walkToTarget stepping on
     * later updates.
     */
    public final void moveTowardTarget() {
        int traceFlags;
        if ((traceFlags = super.world.directionBits(super.posX, super.posY, this.targetX, this.targetY)) == 0) {
            this.settle();
            return;
        }
        // Example: x 101 with target 103 snaps to 103. 0xFFFFFFF3 drops x bits 0x4 and 0x8, and
        // 0xFFFFFFFC drops y bits 0x1 and 0x2.
        if (Math.abs(this.targetX - super.posX) < 4) {
            super.posX = this.targetX;
            traceFlags &= 0xFFFFFFF3;
        }
        if (Math.abs(this.targetY - super.posY) < 4) {
            super.posY = this.targetY;
            traceFlags &= 0xFFFFFFFC;
        }
        if (super.posX == this.targetX && super.posY == this.targetY) {
            this.settle();
            return;
        }
        super.animId = super.world.directionFromBits(traceFlags);
        this.setWalkAnim();
        super.timer = 8;
    }
    
    private final void walkToTarget() {
        int directionTo;
        // Inside isFar range 32 the chaser re-aims every update with directionTo. Further out it
        // re-aims only at frameIndex 0 and otherwise keeps its walk.
        if (!super.world.isFar(super.posX, super.posY, this.targetX, this.targetY, 32)) {
            directionTo = this.directionTo(this.targetX, this.targetY);
        }
        else {
            if (super.frameIndex != 0) {
                return;
            }
            directionTo = super.world.directionBits(super.posX, super.posY, this.targetX, this.targetY);
        }
        if (directionTo != 0) {
            if (Math.abs(this.targetX - super.posX) < 4) {
                super.posX = this.targetX;
                directionTo &= 0xFFFFFFF3;
            }
            if (Math.abs(this.targetY - super.posY) < 4) {
                super.posY = this.targetY;
                directionTo &= 0xFFFFFFFC;
            }
            if (super.posX != this.targetX || super.posY != this.targetY) {
                super.animId = super.world.directionFromBits(directionTo);
                this.setWalkAnim();
                return;
            }
        }
        // On arrival only the selected chasers keep going. A selected non-keeper follows another
        // holder's predicted spot while state 128 is clear.
        if (this != GameScene.homeSelected && this != GameScene.awaySelected) {
            this.settle();
            return;
        }
        if (this.rank != 0 && GameScene.ballHolder != null && GameScene.ballHolder != this && !GameScene.hasState(128)) {
            this.targetX = this.predictX(GameScene.ballHolder);
            this.targetY = this.predictY(GameScene.ballHolder);
            this.moveTowardTarget();
            return;
        }
        this.settle();
    }
    
    /**
     * Cooldown from speedTable by the stats[6] index. Chasers without flag 8 add awayCooldownBonus
     * unless scene is 1 and global flag 1 is set.
     */
    private final void setCooldown() {
        // Example: stats[6] 100 reads speedTable[0], and 145 reads speedTable[4].
        super.cooldown = GameScene.speedTable[(this.stats[6] - 100) / 10];
        if ((GameScene.scene != 1 || !GameScene.hasState(1)) && !this.hasFlag(8)) {
            super.cooldown += GameScene.awayCooldownBonus;
        }
    }
    
    /**
     * Predicted position: velocity shifted by the levelTable entry, then reflected off the field
     * edge.
     */
    private final int predictX(final Actor actor) {
        // Example: shift 2 with velX 3 adds 12 to x before the edge reflection.
        final int n = GameScene.levelTable[(this.stats[6] - 100) / 10];
        return this.wrapX(actor.posX + (actor.velX << n));
    }
    
    private final int predictY(final Actor actor) {
        final int n = GameScene.levelTable[(this.stats[6] - 100) / 10];
        return this.wrapY(actor.posY + (actor.velY << n));
    }
    
    // Reflects a predicted x back inside the field edges.
    private final int wrapX(int n) {
        // Example: 20 becomes 44 and 620 becomes 596. A value exactly 32 or 608 maps to itself.
        if (n <= 32) {
            n = -n + 64;
        }
        else if (n >= 608) {
            n = -n + 1216;
        }
        return n;
    }
    
    // Reflects a predicted y back inside the field edges.
    private final int wrapY(int n) {
        // Example: 1130 becomes 1110 and 10 becomes 54.
        if (n <= 32) {
            n = -n + 64;
        }
        else if (n >= 1120) {
            n = -n + 2240;
        }
        return n;
    }
    
    /**
     * Returns true only when it issued an action. The scan covers opponent slots with
     * nearDistances at most 30 and flags 16 and 64 clear. If this chaser holds the ball, or the
     * roll fails, faceTo turns it away from that opponent instead.
     */
    private final boolean tryCatchNearby() {
        if (GameScene.hasState(128) || this.hasFlag(64)) {
            return false;
        }
        final int n = this.hasFlag(8) ? 9 : 0;
        final int n2 = n + 9;
        int n3 = 0;
        for (int i = n; i < n2; ++i, ++n3) {
            final Actor actor;
            if (!(actor = super.world.players[i]).hasFlag(64) && !actor.hasFlag(16) && this.nearDistances[n3] <= 30) {
                if (GameScene.ballHolder != this) {
                    final int n4 = MainCanvas.random.nextInt() & 0xFF;
                    // Keepers, and any chaser next to the ball holder, always act. Others need
                    // stats[7] to reach a fresh 0..255 roll.
                    if (this.rank == 0 || GameScene.ballHolder == actor || this.stats[7] >= n4) {
                        // Selected chasers rush the opponent with moveToSprite; all others start a
                        // standing tackle.
                        if (GameScene.homeSelected == this) {
                            this.moveToSprite(actor);
                            return true;
                        }
                        if (GameScene.awaySelected != this) {
                            this.startTackle(actor);
                            return true;
                        }
                        this.moveToSprite(actor);
                        return true;
                    }
                }
                this.faceTo(actor);
                return true;
            }
        }
        Actor actor;
        // With no close opponent, only the rival leader is checked. Within isFar 30 and
        // heuristicDistance 32 of its offset position, the chaser turns away.
        if (!(actor = (this.hasFlag(8) ? GameScene.homeSelected : GameScene.awaySelected)).hasFlag(16) && actor != this) {
            if (super.world.isFar(super.posX, super.posY, actor.posX + actor.offX, actor.posY + actor.offY, 30)) {
                return false;
            }
            if (this.heuristicDistance(actor.posX + actor.offX, actor.posY + actor.offY) > 32) {
                return false;
            }
            this.faceTo(actor);
            return true;
        }
        return false;
    }
    
    /**
     * Faces the actor, or side for a zero trace. Timer 6 then runs checkTackle each update until a
     * contact or the -3 code ends it.
     */
    private final void startTackle(final Actor actor) {
        final int traceFlags;
        if ((traceFlags = super.world.directionBits(super.posX, super.posY, actor.posX, actor.posY)) == 0) {
            super.animId = this.side;
        }
        else {
            super.animId = super.world.directionFromBits(traceFlags);
        }
        super.frameIndex = 0;
        super.flags |= 0x1;
        this.setAnimation(Chaser.tackleFrames, 0);
        super.timer = 6;
    }
    
    private final void moveToSprite(final Actor actor) {
        this.moveToPoint(this.predictX(actor), this.predictY(actor));
    }
    
    /**
     * With a long enough delay and a free, advanced ball, the chaser uses the jumpFrames timer-2
     * move, with the 64..112 speed step taken from stats[2]. Otherwise it runs through startSlide.
     */
    private final void moveToPoint(final int n, final int n2) {
        this.targetX = n;
        this.targetY = n2;
        super.flags |= 0x1;
        this.waitTime = this.getDelay();
        final int traceFlags = super.world.directionBits(super.posX, super.posY, n, n2);
        if (this.waitTime * 6 >= this.ballDistance && GameScene.ballHolder == null && !GameScene.hasState(4) && super.world.ball.frame > 2) {
            int speed;
            if (traceFlags == 0) {
                speed = 0;
            }
            else {
                super.animId = super.world.directionFromBits(traceFlags);
                speed = 64;
                if (this.stats[2] > 140) {
                    speed += 16;
                }
                if (this.stats[2] > 170) {
                    speed += 16;
                }
                if (this.stats[2] > 200) {
                    speed += 16;
                }
            }
            this.setAnimation(Chaser.jumpFrames, speed);
            super.frameIndex = 0;
            super.flags |= 0x2;
            super.timer = 2;
        }
        else {
            if (traceFlags == 0) {
                super.animId = this.side;
            }
            else {
                super.animId = super.world.directionFromBits(traceFlags);
            }
            this.startSlide();
        }
    }
    
    // Looks up a preset position in the corner path table, mirrored for the right half and the far side.
    private final void steerToward(final Chaser chaser, int n, int n2) {
        // Mirroring x at or above 320 to 639 - x, and y to 1151 - y for sides other than 0, lets
        // one table serve all four corners.
        if (n >= 320) {
            n = 640 - n - 1;
        }
        if (this.side != 0) {
            n2 = 1152 - n2 - 1;
        }
        // The table has 9 x,y pairs per row, 32 units per cell, offset by 32. Example: x 100, y
        // 100 gives column 2 (index 4) and row 2 (index 36), so entries 40 and 41. Rank 4 reads
        // posTableB.
        if (n2 < 208) {
            final int n4 = Math.max(0, n - 32) >> 5 << 1;
            final int n5 = (Math.max(0, n2 - 32) >> 5) * 2 * 9;
            final short[] array = (this.rank == 4) ? GameScene.posTableB : GameScene.posTableA;
            final int n6 = n4 + n5;
            int n7 = array[n6];
            int n8 = array[n6 + 1];
            // The table x is unmirrored by the reference chaser's side of the field, not by n.
            if (chaser.posX >= 320) {
                n7 = 640 - n7 - 1;
            }
            if (this.side != 0) {
                n8 = 1152 - n8 - 1;
            }
            this.targetX = this.clampX(n7);
            this.targetY = n8;
            return;
        }
        this.chooseEscape(chaser);
    }
    
    /**
     * Ranks 0 and 1 are returned as they are. Higher ranks are replaced by the first chaser of
     * this chaser's own block, slot 0 with flag 8 and slot 9 otherwise.
     */
    private final Chaser pickNeighbor(final Chaser chaser) {
        if (chaser.rank < 2) {
            return chaser;
        }
        if (this.hasFlag(8)) {
            return super.world.players[0];
        }
        return super.world.players[9];
    }
    
    /**
     * Rank 4 counts as 3 here. When the target leaves the zone in y, setTargetInZone trades that
     * overshoot for an x shift.
     */
    private final void chooseEscape(final Chaser chaser) {
        final int x = chaser.posX + chaser.velX;
        final int n = chaser.posY + chaser.velY;
        // n2 is halfway from the partner's next x to centerX: 200 with centerX 320 gives 260. abs
        // is that shift's size, later spent as extra y when the target stays outside the partner's
        // half.
        final int n2 = this.centerX(x);
        final int abs = Math.abs(n2 - chaser.posX);
        int n3;
        if ((n3 = chaser.rank) == 4) {
            n3 = 3;
        }
        // A partner above this rank keeps its y when it is past centerY toward maxY for side 0,
        // and otherwise is pushed further by abs. An equal or lower rank flips both the test and
        // the push.
        if (n3 > this.rank) {
            if (this.side == 0) {
                if (n > this.centerY) {
                    this.targetX = n2;
                    this.targetY = this.clampY(n);
                }
                else {
                    this.setTargetInZone(n2, abs + n);
                }
            }
            else if (n < this.centerY) {
                this.targetX = n2;
                this.targetY = this.clampY(n);
            }
            else {
                this.setTargetInZone(n2, -abs + n);
            }
        }
        else if (this.side == 0) {
            if (n < this.centerY) {
                this.targetX = n2;
                this.targetY = this.clampY(n);
            }
            else {
                this.setTargetInZone(n2, -abs + n);
            }
        }
        else if (n > this.centerY) {
            this.targetX = n2;
            this.targetY = this.clampY(n);
        }
        else {
            this.setTargetInZone(n2, abs + n);
        }
    }
    
    /**
     * Takes the partner's next x as is. The y is halfway between the partner's next y and either
     * centerY or a zone edge, then clamped.
     */
    private final void chooseSide(final Chaser chaser) {
        final int x = chaser.posX + chaser.velX;
        final int y = chaser.posY + chaser.velY;
        int n2;
        if ((n2 = chaser.rank) == 4) {
            n2 = 3;
        }
        int n3;
        // Example: side 0 with a partner of equal or lower rank at y 700 and centerY 576 gives
        // (700 + 576) >> 1 = 638. A partner at y 500 pairs with minY instead.
        if (n2 <= this.rank) {
            if (this.side == 0) {
                if (y > this.centerY) {
                    n3 = y + this.centerY >> 1;
                }
                else {
                    n3 = y + this.minY >> 1;
                }
            }
            else if (y < this.centerY) {
                n3 = y + this.centerY >> 1;
            }
            else {
                n3 = y + this.maxY >> 1;
            }
        }
        else if (this.side == 0) {
            if (y < this.centerY) {
                n3 = y + this.centerY >> 1;
            }
            else {
                n3 = y + this.maxY >> 1;
            }
        }
        else if (y > this.centerY) {
            n3 = y + this.centerY >> 1;
        }
        else {
            n3 = y + this.minY >> 1;
        }
        this.targetX = x;
        this.targetY = this.clampY(n3);
    }
    
    /**
     * Halfway to the zone center, clamped: 200 with centerX 320 gives 260.
     */
    private final int centerX(final int n) {
        return this.clampX(n + this.centerX >> 1);
    }
    
    // Sets the target, trading a y overshoot past the zone edge for an x shift toward the center.
    private final void setTargetInZone(int x, int n) {
        int n2;
        // Example: minY 600 and y 560 overshoot by 40. An x of 300, below centerX 320, becomes
        // 340, and the target is (340, 600).
        if (n < this.minY) {
            n2 = this.minY;
        }
        else if (n > this.maxY) {
            n2 = this.maxY;
        }
        else {
            this.targetX = x;
            this.targetY = n;
            return;
        }
        n = Math.abs(n - n2);
        if (x > this.centerX) {
            x -= n;
        }
        else {
            x += n;
        }
        this.targetX = this.clampX(x);
        this.targetY = n2;
    }
    
    /**
     * Same opponent scan as tryCatchNearby, but every close opponent can undo part of this
     * update's step.
     */
    private final void updateNeighbors() {
        if (GameScene.hasState(128) || this.hasFlag(64)) {
            return;
        }
        final int n = this.hasFlag(8) ? 9 : 0;
        final int n2 = n + 9;
        int n3 = 0;
        for (int i = n; i < n2; ++i, ++n3) {
            final Chaser chaser;
            if (!(chaser = super.world.players[i]).hasFlag(64) && !chaser.hasFlag(16) && this.nearDistances[n3] <= 30) {
                this.avoidNeighbor(chaser);
            }
        }
    }
    
    private final void avoidNeighbor(final Chaser chaser) {
        // A knocked chaser at frameIndex 18 or later stops and stays at 18.
        if (this.hasFlag(16) && super.frameIndex >= 18) {
            super.velY = 0;
            super.velX = 0;
            super.frameIndex = 18;
        }
        final int traceFlags = super.world.directionBits(super.posX, super.posY, chaser.posX, chaser.posY);
        // A y step toward the neighbor is undone: negative velY with bit 0x1, or positive velY
        // with bit 0x2. x works the same way with bits 0x4 and 0x8.
        if (super.velY != 0) {
            if (super.velY < 0) {
                if ((traceFlags & 0x1) != 0x0) {
                    super.posY -= super.velY;
                }
            }
            else if ((traceFlags & 0x2) != 0x0) {
                super.posY -= super.velY;
            }
        }
        if (super.velX != 0) {
            if (super.velX < 0) {
                if ((traceFlags & 0x4) != 0x0) {
                    super.posX -= super.velX;
                }
            }
            else if ((traceFlags & 0x8) != 0x0) {
                super.posX -= super.velX;
            }
        }
    }
    
    private final void applyPush() {
        if (GameScene.hasState(128) || this.hasFlag(16)) {
            return;
        }
        // Keepers: a y step past minY or maxY is undone. Example: maxY 1100, y 1098, velY 4 gives
        // 1102, which is too far, so y becomes 1094.
        if (this.rank == 0 && super.velY != 0) {
            if (super.velY > 0) {
                if (super.posY + super.velY > this.maxY) {
                    super.posY -= super.velY;
                }
            }
            else if (super.velY < 0 && super.posY + super.velY < this.minY) {
                super.posY -= super.velY;
            }
        }
        // While effect 0 is active the whole step is undone unless this side owns it.
        if (super.world.activeEffect == 0 && super.world.effectOwner.side != this.side) {
            super.posX -= super.velX;
            super.posY -= super.velY;
        }
    }
    
    public final int distanceScore(final Actor actor) {
        // Knocked or jumping chasers score 17. A y gap over 16 is returned as it is; otherwise
        // heuristicDistance from the actor is the score.
        if (this.hasFlag(16) || this.hasFlag(2)) {
            return 17;
        }
        if (Math.abs(super.posY - actor.posY) > 16) {
            return Math.abs(super.posY - actor.posY);
        }
        if (Math.abs(super.posY - actor.posY) > 16) {
            return Math.abs(super.posY - actor.posY);
        }
        return actor.heuristicDistance(super.posX, super.posY);
    }
    
    /**
     * Only true while effect 9 is active, for the side that owns it.
     */
    public final boolean isSameGroup() {
        return super.world.activeEffect == 9 && super.world.effectOwner.side == this.side;
    }
    
    /**
     * Saves stats first so restoreStats can undo the fill. A second fillStats before restoreStats
     * overwrites the saved copy with the filled values.
     */
    public final void fillStats(final int n) {
        System.arraycopy(this.stats, 0, this.savedStats, 0, this.stats.length);
        int length = this.stats.length;
        while (length-- != 0) {
            this.stats[length] = (short) n;
        }
    }
    
    /**
     * Zeroes savedStats after the copy, the state the constructor starts with.
     */
    public final void restoreStats() {
        System.arraycopy(this.savedStats, 0, this.stats, 0, this.stats.length);
        int length = this.stats.length;
        while (length-- != 0) {
            this.savedStats[length] = 0;
        }
    }
    
    /**
     * 100 is the lowest value the (stat - 100) / 10 lookups accept, so getDelay reads
     * rangeTable[0].
     */
    public final void pushAgility() {
        this.savedStats[2] = this.stats[2];
        this.stats[2] = 100;
    }
    
    /**
     * Puts back the stats[2] that pushAgility saved and zeroes the saved slot.
     */
    public final void popAgility() {
        this.stats[2] = this.savedStats[2];
        this.savedStats[2] = 0;
    }
}
