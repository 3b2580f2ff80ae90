/**
 * Field player: positioning AI, movement and ball handling.
 */
public final class Probe extends Sprite
{
    /**
     * Frame sequences for the eight facings. The trailing digit is the facing slot that initSeqs
     * gives each array. runSequenceCommand reads the current sequence as frame numbers, and a
     * negative entry after a frame is a control command.
     */
    public static short[] walk0, walk1, walk2, walk3, walk4, walk5, walk6, walk7;
    public static short[] run0, run1, run2, run3, run4, run5, run6, run7;
    public static short[] turn0, turn1, turn2, turn3, turn4, turn5, turn6, turn7;
    public static short[] stand0, stand1, stand2, stand3, stand4, stand5, stand6, stand7;
    public static short[] kick0, kick1, kick2, kick3, kick4, kick5, kick6, kick7;
    public static short[] tackle0, tackle1, tackle2, tackle3, tackle4, tackle5, tackle6, tackle7;
    public static short[] hold0, hold1, hold2, hold3, hold4, hold5, hold6, hold7;
    /**
     * idleAll fills all eight slots of holdSeqs, so a unit switched to holdSeqs plays this
     * sequence whatever its facing.
     */
    public static short[] idleAll;
    /**
     * Sequence that the -5 command switches to when the unit still has energy left.
     */
    public static short[] restSeq;
    public static short[] spareSeq;
    public static short[] ballIdle;
    public static short[] stumbleC;
    public static short[] shootA;
    /**
     * Single sequences that initSeqs mixes into the per-facing tables below; several of them fill
     * more than one slot of a table.
     */
    public static short[] carryA, carryB, carryC, carryD, carryE;
    public static short[] walkCarry;
    public static short[] stumbleA;
    public static short[] pushA, walkAlt, passA, pushB, stumbleB, passB;
    /**
     * Per-facing tables: entry d is the sequence for facing d, and setSequence receives a whole
     * table. They stay null until initSeqs runs.
     */
    public static short[][] defaultSeqs, runSeqs, turnSeqs, standSeqs,
        kickSeqs, tackleSeqs, holdSeqs, chaseSeqs, chaseLeftSeqs, chaseRightSeqs,
        walkCarrySeqs, standCarrySeqs, walkAltSeqs, passSeqs, idleBallSeqs,
        idleBallSeqsAlt, kickoffSeqs, kickoffSeqsAlt;
    /**
     * Pairs of x,y draw offsets: entries 2*frame and 2*frame+1 are copied into offsetX/offsetY
     * each tick by applySpriteOffset. The array needs two entries for every frame number that a
     * sequence can show.
     */
    public static short[] spriteOffsets;
    /**
     * Ball facings for deflectBall. The first eight entries serve side 0 and the last eight every
     * other side, each indexed by the deflecting unit's facing.
     */
    private static final int[] kickDirs = { 0, 0, 1, 2, 0, 6, 7, 0, 4, 2, 3, 4, 4, 4, 5, 6 };
    /**
     * reset sets this to 1152. tryClaimBall needs it at or below 16. moveToPoint, startAction and
     * completeKick2Target compare it with kickDelay multiples before a tackle. moveTowardNearest,
     * pickDirection and retreatTo pick the unit with the smallest value.
     */
    public int maxRange;
    /**
     * Destination read by startWalk, walkToTarget and beginMove. Several helpers write it even
     * when they return false, and later code may walk to that leftover point.
     */
    public int targetX, targetY;
    /**
     * Attack position from params[4] and params[5]. While global flag 128 is set it is the target
     * unless world.phase is 2.
     */
    public int attackX, attackY;
    /**
     * Midlines of the unit's zone. columnOf and clampInto compare x with centerX, and the y tests
     * pick a half by comparing with centerY.
     */
    public int centerX, centerY;
    /**
     * Inclusive bounds from params[6..9], applied by clampX, clampY and inSafeZone.
     */
    public int minX, maxX, minY, maxY;
    /**
     * Roll in 0..255, redrawn at the start of chaseBall and resetPositionsTick. Halved stats are
     * compared with it, and its bits 4, 8 and 0x40 choose between equal alternatives.
     */
    private int randomThreshold;
    /**
     * Set from kickDelay. waitForBall and checkKickDone compare seqIndex with it to cut the tackle
     * and run sequences short.
     */
    private int kickTicks;
    /**
     * resetStats sets this to 128 and drainStamina lowers it, flooring it at 0. When it is 0, the
     * -5 sequence command retires the unit instead of resting it.
     */
    public int energy;
    /**
     * side is the facing at construction. Most code only asks whether it is 0, and it is the
     * default facing when no direction applies; pickBlockedSide also tests for 4. role selects
     * behaviour, with 0, 1 and values of 3 or more handled specially.
     */
    public int side, role;
    /**
     * Eight-entry stat tables. stats is the working copy that resetStats refills from baseStats,
     * and savedStats backs it up for setAllStats and suspendSpeed. Index 2 drives move speed and
     * kick delay, 3 pass reach, 6 reach and look-ahead, and 7 the rolls for bolder choices.
     */
    public final short[] baseStats = new short[8];
    public final short[] stats = new short[8];
    public final short[] savedStats = new short[8];
    public int idleTicks;
    public int stepBonus;
    public int restBonus;
    /**
     * Entry k pairs with world.units[start + k] of the opposing block of nine. A value of 30 or
     * less counts as contact in tryPickup, tryChaseNearby and avoidNearby.
     */
    public short[] distToPlayers = new short[9];
    /**
     * Start position, captured in the constructor. It is the target while global flag 128 is set
     * and world.phase is 2.
     */
    public int defendX, defendY;

    /**
     * Reads params[4..10] beyond what the Sprite constructor takes. baseStatValues needs at least
     * eight entries, because the copy loop runs over stats.length.
     */
    public Probe(GameScreen2 game, ImageStrip[] strips, int[] params, short[] seqData, short[] baseStatValues)
    {
        super(game, strips, params, seqData);
        attackX = params[4];
        attackY = params[5];
        minX = params[6];
        maxX = params[7];
        minY = params[8];
        maxY = params[9];
        role = params[10];
        for (int i = 0; i < stats.length; i++)
        {
            baseStats[i] = baseStatValues[i];
        }
        for (int i = 0; i < savedStats.length; i++)
        {
            savedStats[i] = 0;
        }
        // side copies the facing held after the Sprite constructor has run, and defendX/defendY
        // keep the start position for later regrouping.
        side = frameIndex;
        defendX = posX;
        defendY = posY;
    }

    public final void reset()
    {
        // Clears the AI state before the Sprite part resets; maxRange starts high, so the
        // tryClaimBall and tackle range checks fail until it is lowered.
        maxRange = 1152;
        targetY = 0;
        targetX = 0;
        randomThreshold = 0;
        kickTicks = 0;
        super.reset();
    }

    /**
     * Must run after every static sequence array has been assigned: the tables keep the array
     * references current at the call, so a later assignment to walk0 does not reach defaultSeqs.
     */
    public static void initSeqs()
    {
        defaultSeqs = new short[][] {
            walk0, walk1, walk2, walk3, walk4, walk5, walk6, walk7
        };
        runSeqs = new short[][] {
            run0, run1, run2, run3, run4, run5, run6, run7
        };
        turnSeqs = new short[][] {
            turn0, turn1, turn2, turn3, turn4, turn5, turn6, turn7
        };
        standSeqs = new short[][] {
            stand0, stand1, stand2, stand3, stand4, stand5, stand6, stand7
        };
        kickSeqs = new short[][] {
            kick0, kick1, kick2, kick3, kick4, kick5, kick6, kick7
        };
        tackleSeqs = new short[][] {
            tackle0, tackle1, tackle2, tackle3, tackle4, tackle5, tackle6, tackle7
        };
        holdSeqs = new short[][] {
            idleAll, idleAll, idleAll, idleAll,
            idleAll, idleAll, idleAll, idleAll
        };
        // chaseSeqs holds hold0..hold7, and faceBall uses it for roles other than 0.
        chaseSeqs = new short[][] {
            hold0, hold1, hold2, hold3, hold4, hold5, hold6, hold7
        };
        // These two tables differ from chaseSeqs only at facings 2 and 6. faceBall picks one for
        // role 0 according to side.
        chaseLeftSeqs = new short[][] {
            ballIdle, ballIdle, hold2, ballIdle, ballIdle, ballIdle, hold6, ballIdle
        };
        chaseRightSeqs = new short[][] {
            shootA, shootA, hold2, shootA, shootA, shootA, hold6, shootA
        };
        walkCarrySeqs = new short[][] {
            walkCarry, walk1, walk2, walk3, walk4, walk5, walk6, walk7
        };
        standCarrySeqs = new short[][] {
            stand0, stand1, carryA, carryA, stumbleA, carryA, carryA, stand7
        };
        walkAltSeqs = new short[][] {
            walk0, walk1, walk2, walk3, walkAlt, walk5, walk6, walk7
        };
        passSeqs = new short[][] {
            passB, passA, passA, stand3, stand4, stand5, passA, passA
        };
        idleBallSeqs = new short[][] {
            run0, carryB, carryB, carryB, run4, carryC, carryC, carryC
        };
        idleBallSeqsAlt = new short[][] {
            run0, carryD, carryD, carryD, run4, carryE, carryE, carryE
        };
        // Only facings 0 and 4 are filled here. A lookup at any other facing yields null.
        kickoffSeqs = new short[][] {
            pushA, null, null, null, stumbleC, null, null, null
        };
        kickoffSeqsAlt = new short[][] {
            pushB, null, null, null, stumbleB, null, null, null
        };
    }

    public final void resetStats()
    {
        // Restores full energy and the original stats, undoing what drainStamina took.
        energy = 128;
        System.arraycopy(baseStats, 0, stats, 0, stats.length);
        idleTicks = 0;
    }

