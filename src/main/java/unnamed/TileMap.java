/*
 * Holds the current level's tile map as a static row-major byte grid and draws the visible part of
 * it. The constructor sets the map and view sizes for a level, decodeTiles fills the grid from
 * run-length data, and sliceTiles cuts tile images from a strip into Rect.tileImages. clampScroll
 * makes the scroll follow the player, getCameraX and getCameraY turn the scroll into pixel
 * offsets, and paint draws only the tiles inside the view. Stored tile bytes carry a bias of 127,
 * which paint and lookupTile add back before indexing.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap implements SpriteData
{
	private static int viewWidth;
	private static int viewHeight;
	
	private static short mapColumns;
	private static short mapRows;
	
	/**
	 * Scroll position in fixed point with 8 fractional bits, so 256 equals one pixel.
	 */
	private static int scrollX;
	private static int scrollY;
	
	private static int animCounter;
	private static int animFrame;
	
	/**
	 * Row-major: cell (x, y) is at y * mapColumns + x. getTile and setTile index it without a
	 * bounds check.
	 */
	private static byte[] tiles;
	// Marker byte that starts a run in the compressed map data.
	private static byte tileBias = 127;
	
	private Image tileImageA;
	private Image tileImageB;
	
	public static byte levelIndex;
	
	public static byte[] tileLookup;
	
	public TileMap(byte mapIndex)
	{
		tileLookup = null;
		tileLookup = new byte[32];
		
		viewWidth = Rect.getScreenWidth();
		viewHeight = Rect.getScreenHeight();
		scrollX = 0;
		scrollY = 0;
		animCounter = 0;
		animFrame = 0;
		levelIndex = mapIndex;
		mapColumns = MAP_COLUMNS[levelIndex];
		mapRows = MAP_ROWS[levelIndex];
		// Only level 1 loads the two extra images that paint uses for tile codes 6 and 25 above
		// 31.
		if (levelIndex == 1)
		{
			tileImageA = Rect.loadImage("rbt");
			tileImageB = Rect.loadImage("rst");
		}
		else
		{
			tileImageA = null;
			tileImageB = null;
		}
	}
	
	public final void paint(Graphics g)
	{
		int cameraX = scrollX >> 8;
		int cameraY = scrollY >> 8;
		
		// Visible tile range with a one-tile margin, each tile being 16 pixels. For example,
		// cameraX 40 and viewWidth 176 give columns 1 to 14 before clamping.
		int x1 = cameraX / 16 - 1;
		int y1 = cameraY / 16 - 1;
		int x2 = (Math.abs(cameraX) + viewWidth) / 16 + 1;
		int y2 = (Math.abs(cameraY) + viewHeight) / 16 + 1;
		
		if (x2 > mapColumns)
			x2 = mapColumns;
		
		if (y2 > mapRows)
			y2 = mapRows;
		
		if (x1 < 0)
			x1 = 0;
		
		if (y1 < 0)
			y1 = 0;
		
		int cx = TileMap.getCameraX();
		int cy = TileMap.getCameraY();
		
		Graphics target = g;
		
		// Any exception ends drawing for the rest of this frame, since the catch sits outside both
		// loops.
		try
		{
			for (int y = y1; y < y2; y++)
			{
				for (int x = x1; x < x2; x++)
				{
					int tile = tiles[y * mapColumns + x];
					// Adding the bias turns the stored byte into a tile code: -127 becomes 0 and
					// is skipped as empty, while -120 becomes 7 and draws tileImages[7].
					if ((tile += 127) != 0)
					{
						// Codes above 31 use their low five bits. Codes 6 and 25 draw the level
						// images and continue, 18 to 22 are remapped to other tileImages entries,
						// and other values index tileImages directly.
						if (tile > 31)
						{
							int imgIndex;
							switch (imgIndex = tile & 31)
							{
							case 6:
								target.drawImage(tileImageB, (x << 4) - cx, (y << 4) - cy, 20);
								continue;
								
							case 25:
								target.drawImage(tileImageA, (x << 4) - cx, (y << 4) - cy, 20);
								continue;
								
							case 18:
								imgIndex = 25;
								break;
								
							case 19:
								imgIndex = 26;
								break;
								
							case 20:
								imgIndex = 30;
								break;
							
							case 21:
								imgIndex = 31;
								break;
							
							case 22:
								imgIndex = 27;
								break;
							}
							
							// Anchor 20 is Graphics.TOP | Graphics.LEFT, so each tile's top-left
							// corner lands at its map position minus the camera offset.
							target.drawImage(Rect.tileImages[imgIndex], (x << 4) - cx, (y << 4) - cy, 20);
						}
						else
						{
							target.drawImage(Rect.tileImages[tile], (x << 4) - cx, (y << 4) - cy, 20);
						}
					}
				}
			}
		}
		catch (Exception exception)
		{
			// Drawing errors are ignored.
		}
	}
	
	public static void clampScroll()
	{
		// Keeps the player 88 pixels from the left and 104 pixels from the top of the view (22528
		// and 26624 divided by 256), then clamps so the view stays inside the map. With 40 columns
		// and viewWidth 176, the largest scrollX is 464 pixels, or 118784.
		scrollX = PlayerCar.posX - 22528;
		scrollY = PlayerCar.posY - 26624;
		
		if (scrollX < 0)
			scrollX = 0;
		
		if (scrollX > (16 * mapColumns - viewWidth) << 8)
			scrollX = (16 * mapColumns - viewWidth) << 8;
		
		if (scrollY < 0)
			scrollY = 0;
		
		if (scrollY > (16 * mapRows - viewHeight) << 8)
			scrollY = (16 * mapRows - viewHeight) << 8;
	}
	
	public static byte lookupTile(int tileID)
	{
		// Removes the bias and keeps the low five bits, matching the 32-entry table.
		return tileLookup[(tileID += 127) & 31];
	}
	
	public static int getCameraX()
	{
		// While the shake timer runs, the offset is returned unclamped. Otherwise it is limited to
		// the range from 0 to the map width minus the view width, in pixels.
		if (Rect.getShakeTimer() > 0L)
			return scrollX >> 8;
		
		int v1 = 0;
		int v2 = scrollX >> 8;
		
		int v;
		if ((v = v1 + v2) < 0)
			v = 0;
		else if (v > 16 * mapColumns - viewWidth)
			v = 16 * mapColumns - viewWidth;
		
		return v;
	}
	
	public static int getCameraY()
	{
		// Same rule as getCameraX, using rows and the view height.
		if (Rect.getShakeTimer() > 0L)
			return scrollY >> 8;
		
		int v1 = 0;
		int v2 = scrollY >> 8;
		
		int v;
		if ((v = v1 + v2) < 0)
			v = 0;
		else if (v > 16 * mapRows - viewHeight)
			v = 16 * mapRows - viewHeight;
		
		return v;
	}
	
	public static byte getTile(int x, int y)
	{
		return tiles[y * mapColumns + x];
	}
	
	public static void setTile(byte tile, int x, int y)
	{
		tiles[y * mapColumns + x] = tile;
	}
	
	final static int decodeTiles(byte data[], int dataLength)
	{
		byte[] input = null;
		int p1 = 0;
		byte next = 0;
		int p3 = 0;
		byte[] output = null;
		
		tiles = null;
		tiles = new byte[mapRows * mapColumns];
		
		int total = 0;
		input = data;
		output = tiles;
		
		try
		{
			// A byte never equals -176, so decoding ends when the map is full
			// or the input runs out.
			while (next != -176)
			{
				// Returns 0 as soon as an iteration starts with the grid full. When the input ends
				// first, the caught index exception leads to returning the count written.
				if (total >= output.length)
					return 0;
						
				next = input[p1++];
					
				// A run is the marker, a signed count byte and a value, so input 5, 127, 3, 9, 2
				// decodes to 5, 9, 9, 9, 2. A count of 0 or below writes nothing.
				if (next == tileBias)
				{
					int run = input[p1++];
					next = input[p1++];
						
					for (int i = 0; i < run; i++)
					{
						output[p3++] = next;
						total++;
					}
				}
				else if (next != -176)
				{
					output[p3++] = next;
					total++;
				}
			}
		}
		catch (Exception exception)
		{
		}
		
		return total;
	}
	
	public static void sliceTiles(Image image)
	{
		int tileIndex = 0;
		
		try
		{
			for (int tileRow = 0; tileRow < 1; tileRow++)
			{
				for (int tileColumn = 0; tileColumn < 32; tileColumn++)
				{
					// Stops at the first 16-pixel slot that does not fit, so a narrow strip fills
					// only the leading tileImages entries.
					if (((tileColumn << 4) + 16 > image.getWidth()) || (16 > image.getHeight()))
						return;
					
					// Drawing the strip shifted left by the column offset copies that column's
					// 16-pixel tile into the entry's own graphics.
					Rect.tileImages[tileIndex].getGraphics().drawImage(image, -(tileColumn << 4), 0, 20);
					tileIndex++;
				}
			}
			
			return;
		}
		catch (Exception exception)
		{
			return;
		}
	}
}
