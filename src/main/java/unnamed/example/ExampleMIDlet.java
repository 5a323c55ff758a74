package unnamed.example;

import javax.microedition.lcdui.Graphics;

import unnamed.GameApp;
import unnamed.GameEngine;
import unnamed.J2JStart;

/**
 * Smallest MIDlet on the unnamed framework: one GameEngine screen that shows
 * the latched key state (GameEngine.getKeyState()) ten times a second.
 */
public class ExampleMIDlet extends J2JStart
{
	/**
	 * Entry i names bit 1 << i of getKeyState, so this order must match the key bits.
	 */
	private static final String[] KEY_NAMES = {
		"UP", "DOWN", "LEFT", "RIGHT", "FIRE", "*", "0", "#", "LSOFT", "RSOFT" };

	protected void start()
	{
		GameEngine.listening = true;	// onKeyPressed ignores keys until this is set
		GameEngine.state = 5;		// onKeyReleased ignores keys in any other state
		GameApp.setScreen(new KeyScreen());
	}

	static final class KeyScreen extends GameEngine
	{
		protected void onStart()
		{
			startThread();
		}

		protected void onExit()
		{
			clearThread();
		}

		public void run()
		{
			Thread self = Thread.currentThread();
			// The loop runs only while thread still refers to this thread, so replacing or
			// clearing the field ends it without an interrupt.
			while (thread == self)
			{
				requestFullRepaint(false);
				try
				{
					// About ten repaints a second. An interrupt only cuts one wait short.
					Thread.sleep(100);
				}
				catch (InterruptedException ex)
				{
				}
				commitKeys();
			}
		}

		protected void paint(Graphics g)
		{
			int keys = getKeyState();
			g.setColor(0x000000);
			g.fillRect(0, 0, getDisplayWidth(), getAvailableHeight());
			g.setColor(0xFFFFFF);
			g.drawString("keys 0x" + Integer.toHexString(keys), 4, 4, Graphics.TOP | Graphics.LEFT);
			// Names start below the hex line, one per 16 pixels, in bit order.
			int y = 24;
			for (int i = 0; i < KEY_NAMES.length; i++)
			{
				if ((keys & (1 << i)) != 0)
				{
					g.drawString(KEY_NAMES[i], 4, y, Graphics.TOP | Graphics.LEFT);
					y += 16;
				}
			}
		}
	}
}
