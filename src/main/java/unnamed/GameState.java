package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * State of the player and of the enemies' alert in the 2D game. Positions are
 * 8.8 fixed-point pixels, angles degrees << 8.
 */
final class GameState
{
	// How long an alert lasts after an enemy has seen the player (ms)
	private static final int ALERT_TIME = 3000;
	
	// 1 = low detail: cosmetic effects are skipped
	static int detailLevel;
	// 1, 3, 4, 5: the enemies cannot see the player
	static int phase;
	static int levelIndex;
	
	static int playerX, playerY;
	static int velocityX, velocityY;
	static int playerHeading;
	static int viewRange;
	
	// Index in Rect.enemies of the enemy that has seen the player, or -1
	static int lockedTarget = -1;
	// 1 while an alert is on; alertTimer = ms left; alertUntil = end time
	static int alertLevel;
	static int alertTimer;
	static long alertUntil;
	
	private GameState()
	{
	}
	
	/** An enemy has seen the player: it is locked on and the alert starts. */
	static void startAlert( Enemy enemy )
	{
		// If enemy is not in the pool, lockedTarget keeps its old value. If it appears twice, the
		// last index wins.
		for ( int i = 0; i < Rect.enemies.length; i++ )
			if ( Rect.enemies[i] == enemy )
				lockedTarget = i;
		
		alertLevel = 1;
		// The end time is absolute, so updateAlert ends the alert on time however rarely it runs.
		alertUntil = Rect.currentTime() + ALERT_TIME;
		alertTimer = ALERT_TIME;
	}
	
	/** Counts the alert down and ends it when its time is over. */
	static void updateAlert()
	{
		long left = alertUntil - Rect.currentTime();
		if ( left > 0 )
		{
			alertTimer = (int) left;
		}
		else
		{
			alertLevel = 0;
			alertTimer = 0;
			lockedTarget = -1;
		}
	}
	
	/** The angle (degrees << 8) in [0, 360 << 8). */
	static int wrapAngle( int angle )
	{
		// Java's % keeps the dividend's sign. For example -256 (-1 degree) stays -256 and becomes
		// 91904 (359 degrees) below.
		angle %= 360 << 8;
		if ( angle < 0 )
			angle += 360 << 8;
		return angle;
	}
	
	/** Moves value towards target by at most step. */
	static int approach( int value, int target, int step )
	{
		// Never overshoots: the result stops at target. This assumes step >= 0.
		if ( value < target )
			return ( value + step < target ) ? value + step : target;
		return ( value - step > target ) ? value - step : target;
	}
	
	/**
	 * Draws the player (Enemy.render calls this at the player's place among the
	 * enemies sorted by y) and, during an alert, the time left as a bar.
	 */
	static void drawHud( Graphics g )
	{
		int width = Rect.getScreenWidth();
		
		g.setClip( 0, 0, width, Rect.getScreenHeight() );
		g.setColor( 0xFFFF00 );
		// The >> 8 turns 8.8 coordinates into pixels, and the -4 centres the 8x8 square on the
		// player.
		g.fillRect( ( playerX >> 8 ) - TileMap.getCameraX() - 4, ( playerY >> 8 ) - TileMap.getCameraY() - 4, 8, 8 );
		
		if ( alertLevel == 1 )
		{
			g.setColor( 0xFF0000 );
			// The bar shrinks with the time left. On a 240-wide screen with 1500 ms left it is 120
			// pixels.
			g.fillRect( 0, 0, width * alertTimer / ALERT_TIME, 3 );
		}
	}
}
