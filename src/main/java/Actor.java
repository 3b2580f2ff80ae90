/*
 * Holds one on-field sprite: its position, velocity, animation state and flag bits. Positions are
 * in world units that appear at half scale inside a 96 by 56 view. setAnimation picks a frame
 * sequence and velocity from animId, and advanceFrame steps through that sequence. bounce keeps
 * the actor inside a 640 by 1152 field and reflects only the scene's ball, while updateMotion
 * applies per-call friction gated by global scene state. Flag 128 suppresses drawing, animation,
 * bouncing and targeting, and flag 64 marks the actor as off-view.
 */
import javax.microedition.lcdui.Graphics;

public class Actor {
    public int timer;
    public int posX, posY;
    public int velX, velY;
    public int frameIndex;
    public int animId;
    public int cooldown;
    public int frame;
    public int flags;
    public int offX, offY;
    public GameScene world;
    public SpriteSheet[] frames;
    public short[] sequence;
    /**
     * Shared table of velocity pairs, x then y, indexed by setAnimation; it must be filled before
     * setAnimation is called.
     */
    public static short[] pairTable;
    /**
     * Maps the eight directions so that 1↔7, 2↔6 and 3↔5 swap while 0 and 4 stay, used on an X
     * bounce.
     */
    public static final int[] mirrorDir = {0, 7, 6, 5, 4, 3, 2, 1};
    /**
     * Maps 0↔4, 1↔3 and 5↔7 while 2 and 6 stay, used on a Y bounce.
     */
    public static final int[] oppositeDir = {4, 3, 2, 1, 0, 7, 6, 5};
    
    /**
     * initData, when given, holds posX, posY, animId (also the starting frame) and flags, so it
     * needs at least four entries.
     */
    public Actor(GameScene world, SpriteSheet[] frames, int[] initData, short[] sequence) {
        this.world = world;
        this.sequence = sequence;
        this.frames = frames;
        int i = 0;
        if(initData != null) {
            posX = initData[i++];
            posY = initData[i++];

            frame = animId = initData[i++];

            flags = initData[i];
        }
    }
    /**
     * Clears motion, cooldown and animation counters but keeps position, flags and animId.
     */
    public void reset() {
        cooldown = 0;
        timer = 0;
        frameIndex = 0;
        velY = 0;
        velX = 0;
        offY = 0;
        offX = 0;
    }
    public final void draw(Graphics g, int viewX, int viewY) {
        // Every frame is centred using the size of frame 0.
        int width = frames[0].width;
        int height = frames[0].height;
        if(!hasFlag(128)) {

            int x = posX + offX;
            int y = posY + offY;

            // World coordinates are halved on screen, so x 400 lands at 200.
            x >>= 1;
            y >>= 1;
            // Centres the sprite on its point and shifts by the view; with posX 400, width 16 and
            // viewX 100, x becomes 200 - 8 - 100 = 92, still inside the view.
            x -= (width >> 1) + viewX;
            y -= (height >> 1) + viewY;

            // Draws only when the sprite overlaps the 96 by 56 view.
            if (x >= -width && x < 96 && y >= -height
                    && y < 56) {
                frames[frame].drawClipped(g, x, y);
            }
        }
    }


    /**
     * Velocity comes from entries base + 2*animId and the next one, so animId 3 with base 0 reads
     * pairTable[6] and pairTable[7].
     */
    public final void setAnimation(short[][] animTable, int pairBaseIndex) {
        sequence = animTable[animId];
        velX = pairTable[pairBaseIndex + (animId << 1)];
        velY = pairTable[pairBaseIndex + (animId << 1) + 1];

    }
    /**
     * sequence holds frame indices ending in -1, which wraps to the start, or -2, which holds the
     * last frame; for {0,1,-2} the calls show 0, 1, 1, 1 and so on.
     */
    public void advanceFrame() {
        if(hasFlag(128)) return;
        frame = sequence[frameIndex++];
        short nextOp = sequence[frameIndex];
        if(nextOp == -1)
            frameIndex = 0;
        else if(nextOp == -2)
            frameIndex--;
    }
    
    /**
     * Clamps to margin..640-margin and margin..1152-margin, then moves. Only the ball
     * reverses and mirrors its direction.
     */
    public final void bounce(int margin) {
        if(hasFlag(128)) return;
        // Position is clamped before velocity is added, so an actor pushed against an edge still
        // moves by one velocity step past it and is clamped back on the next call.
        int velocity = velX;
        int far = 640 - margin;
        boolean bounceOnX = false;
        if(posX > far) {
            bounceOnX = true;
            posX = far;
        } else if(posX < margin) {
            bounceOnX = true;
            posX = margin;
        }
        if(bounceOnX && world.ball == this) {
            velocity = -velocity;
            animId = mirrorDir[animId];
        }
        velX = velocity;
        posX += velX;
        velocity = velY;
        far = 1152 - margin;
        boolean bounceOnY = false;
        if(posY > far) {
            bounceOnY = true;
            posY = far;
        } else if(posY < margin) {
            bounceOnY = true;
            posY = margin;
        }
        if(bounceOnY && world.ball == this) {
            velocity = -velocity;
            animId = oppositeDir[animId];
            // Keeps the larger half of cooldown, so 7 becomes 4.
            cooldown -= cooldown >> 1;
            
        }
        velY = velocity;
        posY += velY;
        
    }

