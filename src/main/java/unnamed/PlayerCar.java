package unnamed;

/**
 * Position of the player's car (8.8 fixed-point pixels); TileMap centres the
 * view on it.
 */
final class PlayerCar
{
	static int posX;
	static int posY;
}
