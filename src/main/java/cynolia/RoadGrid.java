package cynolia;

final class RoadGrid {
	// ---- Tile grid and distance field (128 x 128 cells) ----
	private short[] cellFlags = new short[128 * 128];
	private short[] distances = new short[128 * 128];
	/**
	 * 32 rows of 32 bits each, set through markBit and markCurve.
	 */
	int[] rowMask = new int[32];

	// ---- Two frontier lists for the distance sweep; element 0 holds the
	// count, 0x7FFF means the list overflowed ----
	private int[][] frontier = new int[2][8192];

	// ---- Distance sweep state; target -2 means no field yet (-1 is the
	// field toward every entry of type 1) ----
	private int target = -2;
	private int frontierIndex; // index into frontier[0..1]
	private boolean pending = false;

	// ---- Step allowed by canPass, and the map entries filled by load() ----
	private int threshold = 8192;
	private int entryCount = 0;
	private ItemInfo[] entries = null;

	// ---------------------------------------------------------------------
	// init
	// ---------------------------------------------------------------------
	public RoadGrid() {
		target = -2;
		pending = false;
		entryCount = 0;
		entries = null;
		threshold = 8192;
	}

	// ---------------------------------------------------------------------
	// Helpers
	// ---------------------------------------------------------------------
	private static int readInt(int index, byte[] data) {
		// index counts 4-byte ints, and each int is stored little-endian.
		int offset = index << 2;
		return (data[offset] & 0xff) 
				| ((data[offset + 1] & 0xff) << 8) 
				| ((data[offset + 2] & 0xff) << 16)
				| ((data[offset + 3] & 0xff) << 24);
	}

	// ---------------------------------------------------------------------
	// load
	//   Parses map data: the tile grid and the entry table.
	// ---------------------------------------------------------------------
	public final void load(byte[] data) {
		int index = 0;
		int itemCount = 0;

		// 1) 128*128 little-endian uint16 cell flags
		for (int i = 0; i < 128 * 128; i++) {
			// Cell i is read from byte (i + 8) * 2, so a 16-byte header comes first and the grid
			// ends at byte 32784.
			int offset = (i + 8) << 1;
			cellFlags[i] = (short) ((data[offset] & 0xff) | ((data[offset + 1] & 0xff) << 8));

			switch (cellFlags[i] & 0x7f) {
				case 18:
				case 19:
				case 20:
				case 21:
				case 22:
				case 23:
				case 24:
				case 25:
				case 29:
				case 30:
				case 31:
					// Bit 0x8000 keeps canPass from leaving these tiles
					cellFlags[i] = (short) (cellFlags[i] | 0x8000);
					break;
				case 27:
					// Type 27 is treated as type 26
					cellFlags[i] = (short) ((cellFlags[i] & ~0x7f) | 0x1a);
					break;
			}
		}

		// 2) Item count
		index = 0x2004;
		// Int index 0x2004 is byte 32784, the first int after the grid. Each record is 0x13 = 19
		// ints (76 bytes): x at 0, y at 1, type at 3, link at 6, a 32-byte label at 7 to 14 and
		// the marker colour at 15.
		entryCount = readInt(index, data);
		index++;
		for (int i = 0; i < entryCount; i++) {
			// 3) Records of type 4 get no entry
			if (readInt(index + 3, data) != 4) {
				itemCount++;
			}
			index += 0x13;
		}

		// Slots 0-14 are placeholders of type 4, slots 15 to 15 + itemCount - 1 hold the records,
		// and the last 4 slots are placeholders of type -1. With no records this still gives 19
		// entries.
		entryCount = itemCount + 15 + 4;

		if (entryCount > 0) {
			entries = new ItemInfo[entryCount];
			int labelIndex = 0;
			index = 0x2005;

			for (int i = 15; i < itemCount + 15; i++) {
				entries[i] = new ItemInfo();

				// Skip records of type 4
				for (; readInt(index + 3, data) == 4; index += 0x13) {
				}

				entries[i].x = readInt(index, data);
				entries[i].y = readInt(index + 1, data);
				entries[i].type = readInt(index + 3, data);
				entries[i].slot = i;
				entries[i].link = readInt(index + 6, data);
				// By precedence the offset is (index + 7) << 2, the label's byte position. All 32
				// bytes are kept, padding included, and they are decoded with the platform default
				// charset.
				entries[i].label = new String(data, index + 7 << 2, 32);

				if (entries[i].type == 2) {
					// Type-2 records take strings 197, 198, ... in file order, replacing the
					// stored label.
					entries[i].label = GameResources.getString(197 + labelIndex++);
				}

				entries[i].markerColor = readInt(index + 15, data);
				index += 0x13;
			}

			for (int i = 0; i < 15; i++) {
				entries[i] = new ItemInfo();
				// 0xFFFC0000 is -4.0 in 16.16, left of the grid, so heightAt gives 0x20000000
				// here. Types 4 and -1 keep these slots out of the type-1 seeding in
				// computeDistances.
				entries[i].x = 0xFFFC0000;
				entries[i].y = 0;
				entries[i].type = 4;
				entries[i].slot = i;
				entries[i].link = 0;
				entries[i].label = new String(
					new StringBuffer().append("\u8f66 ").append(i).toString());
				entries[i].markerColor = 0;
			}

			for (int i = entryCount - 4; i < entryCount; i++) {
				entries[i] = new ItemInfo();
				entries[i].x = 0xFFFC0000;
				entries[i].y = 0;
				entries[i].type = 0xFFFFFFFF;
				entries[i].slot = i;
				entries[i].link = 0;
				entries[i].label = new String(
					new StringBuffer().append("\u8f66 ").append(i).toString());
				entries[i].markerColor = 0;
			}
		} else {
			entries = null;
		}

		threshold = 8192;
	}