    /**
     * Refreshes flag 64 from the scene camera first, then rejects hidden or off-view actors, and
     * also rejects when world.pairContains(0, direction) holds; on acceptance the chaser's target
     * becomes this position.
     */
    public final boolean offerAsTarget(Chaser chaser) {
        updateVisibility(world.cameraX, world.cameraY);
        if(hasFlag(64) || hasFlag(128))
            return false;
        int direction = world.directionBits(chaser.posX, chaser.posY, posX, posY);
        if(world.pairContains(0, direction)) return false;
        chaser.targetX = posX;
        chaser.targetY = posY;
        return true;
    }

    public final void updateMotion() {

        // Global flag 128 lets motion continue while a player holds the ball.
        if (!GameScene.hasState(128) && GameScene.ballHolder != null)
        {
            return;
        }

        if (GameScene.hasState(4))
        {
            return;
        }
     

        // A stopped actor clears flag 8 and does nothing more.
        if (velX == 0 && velY == 0) {
            flags &= ~8;
            return;
        }

        // Vertical movement near either end line, outside 48..1104, is left untouched this call.
        if ((velY != 0) && (posY < 48 || posY > 1104))
            return;


        if (cooldown != 0)
        {
            // While cooldown is still at or above kickPower, only cooldown ticks down. Otherwise
            // kickPower shrinks to 3/4 each call, so 16 becomes 12.
            if (cooldown >= world.kickPower)
            {
            if (cooldown > 0) cooldown--;
                return;
            }

            world.kickPower = (world.kickPower >> 1) + (world.kickPower >> 2);
        }
        
        // slow each velocity component by one step towards zero
        if (velX != 0) {

            // Friction moves each component one step toward zero, but a step that would reach zero
            // is taken only while frame is 0; otherwise the component stays at 1 or -1, so velX 1
            // with frame 2 stays 1.
            int vx;
            if (velX < 0)
            {
                vx = velX + 1;
            } else
            {
                vx = velX - 1;
            }
            if (vx == 0) {
                if (frame == 0) {
                    velX = 0;
                }
            }  else {
                velX = vx;
            }
        }
        int vy = velY;
        if (vy != 0)
        {
            if (vy < 0)
            {
                vy++;
            } else
            {
                vy--;
            }

            if (vy == 0) {
                if (frame == 0) {
                    velY = 0;
                }
            }  else {
                velY = vy;
            }
        }
        // Runs once per call even after the kickPower shrink above.
        if (cooldown > 0) cooldown--;
    }


    /**
     * Uses offY on the vertical axis but ignores offX.
     */
    public final int heuristicDistance(int tx, int ty) {
        int dx = Math.abs(posX - tx);
        int dy = Math.abs((posY + offY) - ty);
        return approxDistance(dx, dy);
    }

    /**
     * Octagonal approximation of the Euclidean distance: for dx 30 and dy 40, approx is 40 + 15 =
     * 55, which is below 60, so the result is 55 - 3 = 52 against a true 50.
     */
    private final int approxDistance(int dx, int dy) {
        int min, max;
        max = Math.max(dx, dy);
        min = Math.min(dx, dy);
        int approx = max + (min >> 1);
        if(approx < (min << 1)) {
            return approx - (min >> 3);    
        }
        else if(approx < (min << 2)) {
            return approx - (min >> 2);
        }
        else {
            return approx - ((min >> 2) + (min >> 3));
        }
    }
    
    
    /**
     * Sets flag 64 when the scaled position is outside 0..96 by 0..56, or when flag 128 is set;
     * otherwise clears it.
     */
    public final void updateVisibility(int cameraX, int cameraY) {
        if (!hasFlag(128))
        {
            int screenX = posX;
            int screenY = posY;
            screenX >>= 1;
            screenY >>= 1;
            int y = screenY - cameraY;
            if (!(y < 0 || y > 56 || screenX - cameraX < 0 || screenX
                    - cameraX > 96)) {
                this.flags  &= ~0x00000040;
                return;
            }
        }
          this.flags |= 0x00000040;
    }

    public final boolean isInView(int cameraX, int cameraY) {
        int screenX = posX;
        int screenY = posY;
        screenX >>= 1;
        screenY >>= 1;
        int y = screenY - cameraY;
        // Stricter than updateVisibility: an 8-pixel inner margin on every side.
        if (!(y < 8 || y > 48 || screenX - cameraX < 8 || screenX - cameraX > 88))
        {
            return true;
        }
        return false;
    }


    
    /**
     * Returns bits 4 for a target to the left, 8 to the right, 1 above (smaller y) and 2 below, so
     * a target to the left and below gives 6, and the same point gives 0.
     */
    public final int directionTo(int tx, int ty) {
        int direction = 0;
        if(posX != tx) direction = tx < posX ? 4 : tx > posX ? 8 : 0;
        if(posY != ty) direction |= ty < posY ? 1 : ty > posY ? 2 : 0;
        return direction;
    }
    
    public final boolean isMoving() {
        return velX != 0 || velY != 0;
    }

    public final boolean hasFlag(int mask) {
        return (flags & mask) != 0;
    }

}
