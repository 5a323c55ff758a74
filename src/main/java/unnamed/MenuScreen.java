package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The sound on/off prompt shown by <code>ScreenManager.updateMenu</code>.
 */
final class MenuScreen
{
	// 0 = no choice yet, 1 = sound on, 2 = sound off
	private int choice;
	
	MenuScreen()
	{
	}
	
	void start()
	{
		choice = 0;
		ScreenManager.setSoftKeyOffsets( 1, 2 );
	}
	
	void stop()
	{
		// Nothing to release: the images belong to ScreenManager.
	}
	
	/**
	 * Returns the choice once (1 or 2), then 3 on the next call: the key stays
	 * set while it is held, so the prompt ends by itself.
	 */
	int update( int keyState )
	{
		if ( choice != 0 )
		{
			return 3;
		}
		
		if ( ( keyState & ( 16 | 32 ) ) != 0 )
		{
			choice = 1;
		}
		else if ( ( keyState & 64 ) != 0 )
		{
			choice = 2;
		}
		
		return choice;
	}
	
	void draw( Graphics graphics, int width, int height )
	{
		ScreenManager.drawLines( graphics, "开启声音?" );
	}
}
