package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Base-class for a screen that is drawn on the shared game canvas.
 * <P>
 * This class does not support multiple screen buffers, i.e. all drawing
 * operations operate on the visible screen.
 */

public abstract class BaseScreen
{
	/**
	 * Internally used to synchronize key-handling and transitions between
	 * different states of <code>BaseScreen</code>, e.g. a transition should
	 * not happen while a key is being processed and vice versa.
	 */
	private static Object lock = null;


	/**
	 * Indicates if this screen is active and can receive key events etc.
	 */
	private boolean entered = false;

	private GameContext overlay = null;

	/**
	 * Indicates if this screen uses the whole window without a title-bar.
	 */
	private boolean fullScreen = false;

	private Command leftCommand = null;
	private Command rightCommand = null;
	private Command middleCommand = null;
	private Command backCommand = null;


	/**
	 * Creates the shared lock and canvas on first use.
	 */
	 protected BaseScreen()
	{
		// Both shared objects are created by whichever screen is constructed first and kept for
		// all later screens.
		if (lock == null)
		{
			lock = new Object();
		}

		if (display == null)
		{
			display = new GameCanvas();
		}
	}
	
	/**
	 * Returns this applications <code>Displayable</code>, the shared
	 * <code>GameCanvas</code>.
	 */
	public static Displayable getDisplayable()
	{
		return display;
	}

	/**
	 * Returns the display width.
	 */
	public static int getDisplayWidth()
	{
		return display.width;
	}

	/**
	 * Returns the display height minus the title-bar when not in full-screen
	 * mode.
	 */

	public final int getAvailableHeight()
	{
		int available = display.height;
		if (!fullScreen)
		{
			available -= getLineHeight();
		}

		return available;
	}

	/**
	 * Returns the height of the title-bar.
	 */
	private static final int getLineHeight()
	{	
		// Default font height plus 4 pixels of padding; a 14-pixel font gives 18.
		return Font.getDefaultFont().getHeight() + 4;
	}

	/**
	 * Returns <code>true</code> if this instance is the current screen.
	 */
	private boolean isCurrent()
	{
		// Also false while the application is paused, so key events and repaints are dropped then.
		return GameApp.getScreen() == this && !GameApp.isPaused();
	}
	
	/**
	 * Switches to full-screen mode and repaints this screen if it is the
	 * current screen.
	 * 
	 * @param checkCurrent
	 *            Not used.
	 */
	public final void requestFullRepaint(boolean checkCurrent)
	{
		fullScreen = true;

		if(isCurrent())
		{
			if(isCurrent())
			{
				display.repaint();
			}
		}
	}

	/**
	 * Repaints the area of the given size at the top-left corner of the
	 * display.
	 * 
	 * @param x
	 *            Not used.
	 * @param y
	 *            Not used.
	 * @param width
	 *            The width of the area to be updated.
	 * @param height
	 *            The height of the area to be updated.
	 */
	public final void repaintRegion(int x, int y, int width, int height)
	{
		// The region always starts at the origin; a zero or negative size, or an empty display,
		// repaints nothing.
		if ((width > 0) && (height > 0) && (0 < display.width) && (0 < display.height))
		{
			// Limit the area to the display size
			if (width > display.width)
			{
				width = display.width;
			}

			if (height > display.height)
			{
				height = display.height;
			}

			if(isCurrent())
			{
				display.repaint(0, 0, width, height);
			}
		}
	}

	/**
	 * Overridden by sub-classes to handle tasks when this screen is entered.
	 */
	protected void onEnter()
	{
		// empty default implementation
	}

	/**
	 * Overridden by sub-classes to handle tasks when this screen is exited.
	 */
	protected void onExit()
	{
		// empty default implementation
	}

	/**
	 * Draws the contents of this screen.
	 * 
	 * @param g
	 *            Object which graphical operations can be applied.
	 */
	protected abstract void paint(Graphics g);

