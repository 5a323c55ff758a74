/*
 * Parses a binary sprite sheet description from a DataInputStream into public parallel tables for
 * frames and for part groups. The header is three skipped bytes, a flag byte, a frame count and a
 * group count. Each frame field then follows as its own run of shorts, one field after another,
 * and after those come the group tables and each group's sub-entry lists. Shorts are read
 * big-endian and passed through GameResources.swapBytes when the flag byte is zero. Any exception
 * during parsing propagates unchecked through rethrow.
 */
package cynolia;

import java.io.DataInputStream;

public final class SpriteSheet {
    /**
     * Ten parallel tables indexed by frame number, each of length count, filled in the order
     * declared here.
     */
    public short[] frameX;
    public short[] frameY;
    public short[] frameW;
    public short[] frameH;
    public short[] offsetX;
    public short[] offsetY;
    public short[] sourceX;
    public short[] sourceY;
    public short[] sourceW;
    public short[] sourceH;
    /**
     * Per-group tables of length groupCount; they stay null when groupCount is zero or negative.
     */
    public short[] partX;
    public short[] partY;
    public short[] partW;
    public short[] partH;
    public byte[] subCounts;
    public byte[] partFlags;
    /**
     * Jagged per-group lists; row g holds subCounts[g] entries.
     */
    public short[][] subIndices;
    public byte[][] subFlags;
    public byte[][] subOffsetX;
    public byte[][] subOffsetY;
    /**
     * Unsigned frame count, equal to the length of the frame tables.
     */
    private short count;
    public byte groupCount;

    // Reads the frame tables and part groups from the stream.
    public SpriteSheet(DataInputStream dis) {
        try {
            // The first three header bytes are consumed without being checked.
            dis.readByte();
            dis.readByte();
            dis.readByte();
            // A zero byte marks data whose shorts need their bytes swapped.
            boolean needsSwap = dis.readByte() == 0;
            // The count byte is read signed, so a stored 200 arrives as -56 and the mask below
            // restores 200, allowing up to 255 frames.
            short s = (short) (dis.readByte());
            count = s;
            groupCount = dis.readByte();
            if (s < 0) {
                s = (short) (s & 255);
                count = s;
            }

            frameX = new short[s];
            frameY = new short[s];
            frameW = new short[s];
            frameH = new short[s];
            offsetX = new short[s];
            offsetY = new short[s];
            sourceX = new short[s];
            sourceY = new short[s];
            sourceW = new short[s];
            sourceH = new short[s];

            // Each loop reads one field for every frame before the next field starts, so the loop
            // order must match the stream layout.
            int n;
            for (n = 0; n < s; n++) {
                frameX[n] = dis.readShort();
            }

            for (n = 0; n < s; n++) {
                frameY[n] = dis.readShort();
            }

            for (n = 0; n < s; n++) {
                frameW[n] = dis.readShort();
            }

            for (n = 0; n < s; n++) {
                frameH[n] = dis.readShort();
            }

            for (n = 0; n < s; n++) {
                offsetX[n] = dis.readShort();
            }

            for (n = 0; n < s; n++) {
                offsetY[n] = dis.readShort();
            }

            for (n = 0; n < s; n++) {
                sourceX[n] = dis.readShort();
            }

            for (n = 0; n < s; n++) {
                sourceY[n] = dis.readShort();
            }

            for (n = 0; n < s; n++) {
                sourceW[n] = dis.readShort();
            }

            for (n = 0; n < s; n++) {
                sourceH[n] = dis.readShort();
            }

            // Swapping runs only after all ten tables are read, because the stream order does not
            // depend on the flag.
            if (needsSwap) {
                for (n = 0; n < s; n++) {
                    frameX[n] = GameResources.swapBytes(frameX[n]);
                    frameY[n] = GameResources.swapBytes(frameY[n]);
                    frameW[n] = GameResources.swapBytes(frameW[n]);
                    frameH[n] = GameResources.swapBytes(frameH[n]);
                    offsetX[n] = GameResources.swapBytes(offsetX[n]);
                    offsetY[n] = GameResources.swapBytes(offsetY[n]);
                    sourceX[n] = GameResources.swapBytes(sourceX[n]);
                    sourceY[n] = GameResources.swapBytes(sourceY[n]);
                    sourceW[n] = GameResources.swapBytes(sourceW[n]);
                    sourceH[n] = GameResources.swapBytes(sourceH[n]);
                }
            }

            // groupCount is a signed byte, so a stored value above 127 reads negative and skips
            // the whole group section.
            if (groupCount > 0) {
                partX = new short[groupCount];
                partY = new short[groupCount];
                partW = new short[groupCount];
                partH = new short[groupCount];
                subCounts = new byte[groupCount];
                partFlags = new byte[groupCount];

                for (n = 0; n < groupCount; n++) {
                    partX[n] = dis.readShort();
                }

                for (n = 0; n < groupCount; n++) {
                    partY[n] = dis.readShort();
                }

                for (n = 0; n < groupCount; n++) {
                    partW[n] = dis.readShort();
                }

                for (n = 0; n < groupCount; n++) {
                    partH[n] = dis.readShort();
                }

                for (n = 0; n < groupCount; n++) {
                    subCounts[n] = dis.readByte();
                }

                for (n = 0; n < groupCount; n++) {
                    partFlags[n] = dis.readByte();
                }

                // Only the four short tables are swapped; subCounts and partFlags are single
                // bytes.
                if (needsSwap) {
                    for (n = 0; n < groupCount; n++) {
                        partX[n] = GameResources.swapBytes(partX[n]);
                        partY[n] = GameResources.swapBytes(partY[n]);
                        partW[n] = GameResources.swapBytes(partW[n]);
                        partH[n] = GameResources.swapBytes(partH[n]);
                    }
                }

                subIndices = new short[groupCount][];
                subFlags = new byte[groupCount][];
                subOffsetX = new byte[groupCount][];
                subOffsetY = new byte[groupCount][];

                for (n = 0; n < groupCount; n++) {
                    // The signed subCounts entry sizes the group's four rows; for each group the
                    // stream holds all indices, then flags, then X offsets, then Y offsets.
                    int i = subCounts[n];
                    subIndices[n] = new short[i];
                    subFlags[n] = new byte[i];
                    subOffsetX[n] = new byte[i];
                    subOffsetY[n] = new byte[i];

                    int p;
                    for (p = 0; p < i; p++) {
                        // Sub-indices are unsigned bytes widened to short, giving 0 to 255, while
                        // flags and offsets stay signed, so offsets span -128 to 127.
                        subIndices[n][p] = (short) (dis.readByte() & 255);
                    }

                    for (p = 0; p < i; p++) {
                        subFlags[n][p] = dis.readByte();
                    }

                    for (p = 0; p < i; p++) {
                        subOffsetX[n][p] = dis.readByte();
                    }

                    for (p = 0; p < i; p++) {
                        subOffsetY[n][p] = dis.readByte();
                    }
                }
            }
        } catch (Throwable thrown) {
            // Throwing the result lets the compiler see the constructor end here, though rethrow
            // itself always throws.
            throw rethrow(thrown);
        }

    }

    // Rethrows any exception, checked ones included, without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so checked exceptions pass through without a
        // throws clause on the constructor.
        throw (T) thrown;
    }
}
