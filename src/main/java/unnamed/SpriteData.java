package unnamed;

/**
 * Tables of the 2D game. The original values are lost: these are placeholders
 * of the sizes the callers index.
 */
interface SpriteData
{
	// Effects (Sprite): 32 types, one frame each, 8x8 at the origin of Rect.images[1]
	public static final short[] typeFirstFrame = {
		0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15,
		16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31 };
	/**
	 * Every type table is indexed by the same type number, so all of them must stay 32 long.
	 */
	public static final byte[] typeFrameCount = {
		1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
		1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1 };
	public static final byte[] typeWidth = {
		8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8,
		8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8 };
	public static final byte[] typeHeight = {
		8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8,
		8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8 };
	// Offset of each frame in the effects sheet
	public static final short[] frameX = new short[32];
	public static final short[] frameY = new short[32];

	// Levels (TileMap, Enemy): map size in 16-pixel tiles (larger than the screen), level angle (degrees << 8)
	public static final short[] MAP_COLUMNS = { 32, 32 };
	/**
	 * Indexed by GameState.levelIndex, like MAP_COLUMNS and levelAngles, so the three must have
	 * the same length. 32 tiles of 16 pixels make a 512-pixel map side.
	 */
	public static final short[] MAP_ROWS = { 32, 32 };
	/**
	 * One angle per level.
	 */
	public static final int[] levelAngles = new int[2];

	// Enemy sectors: i * 45 degrees << 8
	public static final int[] angleTable = {
		0, 11520, 23040, 34560, 46080, 57600, 69120, 80640, 92160 };
	// Column of sectors 5, 6, 7 in the mirrored enemy sheet (mirrors of 3, 2, 1)
	public static final byte[] frameOffsets = { 1, 2, 3 };
}