    /**
     * Runs once per tick from decide. It shows the current frame and reacts to a command entry
     * that directly follows it.
     */
    public final void runSequenceCommand()
    {
        // Flag 0x80 freezes the sequence. The -4 command sets it, and nothing in this class clears
        // it.
        if (hasFlag(0x80))
        {
            return;
        }
        // Advances one entry and then peeks at the next, so each sequence must end in a command;
        // otherwise the peek reads past the end of the array.
        frame = sequence[seqIndex];
        seqIndex++;
        // Negative entries in a sequence are control commands
        short cmd = sequence[seqIndex];
        if (cmd == -1)
        {
            seqIndex = 0;
            return;
        }
        // -2 steps back onto the frame just shown, so the next call shows it again and the
        // animation holds on that frame.
        if (cmd == -2)
        {
            seqIndex--;
            return;
        }
        // -5 ends an action: it stops movement, clears flag bits 2, 4, 16 and 32, and sets tick to
        // 0. It also backs up onto the last frame before choosing between retiring and resting.
        if (cmd == -5)
        {
            velY = 0;
            velX = 0;
            seqIndex--;
            flags &= 0xfffffffd;
            flags &= 0xfffffffb;
            flags &= 0xffffffef;
            flags &= 0xffffffdf;
            tick = 0;
            if (energy == 0)
            {
                world.retire(this);
                return;
            }
            // The rest sequence restarts at 0 and bit 1 is cleared, so checkBallAndTeam may plan
            // again for this unit.
            sequence = restSeq;
            seqIndex = 0;
            flags &= 0xfffffffe;
            return;
        }
        // -3 leaves the next decide to run stopAction (tick 9). A unit that is not the active
        // player and has flag 4 set instead resumes startWalk (tick 7) toward its stored target.
        if (cmd == -3)
        {
            tick = 9;
            if (GameScreen2.activePlayer != this && hasFlag(4))
            {
                tick = 7;
            }
            flags &= 0xfffffffe;
            flags &= 0xfffffffd;
            flags &= 0xfffffffb;
            flags &= 0xffffffef;
            flags &= 0xffffffdf;
            return;
        }
        // -4 freezes the sequence through flag 0x80 and rewinds it, so later ticks keep the
        // current frame without reading commands.
        if (cmd == -4)
        {
            flags |= 0x80;
            seqIndex = 0;
            return;
        }
    }

    /**
     * Per-tick driver. A new plan may be chosen first, then the handler for the tick state runs.
     * Afterwards overlapping units are separated, the animation advances, frame offsets are
     * applied and momentum is corrected, in that order.
     */
    public final void decide()
    {
        checkBallAndTeam();
        // turnCooldown is decremented after checkBallAndTeam, which only plans when it reads 0. A
        // cooldown of 3 set while planning drops to 2 at once, so the next two ticks skip planning
        // and the third plans again.
        if (--turnCooldown < 0)
        {
            turnCooldown = 0;
        }
        // The tick states are 1 (wait to release a kick), 2 (tackle), 3 and 4 (run with contact
        // checks), 5 (run end), 6 (turn and intercept), 7 (restart walking), 8 (walk) and 9
        // (stop). Tick 0 runs no handler.
        switch (tick)
        {
            case 1:
            completeKick();
            break;
            case 2:
            waitForBall();
            break;
            case 3:
            followUp();
            break;
            case 4:
            followUpAlt();
            break;
            case 5:
            checkKickDone();
            break;
            case 6:
            tryIntercept();
            break;
            case 7:
            startWalk();
            break;
            case 8:
            walkToTarget();
            break;
            case 9:
            stopAction();
            break;
        }
        avoidNearby();
        runSequenceCommand();
        applySpriteOffset();
        applyMomentum();
    }

    private void checkBallAndTeam()
    {
        // While global flag 128 is set, units ignore the ball and walk to a fixed spot. They only
        // do so when not busy (bit 1) and off cooldown.
        boolean hasActive = GameScreen2.hasFlag(128);
        if (hasActive)
        {
            if (!hasFlag(1) && turnCooldown == 0)
            {
                setPressure();
                if (world.phase == 2)
                {
                    targetX = defendX;
                    targetY = defendY;
                }
                else
                {
                    targetX = attackX;
                    targetY = attackY;
                }
                // A frozen unit (flag 0x80) is moved onto the spot at once, and startWalk then
                // finds it has arrived and stops it.
                if (hasFlag(0x80))
                {
                    posX = targetX;
                    posY = targetY;
                    startWalk();
                    return;
                }
                stepAlong(world.walkSeqA, world.walkSeqB);
                if (!hasFlag(0x40))
                {
                    startWalk();
                    return;
                }
                // Only a unit with flag 0x40 that still targets a point outside the field is moved
                // onto it directly. All three paths finish with startWalk.
                if (!world.inField(targetX, targetY))
                {
                    posX = targetX;
                    posY = targetY;
                }
                startWalk();
            }
            return;
        }
        // The homeKeeper unit first tries to take a free ball, then plans with resetPositionsTick.
        // While global flag 1 is clear, a role 0 unit with subsAllowed plans at once, ignoring the
        // cooldown, and a blocked unit falls back to moveAndRest.
        if (this == GameScreen2.homeKeeper)
        {
            tryClaimBall();
            if (!GameScreen2.hasFlag(1))
            {
                if (GameCanvas.subsAllowed && role == 0)
                {
                    resetPositionsTick();
                    return;
                }
                if (isBlockedAt(world.walkSeqA, world.walkSeqB))
                {
                    moveAndRest();
                    return;
                }
            }
            if (turnCooldown == 0)
            {
                resetPositionsTick();
            }
            return;
        }
        // Same as the homeKeeper branch but keyed on global flag 2 and without the subsAllowed
        // shortcut.
        if (this == GameScreen2.awayKeeper)
        {
            tryClaimBall();
            if (!GameScreen2.hasFlag(2))
            {
                if (isBlockedAt(world.walkSeqA, world.walkSeqB))
                {
                    moveAndRest();
                    return;
                }
            }
            if (turnCooldown == 0)
            {
                resetPositionsTick();
            }
            return;
        }
        // Any other unit plans through chaseBall, and only when off cooldown.
        if (turnCooldown == 0)
        {
            chaseBall();
        }
    }

    /**
     * Off-ball planning for units handled by neither keeper branch. Close contact comes first,
     * role 0 positions by the ball, and a roll decides whether to mark the nearest opponent;
     * otherwise the unit is placed by roles. Each path that plans ends by setting a walk or a
     * kick.
     */
    private void chaseBall()
    {
        if (hasFlag(1))
        {
            return;
        }
        randomThreshold = GameCanvas.random.nextInt() & 0xff;
        setPressure();
        if (tryChaseNearby())
        {
            return;
        }
        if (role == 0)
        {
            completeKickFallback();
            return;
        }
        if (!hasFlag(0x40))
        {
            // With stats[7] = 200 the half is 100, so this passes for 101 of the 256 roll values.
            int half = stats[7] >> 1;
            if (half >= randomThreshold)
            {
                Probe target = findNearestTarget();
                if (target != null)
                {
                    targetX = targetXFor(target);
                    targetY = targetYFor(target);
                    startWalk();
                    return;
                }
            }
        }
        // Picks homeKeeper when flag 8 is set, otherwise awayKeeper. If that unit has flag 16 and
        // shows frame 94, the ball's next position is the target, as long as its y lies inside
        // this unit's band.
        Probe opponent = hasFlag(8) ? GameScreen2.homeKeeper : GameScreen2.awayKeeper;
        if (opponent.hasFlag(16) && opponent.frame == 94)
        {
            int bx = world.ball.posX + world.ball.velX;
            int by = world.ball.posY + world.ball.velY;
            if (by >= minY && by <= maxY)
            {
                targetX = bx;
                targetY = by;
                startWalk();
                return;
            }
        }
        // The picked unit's position one step ahead, used to choose the role-based placement.
        int ox = opponent.posX + opponent.velX;
        int oy = opponent.posY + opponent.velY;
        if (opponent.role >= 3 && role >= 3)
        {
            aimAtPlayerArea(opponent, ox, oy);
            startWalk();
            return;
        }
        if (role == 1)
        {
            aimAtPlayer(pickDefender(opponent));
            startWalk();
            return;
        }
        // When the predicted x lies outside this unit's x band, aimAtPlayer places it sideways.
        // Otherwise aimAtPlayerY keeps the predicted x and only picks a depth.
        if (ox <= minX || ox >= maxX)
        {
            aimAtPlayer(opponent);
        }
        else
        {
            aimAtPlayerY(opponent);
        }
        startWalk();
    }

    private void moveAndRest()
    {
        // The cooldown is set to 1 even when busy. decide drops it to 0 in the same tick, so
        // planning resumes on the next tick.
        turnCooldown = 1;
        if (hasFlag(1))
        {
            return;
        }
        tick = 0;
        startAction();
    }

    /**
     * Planning for the homeKeeper and awayKeeper units. Without the ball they close in on the ball
     * or a free unit. The active player instead reads the threat directions and chooses whether to
     * kick, walk into space or pass.
     */
    private void resetPositionsTick()
    {
        if (hasFlag(1))
        {
            return;
        }
        randomThreshold = GameCanvas.random.nextInt() & 0xff;
        setPressure();
        // The && means the active player skips the close-contact check here and keeps the
        // ball-carrier logic below.
        if (GameScreen2.activePlayer != this && tryChaseNearby())
        {
            return;
        }
        // Unlike chaseBall, flag 8 selects awayKeeper here.
        Probe opponent = hasFlag(8) ? GameScreen2.awayKeeper : GameScreen2.homeKeeper;
        Sprite target = opponent;
        if (GameScreen2.activePlayer != this)
        {
            if (role == 0)
            {
                completeKick2Target();
                return;
            }
            // When blocked, the target is a free unit found by world.nearestFree. That unit is
            // dropped when the ball lies farther than maxRange from the current target. The
            // opponent unit, or finally the ball, replaces it.
            if (isBlockedAt(world.walkSeqA, world.walkSeqB))
            {
                Sprite alt = world.nearestFree(this);
                if (alt != null)
                {
                    int dist = world.ball.distanceTo(targetX, targetY);
                    if (dist > maxRange)
                    {
                        alt = null;
                    }
                    else
                    {
                        target = alt;
                    }
                }
                if (alt == null && opponent != GameScreen2.activePlayer && !GameScreen2.hasFlag(4))
                {
                    if (opponent.hasFlag(16) || (stats[7] >> 1) < randomThreshold || maxRange <= opponent.maxRange)
                    {
                        target = world.ball;
                    }
                }
                // The same roll test chooses between moveTo, which may start a tackle or run, and
                // a plain walk to the predicted spot.
                if ((stats[7] >> 1) >= randomThreshold)
                {
                    moveTo(target);
                }
                else
                {
                    targetX = targetXFor(target);
                    targetY = targetYFor(target);
                    startWalk();
                }
            }
            else
            {
                targetX = targetXFor(world.ball);
                targetY = targetYFor(world.ball);
                startWalk();
            }
            return;
        }
        // pickDirection merges the directions toward the opponent and the nearest other threat,
        // and also stores them in world.ballDirBits for the helpers below.
        int dirNow = pickDirection(opponent);
        if (role == 0)
        {
            moveTowardNearest(dirNow);
            return;
        }
        // pickBlockedSide may already have started a kick. When it returns false it can still
        // leave targetX/targetY set, and the startWalk below walks to that point.
        if (pickBlockedSide(dirNow))
        {
            return;
        }
        if (opponent.hasFlag(16) || opponent.maxRange >= 64)
        {
            // stats[6] is halved for roles above 2, so those roles pass this roll less often and
            // more often fall through to retreating or passing.
            int reach = stats[6];
            if (role > 2)
            {
                reach >>= 1;
            }
            if (reach >= randomThreshold && world.nearestFree(this) != null)
            {
                startWalk();
                return;
            }
            // The test for being in the home half of the zone: for side 0 that means posY at or
            // below centerY, for other sides at or above it.
            if ((side == 0 && posY <= centerY) || (side != 0 && posY >= centerY))
            {
                if (role >= 3)
                {
                    retreatTo(opponent);
                    return;
                }
                moveTowardNearest(dirNow);
                return;
            }
            // Moves the target depth halfway toward the unit's own edge. For side 0 with posY 600
            // and minY 100 this gives 350. Bit 8 of the roll picks the order in which the x
            // candidates are tried.
            targetY = side == 0 ? ((posY + minY) >> 1) : ((posY + maxY) >> 1);
            if ((randomThreshold & 8) != 0)
            {
                // pickSafeTarget returns its last candidate even when that one also matches, so
                // the match is tested again. When every candidate matches the threats, the code
                // falls through to retreating or passing.
                if (!GameScreen2.halfMatches(dirNow, pickSafeTarget(dirNow)))
                {
                    startWalk();
                    return;
                }
            }
            else if (!GameScreen2.halfMatches(dirNow, pickSafeTargetAlt(dirNow)))
            {
                startWalk();
                return;
            }
        }
        if (role >= 3)
        {
            retreatTo(opponent);
            return;
        }
        moveTowardNearest(dirNow);
    }

