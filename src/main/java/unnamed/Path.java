/*
 * Decodes a byte buffer of path layouts into the Path objects already held in Rect.paths. Each
 * count and coordinate byte is stored minus 127. Coordinates are scaled to fixed point, and each
 * path's center is the mean of its points. Any exception ends loading early and is silently
 * ignored.
 */
package unnamed;

public final class Path implements SpriteData
{

	public Point[] segments; //path segements, that is
	public byte count; //segments count
	public Point center = new Point(); //center point (calced automaticly)	

	public static byte lastCount=0;
	
	public Path()
	{
		count = 0;
		segments = null;
	}


	public static void loadLayout(byte[] data, int offset)
	{
		int i, j;
		//path pts re-calc
		i = 0;
		int sx, sy;
		// Worked example: a stored byte of -127 gives 0 and a stored byte of 0 gives 127.
		byte pathCount = (byte) (data[offset++] + 127);

		try
		{
			for (i = 0; i < pathCount; i++)
			{
				Path p = Rect.paths[i];
lastCount = pathCount;
				p.count = data[offset++];
				p.count += 127;

				p.segments = new Point[p.count];
				p.center.x = 0;
				p.center.y = 0;

				for (j = 0; j < p.count; j++)
				{
					p.segments[j] = new Point();

					sx = (data[offset++]);
					sy = (data[offset++]);

					sx += 127;
					sy += 127;

					// The shift by 4 times 16, so a decoded 2 becomes 32.
					sx <<= 4;
					sy <<= 4;

					p.center.x += sx;
					p.center.y += sy;

					// Segments get 8 more fractional bits, so 32 becomes 8192. The center sums
					// stay at the coarser scale.
					p.segments[j].x = sx << 8;
					p.segments[j].y = sy << 8;
				}

				//calc center point
				p.center.x /= p.count;
				// A count of zero divides by zero, and the catch below stops the load.
				p.center.y /= p.count;

			}
		}
		catch (Exception ex)
		{
		}
	}//end loadLayout

}//end class
