/*
 * Background step for a GameScreen: releases resources if ready, otherwise loads and applies a
 * level, then clears the owner's worker and resets soft keys.
 */
package unnamed;

final class WorkerThread extends Thread
{
	private GameScreen owner;

	WorkerThread(GameScreen owner)
	{
		this.owner = owner;
	}

	public final void run()
	{
		if( owner.isReady())
		{
			GameScreen.releaseResources();
			GameScreen.setState(owner, 3);
		}
		else
		{
			GameScreen.applyLevel(owner, GameScreen.setState(owner, GameScreen.loadLevel(owner)));
			GameScreen.setState(owner, 4);
		}

		GameScreen.setWorker(owner, null);
		ScreenManager.setSoftKeyOffsets( 3, 0 );
	}
}