	// ---------------------------------------------------------------------
	// Cell access
	// ---------------------------------------------------------------------
	private int cellValue(int x, int y) {
		return getCell(x + (y << 7));
	}

	public final int getCell(int index) {
		if (index < 0 || index >= 128 * 128) {
			return 0;
		}
		if (cellFlags == null) {
			return 0;
		}
		// The short is sign-extended, so a cell with bit 0x8000 comes back negative. Callers test
		// bits with masks, never the sign.
		return (cellFlags[index]);
	}

	// True when the cell holds a tile: its surface is solid ground.
	public final boolean isSolid(int index) {
		return getCell(index) != 0;
	}

	public final void setBaseCell(int index, int value) {
		if (cellFlags == null) {
			return;
		}
		cellFlags[index] = ((short) value);
	}

	// ---------------------------------------------------------------------
	// heightAt
	//   Ground height of the tile at the 16.16 fixed-point position (x, y);
	//   0x20000000 outside the map or on an empty cell.
	// ---------------------------------------------------------------------
	public final int heightAt(int x, int y) {
		// 8192 * 1024 is 128 << 16, the grid edge in 16.16.
		if (x < 0 || y < 0 || x >= 8192 * 1024 || y >= 8192 * 1024) {
			return 0x20000000;
		}

		// Cell coordinates and offsets from the cell centre
		int ix = x >> 16;
		int iy = y >> 16;
		int sx = (x & 0xffff) - 32768;
		int sy = (y & 0xffff) - 32768;

		int cell0 = cellValue(ix, iy);
		if (cell0 == 0) {
			return 0x20000000;
		}

		// Type in bits 0-6
		int type = cell0 & 0x7F;
		// Bits 9-14 raise the tile by 16384 (0.25) per unit, up to 63 * 16384. The mask keeps bit
		// 15 out.
		int penalty = ((cell0 >> 9) & 0x3F) << 14;

		// Rotate sub-position into canonical space (4 rotations via bits 7-8)
		int px, py;
		// After rotation px and py lie in 0..65536 in the tile's unrotated frame. For example,
		// rotation 2 maps (sx, sy) = (16384, 0) to px = 16384, py = 32768.
		switch ((cell0 >> 7) & 3) {
			case 1:
				px = sy + 32768;
				py = (-sx) + 32768;
				break;
			case 2:
				px = -sx + 32768;
				py = -sy + 32768;
				break;
			case 3:
				px = -sy + 32768;
				py = sx + 32768;
				break;
			default:
				px = sx + 32768;
				py = sy + 32768;
				break;
		}

		switch (type) {
			case 0:
			case 77:
				return penalty;
			case 1:
			case 7:
			case 8:
			case 9:
				return penalty;
			case 2:
				return ((px > 16384) ? 0 : 900) + penalty;
			case 3:
			case 4:
			case 0x1c:
				return penalty + 900;
			case 5:
			case 10:
			case 12:
			case 35:
				// These fall through to the ramp after the switch.
				break;
			case 6: {
				if (px <= 16384 && py <= 16384) {
					return penalty + 900;
				}
				return penalty;
			}
			case 11:
			case 13:
				// Mirrored first, then the shared ramp after the switch.
				px = 65536 - px;
				break;
			case 15:
			case 17:
				// Falls into 14/16 with px mirrored.
				px = 65536 - px;
			case 14:
			case 16:
				int base = penalty + GameResources.fixedMul(32768, py);
				if (px > 16384) {
					return base;
				}
				return base + 900;
			case 18:
			case 19:
			case 20:
			case 21:
			case 22:
			case 23:
			case 24:
			case 25:
				return 0x30000 + penalty;
			case 26:
			case 27: {
				int length = GameResources.fixedMul(px - 32768, px - 32768) + GameResources.fixedMul(py - 32768,
						py - 32768);
				if (length > 0x8000) {
					return penalty;
				}
				return penalty
						+ GameResources.fixedDiv(GameResources.fixedMul(8192, 32768 - length), 32768);
			}
			case 0x1d: {
				if (px < 8192) {
					return penalty + 900;
				}
				if (px > 49152) {
					return penalty + 0x10000 + 900;
				}
				return penalty + (32768 + GameResources.fixedMul(40960, (px - 8192) << 1)) + 900;
			}
			case 0x1f:
				// Falls into 0x1e with px mirrored.
				px = 65536 - px;
			case 0x1e:
				if (px <= 16384) {
					return penalty + 900;
				}
				if (py >= 16384 && py <= 49152 && ((px - 16384) <= ((py - 16384) >> 1))) {
					return penalty + 900;
				}
				if (py >= 49152 && ((px - 32768) < (py - 65536 + 16384))) {
					return penalty + 900;
				}
				return penalty + 0x10000 + 900;
			case 0x20:
				return penalty;
			case 0x21:
				return penalty - GameResources.fixedMul(4096, py);
			case 0x22:
				return penalty - 4096;
			case 0x24:
			case 0x25:
			case 0x2e:
			case 0x2f:
			case 0x30:
			case 0x31:
			case 0x32:
			case 0x33:
				return penalty + 16384;
			case 0x26:
			case 0x34:
			case 0x35:
			case 0x36:
				return penalty + 16384 + 8192;
			case 0x27:
			case 0x28:
			case 0x37:
			case 0x38:
			case 0x39:
			case 0x3a:
			case 0x3b:
			case 0x3c:
				return penalty + 32768;
			case 0x29:
			case 0x3d:
			case 0x3e:
			case 0x3f:
				return penalty + 32768 + 8192;
			case 0x2a:
			case 0x2b:
			case 0x40:
			case 0x41:
			case 0x42:
			case 0x43:
			case 0x44:
			case 0x45:
				return penalty + 32768 + 16384;
			case 0x2c:
			case 0x46:
			case 0x47:
			case 0x48:
				return penalty + 0x10000;
			case 0x2d:
			case 0x49:
			case 0x4a:
			case 0x4b:
				return penalty + 0x10000 + 0x10000 + 16384 + 8192;
			case 0x4c:
				if (px > 49152) {
					return penalty + 900;
				}
				if (px >= 35635 && px <= 47513) {
					if (py >= 11468 && py <= 47513) {
						return penalty + GameResources.fixedMul(py - 11468, 19958);
					}
					if (py >= 47513 && py <= 20971) {
						return penalty + 9011;
					}
				}
				return penalty;
			case 0x4e:
				return penalty + GameResources.fixedMul(32768, py);
			case 0x4f:
			case 0x50:
			case 0x51:
			case 0x52:
				if (type == 0x50 || type == 0x52) {
					px += 65536;
				}
				if (type == 0x51 || type == 0x52) {
					py += 65536;
				}
				int sq = GameResources.fixedMul(px, px) + GameResources.fixedMul(py, py);
				if (sq < 4096 || sq > 200704) {
					return penalty + 900;
				}
				return penalty;
			default:
				// Unknown types read as no ground, the same as an empty cell.
				return 0x20000000;
		}

		int base = penalty + GameResources.fixedMul(16384, py);
		if (px > 16384) {
			return base;
		}
		return base + 900;
	}

