package unnamed;

/*
 * Concrete application class; all behaviour is inherited from GameApp.
 */

public final class GameMain extends GameApp
{
}