	/**
	 * Handle key-pressed event. Sub-classes of <code>BaseScreen</code> should
	 * override this method to perform game specific logic.
	 * 
	 * @param keyCode
	 *            The key pressed, never 0.
	 */
	protected void onKeyPressed(int keyCode)
	{
		// empty default implementation
	}

	/**
	 * Handle key-released event. Sub-classes of <code>BaseScreen</code>
	 * should override this method to perform game specific logic.
	 * 
	 * @param keyCode
	 *            The key released, never 0.
	 */
	protected void onKeyReleased(int keyCode)
	{
		// empty default implementation
	}

	/**
	 * Makes this screen the current screen of the canvas and calls
	 * <code>onEnter()</code>.
	 * 
	 * @param keepContent
	 *            If set, the canvas is not repainted.
	 */
	public final void enter(boolean keepContent)
	{
		synchronized (lock) // Wait for key handling to stop
		{
			// Entering an already entered screen does nothing, so onEnter runs once per
			// activation.
			if (!entered)
			{
				entered = true;
				// Set before onEnter so the canvas already refers to this screen during onEnter.
				display.current = this;
				display.setCommandListener(null);
				onEnter();
				if (!keepContent)
				{
					display.repaint();
				}
			}
		}
	}

	/**
	 * De-activates this screen.
	 */
	public final void exit()
	{
		synchronized (lock) // Wait for key handling to stop
		{
			if (entered)
			{
				entered = false;
				// onExit runs while this screen is still the canvas's current screen.
				onExit();
				display.setCommandListener(null);
				display.current = null;
			}
		}
	}

	public final void paintWithTitle(Graphics g, int[] clip)
	{
		// Holds the top y of the title strip, which sits directly below the available height; 0
		// means no strip.
		int titleHeight = 0;
		if (!fullScreen)
		{
			titleHeight = getAvailableHeight();
		}

		// Errors from subclasses are swallowed so the title strip is still drawn.
		try
		{
			paint(g);
		}
		catch (Throwable throwable)
		{
			// Errors while painting are ignored.
		}

		paintTitle(g, clip, titleHeight);
	}

	private void paintTitle(Graphics g, int[] clip, int titleHeight)
	{
		if (titleHeight != 0)
		{
			int width = display.width;
			int startY = titleHeight;
			int height = getLineHeight();

			// Resets any translation so the strip is placed in absolute display coordinates.
			g.translate(-g.getTranslateX(), -g.getTranslateY());
			if (clip != null)
			{
				// The strip is intersected with the given clip (x, y, width, height).
				g.setClip(clip[0], clip[1], clip[2], clip[3]);
				g.clipRect(0, startY, width, height);
			}
			else
			{
				g.setClip(0, startY, width, height);
			}

			g.setColor(0x0022FF);
			g.fillRect(0, startY, width, height);

			g.setFont(Font.getDefaultFont());
			g.setColor(0xFFFFFF);
		}
	}

	/**
	 * Dispatches key-pressed events to this screen.
	 * 
	 * @param keyCode
	 *            The key pressed; 0 is ignored.
	 */
	public final void dispatchKeyPressed(int keyCode)
	{
		// Holding the lock blocks enter and exit on other threads; a handler may still enter or
		// exit screens itself because the monitor is reentrant.
		synchronized (lock)
		{
			if (isCurrent() && keyCode != 0)
			{
				try
				{
					onKeyPressed(keyCode);
				}
				catch (Throwable throwable)
				{
					// Errors in key handling are ignored.
				}
			}
		}
	}

	/**
	 * Dispatches key-released events to this screen.
	 * 
	 * @param keyCode
	 *            The key released; 0 is ignored.
	 */
	public final void dispatchKeyReleased(int keyCode)
	{
		synchronized (lock)
		{
			if (isCurrent() && keyCode != 0)
			{
				try
				{
					onKeyReleased(keyCode);
				}
				catch (Throwable throwable)
				{
					// Errors in key handling are ignored.
				}
			}
		}
	}

	private static GameCanvas display;
}