	// ---------------------------------------------------------------------
	// Accessors
	// ---------------------------------------------------------------------
	/** Number of entries. */
	public final int getEntryCount() {
		return entryCount;
	}

	/** Returns the entry at index, or null. */
	public final ItemInfo getEntry(int index) {
		if (index < 0 || index >= entryCount) {
			return null;
		}
		return entries[index];
	}

	/** Distance of cell (x, y); 0x7FFF outside the grid. */
	public final short getDistance(int x, int y) {
		if (x < 0 || x >= 128 || y < 0 || y >= 128) {
			return 0x7FFF;
		}
		return distances[x + (y << 7)];
	}

	private void setDistance(int x, int y, int value) {
		if (x < 0 || x >= 128 || y < 0 || y >= 128) {
			return;
		}
		distances[x + (y << 7)] = ((short) value);
	}

	// ---------------------------------------------------------------------
	// canPass
	//   Whether moving from cell (xa, ya) into the neighbouring cell
	//   (xb, yb) is allowed, comparing the surface just inside each cell
	//   next to their shared edge.
	// ---------------------------------------------------------------------
	public final boolean canPass(int xa, int ya, int xb, int yb) {
		// getCell returns 0 for indices outside the grid, so such moves are refused.
		int cellA = getCell(xa + (ya << 7));
		if ((cellA & 0x8000) != 0 || cellA == 0) {
			return false;
		}
		int cellB = getCell(xb + (yb << 7));
		if (cellB == 0) {
			return false;
		}

		// 1) Cell centres in fixed point
		int ax = (xa << 16) + 32768;
		int ay = (ya << 16) + 32768;
		int bx = (xb << 16) + 32768;
		int by = (yb << 16) + 32768;

		// 2) Mid-point between the centres
		int mx = (ax + bx) >> 1;
		int my = (ay + by) >> 1;

		// Sample points 1/8 of the way from the mid-point toward each centre
		ax = ((mx << 3) - mx + ax) >> 3;
		ay = ((my << 3) - my + ay) >> 3;
		int heightB = heightAt(((mx << 3) - mx + bx) >> 3, ((my << 3) - my + by) >> 3);
		int heightA = heightAt(ax, ay);

		// The move passes while heightA - heightB stays below threshold (8192, or 0.125, unless
		// changed by setThreshold). The reverse move compares the other way, so canPass(a, b) and
		// canPass(b, a) can differ.
		if (heightA < heightB + threshold) {
			return true;
		}
		return false;
	}

