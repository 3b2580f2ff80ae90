/*
 * Models one moving, animated object in world coordinates on a 640x1152 field, drawn through a
 * camera onto a 240x304 view. update slows its velocity, move clamps the position to the field and
 * applies velocity, advanceSequence steps the animation, and draw culls and renders it. It shares
 * state with its GameScreen2: camera position, momentum, and which sprite is the ball, which alone
 * bounces off the edges. Flag bit 128 turns off drawing, movement and animation; bit 64 marks the
 * sprite as off screen.
 */
import javax.microedition.lcdui.Graphics;

public class Sprite {

	public int tick;
	public int posX;
	public int posY;
	public int velX;
	public int velY;
	public int seqIndex;
	public int frameIndex;
	/**
	 * Frames during which update skips velocity decay; it is halved on a vertical bounce.
	 */
	public int turnCooldown;
	public int frame;
	public int flags;
	public int offsetX;
	public int offsetY;
	public GameScreen2 world;
	public ImageStrip[] frames;
	public short[] sequence;
	/**
	 * Velocity table shared by every sprite, holding an x,y pair per direction; it must be set
	 * before setSequence runs.
	 */
	public static short[] frameOffsets;
	/**
	 * reverseDirs mirrors a direction across the vertical edges (1 becomes 7), and turnDirs
	 * mirrors it across the horizontal edges (1 becomes 3).
	 */
	public static final int[] reverseDirs = new int[] { 0, 7, 6, 5, 4, 3, 2, 1 };
	public static final int[] turnDirs = new int[] { 4, 3, 2, 1, 0, 7, 6, 5 };

	public Sprite(GameScreen2 world, ImageStrip[] frames, int[] args, short[] sequence)
	{
		this.world = world;
		this.sequence = sequence;
		this.frames = frames;

		if (args != null)
		{
			// The args hold x, y, starting direction and flags; with null args these all stay 0.
			this.posX = args[0];
			this.posY = args[1];
			this.frameIndex = args[2];
			this.frame = this.frameIndex;
			this.flags = args[3];
		}

	}

	public void reset()
	{
		// Position, direction, frame and flags are kept.
		this.tick = this.offsetX = this.offsetY = this.velX = this.velY = this.seqIndex = this.turnCooldown = 0;
	}

	public final void draw(Graphics g, int x, int y)
	{
		ImageStrip frame = this.frames[0];
		int width = frame.width;
		int halfWidth = width >> 1;
		int height = frame.height;
		int halfHeight = height >> 1;

		if (!hasFlag(128))
		{
			// The position is the sprite centre, measured with the size of frame 0, so this gives
			// the top-left corner relative to the camera.
			x = this.posX + this.offsetX - halfWidth - x;
			y = this.posY + this.offsetY - halfHeight - y;

			if (x >= -width && x < 240 && y >= -height && y < 304)
			{
				this.frames[this.frame].drawRegion(g, x, y);
				this.world.drawExtras(this.frames, x, y, this.frame);
			}

		}
	}

	public final void setSequence(short[][] sequences, int speed)
	{
		this.sequence = sequences[this.frameIndex];
		// With speed 16 and direction 3, the velocity comes from entries 22 and 23.
		this.velX = frameOffsets[speed + (this.frameIndex << 1)];
		this.velY = frameOffsets[speed + (this.frameIndex << 1) + 1];
	}

	public void advanceSequence()
	{
		if (!hasFlag(128))
		{
			this.frame = this.sequence[this.seqIndex];
			++this.seqIndex;
			short next = this.sequence[this.seqIndex];

			// -1 loops the sequence, -2 holds on the last frame
			if (next == -1)
			{
				this.seqIndex = 0;
			}
			else if (next == -2)
			{
				// Stepping back makes each later call show the last frame again.
				--this.seqIndex;
			}
		}
	}

	public final void move(int hitboxSize)
	{
		if (!hasFlag(128))
		{
			int velX = this.velX;
			boolean invertX = false;
			int maxX = 640 - hitboxSize;

			// The clamp happens before the step, so one step can carry the sprite past the edge
			// until the next call pulls it back.
			if (this.posX > maxX)
			{
				this.posX = maxX;
				invertX = true;
			}
			else if (this.posX < hitboxSize)
			{
				this.posX = hitboxSize;
				invertX = true;
			}

			if (invertX && this.world.ball == this)
			{
				velX = -velX;
				this.frameIndex = reverseDirs[this.frameIndex];
			}

			this.velX = velX;
			this.posX += this.velX;
			int velY = this.velY;
			boolean invertY = false;
			int maxY = 1152 - hitboxSize;

			if (this.posY > maxY)
			{
				this.posY = maxY;
				invertY = true;
			}
			else if (this.posY < hitboxSize)
			{
				this.posY = hitboxSize;
				invertY = true;
			}

			if (invertY && this.world.ball == this)
			{
				velY = -velY;
				this.frameIndex = turnDirs[this.frameIndex];
				// Keeps the larger half: a cooldown of 5 becomes 3.
				this.turnCooldown -= this.turnCooldown >> 1;
			}

			this.velY = velY;
			this.posY += this.velY;
		}
	}