    /**
     * Returns true after starting a kick (clearHold or holdPosition) toward one of a few fixed
     * field points. The points are tried in order: a side opening while the team's hold state is
     * not 2, then a corner, then the two points of tryBoundTarget, which needs the roll to pass.
     */
    private boolean pickBlockedSide(int dir)
    {
        int state = hasFlag(8) ? world.homeHold : world.awayHold;
        if (state != 2)
        {
            boolean door = false;
            // Two opening zones: x from 0x240 to 0x250 with y outside 0x200..0x240, or x from 0x30
            // to 0x40 with y outside 0x240..0x280. In both cases the unit kicks straight along y
            // to 0x240.
            if (posX > 0x40)
            {
                if (posX >= 0x240 && posX <= 0x250 && (posY > 0x240 || posY < 0x200))
                {
                    door = true;
                }
            }
            else if (posX >= 0x30 && (posY > 0x280 || posY < 0x240))
            {
                door = true;
            }
            if (door)
            {
                targetX = posX;
                targetY = 0x240;
                int bits = GameScreen2.directionBits(posX, posY, targetX, targetY);
                // Ball flag 8 skips the threat test. Otherwise the kick only goes ahead when its
                // direction does not share half of the threat bits.
                if (world.ball.hasFlag(8) || !GameScreen2.halfMatches(dir, bits))
                {
                    clearHold();
                    return true;
                }
            }
        }
        boolean corner = false;
        // Units left of 0xd5 aim at (0x20, 0x1d0) and units right of 0x1aa at (0x260, 0x2b0).
        // Units in between skip the corner check.
        if (posX < 0xd5)
        {
            targetX = 0x20;
            targetY = 0x1d0;
            corner = true;
        }
        else if (posX > 0x1aa)
        {
            targetX = 0x260;
            targetY = 0x2b0;
            corner = true;
        }
        if (corner)
        {
            int bits = GameScreen2.directionBits(posX, posY, targetX, targetY);
            if (world.ball.hasFlag(8) || !GameScreen2.halfMatches(dir, bits))
            {
                int heading = GameScreen2.directionFromBits(bits);
                // Only headings 1 or 7 for side 0, and 3 or 5 for side 4, lead to a held kick.
                // Other sides and headings go on to the checks below.
                if (side == 0 && (heading == 1 || heading == 7))
                {
                    holdPosition();
                    return true;
                }
                if (side == 4 && (heading == 3 || heading == 5))
                {
                    holdPosition();
                    return true;
                }
            }
        }
        if (world.ball.hasFlag(8))
        {
            return false;
        }
        if ((stats[7] >> 1) < randomThreshold)
        {
            return false;
        }
        if (tryBoundTarget(20, 880, dir))
        {
            return true;
        }
        if (tryBoundTarget(620, 272, dir))
        {
            return true;
        }
        return false;
    }

    /**
     * Kicks toward the fixed point (tx, ty) unless directionBitsWithin reports it within 106, the
     * direction overlaps the threats, or the heading is 0 or 4. The target is written before the
     * last two checks, so it stays set when false is returned.
     */
    private boolean tryBoundTarget(int tx, int ty, int dir)
    {
        if (GameScreen2.directionBitsWithin(posX, posY, tx, ty, 106))
        {
            return false;
        }
        targetX = tx;
        targetY = ty;
        int bits = GameScreen2.directionBits(posX, posY, tx, ty);
        if (GameScreen2.halfMatches(dir, bits))
        {
            return false;
        }
        int heading = GameScreen2.directionFromBits(bits);
        if (heading == 0 || heading == 4)
        {
            return false;
        }
        clearHold();
        return true;
    }

    /**
     * Tries x positions at the current targetY: the snapped own x, halfway to minX, then halfway
     * to maxX. The same is repeated with targetY halfway to centerY, then halfway to the far edge.
     * The first direction not sharing half of dir is returned. targetX/targetY end at the
     * candidate whose bits are returned, so the caller can walk there directly.
     */
    private int pickSafeTarget(int dir)
    {
        int c0 = candidateA();
        if (!GameScreen2.halfMatches(dir, c0))
        {
            return c0;
        }
        int c1 = candidateB();
        if (!GameScreen2.halfMatches(dir, c1))
        {
            return c1;
        }
        int c2 = candidateC();
        if (!GameScreen2.halfMatches(dir, c2))
        {
            return c2;
        }
        targetY = (posY + centerY) >> 1;
        int c3 = candidateB();
        if (!GameScreen2.halfMatches(dir, c3))
        {
            return c3;
        }
        int c4 = candidateC();
        if (!GameScreen2.halfMatches(dir, c4))
        {
            return c4;
        }
        targetY = (posY + (side == 0 ? maxY : minY)) >> 1;
        int c5 = candidateB();
        if (!GameScreen2.halfMatches(dir, c5))
        {
            return c5;
        }
        return candidateC();
    }

    /**
     * Same search as pickSafeTarget, but the halfway-to-maxX candidate is tried before the
     * halfway-to-minX one.
     */
    private int pickSafeTargetAlt(int dir)
    {
        int c0 = candidateA();
        if (!GameScreen2.halfMatches(dir, c0))
        {
            return c0;
        }
        int c1 = candidateC();
        if (!GameScreen2.halfMatches(dir, c1))
        {
            return c1;
        }
        int c2 = candidateB();
        if (!GameScreen2.halfMatches(dir, c2))
        {
            return c2;
        }
        targetY = (posY + centerY) >> 1;
        int c3 = candidateC();
        if (!GameScreen2.halfMatches(dir, c3))
        {
            return c3;
        }
        int c4 = candidateB();
        if (!GameScreen2.halfMatches(dir, c4))
        {
            return c4;
        }
        targetY = (posY + (side == 0 ? maxY : minY)) >> 1;
        int c5 = candidateC();
        if (!GameScreen2.halfMatches(dir, c5))
        {
            return c5;
        }
        return candidateB();
    }

    /**
     * Snaps x near the sides to fixed columns: with posX 0x50, cx is at or below 0x60, so dx
     * becomes 0x38 and is then clamped into minX..maxX. Between 0x60 and 0x220 the clamped own x
     * is kept.
     */
    private int candidateA()
    {
        int cx = clampX(posX);
        int dx;
        if (cx <= 0x60)
        {
            dx = 0x38;
        }
        else if (cx >= 0x220)
        {
            dx = 0x248;
        }
        else
        {
            dx = cx;
        }
        dx = clampX(dx);
        targetX = dx;
        return GameScreen2.directionBits(posX, posY, targetX, targetY);
    }

    private int candidateB()
    {
        int mid = (posX + minX) >> 1;
        targetX = mid;
        return GameScreen2.directionBits(posX, posY, targetX, targetY);
    }

    private int candidateC()
    {
        int mid = (posX + maxX) >> 1;
        targetX = mid;
        return GameScreen2.directionBits(posX, posY, targetX, targetY);
    }

    private int clampX(int x)
    {
        if (x < minX)
        {
            return minX;
        }
        if (x > maxX)
        {
            return maxX;
        }
        return x;
    }

    private int clampY(int y)
    {
        if (y < minY)
        {
            return minY;
        }
        if (y > maxY)
        {
            return maxY;
        }
        return y;
    }

    /**
     * Passes to the nearest free team mate whose direction does not overlap the threat bits,
     * preferring mates of a higher role. With no such mate, fallbackTarget decides instead.
     */
    private void moveTowardNearest(int dir)
    {
        if (world.ball.hasFlag(8))
        {
            dir = 0;
        }
        // bestRange starts at the reach and shrinks to each accepted maxRange, so the closest qualifying
        // team mate wins.
        int bestRange = reachDistance();
        // Role 0 starts at level 2 and other roles at role + 1. start selects this unit's own
        // block of nine.
        int lvl = role == 0 ? 2 : role + 1;
        int start = hasFlag(8) ? 0 : 9;
        int end = start + 9;
        Probe nearest = null;
        // Lower the required role step by step until a free team mate is found
        do
        {
            for (int i = start; i < end; i++)
            {
                Probe other = world.units[i];
                if (lvl <= other.role && !other.hasFlag(16) && other != this && !isBlocked(other, dir) && bestRange >= other.maxRange)
                {
                    nearest = world.units[i];
                    bestRange = other.maxRange;
                }
            }
        }
        while (nearest == null && lvl >= role && --lvl != 0);
        if (nearest == null)
        {
            fallbackTarget();
            return;
        }
        targetX = targetXFor(nearest);
        targetY = targetYFor(nearest);
        // A role 0 passer holds the kick unless the receiver has role 1.
        if (role == 0 && nearest.role != 1)
        {
            holdPosition();
            return;
        }
        // Doubled stats[3] is the reach of an unheld kick. With stats[3] = 150 and a receiver
        // maxRange of 250, 300 covers it and the hold bit is cleared; otherwise the kick is held.
        if ((stats[3] << 1) >= nearest.maxRange)
        {
            clearHold();
            return;
        }
        holdPosition();
    }

    /**
     * Kicks toward the goal point from computeGoalX and computeGoalY. When that direction differs
     * from the stored threat bits, the kick is held unless global flag 1 is set and the chosen
     * keeper's maxRange is 40 or less. Otherwise the ball goes toward a sideline.
     */
    private void fallbackTarget()
    {
        targetX = computeGoalX();
        targetY = computeGoalY();
        int bits = GameScreen2.directionBits(posX, posY, targetX, targetY);
        if (bits != (world.ballDirBits & 0xffff))
        {
            if (!GameScreen2.hasFlag(1))
            {
                holdPosition();
                return;
            }
            Probe opponent = hasFlag(8) ? GameScreen2.awayKeeper : GameScreen2.homeKeeper;
            if (opponent.maxRange > 40)
            {
                holdPosition();
                return;
            }
        }
        // Bit 4 of the roll picks the sideline, and y moves by the x gap toward the unit's side.
        // With posX 0x100 aiming at 0x260 the gap is 352, so side 0 at posY 700 aims at y 348.
        targetX = (randomThreshold & 4) == 0 ? 0x260 : 0x20;
        int dx = Math.abs(targetX - posX);
        targetY = posY + (side == 0 ? -dx : dx);
        holdPosition();
    }