	// ---------------------------------------------------------------------
	// relax
	//   Sets the distance of a cell to one more than that of a 4-neighbour
	//   whose distance is smaller by more than one and from which the cell
	//   can be entered. Returns true if the distance changed.
	// ---------------------------------------------------------------------
	private boolean relax(int x, int y) {
		int cellValue = cellValue(x, y);
		if (cellValue == 0) {
			return false;
		}

		// A neighbour still at 0x7FFF never passes this test, so only reached cells spread. Only
		// the first qualifying neighbour is used, so a cell may improve again in a later pass.
		if (getDistance(x + 1, y) < getDistance(x, y) - 1 && canPass(x + 1, y, x, y)) {
			setDistance(x, y, getDistance(x + 1, y) + 1);
			return true;
		}
		if (getDistance(x - 1, y) < getDistance(x, y) - 1 && canPass(x - 1, y, x, y)) {
			setDistance(x, y, getDistance(x - 1, y) + 1);
			return true;
		}
		if (getDistance(x, y + 1) < getDistance(x, y) - 1 && canPass(x, y + 1, x, y)) {
			setDistance(x, y, getDistance(x, y + 1) + 1);
			return true;
		}
		if (getDistance(x, y - 1) < getDistance(x, y) - 1 && canPass(x, y - 1, x, y)) {
			setDistance(x, y, getDistance(x, y - 1) + 1);
			return true;
		}
		return false;
	}

