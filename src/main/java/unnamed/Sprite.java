/*
 * Runs a fixed pool of short-lived effect sprites stored in Rect.sprites. spawnEffect takes free
 * slots through allocate and sets each one up according to its type. update moves and animates a
 * sprite each tick and retires it on expiry, on a hit or at the end of its animation. render draws
 * frames from the Rect.images[1] atlas, one pass per state value. Positions use 8 fractional bits,
 * so the pixel value is x >> 8.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite implements SpriteData
{

	private int x, y, velX, velY;

	public boolean active;
	private boolean relativeToCamera;


	/**
	 * Selects the render pass: allocate sets it to 1, several types set it to 2, and render draws
	 * only sprites whose state equals renderIt.
	 */
	private int state;
	private long expireTime;
	private int type;
	private byte frameCounter;
	private short frameDelay;
	private short frame;
	private int angle;
	private int frameOffset;

	// 1 = hold last frame, 2 = deactivate after last frame, 3 = no animation, 4/5 = angle based
	private byte movement;


	/**
	 * Counts update calls on types 17 to 24; case 17 refuses to spawn once it reaches 4, and it
	 * resets to zero when any Sprite is constructed.
	 */
	public static int hitCount;

	Sprite()
	{
		active = false;
		hitCount = 0;
	}


	/**
	 * What amount, min and max mean depends on type, and any exception is swallowed.
	 */
	public static final void spawnEffect(int type, int x, int y, int amount, int min, int max)
	{
		try
		{
			Sprite e = null;
			int i, j;

			switch (type)
			{
				default:
					return;
				case 0:
					// emitter: spawns effect "max" every "amount" ticks
					if ((e = allocate(x, y, min * 500, type)) == null)
						return;
					// An emitter stores the effect type to spawn in frame and a bit mask in
					// frameDelay; an amount of 3 makes update spawn on every fourth tick.
					e.frame = (short) max;
					e.frameDelay = (short) amount;
					return;

				case 1:
					// Detail level 1 skips purely cosmetic effects.
					if (GameState.detailLevel == 1)
						return;

					if ((e = allocate(x, y, 500, type)) == null)
						return;
					e.movement = 2;
					e.frameDelay = 2;
					// The top bits of amount give the angle, and min scales the trig result into
					// speed.
					amount >>= 8;
					e.velY = -Rect.sin(amount) * min;
					e.velX = Rect.cos(amount) * min;
					return;


				case 2:
					if (GameState.detailLevel == 1)
						return;

					for (i = 0; i < 2; i++)
						if ((e = allocate(x, y, 550, type)) != null)
						{
							e.velX = Rect.random(1024) - 512;
							e.velY = Rect.random(1024) - 512;
							e.movement = 2;
						}
						else
							return;
					break;

				case 3:
					for (i = 0; i < amount; i++)
					{
						if ((e = allocate(x, y, 550, type)) == null)
							return;
						e.velX = Rect.random(1024) - 512;
						e.velY = Rect.random(1024) - 256;
						e.movement = 2;
					}
					break;

				case 7:

					if (GameState.detailLevel == 1)
						return;
					if ((e = allocate(x, y, Rect.random(400), type)) != null)
					{
						e.movement = 2;
						e.frameDelay = 6;
						e.velY = Rect.random(512) - 256;
						e.velX = Rect.random(512) - 256;
						e.state = 2;
					}
					else
						return;
					break;

				case 8:
				case 13:
				case 15:
				case 29:

					for (i = 0; i < amount; i++)
					{
						// A random offset of 4096 is 16 pixels. Velocity ranges over ±min and
						// ±max, plus half of the player's velocity.
						if ((e = allocate(x + Rect.random(4096), y + Rect.random(4096), 500, type)) == null)
							return;

						e.velX = Rect.random(min << 1) - min + (GameState.velocityX >> 1);
						e.velY = Rect.random(max << 1) - max + (GameState.velocityY >> 1);
						e.state = 2;
					}
					break;

				case 9:
					for (i = 0; i < 4; i++)
					{
						// type + j picks one of the four consecutive types 9 to 12. Movement 1
						// holds the final frame.
						j = Rect.random(4);
						if ((e = allocate(x + Rect.random(4096), y + Rect.random(4096), 2000, type + j)) == null)
							return;
						e.velX = Rect.random(800) - 400;
						e.velY = Rect.random(400);
						e.movement = 1;
					}
					break;


				case 14:

					for (i = 0; i < amount; i++)
					{
						if ((e = allocate(x + Rect.random(4096), y + Rect.random(4096), 800, type)) == null)
							return;
						e.velX = Rect.random(min << 1) - min;
						e.velY = Rect.random(max << 1) - max;
						e.state = 2;

					}
					break;

				case 17:
					if (hitCount >= 4)
						return;
					amount >>= 8;

					// Moves the spawn point 5 pixels along the rotated direction: x by -5·cos and
					// y by 5·sin.
					x += (Rect.mul(0, Rect.sin(amount)) - Rect.mul(5 << 8, Rect.cos(amount)));
					y += (Rect.mul(5 << 8, Rect.sin(amount)) + Rect.mul(0, Rect.cos(amount)));

					// The lifetime is long enough that a hit normally ends it. min & 7 maps into
					// types 17 to 24, the range that update hit-tests.
					if ((e = allocate(x, y, 999999, type + (min & 7))) == null)
						return;
					break;

				case 25:

					if ((e = allocate(x, y, 700, type)) == null)
						return;

					// Type 25 is placed in screen coordinates and uses amount and min directly as
					// velocity.
					e.relativeToCamera = false;
					e.velX = amount;
					e.velY = min;
					e.state = 2;
					break;

				case 26:
					if (GameState.detailLevel == 1)
						return;
					if ((e = allocate(x, y, 700, type)) == null)
						return;

					e.state = 2;
					e.movement = 2;
					break;

				case 27:
				case 28:
					if (GameState.detailLevel == 1)
						return;
					if ((e = allocate(x, y, 500, type)) == null)
						return;

					e.state = 2;
					e.velX = Rect.random(1024) - 512;
					e.velY = Rect.random(512);
					break;

				case 30:
				case 31:
					if ((e = allocate(x, y, 850, type)) == null)
						return;
					e.velX = Rect.random(1024) - 512;
					e.velY = Rect.random(1024) - 256;
					e.movement = 2;

					if (type == 30)
						e.state = 2;
					break;
			}

		}
		catch (Exception ex)
		{
		}
	}

	/**
	 * Takes the first inactive slot, or returns null when all are busy, which makes spawnEffect
	 * return. Every field is reset because slots are reused.
	 */
	private static Sprite allocate(int x, int y, long time, int type)
	{
		int i = -1;

		for (i = 0; i < (Rect.sprites).length && Rect.sprites[i].active; i++);
		if (i >= Rect.sprites.length)
			return null;

		Sprite e = Rect.sprites[i];

		e.type = type;
		e.x = x;
		e.y = y;


		e.expireTime = Rect.currentTime() + time;
		// Adds a jitter of Rect.random(time >> 2); for a time of 500 that is Rect.random(125).
		e.expireTime += Rect.random((int) (time >> 2));

		e.relativeToCamera = true;


		e.active = true;
		e.angle = 0;
		e.frameOffset = 0;
		e.frame = typeFirstFrame[e.type];
		// Starts on a random frame within the type's range, so sprites spawned together are out of
		// step.
		e.frame += Rect.random(typeFrameCount[e.type]);
		e.frameCounter = 0;
		e.frameDelay = 4;
		e.velX = 0;
		e.velY = 0;
		e.state = 1;
		e.movement = 0;

		return e;
	}


	//-----------------------------------
	// PUBLIC MEMBERS
	//-----------------------------------

	final void update()
	{
		Sprite e = this;
		int cX2 = TileMap.getCameraX();
		int cY2 = TileMap.getCameraY();

		if (!active)
			return;

		if (type == 0)
		{
			// frameDelay acts as a mask, not a countdown.
			if ((Rect.tick & frameDelay) == 0)
				spawnEffect((byte) frame, x, y, 0, 0, 0);
		}
		else
		{
			if (type >= 17 && type <= 24)
			{
				hitCount++;
				// The test uses screen pixels, so the camera offset is subtracted first.
				if (Rect.hitTest((x >> 8) - cX2, (y >> 8) - cY2))
				{
					active = false;
					return;
				}
			}

			if (e.movement == 5 || e.movement == 4)
			{
				// Movements 4 and 5 place the sprite directly at its velocity values and wrap
				// angle back into 0 to 359.
				int _angle = e.angle;

				if (e.movement == 5)
					_angle = (_angle < 0) ? 360 + _angle : _angle;

				else
					_angle = (_angle > 359) ? _angle - 360 : _angle;

				// the sine and cosine results are not applied to the position
				Rect.sin(_angle);
				e.y = e.velY;
				Rect.cos(_angle);
				e.x = e.velX;
				e.angle = _angle;
			}
			else
			{
				e.velX = e.velX;
				// Otherwise angle serves as vertical acceleration added to velY each tick.
				// allocate sets it to 0.
				e.velY += e.angle;

				e.x += e.velX;
				e.y += e.velY;

			}

			if (e.movement != 3)
			{
				e.frameCounter++;
				if (e.frameCounter >= e.frameDelay)
				{
					e.frameCounter = 0;
					e.frame = (short) (e.frame + 1);

					// Past the last frame, movement 2 deactivates on the final frame, movement 1
					// holds it, and any other movement loops.
					if (e.frame >= typeFirstFrame[e.type] + typeFrameCount[e.type])
					{
						if (e.movement == 2)
						{
							e.active = false;
							e.frame = (short) (typeFirstFrame[e.type] + typeFrameCount[e.type] - 1);
						}
						else
							if (e.movement == 1)
								e.frame = (short) (typeFirstFrame[e.type] + typeFrameCount[e.type] - 1);
							else
								e.frame = typeFirstFrame[e.type];
					}
				}
			}
		}
		// Expiry applies to every type, emitters included.
		if (Rect.currentTime() >= expireTime)
			active = false;

	}//end update

	//------------------------------------------
	// 
	//------------------------------------------

	public static void render(Graphics g, int renderIt)
	{
		int cameraX = TileMap.getCameraX();
		int cameraY = TileMap.getCameraY();
		int pX, pY;
		Image it = Rect.images[1];

		// Scans pool slots 0 to 15 and skips emitters, which have no image.
		for (int i = 0; i < 16; i++)
		{
			Sprite e = Rect.sprites[i];
			if (e.active && e.type != 0 && e.state == renderIt)
			{
				if (e.relativeToCamera)
				{
					pX = (e.x >> 8) - cameraX;
					pY = (e.y >> 8) - cameraY;
					// Shifts by half the type's size so that the position is the sprite's center.
					pX = pX - (SpriteData.typeWidth[e.type] >> 1);
					pY = pY - (SpriteData.typeHeight[e.type] >> 1);
				}
				else
				{
					pX = e.x >> 8;
					pY = e.y >> 8;
					pX = pX - (SpriteData.typeWidth[e.type] >> 1);
					pY = pY - (SpriteData.typeHeight[e.type] >> 1);
				}
				// The clip limits drawing to one frame, and the atlas is offset so that frame's
				// top-left corner lands at pX, pY.
				g.setClip(pX, pY, SpriteData.typeWidth[e.type], SpriteData.typeHeight[e.type]);
				g.drawImage(it, pX - SpriteData.frameX[e.frame],
					pY - SpriteData.frameY[e.frame], 0);		
			}
		}
	}

}//end class