    /**
     * Passing choice for units of role 3 or more. It may kick toward the goal point, walk to a
     * table position, or pass to the nearest free mate of role 3 or more, then of role 2 or more,
     * within reach.
     */
    private void retreatTo(Probe opponent)
    {
        if (world.ball.hasFlag(8))
        {
            fallbackSafe();
            return;
        }
        int bits = world.ballDirBits;
        int goalX = computeGoalX();
        int goalY = computeGoalY();
        int dir = GameScreen2.directionBits(posX, posY, goalX, goalY);
        // A goal direction that differs from the threats and has bit 1 or 2 set sends the ball
        // toward the goal point at once.
        if (dir != (bits & 0xffff))
        {
            if ((dir & 1) != 0 || (dir & 2) != 0)
            {
                fallbackSafe();
                return;
            }
        }
        if (opponent.hasFlag(16) || opponent.maxRange >= 64)
        {
            // Looks up a table position for this unit's own spot and walks there when its
            // direction is nonzero and does not overlap the threats.
            aimAtPlayerArea(this, posX, posY);
            int nb = GameScreen2.directionBits(posX, posY, targetX, targetY);
            if (nb != 0 && !GameScreen2.halfMatches(bits, nb))
            {
                startWalk();
                return;
            }
        }
        Probe candidate = null;
        int fdist = reachDistance();
        int start = hasFlag(8) ? 0 : 9;
        int end = start + 9;
        for (int i = start; i < end; i++)
        {
            Probe other = world.units[i];
            if (3 <= other.role && !other.hasFlag(16) && other != this)
            {
                if (!isBlocked(other, bits) && fdist >= other.maxRange)
                {
                    fdist = other.maxRange;
                    candidate = world.units[i];
                }
            }
        }
        // The second scan starts from the same fdist as the first, because the first found nobody
        // and never lowered it.
        if (candidate == null)
        {
            for (int i = start; i < end; i++)
            {
                Probe other = world.units[i];
                if (2 <= other.role && !other.hasFlag(16) && other != this)
                {
                    if (!isBlocked(other, bits) && fdist >= other.maxRange)
                    {
                        fdist = other.maxRange;
                        candidate = world.units[i];
                    }
                }
            }
            if (candidate == null)
            {
                fallbackSafe();
                return;
            }
        }
        targetX = targetXFor(candidate);
        targetY = targetYFor(candidate);
        if ((stats[3] << 1) >= candidate.maxRange)
        {
            clearHold();
            return;
        }
        holdPosition();
    }

    /**
     * Kicks toward the goal point. The kick is unheld when the point lies within twice stats[3];
     * farther points get a held kick.
     */
    private void fallbackSafe()
    {
        targetX = computeGoalX();
        targetY = computeGoalY();
        int dist = distanceTo(targetX, targetY);
        if (dist > (stats[3] << 1))
        {
            holdPosition();
            return;
        }
        clearHold();
    }

    /**
     * Clearing bit 0x20 in the team flags makes completeKick give the ball dribbleSeq.
     * holdPosition sets the bit, and the ball gets carrySeq.
     */
    private void clearHold()
    {
        if (hasFlag(8))
        {
            GameCanvas.homeFlags &= 0xffffffdf;
        }
        else
        {
            GameCanvas.awayFlags &= 0xffffffdf;
        }
        beginMove();
    }

    private void holdPosition()
    {
        if (hasFlag(8))
        {
            GameCanvas.homeFlags |= 0x20;
        }
        else
        {
            GameCanvas.awayFlags |= 0x20;
        }
        beginMove();
    }

    /**
     * Faces the target, or the side facing when standing on it, and starts the kick sequence. It
     * marks the unit busy (bits 1 and 4) and records it as lastTouch. Tick 1 makes completeKick
     * release the ball once seqIndex reaches 4.
     */
    private void beginMove()
    {
        int bits = GameScreen2.directionBits(posX, posY, targetX, targetY);
        frameIndex = bits == 0 ? side : GameScreen2.directionFromBits(bits);
        seqIndex = 0;
        setSequence(kickSeqs, 0);
        flags |= 1;
        flags |= 4;
        tick = 1;
        GameScreen2.lastTouch = this;
    }

    /**
     * True when the direction to the other unit's predicted position shares half of bits with the
     * given direction.
     */
    private boolean isBlocked(Probe other, int bits)
    {
        int cx = targetXFor(other);
        int cy = targetYFor(other);
        return GameScreen2.halfMatches(bits, GameScreen2.directionBits(posX, posY, cx, cy));
    }

    /**
     * Returns an x near 0x140 on the far side of the unit, writing the matching sideways bit into
     * the team flags: 4 when the goal x is left of the unit, 8 when right. With posX 0x100 the
     * result is 0x150 and bit 8 is set. A failed stats[6] roll clears both bits, which
     * completeKick reads to nudge a straight kick sideways.
     */
    private int computeGoalX()
    {
        int flagsNow = hasFlag(8) ? GameCanvas.homeFlags : GameCanvas.awayFlags;
        int gx = 0x140;
        // gflags starts from the stored team flags, so a bit set by an earlier call stays unless
        // the roll clears both.
        int gflags = flagsNow;
        if (0x140 < posX)
        {
            gx -= 16;
            gflags |= 4;
        }
        else if (0x140 > posX)
        {
            gx += 16;
            gflags |= 8;
        }
        else
        {
            if ((randomThreshold & 0x40) == 0)
            {
                gx = 0x110;
                gflags |= 4;
            }
            else
            {
                gx = 0x170;
                gflags |= 8;
            }
        }
        if ((stats[6] >> 1) <= randomThreshold)
        {
            gflags &= 0xfffffff3;
        }
        if (hasFlag(8))
        {
            GameCanvas.homeFlags = gflags;
        }
        else
        {
            GameCanvas.awayFlags = gflags;
        }
        return gx;
    }

    private int computeGoalY()
    {
        return side != 0 ? 0x480 : 0;
    }

    /**
     * Builds the threat direction bits: toward the given unit unless it has flag 16, plus toward
     * the opposing unit with the smallest maxRange below reach. The strict < keeps the first of
     * equal values. The result is stored in world.ballDirBits and returned.
     */
    private int pickDirection(Probe other)
    {
        int bits = 0;
        if (!other.hasFlag(16))
        {
            int c1 = targetXFor(other);
            int d1 = targetYFor(other);
            bits = GameScreen2.directionBits(posX, posY, c1, d1);
        }
        int merged = GameScreen2.directionBitsOf(bits);
        int ff = reachDistance();
        Probe pick = null;
        int start = hasFlag(8) ? 9 : 0;
        int end = start + 9;
        for (int i = start; i < end; i++)
        {
            Probe cand = world.units[i];
            if (cand.maxRange < ff && cand != other && !cand.hasFlag(16))
            {
                pick = world.units[i];
                ff = cand.maxRange;
            }
        }
        if (pick != null)
        {
            int c1 = targetXFor(pick);
            int d1 = targetYFor(pick);
            merged |= GameScreen2.directionBits(posX, posY, c1, d1);
        }
        int result = GameScreen2.directionBitsOf(merged);
        world.ballDirBits = result;
        return result;
    }

    /**
     * Returns the opposing unit nearest by distToPlayers whose predicted spot lies in this unit's
     * bounds. Units with flag 16 or 0x40 are skipped. Only units within reachDistance count, and
     * <= lets a later tie replace an earlier one; the result is null when none qualifies.
     */
    private Probe findNearestTarget()
    {
        int start = hasFlag(8) ? 9 : 0;
        int end = start + 9;
        int ff = reachDistance();
        Probe pick = null;
        for (int i = start, k = 0; i < end; i++, k++)
        {
            Probe other = world.units[i];
            if (!other.hasFlag(16) && !other.hasFlag(0x40) && inSafeZone(targetXFor(other), targetYFor(other)) && distToPlayers[k] <= ff)
            {
                pick = world.units[i];
                ff = distToPlayers[k];
            }
        }
        return pick;
    }

    private boolean inSafeZone(int x, int y)
    {
        if (x < minX) return false;
        if (x > maxX) return false;
        if (y < minY) return false;
        if (y > maxY) return false;
        return true;
    }

    private int reachDistance()
    {
        return stats[6] << 1;
    }

