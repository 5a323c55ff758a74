package unnamed;

import java.io.PrintStream;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * Midlet and main screen game loop handler.
 */
public class GameApp
{

	/**
	 *  activeMidlet interface
	 */
	static private J2JStart midlet;

	/**
	 * Midlet is started.
	 */
	private final static int MIDLET_STARTED = 1;

	/**
	 * Midlet is running.
	 */
	private final static int MIDLET_RUNNING = 2;

	/**
	 * Midlet is shown again after being paused or hidden.
	 */
	private final static int MIDLET_SHOWN = 4;

	/**
	 * Midlet is paused or hidden.
	 */
	private final static int MIDLET_PAUSED = 3;

	/**
	 * Midlet is exiting.
	 */
	private final static int MIDLET_EXITING = 5;

	/**
	 * Midlet has exited and no more activity is in progress.
	 */
	private final static int MIDLET_EXITED = 6;

	/**
	 * Game state.
	 */
	private volatile static int state = 0;
	
	/**
	 * Singleton instance.
	 */
	private static GameApp instance;

	// Standard output stream
	public final static PrintStream out = System.out;


	/** 
	 * Current screen. It can only be null before a screen is set. 
	 */
	private volatile BaseScreen screen = null;

	// Unused tables
	static
	{
		int[] colors = new int[6];
		colors[0] = 16777215;
		colors[2] = 986895;
		colors[3] = 16777215;
		colors[4] = 14540287;
		colors[5] = 8959;
		char[] punctuation = {',', '.', '@', ':', '*', '&', '?', '\\', '/', '=', '-', '{', '[', '('};
		int[] punctuationFlags = new int[14];
		punctuationFlags[0] = 1;
		punctuationFlags[1] = 1;
		punctuationFlags[3] = 1;
		punctuationFlags[4] = 1;
		punctuationFlags[6] = 1;
		punctuationFlags[9] = 1;
		punctuationFlags[10] = 1;
		int[] crcTable = new int[16];
		crcTable[1] = 498536548;
		crcTable[2] = 997073096;
		crcTable[3] = 651767980;
		crcTable[4] = 1994146192;
		crcTable[5] = 1802195444;
		crcTable[6] = 1303535960;
		crcTable[7] = 1342533948;
		crcTable[8] = -306674912;
		crcTable[9] = -267414716;
		crcTable[10] = -690576408;
		crcTable[11] = -882789492;
		crcTable[12] = -1687895376;
		crcTable[13] = -2032938284;
		crcTable[14] = -1609899400;
		crcTable[15] = -1111625188;
	}

	/**
	 * Stores the midlet and creates the game instance if needed.
	 */
	public static final synchronized void setMidlet(J2JStart midlet)
	{
		// Store the midlet
		GameApp.midlet = midlet;

		// Create the game instance
		if (instance == null)
			new GameMain();
	}

	/**
	 * Create a GameApp. GameApp is a singleton: Only one instance should be created
	 */
	protected GameApp()
	{
		// setMidlet discards the new object, so this static field is the only reference kept to
		// the singleton.
		instance = this;

		// Start the midlet
		startApp();
	}

	/**
	 * Start the midlet. Called by the constructor.
	 */
	private final synchronized void startApp()
	{
		// If start() throws, state stays MIDLET_STARTED, so later show, hide and shutdown calls do
		// nothing and destroy() is never called.
		state = MIDLET_STARTED;
		try
		{
			midlet.start();
		}
		catch (Throwable t)
		{
			// Error while starting the midlet, exit it.
			midlet.notifyDestroyed();
			return;
		}

		state = MIDLET_RUNNING;
	}


	/**
	 * Destroy the midlet.
	 */
	private final synchronized void destroyGame()
	{
		try
		{
			midlet.destroy(true);
		}
		catch (MIDletStateChangeException ex)
		{
		}
		finally
		{
			// The exit state is set even when destroy() throws; a MIDletStateChangeException is
			// ignored.
			state = MIDLET_EXITED;
		}

		// Reached only when destroy() returns or throws MIDletStateChangeException.
		MidiPlayer.stopAll();
	}


	/**
	 * Handles the game being shown again.
	 */
	public static void onShown()
	{
		instance.doShown();
	}


