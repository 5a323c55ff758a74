package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Image;

/**
 * Shared state and helpers of the 2D game: the pools of sprites, enemies and
 * paths, the images, the saved values, and 8.8 fixed-point maths with angles in
 * degrees (0 = up, clockwise).
 */
final class Rect
{
	// sin(i) * 256 for i = 0..90 degrees
	private static final short[] SINE = {
		0, 4, 9, 13, 18, 22, 27, 31, 36, 40, 44, 49, 53, 58, 62, 66,
		71, 75, 79, 83, 88, 92, 96, 100, 104, 108, 112, 116, 120, 124, 128, 132,
		136, 139, 143, 147, 150, 154, 158, 161, 165, 168, 171, 175, 178, 181, 184, 187,
		190, 193, 196, 199, 202, 204, 207, 210, 212, 215, 217, 219, 222, 224, 226, 228,
		230, 232, 234, 236, 237, 239, 241, 242, 243, 245, 246, 247, 248, 249, 250, 251,
		252, 253, 254, 254, 255, 255, 255, 256, 256, 256, 256 };
	
	/**
	 * One generator is shared by random and pick.
	 */
	private static final Random random = new Random();
	
	// Pools: loadLayout and the update loops write into these objects
	static final Path[] paths = new Path[127];
	/**
	 * Indexes in this pool are what GameState.lockedTarget holds.
	 */
	static final Enemy[] enemies = new Enemy[15];
	static final Sprite[] sprites = new Sprite[16];
	
	// [1] = effects sheet; [0] is not used
	static final Image[] images = new Image[2];
	// 32 mutable 16x16 tiles that TileMap.sliceTiles draws into
	static final Image[] tileImages = new Image[32];
	// Enemy sheet: 5 columns of 16x14 (sectors 0-4), and the mirrored sheet (sectors 5-7)
	static final Image[] enemyImages = new Image[1];
	static final Image[] enemyMirrorImages = new Image[1];
	
	// Frame counter
	static int tick;
	// While > 0 the camera is not clamped to the map
	static long shakeTimer;
	
	// Saved values (SaveManager)
	static int savedValue1, savedValue2, savedValue4, savedValue5, savedValue6,
		savedValue7, savedValue8, savedValue9, savedValue10, savedValue11,
		savedValue12, savedValue13, savedValue14, savedValue15, savedValue16,
		savedValue17, savedValue24, savedValue25;
	static String[] savedNames = { "" };
	static String[] highScoreNames = { "", "", "" };
	static int[] highScores = new int[3];
	static boolean noSaveData = true;
	
	/**
	 * Every pooled object and blank mutable image is created once here, so later code reuses them
	 * instead of allocating.
	 */
	static
	{
		int i;
		
		for ( i = 0; i < paths.length; i++ )
			paths[i] = new Path();
		for ( i = 0; i < enemies.length; i++ )
			enemies[i] = new Enemy();
		for ( i = 0; i < sprites.length; i++ )
			sprites[i] = new Sprite();
		
		images[1] = Image.createImage( 8, 8 );
		for ( i = 0; i < tileImages.length; i++ )
			tileImages[i] = Image.createImage( 16, 16 );
		// 5 * 16 = 80 pixels wide: five 16-pixel sector columns.
		enemyImages[0] = Image.createImage( 5 * 16, 14 );
		enemyMirrorImages[0] = Image.createImage( 5 * 16, 14 );
	}
	
	private Rect()
	{
	}
	
	/** Sine of an angle in degrees, 8.8 fixed point. */
	static int sin( int degrees )
	{
		// % can leave a negative value. For example -30 becomes 330 and gives -SINE[30] = -128.
		degrees %= 360;
		if ( degrees < 0 )
			degrees += 360;
		
		// Each quadrant is folded onto 0..90. For example 120 gives SINE[60] = 222 and 200 gives
		// -SINE[20] = -88.
		if ( degrees <= 90 )
			return SINE[degrees];
		if ( degrees <= 180 )
			return SINE[180 - degrees];
		if ( degrees <= 270 )
			return -SINE[degrees - 180];
		return -SINE[360 - degrees];
	}
	
	/** Cosine of an angle in degrees, 8.8 fixed point. */
	static int cos( int degrees )
	{
		// For example cos(0) = sin(90) = 256, which is 1.0.
		return sin( degrees + 90 );
	}
	
	/** Product of two 8.8 values. */
	static int mul( int a, int b )
	{
		// a * b is 16.16, and the shift brings it back to 8.8: 384 (1.5) * 512 (2.0) gives 768
		// (3.0). The product overflows past 2^31, and >> rounds negative results down.
		return ( a * b ) >> 8;
	}
	