	// ---------------------------------------------------------------------
	// computeDistances
	//   Builds the distance field toward the target cell, or toward every
	//   entry of type 1 when the target is -1. With maxSteps > 0 at most
	//   that many passes run per call; isPending() tells whether the field
	//   is still incomplete.
	// ---------------------------------------------------------------------
	public final int getTarget() {
		return target;
	}

	public final void computeDistances(int newTarget, int maxSteps) {
		if (distances == null) {
			return;
		}

		// With the same target and pending set, the passes resume where the last call stopped,
		// using the kept frontier lists.
		if (target == newTarget && !pending) {
			return;
		}

		if (target != newTarget) {
			target = newTarget;
			pending = true;

			// Clear + seed target
			for (int i = 0; i < 128 * 128; i++) {
				distances[i] = 0x7FFF;
			}
			if (newTarget == -1) {
				// Seed from every entry of type 1
				for (int i = 0; i < entryCount; i++) {
					if (entries[i].type == 1) {
						// (y >> 9) & 0x3f80 equals (y >> 16) * 128 for rows 0-127. For example, y
						// = 5.5 (0x58000) gives 640 = 5 * 128. x >> 16 is not masked, so the
						// entry's x must lie on the grid.
						int cell = ((entries[i].x >> 16) + ((entries[i].y >> 9) & 0x3f80));
						distances[cell] = 0;
					}
				}
			} else {
				// newTarget must be a cell index in 0..16383.
				distances[newTarget] = 0;
			}

			frontier[0][0] = 0;
			// Marking the previous list as overflowed makes the first pass a full sweep.
			frontier[1][0] = 0x7FFF;
			frontierIndex = 0;
		}

		int iteration = 0;
		int changed;
		do {
			changed = 0;

			// An overflowed previous list no longer says which cells changed, so every cell is
			// relaxed.
			if (frontier[1 - frontierIndex][0] == 0x7FFF) {
				// Full sweep over all cells
				for (int x = 0; x < 128; x++) {
					for (int y = 0; y < 128; y++) {
						if (relax(x, y)) {
							changed = 1;
							// There is room for 8191 indices after the count. Once the count is
							// 0x7FFF, it stays there for the rest of the pass.
							if (frontier[frontierIndex][0] < 8191) {
								frontier[frontierIndex][0]++;
								frontier[frontierIndex][frontier[frontierIndex][0]] = x + (y << 7);
							} else {
								frontier[frontierIndex][0] = 0x7FFF;
							}
						}
					}
				}
			} else {
				// 4-neighbour sweep from the last frontier
				for (int i = 0; i < frontier[1 - frontierIndex][0]; i++) {
					int x = frontier[1 - frontierIndex][1 + i] & 0x7F;
					int y = frontier[1 - frontierIndex][1 + i] >> 7;
					// These relative moves visit (x-1, y), (x+1, y), (x, y-1) and (x, y+1) in
					// turn.
					for (int dir = 0; dir < 4; dir++) {
						if (dir == 0) {
							x--;
						} else if (dir == 1) {
							x++;
							x++;
						} else if (dir == 2) {
							x--;
							y--;
						} else {
							y++;
							y++;
						}
						if (relax(x, y)) {
							changed = 1;
							if (frontier[frontierIndex][0] < 8191) {
								frontier[frontierIndex][0]++;
								frontier[frontierIndex][frontier[frontierIndex][0]] = x + (y << 7);
							} else {
								frontier[frontierIndex][0] = 0x7FFF;
							}
						}
					}
				}
			}

			// Swap buffers
			frontierIndex = 1 - frontierIndex;
			// The list just filled becomes the previous one, and the other is emptied for the next
			// pass.
			frontier[frontierIndex][0] = 0;

			iteration++;
			// Returning here leaves pending true, so a later call with the same target continues
			// the field.
			if (maxSteps > 0 && iteration >= maxSteps) {
				return;
			}
		} while (changed != 0);

		pending = false;
	}

