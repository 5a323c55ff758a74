/*
 * Draws one frame of an image: the whole image when no SpriteSheet is given, otherwise a region of
 * the sheet chosen by an optional animation. Choosing an animation or seeking a time sets
 * frameIndex, which maps through the sheet to frameId. Each such change refreshes frameBox,
 * screenBox and the flip flags together, so paint and the size getters read matching cached
 * values. With animIndex at -1 the sprite shows one fixed frame, and paint can move the cached box
 * to another anchor point before drawing.
 */
package cynolia;

import javax.microedition.lcdui.Image;

public final class AnimatedSprite {

    private SpriteSheet data;
    private Image image;
    private Rect boundsBox;
    private Rect frameBox;
    private Rect screenBox;
    /**
     * -1 means no animation, and frameIndex then holds the sheet frame itself.
     */
    private int animIndex;
    private int frameIndex;
    private int frameId;
    private int frameOffset;
    /**
     * Last time given to seekTime; setAnimation reuses it so a newly chosen animation starts at
     * the same clock.
     */
    private int startTime;
    private int flags;

    public AnimatedSprite(Image image, SpriteSheet data) {
        boundsBox = new Rect();
        frameBox = new Rect();
        screenBox = new Rect();
        this.image = image;
        this.data = data;
        animIndex = -1;
        // frameId is still 0 here, so a sprite with a sheet starts on the sheet's first frame.
        updateFrameBox();
        updateScreenBox();
        updateFlags();
    }

    public final int getWidth() {
        return frameBox.width;
    }

    public final int getHeight() {
        return frameBox.height;
    }

    /**
     * Places box so the frame's anchor lands on (x, y). Bit 2 of the sub-frame flags mirrors the X
     * offset within the frame width, and bit 1 mirrors the Y offset; these are the same bits
     * updateFlags turns into flips. For example, width 10 with offset 3 mirrors to 6, so the box
     * starts at x - 6.
     */
    private void placeBox(Rect box, int x, int y) {
        if (data == null) {
            box.set(x, y, image.getWidth(), image.getHeight());
            return;
        }
        int offsetX = data.sourceW[frameId] - data.offsetX[frameId];
        int offsetY = data.sourceH[frameId] - data.offsetY[frameId];
        int width = data.frameW[frameId];
        int height = data.frameH[frameId];
        if (animIndex != -1) {
            if ((data.subFlags[animIndex][frameIndex] & 2) != 0) {
                offsetX = (width - 1) - offsetX;
            }
            if ((data.subFlags[animIndex][frameIndex] & 1) != 0) {
                offsetY = (height - 1) - offsetY;
            }
            offsetX -= data.subOffsetX[animIndex][frameIndex];
            offsetY -= data.subOffsetY[animIndex][frameIndex];
        }
        box.set(x - offsetX, y - offsetY, width, height);
    }

    /**
     * An index out of range falls back to -1. data is read before that check, so it must be
     * non-null.
     */
    public final void setAnimation(int i) {
        if (i < 0 || i >= data.groupCount) {
            i = -1;
        }
        if (i == -1) {
            animIndex = i;
            // Copying frameId into frameIndex keeps the current sheet frame on screen, because
            // with no animation frameId is taken straight from frameIndex.
            frameIndex = frameId;
            frameOffset = 0;
            updateFrameBox();
            updateScreenBox();
            updateFlags();
            return;
        } else {
            frameIndex = 0;
            frameOffset = 0;
            animIndex = i;
            // seekTime refreshes derived state only when the index moves away from 0, so the
            // updates below still run explicitly.
            seekTime(startTime);
            updateFrameId();
            updateFrameBox();
            updateScreenBox();
            updateFlags();
            return;
        }
    }

