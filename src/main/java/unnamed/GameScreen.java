package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The start screen shown by <code>ScreenManager.updateGame</code>: OK starts the
 * <code>WorkerThread</code>, the right soft key goes to the exit screen, and OK
 * after the worker has ended starts the game.
 */
final class GameScreen
{
	// 0 = prompt, 1 = worker running, 3 = ready, 4 = done with a result
	private volatile int state;
	private volatile int result;
	private volatile WorkerThread worker;
	
	GameScreen()
	{
	}
	
	void start()
	{
		state = 0;
		ScreenManager.setSoftKeyOffsets( 3, 4 );
	}
	
	void stop()
	{
		// Nothing to stop: update returns 2 only after the worker has ended.
	}
	
	/**
	 * Returns 0 when nothing happened or the key was used, 1 for the exit
	 * screen, 2 to start the game.
	 */
	int update( int keyState )
	{
		if ( state == 0 )
		{
			if ( ( keyState & 64 ) != 0 )
			{
				return 1;
			}
			
			if ( ( keyState & ( 16 | 32 ) ) != 0 )
			{
				state = 1;
				ScreenManager.setSoftKeyOffsets( 0, 0 );
				WorkerThread thread = new WorkerThread( this );
				worker = thread;
				thread.start();
			}
		}
		else if ( ( state == 3 || state == 4 ) && worker == null )
		{
			if ( ( keyState & ( 16 | 32 ) ) != 0 )
			{
				return 2;
			}
		}
		
		return 0;
	}
	
	void draw( Graphics graphics, int width, int height )
	{
		if ( state == 0 )
		{
			ScreenManager.drawLines( graphics, "开始游戏?" );
		}
		else if ( worker != null || state == 1 )
		{
			ScreenManager.drawLines( graphics, "请稍候..." );
		}
		else
		{
			ScreenManager.drawLines( graphics, "按确定键开始" );
		}
	}
	
	/** Nothing has to be prepared before the game loads its own data. */
	boolean isReady()
	{
		return true;
	}
	
	/** Frees memory before the game starts loading. */
	static void releaseResources()
	{
		System.gc();
	}
	
	static int setState( GameScreen owner, int state )
	{
		owner.state = state;
		return state;
	}
	
	/** The level to start from: the first one. */
	static int loadLevel( GameScreen owner )
	{
		return 0;
	}
	
	static void applyLevel( GameScreen owner, int level )
	{
		owner.result = level;
	}
	
	static void setWorker( GameScreen owner, WorkerThread worker )
	{
		owner.worker = worker;
	}
}
