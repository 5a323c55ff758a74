package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The one full-screen canvas all <code>BaseScreen</code>s draw on. It hands
 * paint and key events to the current screen and its show/hide events to
 * <code>GameApp</code>.
 */
final class GameCanvas extends Canvas
{
	/**
	 * Size of the canvas.
	 */
	int width;
	int height;

	/**
	 * The screen that is entered, or null.
	 */
	volatile BaseScreen current = null;

	GameCanvas()
	{
		// Full-screen mode is set before the size is read, so width and height describe the full
		// screen.
		setFullScreenMode(true);
		width = getWidth();
		height = getHeight();
	}

	protected void paint(Graphics g)
	{
		// The volatile field is read once into a local, so a screen swapped from another thread
		// between the null check and the call cannot cause a NullPointerException.
		BaseScreen screen = current;
		if (screen != null)
			screen.paintWithTitle(g, null);
	}

	protected void keyPressed(int keyCode)
	{
		BaseScreen screen = current;
		if (screen != null)
			screen.dispatchKeyPressed(keyCode);
	}

	protected void keyReleased(int keyCode)
	{
		BaseScreen screen = current;
		if (screen != null)
			screen.dispatchKeyReleased(keyCode);
	}

	/**
	 * Keeps width and height current; Rect.getScreenHeight reads height from here.
	 */
	protected void sizeChanged(int w, int h)
	{
		width = w;
		height = h;
	}

	protected void showNotify()
	{
		// GameApp's "shown" handler
		GameApp.onScreenShown();
	}

	protected void hideNotify()
	{
		// GameApp's "hidden" handler
		GameApp.onScreenHidden(this);
	}
}