    /**
     * The low six bits of partFlags give frames per second: 12 fps at 500 ms past frameOffset
     * gives frame 6. Bit 0x40 loops the animation; otherwise the frame is clamped to the first or
     * last. Returns true only when the shown frame changes.
     */
    public final boolean seekTime(int time) {
        if (animIndex == -1) {
            return false;
        }
        int previous = frameIndex;
        startTime = time;
        int frame = (startTime - frameOffset) * (data.partFlags[animIndex] & 0x3f) / 1000;
        if ((data.partFlags[animIndex] & 0x40) != 0) {
            int count = data.subCounts[animIndex];
            if (frame < 0) {
                // Wraps negative frames into range because Java's % keeps the dividend's sign:
                // with 4 frames, -1 gives 0 + 3 = 3 and -2 gives -1 + 3 = 2.
                frameIndex = (1 + frame) % count + count - 1;
            } else {
                frameIndex = frame % count;
            }
        } else if (frame < 0) {
            frameIndex = 0;
        } else if (frame >= data.subCounts[animIndex]) {
            frameIndex = data.subCounts[animIndex] - 1;
        } else {
            frameIndex = frame;
        }
        if (previous != frameIndex) {
            updateFrameId();
            updateFrameBox();
            updateScreenBox();
            updateFlags();
            return true;
        }
        return false;
    }

    /**
     * An anchor of (0, 0) reuses the cached screenBox; any other point re-places the box there.
     * Returns the painter's result, or false for a hidden sub-frame (bit 4).
     */
    public final boolean paint(Painter gc, int personX, int personY) {
        boolean drawn = false;
        boundsBox.copyFrom(screenBox);
        if (personX != 0 || personY != 0) {
            placeBox(boundsBox, personX, personY);
        }
        if (data == null) {
            if (flags == 0) {
                drawn = gc.drawImage(image, boundsBox.x, boundsBox.y);
            } else {
                drawn = gc.drawImageFlipped(image, boundsBox.x, boundsBox.y, flags);
            }
        } else {
            if (animIndex != -1) {
                if ((data.subFlags[animIndex][frameIndex] & 4) != 0) {
                    return false;
                }
                // Applies the animation-wide partW and partH shift on top of the per-frame
                // placement.
                boundsBox.x -= data.partW[animIndex];
                boundsBox.y -= data.partH[animIndex];
            }
            if (flags == 0) {
                drawn = gc.drawImageRegion(image, boundsBox.x, boundsBox.y, boundsBox.width,
                        boundsBox.height, data.frameX[frameId], data.frameY[frameId]);
            } else {
                drawn = gc.drawImageRegionTransformed(image, boundsBox.x, boundsBox.y, boundsBox.width,
                        boundsBox.height, data.frameX[frameId], data.frameY[frameId], flags);
            }
        }
        return drawn;
    }

    /**
     * frameBox is relative to the anchor and backs getWidth and getHeight. It uses the per-frame
     * source values with no animation and the animation-wide part values otherwise.
     */
    private void updateFrameBox() {
        if (data == null) {
            frameBox.set(0, 0, image.getWidth(), image.getHeight());
            return;
        }
        short anchorX;
        short anchorY;
        short width;
        short height;
        if (animIndex == -1) {
            anchorX = data.sourceW[frameId];
            anchorY = data.sourceH[frameId];
            width = data.sourceX[frameId];
            height = data.sourceY[frameId];
        } else {
            anchorX = data.partW[animIndex];
            anchorY = data.partH[animIndex];
            width = data.partX[animIndex];
            height = data.partY[animIndex];
        }
        frameBox.set(-anchorX, -anchorY, width, height);
    }

    private void updateScreenBox() {
        placeBox(screenBox, 0, 0);
    }

    private void updateFrameId() {
        if (animIndex == -1) {
            frameId = frameIndex;
        } else {
            frameId = data.subIndices[animIndex][frameIndex];
        }
    }

    /**
     * A bare image or no animation always gives 0, so drawing is unflipped.
     */
    private void updateFlags() {
        flags = 0;
        if (data != null && animIndex != -1) {
            boolean flipX = false | ((data.subFlags[animIndex][frameIndex] & 2) != 0);
            boolean flipY = false | ((data.subFlags[animIndex][frameIndex] & 1) != 0);
            if (flipX) {
                flags |= 0x80000000;
            }
            if (flipY) {
                flags |= 0x40000000;
            }
        }
    }
}