    /**
     * Placement for a role 0 unit that does not hold the ball. Against an opponent carrier or a
     * loose ball it may first tackle or step onto the ball. Otherwise it stands on a line between
     * the predicted ball and y farY, biased by where the target faces.
     */
    private void completeKick2Target()
    {
        Sprite target;
        boolean sameSide = false;
        if (GameScreen2.activePlayer == null)
        {
            target = world.ball;
        }
        else
        {
            target = GameScreen2.activePlayer;
            if (GameScreen2.activePlayer.side == side)
            {
                sameSide = true;
            }
        }
        if (!sameSide)
        {
            if (!hasFlag(64))
            {
                kickTicks = kickDelay();
            }
            // With kickTicks 4 this needs maxRange at or below 32; flag 64 skips both the refresh
            // and the tackle attempt.
            if (!hasFlag(64) && (kickTicks << 3) >= maxRange)
            {
                int b1 = computeSpeedShift(target);
                moveToPoint(target.posX + (target.velX << b1), target.posY + (target.velY << b1));
                return;
            }
            if (!target.isMoving() && (stats[7] >> 1) >= randomThreshold)
            {
                targetX = clampX(target.posX);
                targetY = clampY(target.posY);
                startWalk();
                return;
            }
        }
        int b1 = computeSpeedShift(target);
        int px = target.posX + (target.velX << b1);
        int py = target.posY + (target.velY << b1);
        int h1 = farY();
        // Predicted x left of 0x110: px1 adds the y gap to farY. It is set to 0x140 when above
        // 0x170 and raised to 0x110 when at or below 0x110. For px 0x100, py 0x400 and h1 0x460
        // the gap is 96, so px1 is 0x160 and targetX is 0x130 before clamping.
        if (px < 0x110)
        {
            int px1 = offsetForward(px, py, h1);
            if (px1 > 0x170)
            {
                px1 = 0x140;
            }
            else if (px1 <= 0x110)
            {
                px1 = 0x110;
            }
            // + binds tighter than >>, so px + px1 >> 1 is the midpoint, and ((px + px1 >> 1) +
            // px) >> 1 weights px three to one.
            targetX = clampX((px + px1) >> 1);
            targetY = clampY((py + h1) >> 1);
            startWalk();
            return;
        }
        if (px > 0x170)
        {
            int px2 = offsetBack(px, py, h1);
            if (px2 < 0x110)
            {
                px2 = 0x140;
            }
            else if (px2 >= 0x170)
            {
                px2 = 0x170;
            }
            targetX = clampX((px + px2) >> 1);
            targetY = clampY((py + h1) >> 1);
            startWalk();
            return;
        }
        // Once the target is back from the far end (py under 1024 for side 0, above 128
        // otherwise), the unit keeps the predicted x and splits the y distance.
        if ((side == 0 && py < 1024) || (side != 0 && py > 128))
        {
            targetX = clampX(px);
            targetY = clampY((py + h1) >> 1);
            startWalk();
            return;
        }
        // The target's facing chooses whether the unit shifts toward px1 or px2. tick 1 means the
        // target unit is in the state where completeKick releases the ball; the ball itself is
        // treated the same way.
        if ((side == 0 && target.frameIndex == 3) || (side != 0 && target.frameIndex == 1))
        {
            int px1 = offsetForward(px, py, h1);
            if (px1 <= 0x170)
            {
                if (target != world.ball && target.tick != 1)
                {
                    targetX = clampX(((px + px1 >> 1) + px) >> 1);
                }
                else
                {
                    targetX = clampX(px + px1 >> 1);
                }
            }
            else
            {
                int px2 = offsetBack(px, py, h1);
                if (px2 >= 0x110)
                {
                    targetX = clampX(((px + px2 >> 1) + px) >> 1);
                }
                else
                {
                    targetX = clampX(px);
                }
            }
            targetY = clampY((py + h1) >> 1);
            startWalk();
            return;
        }
        if ((side == 0 && target.frameIndex == 5) || (side != 0 && target.frameIndex == 7))
        {
            int px2 = offsetBack(px, py, h1);
            if (px2 >= 0x110)
            {
                if (target != world.ball && target.tick != 1)
                {
                    targetX = clampX(((px + px2 >> 1) + px) >> 1);
                }
                else
                {
                    targetX = clampX(px + px2 >> 1);
                }
            }
            else
            {
                int px1 = offsetForward(px, py, h1);
                if (px1 <= 0x170)
                {
                    targetX = clampX(((px + px1 >> 1) + px) >> 1);
                }
                else
                {
                    targetX = clampX(px);
                }
            }
            targetY = clampY((py + h1) >> 1);
            startWalk();
            return;
        }
        if (((side == 0 && target.frameIndex == 4) || (side != 0 && target.frameIndex == 0)) && (target == world.ball || target.tick == 1))
        {
            targetX = clampX(px);
            targetY = clampY((py + h1) >> 1);
            startWalk();
            return;
        }
        int px2 = offsetBack(px, py, h1);
        if (px2 >= 0x110)
        {
            int px1 = offsetForward(px, py, h1);
            if (px1 > 0x160)
            {
                int px3 = offsetBack(px, py, h1);
                targetX = clampX(((px + px3 >> 1) + px) >> 1);
            }
            else
            {
                targetX = clampX(px);
            }
        }
        else
        {
            int px1 = offsetForward(px, py, h1);
            if (px1 <= 0x170)
            {
                targetX = clampX(((px + px1 >> 1) + px) >> 1);
            }
            else
            {
                targetX = clampX(px);
            }
        }
        targetY = clampY((py + h1) >> 1);
        startWalk();
    }

    /**
     * Like completeKick2Target, but with targetY fixed at goalEdge, limits of 0x100, 0x120, 0x160
     * and 0x180, and plain midpoints. chaseBall uses it for role 0 with no tackle attempt.
     */
    private void completeKickFallback()
    {
        Sprite target = GameScreen2.activePlayer == null ? world.ball : GameScreen2.activePlayer;
        int b1 = computeSpeedShift(target);
        int px1 = target.posX + (target.velX << b1);
        int py1 = target.posY + (target.velY << b1);
        int g1 = goalEdge();
        if (px1 < 0x110)
        {
            int px1a = offsetForward(px1, py1, g1);
            if (px1a > 0x160)
            {
                px1a = 0x140;
            }
            else if (px1a <= 0x100)
            {
                px1a = 0x100;
            }
            targetX = clampX(px1a);
            targetY = g1;
            startWalk();
            return;
        }
        if (px1 > 0x170)
        {
            int px2a = offsetBack(px1, py1, g1);
            if (px2a < 0x120)
            {
                px2a = 0x140;
            }
            else if (px2a >= 0x180)
            {
                px2a = 0x180;
            }
            targetX = clampX(px2a);
            targetY = g1;
            startWalk();
            return;
        }
        if ((side == 0 && py1 < 1024) || (side != 0 && py1 > 128))
        {
            targetX = clampX(px1);
            targetY = g1;
            startWalk();
            return;
        }
        if ((side == 0 && target.frameIndex == 3) || (side != 0 && target.frameIndex == 1))
        {
            int px1a = offsetForward(px1, py1, g1);
            if (px1a <= 0x160)
            {
                if (target != world.ball && target.tick != 1)
                {
                    targetX = clampX(px1a + px1 >> 1);
                }
                else
                {
                    targetX = clampX(px1a);
                }
            }
            else
            {
                int px2a = offsetBack(px1, py1, g1);
                if (px2a >= 0x120)
                {
                    targetX = clampX(px2a + px1 >> 1);
                }
                else
                {
                    targetX = clampX(px1);
                }
            }
            targetY = g1;
            startWalk();
            return;
        }
        if ((side == 0 && target.frameIndex == 5) || (side != 0 && target.frameIndex == 7))
        {
            int px2a = offsetBack(px1, py1, g1);
            if (px2a >= 0x120)
            {
                if (target != world.ball && target.tick != 1)
                {
                    targetX = clampX(px2a + px1 >> 1);
                }
                else
                {
                    targetX = clampX(px2a);
                }
            }
            else
            {
                int px1a = offsetForward(px1, py1, g1);
                if (px1a <= 0x160)
                {
                    targetX = clampX(px1a + px1 >> 1);
                }
                else
                {
                    targetX = clampX(px1);
                }
            }
            targetY = g1;
            startWalk();
            return;
        }
        if (((side == 0 && target.frameIndex == 4) || (side != 0 && target.frameIndex == 0)) && (target == world.ball || target.tick == 1))
        {
            targetX = clampX(px1);
            targetY = g1;
            startWalk();
            return;
        }
        int px2a = offsetBack(px1, py1, g1);
        if (px2a >= 0x120)
        {
            int px1a = offsetForward(px1, py1, g1);
            if (px1a > 0x160)
            {
                int px3a = offsetBack(px1, py1, g1);
                targetX = clampX(px3a + px1 >> 1);
            }
            else
            {
                targetX = clampX(px1);
            }
        }
        else
        {
            int px1a = offsetForward(px1, py1, g1);
            if (px1a <= 0x160)
            {
                targetX = clampX(px1a + px1 >> 1);
            }
            else
            {
                targetX = clampX(px1);
            }
        }
        targetY = g1;
        startWalk();
    }

    /**
     * Look-ahead shift for predicting where target will be. It is lowered one step at a time while the
     * predicted y passes maxY (side 0) or minY (other side). Shift 0 is always accepted.
     */
    private int computeSpeedShift(Sprite target)
    {
        // The stats[6] bucket indexes speedSteps: stats[6] 100..109 uses entry 0. Example: shift
        // 3, velY 5, posY 1000 and maxY 1020 predicts 1040, so the shift drops to 2, which
        // predicts exactly 1020 and is kept.
        int shift = GameScreen2.speedSteps[(stats[6] - 100) / 10];
        boolean shouldShift;
        // Shorten the look-ahead while the predicted position lies past the own line
        do
        {
            shouldShift = false;
            int off = target.velY << shift;
            if (shift != 0)
            {
                int ny = target.posY + off;
                if ((side == 0 && ny > maxY) || (side != 0 && ny < minY))
                {
                    shift--;
                    shouldShift = true;
                }
            }
        }
        while (shouldShift);
        return shift;
    }

    private int goalEdge()
    {
        return side != 0 ? minY : maxY;
    }

    private int farY()
    {
        return side != 0 ? 0x20 : 0x460;
    }

    /**
     * Moves x back or forward by the y gap between i2 and i3. offsetBack(300, 0x400, 0x460) gives
     * 300 - 96 = 204.
     */
    private static int offsetBack(int i1, int i2, int i3)
    {
        i2 = Math.abs(i3 - i2);
        return i1 - i2;
    }

    private static int offsetForward(int i1, int i2, int i3)
    {
        i2 = Math.abs(i3 - i2);
        return i1 + i2;
    }

    /**
     * Starts a player action from the team flags. The unit first runs toward the stored direction,
     * if any, and faces the other way when ballState is 1 and the lead player is an opponent.
     * While key 0x20 is held by a flag-8 unit, it kicks if it holds the ball, otherwise tackles,
     * runs or turns to intercept.
     */
    private void startAction()
    {
        int dir = GameScreen2.directionFromBits(hasFlag(8) ? GameCanvas.homeFlags : GameCanvas.awayFlags);
        setIdleSeq();
        if (dir != -1)
        {
            if (world.ballState == 1 && world.leadPlayer.side != side)
            {
                // ^ 4 turns an eight-way facing to its opposite, for example 1 to 5.
                dir ^= 4;
            }
            frameIndex = dir;
            setRunSeq();
        }
        else
        {
            seqIndex = 0;
        }
        boolean keyDown = hasFlag(8) && GameCanvas.keyHeld(0x20);
        if (keyDown)
        {
            if (GameScreen2.activePlayer == this)
            {
                setSequence(kickSeqs, 0);
                flags |= 1;
                flags |= 4;
                seqIndex = 0;
                tick = 1;
                GameScreen2.lastTouch = this;
                return;
            }
            kickTicks = kickDelay();
            // A tackle needs the ball loose (no active player, ball frame above 2, global flag 4
            // clear) and maxRange within six times kickTicks.
            if (kickTicks * 6 >= maxRange && GameScreen2.activePlayer == null && !GameScreen2.hasFlag(4) && world.ball.frame > 2)
            {
                setSequence(tackleSeqs, 0);
                flags |= 1;
                flags |= 2;
                seqIndex = 0;
                tick = 2;
            }
            else
            {
                // Without a tackle the unit is marked busy and either runs on, through setKickSeq,
                // when moving, or turns and watches for contact (tick 6).
                flags |= 1;
                if (isMoving())
                {
                    setKickSeq();
                    return;
                }
                setSequence(turnSeqs, 0);
                tick = 6;
            }
        }
    }

    private int kickDelay()
    {
        // Delay by the stats[2] bucket; drainStamina's floor of 100 keeps the index at 0 or above.
        return GameScreen2.skillDelay[(stats[2] - 100) / 10];
    }

