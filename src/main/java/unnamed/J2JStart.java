package unnamed;

import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * The MIDlet the framework runs in. A game extends it and sets its first
 * screen with <code>GameApp.setScreen</code> in <code>start()</code>.
 * <P>
 * The hooks <code>pause()</code> and <code>resume()</code> are named the other
 * way round: <code>pause()</code> is called when the game is shown and
 * <code>resume()</code> when it is hidden, as documented on each.
 */
public abstract class J2JStart extends MIDlet
{
	/**
	 * Set once the game instance exists.
	 */
	private boolean started = false;

	protected final void startApp()
	{
		// The host calls startApp again after pauseApp, so the flag separates the first start from
		// a return.
		if (!started)
		{
			started = true;
			// Runs only on the first startApp; later calls go to onShown.
			GameApp.setMidlet(this);
		}
		else
		{
			// Shown again: GameApp's "shown" handler
			GameApp.onShown();
		}
	}

	/**
	 * The host may call this more than once before startApp comes again.
	 */
	protected final void pauseApp()
	{
		// Paused by the host: GameApp's "hidden" handler
		GameApp.onHidden();
	}

	protected final void destroyApp(boolean unconditional)
	{
		GameApp.shutdown();
	}

	/**
	 * Called once when the midlet starts; sets the first screen.
	 */
	protected abstract void start() throws Exception;

	/**
	 * Called when the game is shown again (after <code>resume()</code>) and
	 * when the canvas is first shown.
	 */
	protected void pause() throws MIDletStateChangeException
	{
		// empty default implementation
	}

	/**
	 * Called when the game is paused or its canvas is hidden.
	 */
	protected void resume()
	{
		// empty default implementation
	}

	/**
	 * Called when the midlet is destroyed.
	 */
	protected void destroy(boolean unconditional) throws MIDletStateChangeException
	{
		// empty default implementation
	}
}
