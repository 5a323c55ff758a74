package unnamed;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Entry of the publisher plug-in: the sound prompt, the start screen and the
 * "more games" exit screen, all drawn by <code>ScreenManager</code>.
 * <P>
 * Key arguments: 16 = OK/fire, 32 = left soft key, 64 = right soft key.
 * Despite its name the class reports nothing: it opens the games-channel
 * address that the exit screen shows.
 */
public final class CrashReporter
{
	/** The games-channel address shown by <code>ScreenManager.drawSplash</code>. */
	private static final String MORE_GAMES_URL = "http://wap.games.example";
	
	private CrashReporter()
	{
	}
	
	public static void init( int width, int height )
	{
		ScreenManager.setScreenSize( width, height );
	}
	
	/**
	 * Sound prompt. Returns 0 while no choice is made, 1 for sound on,
	 * 2 for sound off, then 3 once the prompt is finished.
	 */
	public static int poll( int keyState )
	{
		return ScreenManager.updateMenu( keyState );
	}
	
	public static void paint( Graphics graphics )
	{
		ScreenManager.drawMenu( graphics );
	}
	
	/**
	 * Start screen. Returns 0 when nothing happened or the key was used,
	 * 1 to go to the exit screen, 2 to start the game.
	 */
	public static int pollStart( int keyState )
	{
		return ScreenManager.updateGame( keyState );
	}
	
	public static void paintStart( Graphics graphics )
	{
		ScreenManager.drawGame( graphics );
	}
	
	/**
	 * Exit screen. Returns 0 to exit, 1 to exit and open the games channel
	 * ("more games"), 2 while waiting for a key.
	 */
	public static int pollExit( int keyState )
	{
		return ScreenManager.updateSplash( keyState );
	}
	
	public static void paintExit( Graphics graphics )
	{
		ScreenManager.drawSplash( graphics );
	}
	
	public static void reset()
	{
		// Nothing to reset: each screen releases itself when it ends.
	}
	
	/** Opens the games channel (main-menu item "more games"). */
	public static void attach( MIDlet midlet )
	{
		openLink( midlet );
	}
	
	/** Opens the games channel after the exit screen's "more games". */
	public static void report( MIDlet midlet )
	{
		openLink( midlet );
	}
	
	private static void openLink( MIDlet midlet )
	{
		try
		{
			midlet.platformRequest( MORE_GAMES_URL );
		}
		catch ( ConnectionNotFoundException exception )
		{
		}
	}
}