    private void setIdleSeq()
    {
        short[][] seqs;
        // A role 0 unit outside global flag 128 faces its side and uses the carry table of its
        // side.
        if (role == 0 && !GameScreen2.hasFlag(128))
        {
            frameIndex = side;
            seqs = side == 0 ? walkCarrySeqs : walkAltSeqs;
        }
        else
        {
            seqs = defaultSeqs;
        }
        setSequence(seqs, 0);
    }

    private void setRunSeq()
    {
        // Speed is 64, plus 16 when stats[2] exceeds 140 and 16 more above 200. Another 16 goes to
        // non-active units unless they already reached 0x70. stats[2] 210 gives 96, or 112 when
        // not active; stats[2] 150 gives 80, or 96 when not active.
        int speed = 64;
        if (stats[2] > 0x8c)
        {
            speed += 16;
        }
        if (stats[2] > 0xc8)
        {
            speed += 16;
        }
        if (GameScreen2.activePlayer != this && speed != 0x70)
        {
            speed += 16;
        }
        short[][] seqs;
        if (role == 0 && !GameScreen2.hasFlag(128))
        {
            seqs = side == 0 ? standCarrySeqs : passSeqs;
            setSequence(seqs, speed);
        }
        else setSequence(standSeqs, speed);
        // Cuts seqIndex below 6 for sequences shorter than 8 and below 8 otherwise, so the running
        // step carries over into the new sequence.
        if (sequence.length < 8)
        {
            seqIndex = seqIndex % 6;
        }
        else
        {
            seqIndex = seqIndex & 7;
        }
    }

    private void setKickSeq()
    {
        flags |= 0x20;
        seqIndex = 0;
        if (role == 0 && GameScreen2.activePlayer == null && world.ball.isMoving())
        {
            // For facings 0..7, frameIndex & 0xb is zero only for 0 and 4, so every other facing
            // of a role 0 unit chasing a moving loose ball gets the ball-running tables at speed
            // 0x80.
            if ((frameIndex & 0xb) != 0)
            {
                setSequence(side == 0 ? idleBallSeqs : idleBallSeqsAlt, 0x80);
                tick = 3;
                return;
            }
        }
        // Run speed is 80 plus 16 for each of stats[2] above 140, 170 and 200, giving at most 128.
        int speed = 80;
        if (stats[2] > 0x8c)
        {
            speed += 16;
        }
        if (stats[2] > 0xaa)
        {
            speed += 16;
        }
        if (stats[2] > 0xc8)
        {
            speed += 16;
        }
        setSequence(runSeqs, speed);
        tick = 4;
    }

    private void applySpriteOffset()
    {
        offsetX = spriteOffsets[frame << 1];
        offsetY = spriteOffsets[(frame << 1) + 1];
    }

    /**
     * Ends a move. While global flag 128 is set, the facing turns one step toward side (up for
     * nonzero sides, down for side 0, wrapped by & 7) with a cooldown of 2, so a full turn takes
     * several ticks.
     */
    private void stopAction()
    {
        if (GameScreen2.hasFlag(128) && frameIndex != side)
        {
            if (side != 0)
            {
                frameIndex++;
            }
            else
            {
                frameIndex--;
            }
            frameIndex &= 7;
            turnCooldown = 2;
        }
        setIdleSeq();
        seqIndex = 0;
        tick = 0;
    }

    /**
     * Waits until the kick sequence reaches entry 4. It then releases the ball in the unit's
     * facing with power stats[3] and a start speed from frameOffsets entries 128 + 2*facing, and
     * counts one more hold for the team. Bits 4, 8, 1 and 2 of the team flags nudge a straight
     * kick by 4 across its line.
     */
    private void completeKick()
    {
        if (seqIndex < 4)
        {
            return;
        }
        world.kickDx = 0;
        world.kickDy = 0;
        if (!GameScreen2.hasFlag(128))
        {
            GameScreen2.activePlayer = null;
        }
        world.kickBall(stats[3]);
        world.ball.frameIndex = frameIndex;
        world.ball.velX = frameOffsets[128 + (world.ball.frameIndex << 1)];
        world.ball.velY = frameOffsets[128 + (world.ball.frameIndex << 1) + 1];
        world.ball.sequence = GameScreen2.dribbleSeq;
        world.ball.seqIndex = 0;
        // flagsNow is read before the flag bits are cleared, so the kick being made still uses the
        // hold bit and the sideways bits set for it.
        int flagsNow;
        if (hasFlag(8))
        {
            world.holdCount = world.homeHold;
            world.holdCount++;
            flagsNow = GameCanvas.homeFlags;
            if (GameScreen2.hasFlag(1))
            {
                GameCanvas.homeFlags &= 0xffffffdf;
                GameCanvas.homeFlags &= 0xfffffff3;
            }
        }
        else
        {
            world.holdCount = world.awayHold;
            world.holdCount++;
            flagsNow = GameCanvas.awayFlags;
            if (GameScreen2.hasFlag(2))
            {
                GameCanvas.awayFlags &= 0xffffffdf;
                GameCanvas.awayFlags &= 0xfffffff3;
            }
        }
        if ((flagsNow & 0x20) != 0)
        {
            world.ball.sequence = GameScreen2.carrySeq;
        }
        if (world.ball.velX == 0)
        {
            if ((flagsNow & 4) != 0)
            {
                world.ball.velX = -4;
            }
            else if ((flagsNow & 8) != 0)
            {
                world.ball.velX = 4;
            }
        }
        else if (world.ball.velY == 0)
        {
            if ((flagsNow & 1) != 0)
            {
                world.ball.velY = -4;
            }
            else if ((flagsNow & 2) != 0)
            {
                world.ball.velY = 4;
            }
        }
        tick = 0;
    }

    /**
     * Makes this unit the active player when it stands within 16 of a loose ball. A tick 3 unit
     * deflects instead, and a stolen held ball leads to tackleBall. Claiming a moving ball last
     * touched by the other side counts a turnover for role 0 units and clears ball flag 8.
     */
    private void tryClaimBall()
    {
        if (GameScreen2.activePlayer != null)
        {
            return;
        }
        if (hasFlag(16) || hasFlag(4) || hasFlag(128))
        {
            return;
        }
        if (maxRange > 16)
        {
            return;
        }
        if (GameScreen2.hasFlag(4))
        {
            return;
        }
        if (tick == 3)
        {
            deflectBall();
            return;
        }
        // A ball at frame above 2 can only be taken by a tackling unit (flag 2).
        if (world.ball.frame > 2 && !hasFlag(2))
        {
            return;
        }
        if (world.ball.hasFlag(8) && world.holdCount != 0 && !isSwitchable())
        {
            if (GameScreen2.lastTouch.side != side)
            {
                tackleBall();
                return;
            }
        }
        if (hasFlag(2))
        {
            world.ball.sequence = GameScreen2.passSeq;
        }
        else
        {
            world.ball.sequence = GameScreen2.controlSeq;
            if (!hasFlag(1))
            {
                if (!isMoving())
                {
                    if (world.ball.isMoving())
                    {
                        faceBall();
                    }
                }
            }
        }
        // The ball's sequence follows this unit's step so the two animate together.
        world.ball.seqIndex = seqIndex;
        GameScreen2.activePlayer = this;
        if (world.ball.isMoving() && side != GameScreen2.lastTouch.side)
        {
            if (role == 0)
            {
                if (hasFlag(8))
                {
                    GameScreen2.homeTurnovers++;
                }
                else
                {
                    GameScreen2.awayTurnovers++;
                }
            }
            world.ball.flags &= 0xfffffff7;
        }
    }

    /**
     * On top of the ball only tick is cleared. Otherwise the unit turns to the ball with the chase
     * table of its role and side.
     */
    private void faceBall()
    {
        int bx = world.ball.posX;
        int by = world.ball.posY;
        int dir = GameScreen2.directionBits(posX, posY, bx, by);
        if (dir == 0)
        {
            tick = 0;
            return;
        }
        frameIndex = GameScreen2.directionFromBits(dir);
        if (role == 0)
        {
            sequence = (side == 0 ? chaseLeftSeqs : chaseRightSeqs)[frameIndex];
        }
        else
        {
            sequence = chaseSeqs[frameIndex];
        }
        seqIndex = 0;
        flags |= 1;
        tick = 0;
    }

    /**
     * Knocks the ball on without claiming it. The direction comes from kickDirs by side and
     * facing, and power is ((s >> 1) | s) >> 1. With stats[3] = 150 that is (75 | 150) >> 1 = 223
     * >> 1 = 111.
     */
    private void deflectBall()
    {
        if (world.ball.frame > 2)
        {
            return;
        }
        if (world.ball.hasFlag(8) && world.holdCount != 0 && side != GameScreen2.lastTouch.side)
        {
            tackleBall();
            return;
        }
        if (side != GameScreen2.lastTouch.side)
        {
            if (role == 0)
            {
                if (hasFlag(8))
                {
                    GameScreen2.homeTurnovers++;
                }
                else
                {
                    GameScreen2.awayTurnovers++;
                }
            }
            world.ball.flags &= 0xfffffff7;
        }
        int dir = kickDirs[(side == 0 ? 0 : 8) + frameIndex];
        int power = (stats[3] >> 1 | stats[3]) >> 1;
        world.kickBall(power);
        world.ball.frameIndex = dir;
        world.ball.sequence = GameScreen2.carrySeq;
        world.ball.velX = frameOffsets[128 + (world.ball.frameIndex << 1)];
        world.ball.velY = frameOffsets[128 + (world.ball.frameIndex << 1) + 1];
        world.ball.seqIndex = 0;
    }

    /**
     * Uses up one team hold, takes the ball's facing and pays the stamina cost from its own stats.
     * It then plays the hold sequence with flags 1 and 16 set.
     */
    private void tackleBall()
    {
        world.holdCount--;
        frameIndex = world.ball.frameIndex;
        drainStamina(this);
        seqIndex = 0;
        flags |= 1;
        flags |= 0x10;
        tick = 0;
        setSequence(holdSeqs, 0x30);
    }

    /**
     * Ends a tackle once seqIndex reaches kickTicks + 2, for example 7 when kickTicks is 5. The
     * unit and, when holding it, the ball jump to entry 18.
     */
    private void waitForBall()
    {
        if (kickTicks + 2 <= seqIndex)
        {
            seqIndex = 18;
            if (GameScreen2.activePlayer == this)
            {
                world.ball.seqIndex = 18;
            }
            tick = 0;
            flags &= 0xfffffffd;
        }
    }

    private void followUp()
    {
        checkKickDone();
        tryIntercept();
    }

    private void followUpAlt()
    {
        checkKickDone();
        tryIntercept();
    }

    /**
     * Cuts the run short at entry 15 once seqIndex reaches kickTicks - 1.
     */
    private void checkKickDone()
    {
        if (kickTicks - 1 <= seqIndex)
        {
            seqIndex = 15;
            tick = 0;
        }
    }