	public final boolean isPending() {
		return pending;
	}

	// ---------------------------------------------------------------------
	// reset: clears every distance to 0x7FFF and drops the target.
	// ---------------------------------------------------------------------
	public final void reset() {
		for (int i = 0; i < 128 * 128; i++) {
			distances[i] = 0x7FFF;
		}
		// -2 never equals a real target, so the next computeDistances call rebuilds the field.
		// pending is left unchanged.
		target = -2;
	}

	// ---------------------------------------------------------------------
	// Lane following
	// ---------------------------------------------------------------------
	/**
	 * Next cell in the lane direction of the tile at pos, or pos itself
	 * when the tile has no direction.
	 */
	final int neighbor(int pos) {
		int d = -1, cell = getCell(pos);

		switch (cell & 0x7f) {
			case 2:
			case 10:
			case 12:
			case 14:
			case 16:
				d = 4;
				break;
			case 6:
				d = 4;
				break;
			case 7:
				d = 4;
				break;
			case 8:
				d = 5;
				break;
			case 9:
				d = 0;
				break;
			case 11:
			case 13:
			case 15:
			case 17:
			case 0x4c:
				d = 0;
				break;
			case 0x4d:
			case 0x4e:
				d = 6;
				break;
			case 0x4f:
				d = 4;
				break;
			case 0x50:
				d = 0;
				break;
			case 0x51:
				d = 6;
				break;
			case 0x52:
				d = 6;
				break;
			default:
		}
		if (d == -1) {
			return pos;
		}

		// Each quarter turn subtracts 2 from the code, mod 8. For example, d = 4 with rotation 1
		// becomes 2, which is pos + 1.
		d -= (((cell >> 7) & 3) << 1);
		if (d < 0) {
			d += 8;
		}
		// Codes 0, 2, 4 and 6 are +y, +x, -y and -x, and the odd codes are the diagonals between
		// them; code 7 reaches the last return. No edge check is made; getCell returns 0 for
		// indices off the grid.
		switch (d) {
			case 0:
				return pos + 128;
			case 1:
				return pos + 128 + 1;
			case 2:
				return pos + 1;
			case 3:
				return pos - 128 + 1;
			case 4:
				return pos - 128;
			case 5:
				return pos - 128 - 1;
			case 6:
				return pos - 1;
			default:
				break;
		}

		return pos + 128 - 1;
	}