	public final boolean tryMoveTo(Probe probe)
	{
		this.updateClipFlag(this.world.camX, this.world.camY);

		if (!hasFlag(64) && !hasFlag(128))
		{
			// A match means the probe does not take this sprite, and the probe target is left
			// unchanged.
			if (GameScreen2.halfMatches(0, GameScreen2.directionBits(probe.originX, probe.originY, this.posX, this.posY)))
			{
				return false;
			}
			else
			{
				probe.targetX = this.posX;
				probe.targetY = this.posY;
				return true;
			}
		}
		else
		{
			return false;
		}
	}

	public final void update()
	{
		if (!GameScreen2.hasFlag(128) && GameScreen2.activePopup != null)
		{
			return;
		}

		if (GameScreen2.hasFlag(4))
		{
			return;
		}
		else if (this.velX == 0 && this.velY == 0)
		{
			// A stopped sprite clears flag bit 8.
			this.flags &= -9;
		}
		else if (this.velY == 0 || this.posY >= 48 && this.posY <= 1104)
		{
			if (this.turnCooldown != 0)
			{
				// While the cooldown is at least the world momentum, the call only counts down and
				// skips decay.
				if (this.turnCooldown >= this.world.momentum)
				{
					if (this.turnCooldown > 0)
					{
						--this.turnCooldown;
					}

					return;
				}

				// Momentum is cut to three quarters: 20 becomes 10 + 5 = 15.
				this.world.momentum = (this.world.momentum >> 1) + (this.world.momentum >> 2);
			}

			int velX = this.velX;

			if (velX != 0)
			{
				if (velX < 0)
				{
					++velX;
				}
				else
				{
					--velX;
				}

				// The step that would reach zero is saved only on frame 0, so with frame 2 a speed
				// of 1 stays at 1.
				if (velX != 0 || this.frame == 0)
				{
					this.velX = velX;
				}
			}

			int velY = this.velY;

			if (velY != 0)
			{
				if (velY < 0)
				{
					++velY;
				}
				else
				{
					--velY;
				}

				if (velY != 0 || this.frame == 0)
				{
					this.velY = velY;
				}
			}

			if (this.turnCooldown > 0)
			{
				--this.turnCooldown;
			}

		}
	}

	public final int distanceTo(int x, int y)
	{
		// offsetY shifts the vertical measure, but offsetX is not used.
		return octileDistance(Math.abs(this.posX - x), Math.abs(this.posY + this.offsetY - y));
	}

	// Integer approximation of the Euclidean distance
	private static int octileDistance(int dx, int dy)
	{
		int longest = Math.max(dx, dy);
		int shortest = Math.min(dx, dy);
		// For dx 30 and dy 40, t = 40 + 15 = 55, which is below 60, so the result is 55 - 3 = 52
		// against a true 50.
		int t = longest + (shortest >> 1);
		return t < shortest << 1 ? t - (shortest >> 3) : t < shortest << 2 ? t - (shortest >> 2) : t - ((shortest >> 2) + (shortest >> 3));
	}

	public final void updateClipFlag(int x, int y)
	{
		if (!hasFlag(128))
		{
			x = this.posX - x;
			y = this.posY - y;

			// The bounds are inclusive and have no margin, so a centre exactly on the view edge
			// counts as visible.
			if (y >= 0 && y <= 304 && x >= 0 && x <= 240)
			{
				this.flags &= -65;
				return;
			}
		}

		this.flags |= 0x40;
	}

	public final boolean isInView(int x, int y)
	{
		int offset = this.posY - y;
		// This is stricter than updateClipFlag: the centre must be 16 pixels inside the view, x in
		// 16..224 and y in 16..288.
		return offset < 16 || offset > 288 ? false : (offset = this.posX - x) < 16 || offset > 224 ? false : true;
	}

	/**
	 * Gives the same bits as the key mapping: 4 left, 8 right, 1 for a smaller y, 2 for a larger
	 * y; equal points give 0.
	 */
	public final int directionTo(int x, int y)
	{
		int r = 0;

		if (this.posX != x)
		{
			if (x < this.posX)
			{
				r |= 4;
			}
			else if (x > this.posX)
			{
				r |= 8;
			}
		}

		if (this.posY != y)
		{
			if (y < this.posY)
			{
				r |= 1;
			}
			else if (y > this.posY)
			{
				r |= 2;
			}
		}

		return r;
	}

	public final boolean isMoving()
	{
		return this.velX != 0 || this.velY != 0;
	}

	public final boolean hasFlag(int mask)
	{
		return (this.flags & mask) != 0;
	}

}