    private void tryIntercept()
    {
        if (hasFlag(0x40) || GameScreen2.hasFlag(128))
        {
            return;
        }
        int start = hasFlag(8) ? 9 : 0;
        tryPickup(start);
    }

    /**
     * Looks at opponents in order and acts on the first one in contact that is not switchable:
     * tick is cleared even when the roll fails. A won roll knocks that unit down, turns it to this
     * unit's facing (reversed when this unit is itself down), and moves the ball to this unit or
     * leaves it free.
     */
    private void tryPickup(int start)
    {
        int end = start + 9;
        for (int i = start, k = 0; i < end; i++, k++)
        {
            Probe other = world.units[i];
            if (other.hasFlag(0x40)) continue;
            if (other.hasFlag(16)) continue;
            if (distToPlayers[k] > 30) continue;
            if (other.isSwitchable()) continue;
            tick = 0;
            int chance = pickupChance(other);
            int roll = GameCanvas.random.nextInt() & 0xff;
            if (roll > chance) return;
            if (hasFlag(8))
            {
                GameScreen2.homeTackles++;
            }
            else
            {
                GameScreen2.awayTackles++;
            }
            drainStamina(other);
            other.seqIndex = 0;
            other.flags |= 1;
            other.flags |= 0x10;
            // Ticks 3, 4 and 6 are kept so the knocked unit's run or turn handler still runs.
            if (other.tick != 3 && other.tick != 4 && other.tick != 6)
            {
                other.tick = 0;
            }
            int nf;
            if (hasFlag(16))
            {
                nf = frameIndex + 4 & 7;
            }
            else
            {
                nf = frameIndex;
            }
            other.frameIndex = nf;
            short[][] seqs = holdSeqs;
            int speed;
            if (!hasFlag(32))
            {
                speed = 48;
            }
            else
            {
                speed = 64;
            }
            other.setSequence(seqs, speed);
            if (other != GameScreen2.activePlayer) return;
            if (hasFlag(16))
            {
                GameScreen2.activePlayer = null;
                return;
            }
            GameScreen2.activePlayer = this;
            world.ball.sequence = GameScreen2.controlSeq;
            world.ball.seqIndex = 0;
            return;
        }
    }

    /**
     * Chance out of 256. The tackler's stats[0] is set against the target's stats[1], raised a
     * quarter for role 0 and capped at 255, then lowered by dirBias for the facing gap. Flag 32
     * and a target that is tackling lower it further. With stats 150 against 150 and a bias of 20
     * the result is (256 + 150 - 130) >> 1 = 138.
     */
    private int pickupChance(Probe other)
    {
        short s1 = stats[0];
        int i1 = other.stats[1];
        if (other.role == 0)
        {
            i1 += i1 >> 2;
            if (i1 > 255)
            {
                i1 = 255;
            }
        }
        int i2 = other.frameIndex - frameIndex & 7;
        int i3 = i1 - GameScreen2.dirBias[i2];
        if (hasFlag(32))
        {
            i3 -= 16;
        }
        if (other.hasFlag(2))
        {
            i3 -= 32;
        }
        return 256 + s1 - i3 >> 1;
    }

    /**
     * Cost is (stats[4] + 150 - other.stats[5]) >> 4, at least 1. With 180 against 130 it is 12:
     * energy drops by 12 and each stat by 6. The floor of 100 keeps the (stat - 100) / 10 table
     * indexes used in this class from going below 0.
     */
    public final void drainStamina(Probe other)
    {
        int cost = stats[4] + 150 - other.stats[5] >> 4;
        if (cost == 0)
        {
            cost = 1;
        }
        other.energy -= cost;
        if (other.energy < 0)
        {
            other.energy = 0;
        }
        int half = cost >> 1;
        if (half == 0)
        {
            half = 1;
        }
        for (int i = stats.length; i-- > 0; )
        {
            other.stats[i] -= half;
            if (other.stats[i] < 100)
            {
                other.stats[i] = 100;
            }
        }
        world.notifyHit(other);
    }

    private void faceTarget(Sprite target)
    {
        int dir = GameScreen2.directionBits(posX, posY, target.posX, target.posY);
        // Faces away from the target (+ 4, wrapped) and runs, which moves the unit apart from the
        // one it touches.
        frameIndex = dir == 0 ? side : GameScreen2.directionFromBits(dir) + 4 & 7;
        setRunSeq();
        tick = 0;
    }

    /**
     * Starts walking toward targetX/targetY. Each axis within 4 is snapped onto the target and its
     * bits are dropped: 0xfffffff3 clears x bits 4 and 8, 0xfffffffc clears y bits 1 and 2.
     * Arriving, or a zero direction, stops the unit instead. Tick 8 hands the walk to
     * walkToTarget.
     */
    public final void startWalk()
    {
        int dir = GameScreen2.directionBits(posX, posY, targetX, targetY);
        if (dir == 0)
        {
            stopAction();
            return;
        }
        if (Math.abs(targetX - posX) < 4)
        {
            posX = targetX;
            dir &= 0xfffffff3;
        }
        if (Math.abs(targetY - posY) < 4)
        {
            posY = targetY;
            dir &= 0xfffffffc;
        }
        if (posX == targetX && posY == targetY)
        {
            stopAction();
            return;
        }
        frameIndex = GameScreen2.directionFromBits(dir);
        setRunSeq();
        tick = 8;
    }

    private void walkToTarget()
    {
        int bits;
        // Far from the target the Sprite's directionTo steers every tick. Within 32 the direction
        // is only rechecked when the sequence is back at entry 0.
        if (!GameScreen2.directionBitsWithin(posX, posY, targetX, targetY, 32))
        {
            bits = directionTo(targetX, targetY);
        }
        else
        {
            if (seqIndex != 0)
            {
                return;
            }
            bits = GameScreen2.directionBits(posX, posY, targetX, targetY);
        }
        if (bits != 0)
        {
            if (Math.abs(targetX - posX) < 4)
            {
                posX = targetX;
                bits &= 0xfffffff3;
            }
            if (Math.abs(targetY - posY) < 4)
            {
                posY = targetY;
                bits &= 0xfffffffc;
            }
            if (posX != targetX || posY != targetY)
            {
                frameIndex = GameScreen2.directionFromBits(bits);
                setRunSeq();
                return;
            }
        }
        // On arrival, homeKeeper and awayKeeper units of roles other than 0 follow an active
        // player other than themselves, unless global flag 128 is set. Everyone else stops.
        if (this == GameScreen2.homeKeeper || this == GameScreen2.awayKeeper)
        {
            if (role != 0 && GameScreen2.activePlayer != null && GameScreen2.activePlayer != this && !GameScreen2.hasFlag(128))
            {
                targetX = targetXFor(GameScreen2.activePlayer);
                targetY = targetYFor(GameScreen2.activePlayer);
                startWalk();
                return;
            }
            stopAction();
            return;
        }
        else
        {
            stopAction();
        }
    }

    private void setPressure()
    {
        // Planning pause from the stats[6] bucket. Units without flag 8 wait extraTicks longer,
        // except in mode 1 while global flag 1 is set.
        turnCooldown = GameScreen2.reactionTicks[(stats[6] - 100) / 10];
        if ((GameScreen2.mode != 1 || !GameScreen2.hasFlag(1)) && !hasFlag(8))
        {
            turnCooldown += GameScreen2.extraTicks;
        }
    }

    /**
     * Predicted position: velocity shifted by the stats[6] look-ahead, then reflected off the
     * field edges.
     */
    private int targetXFor(Sprite target)
    {
        int shift = GameScreen2.speedSteps[(stats[6] - 100) / 10];
        return mirrorX(target.posX + (target.velX << shift));
    }

    private int targetYFor(Sprite target)
    {
        int shift = GameScreen2.speedSteps[(stats[6] - 100) / 10];
        return mirrorY(target.posY + (target.velY << shift));
    }

    /**
     * Reflects a point beyond the edges back inside: x 20 becomes 44, x 620 becomes 596 (1216 -
     * 620).
     */
    private static int mirrorX(int i1)
    {
        if (i1 <= 0x20)
        {
            i1 = -i1;
            i1 += 64;
        }
        else if (i1 >= 0x260)
        {
            i1 = -i1;
            i1 += 1216;
        }
        return i1;
    }

    private static int mirrorY(int i1)
    {
        if (i1 <= 0x20)
        {
            i1 = -i1;
            i1 += 64;
        }
        else if (i1 >= 0x460)
        {
            i1 = -i1;
            i1 += 2240;
        }
        return i1;
    }

    /**
     * Handles contact before planning. For the first opponent within 30 with neither flag 16 nor
     * 0x40, a non-active unit that wins the roll closes in: role 0 or the ball holder wins it
     * outright. A failed roll, or being the active player, turns the unit away. With no contact,
     * the unit also turns away from its own keeper unit when close to it.
     */
    private boolean tryChaseNearby()
    {
        if (GameScreen2.hasFlag(128) || hasFlag(0x40))
        {
            return false;
        }
        int start = hasFlag(8) ? 9 : 0;
        int end = start + 9;
        for (int i = start, k = 0; i < end; i++, k++)
        {
            Probe other = world.units[i];
            if (other.hasFlag(0x40)) continue;
            if (other.hasFlag(16)) continue;
            if (distToPlayers[k] > 30) continue;
            if (GameScreen2.activePlayer != this)
            {
                int roll = GameCanvas.random.nextInt() & 0xff;
                if (role == 0 || GameScreen2.activePlayer == other || stats[7] >= roll)
                {
                    if (GameScreen2.homeKeeper == this)
                    {
                        moveTo(other);
                    }
                    else if (GameScreen2.awayKeeper != this)
                    {
                        interceptTo(other);
                    }
                    else
                    {
                        moveTo(other);
                    }
                    return true;
                }
            }
            faceTarget(other);
            return true;
        }
        Probe keeper = hasFlag(8) ? GameScreen2.homeKeeper : GameScreen2.awayKeeper;
        if (keeper.hasFlag(16) || keeper == this)
        {
            return false;
        }
        // Checks the keeper unit's drawn position, posX/posY plus its offsets. It turns away only
        // when directionBitsWithin reports it is not within 30 but the distance is at most 32.
        if (GameScreen2.directionBitsWithin(posX, posY, keeper.posX + keeper.offsetX, keeper.posY + keeper.offsetY, 30))
        {
            return false;
        }
        if (distanceTo(keeper.posX + keeper.offsetX, keeper.posY + keeper.offsetY) > 32)
        {
            return false;
        }
        faceTarget(keeper);
        return true;
    }

    /**
     * Turns toward the target and waits in tick 6, so tryIntercept checks for contact on every
     * tick of the turn.
     */
    private void interceptTo(Sprite target)
    {
        int dir = GameScreen2.directionBits(posX, posY, target.posX, target.posY);
        frameIndex = dir == 0 ? side : GameScreen2.directionFromBits(dir);
        seqIndex = 0;
        flags |= 1;
        setSequence(turnSeqs, 0);
        tick = 6;
    }