	/**
	 * Whether the tile at pos is one of the lane tile types.
	 */
	final boolean isRoadCell(int pos) {
		int cell = 0;
		if ((cell = getCell(pos)) == 0) {
			return false;
		}
		switch (cell & 0x7f) {
			case 2:
			case 6:
			case 7:
			case 8:
			case 9:
			case 10:
			case 11:
			case 12:
			case 13:
			case 14:
			case 15:
			case 16:
			case 17:
			case 0x4c:
			case 0x4f:
			case 0x50:
			case 0x51:
			case 0x52:
				return true;
		}

		return false;
	}

	/**
	 * Advances the cursor {@code path} (cell index, step within the cell)
	 * along the lane and returns the offset inside the current cell for
	 * lane {@code horizontal}, rotated with the tile and packed as two
	 * 16-bit halves.
	 */
	public final int advance(int[] path, int horizontal) {
		int cell = getCell(path[0]);

		// The step counter rises before the checks, so types whose limit is 0 move to the next
		// cell on every call and report step 0.
		path[1] += 1;

		switch (cell & 0x7f) {
			default:
				break;

			case 2:
			case 7:
			case 8:
			case 9:
			case 10:
			case 11:
			case 12:
			case 13:
			case 14:
			case 15:
			case 16:
			case 17:
			case 0x4c:
				if (path[1] > 0) {
					path[0] = neighbor(path[0]);
					path[1] = 0;
				}
				break;

			case 6:
			case 0x4f:
				// These cells take steps 0 to 4, matching the five offsets per lane below.
				if (path[1] > 4) {
					path[0] = neighbor(path[0]);
					path[1] = 0;
				}
				break;

			case 77:
			case 78:
				if (path[1] > 0) {
					path[0] = neighbor(path[0]);
					path[1] = 0;
				}
				break;

			case 80:
			case 81:
				if (path[1] > 1) {
					path[0] = neighbor(path[0]);
					path[1] = 0;
				}
				break;

			case 82:
				if (path[1] > 0) {
					path[0] = neighbor(path[0]);
					path[1] = 0;
				}
				break;
		}

		int step = path[1];
		int tile = getCell(path[0]);
		int bax = 0, bay = 0;

		switch (tile & 0x7f) {
			case 2:
			case 7:
			case 8:
			case 9:
			case 10:
			case 12:
			case 14:
			case 16:
				if (horizontal == 0) {
					bax = 57344;
				} else {
					bax = 40960;
				}
				bay = 32768;
				break;

			case 6:
			case 79:
				if (horizontal == 0) {
					switch (step) {
						case 0:
							bax = 4096;
							bay = 57344;
							break;
						case 1:
							bax = 23819;
							bay = 52153;
							break;
						case 2:
							bax = 40547;
							bay = 40547;
							break;
						case 3:
							bax = 52153;
							bay = 23819;
							break;
						default:
							bax = 57344;
							bay = 4096;
							break;
					}
				} else {
					switch (step) {
						case 0:
							bax = 4096;
							bay = 40960;
							break;
						case 1:
							bax = 17013;
							bay = 37252;
							break;
						case 2:
							bax = 28962;
							bay = 28962;
							break;
						case 3:
							bax = 37252;
							bay = 17013;
							break;
						default:
							bax = 40960;
							bay = 4096;
							break;
					}
				}
				break;

			case 11:
			case 13:
			case 15:
			case 17:
			case 76:
				if (horizontal == 0) {
					bax = 8192;
				} else {
					bax = 24576;
				}
				bay = 32768;
				break;

			case 77:
			case 78:
				bax = 32768;
				if (horizontal == 0) {
					bay = 8192;
				} else {
					bay = 24576;
				}
				break;

			case 80:
				if (horizontal == 0) {
					if (step == 0) {
						bax = 8192;
						bay = 5266;
					} else {
						bax = 1517;
						bay = 30624;
					}
				} else {
					if (step == 0) {
						bax = 24576;
						bay = 6436;
					} else {
						bax = 16418;
						bay = 37429;
					}
				}
				break;

			case 81:
				if (horizontal == 0) {
					if (step == 0) {
						bax = 5266;
						bay = 8192;
					} else {
						bax = 30624;
						bay = 1517;
					}
				} else {
					if (step == 0) {
						bax = 6436;
						bay = 24576;
					} else {
						bax = 37429;
						bay = 16418;
					}
				}
				break;

			case 82:
				if (horizontal == 0) {
					bax = bay = 52131;
				} else {
					bax = bay = 63716;
				}
				break;

			default:
				bax = bay = 0x8000;
				break;
		}

		// The result packs y in the upper and x in the lower 16 bits. An upper half above 32767
		// makes the int negative, so unpack it with >>> 16.
		switch ((tile >> 7) & 3) {
			case 1:
				return bax << 16 | (65536 - bay);
			case 2:
				return (65536 - bay) << 16 | (65536 - bax);
			case 3:
				return (65536 - bax) << 16 | bay;
			default:
				break;
		}

		return bay << 16 | bax;
	}