	/**
	 * Show the game again. 
	 */
	private synchronized void doShown()
	{
		// RUNNING is accepted so the first show after start moves the game to SHOWN; a repeated
		// show while SHOWN does nothing.
		if (
			state == MIDLET_PAUSED ||
			state == MIDLET_RUNNING)
		{
			state = MIDLET_SHOWN;

			MidiPlayer.resumeAll();

			// Notify the midlet
			try
			{
				midlet.pause();
			}
			catch (MIDletStateChangeException ex)
			{
			}

			// If a screen is set, notify it
			BaseScreen screen = this.screen;
			// enter(true) marks a return from hiding, while setScreen passes false for a new
			// screen.
			if (screen != null)
				screen.enter(true);
		}
	}


	/**
	 * Handles the game being paused or hidden.
	 */
	public static void onHidden()
	{
		instance.doHidden();
	}


	/**
	 * Pause the game.
	 */
	private synchronized void doHidden()
	{
		// Only a shown game can be hidden; a RUNNING game that was never shown is left alone.
		if (state == MIDLET_SHOWN)
		{
			try
			{
				// If a screen is set, notify it
				BaseScreen screen = this.screen;
				if (screen != null)
					screen.exit();

				// Notify the midlet
				midlet.resume();

				MidiPlayer.pauseAll();
			}
			finally
			{
				// Set even if exit() or resume() throws, so a later show still matches PAUSED.
				state = MIDLET_PAUSED;
			}
		}
	}

	/**
	 * Shuts the game down.
	 */
	public static void shutdown()
	{
		instance.doShutdown();
	}

	/**
	 * Shutdown the game.
	 */
	private synchronized void doShutdown()
	{
		// Temporary copy of state in the stack
		int currentState = state;

		// Set before destroying, so a second shutdown sees EXITING and skips destroyGame().
		state = MIDLET_EXITING;
		try
		{
			if ((currentState == MIDLET_RUNNING)
				|| (currentState == MIDLET_SHOWN)
				|| (currentState == MIDLET_PAUSED))
			{
				destroyGame();
			}
		}
		catch (Throwable t)
		{
		}
	}


	/**
	 * Returns true if paused or hidden.
	 */
	public static final boolean isPaused()
	{
		// Reads the volatile state without the lock, so the answer can be stale by the time it is
		// used.
		if (state == MIDLET_PAUSED)
			return true;
		return false;
	}


	/**
	 * Handles the canvas being shown. Any exception is eaten.
	 */
	public static final void onScreenShown()
	{
		try
		{
			instance.doShown();
		}
		catch (Throwable t)
		{
		}
	}


	/**
	 * Pauses the game if the given displayable is the current screen's displayable.
	 *
	 * @param	d the displayable to check.
	 */
	public static final void onScreenHidden(Displayable d)
	{
		synchronized (instance)
		{
			BaseScreen screen = instance.screen;
			// The displayable is shared by all screens, so events for any other displayable are
			// ignored.
			if (screen != null && d == BaseScreen.getDisplayable())
			{
				// This is a hidden screen event
				instance.doHidden();
			}
		}
	}
	
	
	/**
	 * Returns the current screen.
	 */
	public static final BaseScreen getScreen()
	{
		return instance.screen;
	
	}

	/**
	 * Sets the current screen and starts it.
	 * If a screen is currently active, that screen's exit() method is called 
	 * before the new active screen becomes actives.
	 */
	public final static void setScreen(final BaseScreen screen)
	{

		synchronized (instance)
		{
			// Setting the same screen again does not re-enter it.
			if (instance.screen == screen)
			{
				// Nothing to do
				return;
			}

			// Null never clears the current screen, so once set it stays non-null.
			if (screen == null)
				return;

			// Stop the screen if necessary
			if (instance.screen != null)
				instance.screen.exit();

			// Start the new screen
			instance.screen = screen;
			// The old screen has already exited; the display switches before the new screen
			// enters.
			Display.getDisplay(midlet).setCurrent(BaseScreen.getDisplayable());
			screen.enter(false);
		}
	}


	/**
	 * Stop the game app.
	 */
	public static void exit()
	{
		midlet.notifyDestroyed();
	}


	/**
	 * Opens an url in a browser.
	 *
	 * @param url the url to open.
	 *
	 * @return the result of the platform request.
	 */
	public static synchronized boolean openUrl(String url) throws ConnectionNotFoundException
	{
		return midlet.platformRequest(url);
	}

}