    private void moveTo(Sprite target)
    {
        moveToPoint(targetXFor(target), targetYFor(target));
    }

    /**
     * Tackles when the ball is loose and maxRange is within six times kickTicks. Tackle speed is
     * 64 plus 16 per stats[2] step above 140, 170 and 200, or 0 with no facing change when already
     * on the point. Otherwise the unit faces the point and runs at it through setKickSeq.
     */
    private void moveToPoint(int bx, int by)
    {
        targetX = bx;
        targetY = by;
        flags |= 1;
        kickTicks = kickDelay();
        int dir = GameScreen2.directionBits(posX, posY, bx, by);
        if (kickTicks * 6 >= maxRange && GameScreen2.activePlayer == null && !GameScreen2.hasFlag(4) && world.ball.frame > 2)
        {
            int i3;
            if (dir == 0)
            {
                i3 = 0;
            }
            else
            {
                frameIndex = GameScreen2.directionFromBits(dir);
                i3 = 64;
                if (stats[2] > 0x8c)
                {
                    i3 += 16;
                }
                if (stats[2] > 0xaa)
                {
                    i3 += 16;
                }
                if (stats[2] > 0xc8)
                {
                    i3 += 16;
                }
            }
            setSequence(tackleSeqs, i3);
            seqIndex = 0;
            flags |= 2;
            tick = 2;
            return;
        }
        frameIndex = dir == 0 ? side : GameScreen2.directionFromBits(dir);
        setKickSeq();
    }

    private void aimAtPlayerArea(Probe other, int x, int y)
    {
        // Mirror into the left half and the own end to look up the position table
        if (x >= 0x140)
        {
            x = 0x280 - x - 1;
        }
        if (side != 0)
        {
            y = 0x480 - y - 1;
        }
        if (y < 0xd0)
        {
            // Pairs of x,y entries, nine per row in 32-unit cells. x = 100, y = 100 gives column 4
            // and row 36, so entries 40 and 41. The result is mirrored back by other.posX and
            // side.
            int column = Math.max(0, x - 32) >> 5 << 1;
            int row = (Math.max(0, y - 32) >> 5) * 2 * 9;
            short[] table = role == 4 ? GameScreen2.posTableB : GameScreen2.posTableA;
            int index = column + row;
            int tx = table[index];
            int ty = table[index + 1];
            if (other.posX >= 0x140)
            {
                tx = 0x280 - tx - 1;
            }
            if (side != 0)
            {
                ty = 0x480 - ty - 1;
            }
            targetX = clampX(tx);
            targetY = ty;
        }
        else
        {
            // Points at or beyond y 0xd0 after mirroring fall outside the table and use
            // aimAtPlayer.
            aimAtPlayer(other);
        }
    }

    private Probe pickDefender(Probe other)
    {
        // Against an opponent of role 2 or more, the marked unit becomes the first unit of this
        // unit's own block (units[0] for flag 8, units[9] otherwise).
        if (other.role >= 2)
        {
            return hasFlag(8) ? world.units[0] : world.units[9];
        }
        return other;
    }

    /**
     * Places the unit at the column halfway between the opponent's next x and centerX. abs is how
     * far that column lies from the opponent. When the opponent is on the near side of centerY,
     * the predicted y is used directly. Otherwise clampInto shifts y by abs, with the sign set by
     * side and by whether the opponent's role (4 counted as 3) is higher.
     */
    private void aimAtPlayer(Probe other)
    {
        int i1 = other.posX + other.velX;
        int i2 = other.posY + other.velY;
        int g1 = columnOf(i1);
        int abs = Math.abs(g1 - other.posX);
        int rr = other.role == 4 ? 3 : other.role;
        if (rr > role)
        {
            if (side != 0)
            {
                if (i2 < centerY)
                {
                    targetX = g1;
                    targetY = clampY(i2);
                    return;
                }
                abs = -abs;
            }
            else
            {
                if (i2 > centerY)
                {
                    targetX = g1;
                    targetY = clampY(i2);
                    return;
                }
            }
        }
        else
        {
            if (side == 0)
            {
                if (i2 < centerY)
                {
                    targetX = g1;
                    targetY = clampY(i2);
                    return;
                }
                abs = -abs;
            }
            else
            {
                if (i2 > centerY)
                {
                    targetX = g1;
                    targetY = clampY(i2);
                    return;
                }
            }
        }
        clampInto(g1, i2 + abs);
    }

    /**
     * Keeps the opponent's next x and picks a depth halfway between its next y and either centerY
     * or a zone edge, chosen by side and relative role. Role 4 counts as 3.
     */
    private void aimAtPlayerY(Probe other)
    {
        int i1 = other.posX + other.velX;
        int i2 = other.posY + other.velY;
        int i3;
        int rr = other.role == 4 ? 3 : other.role;
        if (rr <= role)
        {
            if (side == 0 ? i2 > centerY : i2 < centerY)
            {
                // + binds tighter than >>, so i2 + centerY >> 1 is their midpoint.
                i3 = i2 + centerY >> 1;
            }
            else
            {
                i3 = i2 + (side == 0 ? minY : maxY) >> 1;
            }
        }
        else
        {
            if (side == 0 ? i2 < centerY : i2 > centerY)
            {
                i3 = i2 + centerY >> 1;
            }
            else
            {
                i3 = i2 + (side != 0 ? minY : maxY) >> 1;
            }
        }
        targetX = i1;
        targetY = clampY(i3);
    }

    private int columnOf(int i1)
    {
        // Halfway between x and centerX, then clamped; x 200 with centerX 300 gives 250.
        return clampX(i1 + centerX >> 1);
    }

    /**
     * Points inside minY..maxY are used as they are. Beyond a limit, y is set to that limit and x
     * moves toward centerX by the overshoot: by 40 past minY with bx right of centerX gives bx -
     * 40.
     */
    private void clampInto(int bx, int by)
    {
        int limit;
        if (by < minY)
        {
            limit = minY;
        }
        else if (by > maxY)
        {
            limit = maxY;
        }
        else
        {
            targetX = bx;
            targetY = by;
            return;
        }
        // Shift sideways by the amount the point overshoots the limit
        int abs = Math.abs(by - limit);
        if (bx > centerX)
        {
            bx -= abs;
        }
        else
        {
            bx += abs;
        }
        targetX = clampX(bx);
        targetY = limit;
    }

    /**
     * Unlike tryPickup, this handles each opponent in contact, not just the first.
     */
    private void avoidNearby()
    {
        if (GameScreen2.hasFlag(128) || hasFlag(0x40))
        {
            return;
        }
        int start = hasFlag(8) ? 9 : 0;
        int end = start + 9;
        for (int i = start, k = 0; i < end; i++, k++)
        {
            Probe other = world.units[i];
            if (other.hasFlag(0x40)) continue;
            if (other.hasFlag(16)) continue;
            if (distToPlayers[k] > 30) continue;
            nudgeFrom(other);
        }
    }

    private void nudgeFrom(Probe other)
    {
        // A knocked-down unit (flag 16) that has reached entry 18 stops moving and stays on that
        // entry.
        if (hasFlag(16) && seqIndex >= 18)
        {
            velY = 0;
            velX = 0;
            seqIndex = 18;
        }
        // Undoes this tick's step on each axis that moves toward the other unit: velY below 0
        // pairs with bit 1, above 0 with bit 2, and velX likewise with bits 4 and 8. velY -3
        // toward the other unit puts posY back up by 3.
        int bits = GameScreen2.directionBits(posX, posY, other.posX, other.posY);
        if (velY != 0)
        {
            if (velY < 0)
            {
                if ((bits & 1) != 0)
                {
                    posY -= velY;
                }
            }
            else if ((bits & 2) != 0)
            {
                posY -= velY;
            }
        }
        if (velX != 0)
        {
            if (velX < 0)
            {
                if ((bits & 4) != 0)
                {
                    posX -= velX;
                }
            }
            else if ((bits & 8) != 0)
            {
                posX -= velX;
            }
        }
    }

    private void applyMomentum()
    {
        if (GameScreen2.hasFlag(128) || hasFlag(16))
        {
            return;
        }
        // Role 0 units have a y step undone if it would take them past minY or maxY.
        if (role == 0 && velY != 0)
        {
            if (velY > 0 ? posY + velY > maxY : (velY < 0 && posY + velY < minY))
            {
                posY -= velY;
            }
        }
        // While ballState is 0 and the lead player is an opponent, this unit's whole step is
        // undone, so it stands still.
        if (world.ballState == 0 && world.leadPlayer.side != side)
        {
            posX -= velX;
            posY -= velY;
        }
    }

    public final int separationFrom(Sprite other)
    {
        // Knocked-down or tackling units report 17, just over the 16 that the checks below use as
        // the limit for close contact.
        if (hasFlag(16) || hasFlag(2))
        {
            return 17;
        }
        int dy = posY - other.posY;
        int abs;
        // A y gap above 16 is returned at once, and the full distance is only measured when the
        // units are close in y.
        if ((abs = Math.abs(dy)) > 16)
        {
            return abs;
        }
        int dy1 = Math.abs(posY - other.posY);
        if (dy1 > 16)
        {
            return dy1;
        }
        return other.distanceTo(posX, posY);
    }

    /**
     * True only in ballState 9 when the lead player is on this unit's side. tryClaimBall and
     * tryPickup skip tackles on such units.
     */
    public final boolean isSwitchable()
    {
        if (world.ballState == 9 && world.leadPlayer.side == side)
        {
            return true;
        }
        return false;
    }

    /**
     * Backs up stats and fills every entry with i1. A second call before restoreStats backs up the
     * filled values, and the originals are lost.
     */
    public final void setAllStats(int i1)
    {
        System.arraycopy(stats, 0, savedStats, 0, stats.length);
        for (int i2 = stats.length; i2-- > 0; )
        {
            stats[i2] = (short) i1;
        }
    }

    /**
     * Copies the backup back and zeroes it, which also clears a speed saved by suspendSpeed.
     */
    public final void restoreStats()
    {
        System.arraycopy(savedStats, 0, stats, 0, stats.length);
        for (int i1 = stats.length; i1-- > 0; )
        {
            savedStats[i1] = 0;
        }
    }

    /**
     * Drops speed to 100, the lowest bucket of the stats[2] tables. It shares savedStats[2] with
     * setAllStats.
     */
    public final void suspendSpeed()
    {
        savedStats[2] = stats[2];
        stats[2] = 100;
    }

    /**
     * Must follow suspendSpeed: it writes back whatever savedStats[2] holds, which is 0 after
     * restoreStats or at start.
     */
    public final void resumeSpeed()
    {
        stats[2] = savedStats[2];
        savedStats[2] = 0;
    }
}