	// ---------------------------------------------------------------------
	// Row bit mask
	// ---------------------------------------------------------------------
	private void markBit(int bit, int row) {
		if (row < 0 || row >= 32) {
			return;
		}
		// Only the row is checked. Java uses the low five bits of the shift count, so bit must be
		// 0..31 to mark the intended column.
		rowMask[row] |= (1 << bit);
	}

	/** Sets the step allowed by canPass. */
	final void setThreshold(int i) {
		threshold = i;
	}

	/** Restores the default step of 8192. */
	final void resetThreshold() {
		threshold = 8192;
	}

	/** Marks the neighbour of ({@code col}, {@code row}) in the given
	 *  direction, turned by the tile rotation. Used by markCurve. */
	private void markNeighbor(int col, int row, int direction,
			int rotation) {
		// These codes mirror neighbor's: code c here is 8 - c there (2 is -x here but +x there).
		// That is why rotation is added here instead of subtracted.
		direction += (rotation << 1);

		switch (direction & 7) {

			case 0:
				if (row < 31) {
					markBit(col, row + 1);
				}
				break;

			case 1:
				if (row < 31 && col > 0) {
					markBit(col - 1, row + 1);
				}
				break;

			case 2:
				if (col > 0) {
					markBit(col - 1, row);
				}
				break;

			case 3:
				if (row > 0 && col > 0) {
					markBit(col - 1, row - 1);
				}
				break;

			case 4:
				if (row > 0) {
					markBit(col, row - 1);
				}
				break;

			case 5:
				if (row > 0 && col < 31) {
					markBit(col + 1, row - 1);
				}
				break;

			case 6:
				if (col < 31) {
					markBit(col + 1, row);
				}
				break;

			case 7:
				if (row < 31 && col < 31) {
					markBit(col + 1, row + 1);
				}
				break;

			default:
				break;
		}
	}

	/** Marks the bit of the cell shifted by ({@code col}, {@code row}) and,
	 *  for the curve tiles 80-82, also the neighbouring bit given by the
	 *  curve and the tile rotation. */
	final void markCurve(int cell, int col, int row) {
		// Cell coordinates
		int x = (cell & 0x7f) + col;
		// This gives the column and row of the cell index, shifted by col and row. markBit drops
		// rows outside 0..31.
		int y = (cell >> 7) + row;
		markBit(x, y);

		// Rotation in bits 7-8, type in bits 0-6
		int cellValue = 0;
		int rotation = (cellValue = getCell(cell)) >> 7 & 3;

		switch (cellValue & 0x7f) {
			case 0x50:
				markNeighbor(x, y, 2, rotation);
				break;
			case 0x51:
				markNeighbor(x, y, 4, rotation);
				break;
			case 0x52:
				markNeighbor(x, y, 3, rotation);
				break;
			default:
				break;
		}
	}
}