	static int mulFixed( int a, int b )
	{
		return mul( a, b );
	}
	
	/**
	 * Quotient of two 8.8 values. Enemy divides its step by 5.0 so that, with
	 * the drift it keeps (207/256 each tick, a gain of 256/49), it moves at
	 * about its speed in pixels per tick.
	 */
	static int div( int a, int b )
	{
		// For example div(768, 512) = 384, that is 3.0 / 2.0 = 1.5. b = 0 throws
		// ArithmeticException, and a overflows from 2^23 (32768.0) up.
		return ( a << 8 ) / b;
	}
	
	/** A random number in [0, n); 0 when n < 2. */
	static int random( int n )
	{
		if ( n < 2 )
			return 0;
		// The >>> 1 clears the sign bit, so the remainder is never negative.
		return ( random.nextInt() >>> 1 ) % n;
	}
	
	/** A random number in [0, n), or -1 when there is nothing to choose from. */
	static int pick( int n )
	{
		// pick(1) is always 0, because random returns 0 when n < 2.
		if ( n < 1 )
			return -1;
		return random( n );
	}
	
	static long currentTime()
	{
		return System.currentTimeMillis();
	}
	
	/**
	 * Direction from (x1, y1) to (x2, y2) in whole degrees, 0 = up, clockwise,
	 * in [0, 360).
	 */
	static int direction( int x1, int y1, int x2, int y2 )
	{
		int dx = x2 - x1;
		int dy = y2 - y1;
		int ax = Math.abs( dx );
		int ay = Math.abs( dy );
		
		// Angle from the vertical axis: the first a with tan(a) >= ax / ay
		int a = 0;
		// This compares sin(a)/cos(a) with ax/ay by cross-multiplying, so no division is needed.
		// With dy = 0 it runs to 90, with both zero it stops at 0, and with ax = ay it stops at
		// 45.
		while ( a < 90 && SINE[a] * ay < SINE[90 - a] * ax )
			a++;
		
		// Screen y grows downwards, so dy <= 0 points up.
		if ( dx >= 0 )
			return ( dy <= 0 ) ? a : 180 - a;
		// The % 360 turns a = 0 straight up into 0 instead of 360.
		return ( dy > 0 ) ? 180 + a : ( 360 - a ) % 360;
	}
	
	/** Distance in pixels between two points; the last argument is not used (always 0). */
	static int traceDistance( int x1, int y1, int x2, int y2, int unused )
	{
		int dx = x2 - x1;
		int dy = y2 - y1;
		// For example a 3, 4 offset gives 5. The square root is truncated, and the squares
		// overflow int beyond about 46340 pixels.
		return (int) Math.sqrt( dx * dx + dy * dy );
	}
	
	/** Size of an angle difference (degrees << 8), in [0, 180 << 8]. */
	static int angleDistance( int difference )
	{
		difference %= 360 << 8;
		if ( difference < 0 )
			difference += 360 << 8;
		// Folds the long way round onto the short one: 270 << 8 becomes 90 << 8.
		if ( difference > 180 << 8 )
			difference = ( 360 << 8 ) - difference;
		return difference;
	}
	
	/** True when a point in screen coordinates lies outside the screen. */
	static boolean isOffScreen( int x, int y )
	{
		// The bounds are half-open: x equal to the width is already off screen.
		return x < 0 || y < 0 || x >= getScreenWidth() || y >= getScreenHeight();
	}
	
	/** True when the rectangles (x, y, width, height) overlap. */
	static boolean overlaps( int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2 )
	{
		// Strict comparisons: rectangles that only touch edges, or have zero size, do not overlap.
		return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
	}
	
	/** Whether an effect at this screen position has hit the edge of the view and ends. */
	static boolean hitTest( int x, int y )
	{
		return isOffScreen( x, y );
	}
	
	/** Width of the running canvas, the one all BaseScreens draw on. */
	static int getScreenWidth()
	{
		return BaseScreen.getDisplayWidth();
	}
	
	static int getScreenHeight()
	{
		// Throws ClassCastException unless the current displayable is a GameCanvas.
		return ( (GameCanvas) BaseScreen.getDisplayable() ).height;
	}
	
	/** Loads /res/name.png; a blank 16x16 image when there is none. */
	static Image loadImage( String name )
	{
		try
		{
			// For example name "tiles" loads /res/tiles.png.
			return Image.createImage( "/res/" + name + ".png" );
		}
		catch ( Exception exception )
		{
			// Any failure, missing or unreadable, gives a blank image, so callers never get null.
			return Image.createImage( 16, 16 );
		}
	}
	
	static long getShakeTimer()
	{
		return shakeTimer;
	}
}
