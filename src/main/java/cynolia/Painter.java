package cynolia;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Wraps a MIDP Graphics. Draw calls add the current translation, but the rects given to setClip,
 * intersectClip and pushClipRect are taken as screen coordinates and are never translated.
 */
public final class Painter {
    /**
     * Static, so every Painter shares it, and each new Painter resets it to the same font.
     */
    private static Font font;
    public Graphics graphics;
    /**
     * Mirror of the Graphics color so setColor can skip redundant calls. It goes stale if anyone
     * draws through the public graphics field without calling syncColor.
     */
    private int currentColor;
    private Rect clip = new Rect();
    private int offsetX;
    private int offsetY;
    private int width;
    private int height;
    private Rect tmpRect = new Rect();
    /**
     * Fixed depth of 16: a seventeenth nested pushClip, or a popClip with nothing pushed, throws
     * ArrayIndexOutOfBoundsException.
     */
    private Rect[] clipStack = new Rect[16];
    private int stackDepth;
    private boolean hasOffset;

    // Wraps MIDP Graphics with a clip stack and a drawing offset.
    public Painter(Graphics g, int w, int h) {
        graphics = g;
        currentColor = g.getColor();
        width = w;
        height = h;
        clip.set(0, 0, w, h);

        for (int i = 0; i < 16; i++) {
            clipStack[i] = new Rect();
        }

        // MIDP face 0, style 0 and size 8 are FACE_SYSTEM, STYLE_PLAIN and SIZE_SMALL.
        font = Font.getFont(0, 0, 8);

        graphics.setFont(font);
    }

    // Draws a full image at (x,y) with optional translation and clipping.

    public final boolean drawImage(Image img, int x, int y) {
        if (hasOffset) {
            x += offsetX;
            y += offsetY;
        }
        tmpRect.set(x, y, img.getWidth(), img.getHeight());
        if (!tmpRect.intersect(clip)) {
            return false;
        }
        // Only the visible part is copied. A 20-pixel-wide image at x = -5 with the clip starting
        // at 0 gives tmpRect.x = 0 and a source x of 5. Anchor 20 is TOP | LEFT.
        graphics.drawRegion(img, tmpRect.x - x, tmpRect.y - y, tmpRect.width, tmpRect.height, 0, tmpRect.x, tmpRect.y, 20);
        return true;
    }

    // Draws a full image with mirror/flip flags encoded in bits.

    public final boolean drawImageFlipped(Image img, int x, int y, int transform) {
        if (hasOffset) {
            x += offsetX;
            y += offsetY;
        }
        tmpRect.set(x, y, img.getWidth(), img.getHeight());
        if (!tmpRect.intersect(clip)) {
            return false;
        }
        int tx = tmpRect.x - x;
        int ty = tmpRect.y - y;
        int mode;
        // Bit 31 asks for a horizontal mirror and bit 30 for a vertical flip; modes 2, 1 and 3 are
        // TRANS_MIRROR, TRANS_MIRROR_ROT180 and TRANS_ROT180. A mirrored axis takes its slice from
        // the opposite source edge: a 20-wide image at x = 0 clipped from x = 5 gives tx = 0 + 20
        // - 5 - 15 = 0.
        if ((transform & Integer.MIN_VALUE) != 0) {
            tx = x + img.getWidth() - tmpRect.x - tmpRect.width;
            if ((transform & 1073741824) != 0) {
                mode = 3;
                ty = y + img.getHeight() - tmpRect.y - tmpRect.height;
            } else {
                mode = 2;
            }
        } else if ((transform & 1073741824) != 0) {
            mode = 1;
            ty = y + img.getHeight() - tmpRect.y - tmpRect.height;
        } else {
            mode = 0;
        }

        graphics.drawRegion(img, tx, ty, tmpRect.width, tmpRect.height, mode, tmpRect.x, tmpRect.y, 20);
        return true;
    }

    // Draws a region of an image at (x,y) with optional translation/clipping.

    public final boolean drawImageRegion(Image img, int x, int y, int regionWidth, int regionHeight, int sx, int sy) {
        if (hasOffset) {
            x += offsetX;
            y += offsetY;
        }
        // Clamp so the region never reads past the image's right or bottom edge: width 32, sx 24
        // and regionWidth 16 give 8. A negative sx or sy is not clamped.
        int maxWidth = img.getWidth() - sx;
        if (regionWidth > maxWidth) {
            regionWidth = maxWidth;
        }

        int maxHeight = img.getHeight() - sy;
        if (regionHeight > maxHeight) {
            regionHeight = maxHeight;
        }

        tmpRect.set(x, y, regionWidth, regionHeight);
        if (!tmpRect.intersect(clip)) {
            return false;
        }
        graphics.drawRegion(img, sx + tmpRect.x - x, sy + tmpRect.y - y, tmpRect.width, tmpRect.height, 0, tmpRect.x, tmpRect.y, 20);
        return true;
    }

    // Draws a region with transform and clamping against image bounds.

    public final boolean drawImageRegionTransformed(Image img, int x, int y, int regionWidth, int regionHeight, int sx, int sy, int transform) {
        if (hasOffset) {
            x += offsetX;
            y += offsetY;
        }
        int maxWidth = img.getWidth() - sx;
        if (regionWidth > maxWidth) {
            regionWidth = maxWidth;
        }

        int maxHeight = img.getHeight() - sy;
        if (regionHeight > maxHeight) {
            regionHeight = maxHeight;
        }

        tmpRect.set(x, y, regionWidth, regionHeight);
        if (!tmpRect.intersect(clip)) {
            return false;
        }
        int tx;
        int ty;
        int mode;
        // Same bit layout as drawImageFlipped, but the mirrored offset is measured within the
        // clamped region starting at sx or sy, not the whole image.
        if ((transform & Integer.MIN_VALUE) != 0) {
            if ((transform & 1073741824) != 0) {
                mode = 3;
                tx = sx - tmpRect.x - tmpRect.width + x + regionWidth;
                ty = sy - tmpRect.y - tmpRect.height + y + regionHeight;
            } else {
                mode = 2;
                tx = sx - tmpRect.x - tmpRect.width + x + regionWidth;
                ty = sy + tmpRect.y - y;
            }
        } else if ((transform & 1073741824) != 0) {
            mode = 1;
            tx = sx + tmpRect.x - x;
            ty = sy - tmpRect.y - tmpRect.height + y + regionHeight;
        } else {
            mode = 0;
            tx = sx + tmpRect.x - x;
            ty = sy + tmpRect.y - y;
        }

        graphics.drawRegion(img, tx, ty, tmpRect.width, tmpRect.height, mode, tmpRect.x, tmpRect.y, 20);
        return true;
    }

    // Fills the rect (or the whole area if null) with color -1 and draws its border;
    // the last argument is not used. The whole area is held in tmpRect, which is not translated.
    public final boolean outlineRect(Rect r, int borderColor, int ignoredColor) {
        if (r == null) {
            tmpRect.set(0, 0, width, height);
            // Color -1 fills white because MIDP ignores the top byte. fillRect clips tmpRect in
            // place, so the border follows the clipped area.
            if (fillRect(tmpRect, -1)) {
                strokeRect(tmpRect, borderColor);
                return true;
            }
        } else if (fillRect(r, -1)) {
            // fillRect changed only tmpRect, so strokeRect rebuilds the border from r, and only
            // the Graphics clip limits it.
            strokeRect(r, borderColor);
            return true;
        }

        return false;
    }

    // Draws a rectangle outline that fits inside the provided Rect.

    private boolean strokeRect(Rect r, int color) {
        if (r != null) {
            // tmpRect already holds screen coordinates, so translating it again would shift it
            // twice.
            if (hasOffset && r != tmpRect) {
                tmpRect.set(r.x + offsetX, r.y + offsetY, r.width, r.height);
            } else {
                tmpRect.set(r.x, r.y, r.width, r.height);
            }
        } else {
            // The null area is clipped and one row shorter, so its bottom edge sits one row above
            // fillRect's null area.
            tmpRect.set(0, 0, width, height);
            tmpRect.intersect(clip);
            tmpRect.height--;
        }

        setColor(color);
        // drawRect with w - 1 and h - 1 covers exactly w by h pixels. The return value reports the
        // overlap with the clip, tested after drawing.
        graphics.drawRect(tmpRect.x, tmpRect.y, tmpRect.width - 1, tmpRect.height - 1);
        return tmpRect.intersect(clip);
    }

    // Fills a rectangle clipped to the current clip rect.

    public final boolean fillRect(Rect r, int color) {
        if (r != null) {
            if (hasOffset && r != tmpRect) {
                tmpRect.set(r.x + offsetX, r.y + offsetY, r.width, r.height);
            } else {
                tmpRect.set(r.x, r.y, r.width, r.height);
            }
        } else {
            tmpRect.set(0, 0, width, height);
        }

        // tmpRect shrinks to the visible part; an empty overlap draws nothing and returns false.
        if (!tmpRect.intersect(clip)) {
            return false;
        }

        setColor(color);
        graphics.fillRect(tmpRect.x, tmpRect.y, tmpRect.width, tmpRect.height);
        return true;
    }

    // Draws a line with optional translation applied.

    public final boolean drawLine(int x0, int y0, int x1, int y1, int color) {
        if (hasOffset) {
            x0 += offsetX;
            y0 += offsetY;
            x1 += offsetX;
            y1 += offsetY;
        }

        // Painter does no clipping here; only the Graphics clip limits the line, and the result is
        // always true.
        setColor(color);
        graphics.drawLine(x0, y0, x1, y1);
        return true;
    }

    // Saves the current clip rectangle onto the stack.

    public final void pushClip() {
        // Only saves. The Graphics clip stays unchanged until setClip or popClip.
        clipStack[stackDepth++].copyFrom(clip);
    }

    // Pushes current clip then applies a new clip rect.

    public final void pushClipRect(Rect r) {
        pushClip();
        setClip(r);
    }

    // Restores the previous clip rectangle.

    public final void popClip() {
        // Must pair with an earlier pushClip. The restored rect is reapplied to Graphics.
        clip.copyFrom(clipStack[--stackDepth]);
        graphics.setClip(clip.x, clip.y, clip.width, clip.height);
    }

    // Sets the clip to the given rect (or full screen if null).

    public final void setClip(Rect r) {
        // Starts from the full area, so the new clip replaces the current one rather than nesting
        // inside it; intersectClip narrows instead.
        clip.set(0, 0, width, height);
        if (r != null) {
            clip.intersect(r);
        }

        graphics.setClip(clip.x, clip.y, clip.width, clip.height);
    }

    // Intersects current clip with the provided rect.

    public final boolean intersectClip(Rect r) {
        boolean result = clip.intersect(r);
        // Graphics is updated even when the result is false.
        graphics.setClip(clip.x, clip.y, clip.width, clip.height);
        return result;
    }

    // Adjusts the drawing origin by the supplied deltas.

    public final void translate(int dx, int dy) {
        // Offsets accumulate, so a caller must undo its own translate. hasOffset lets draw calls
        // skip the additions once the origin is back at zero.
        offsetX += dx;
        offsetY += dy;
        hasOffset = offsetX != 0 || offsetY != 0;
    }

    // Returns the current drawing area width.
    public final int getWidth() {
        return width;
    }

    // Returns the current drawing area height.
    public final int getHeight() {
        return height;
    }

    // Switches the graphics color only when it changes.

    private void setColor(int color) {
        if (currentColor != color) {
            graphics.setColor(color);
            currentColor = color;
        }
    }

    // Re-syncs cached color state with the graphics context.

    public final void syncColor() {
        // Call after drawing through graphics directly, or setColor may skip a needed change.
        currentColor = graphics.getColor();
    }

    // Sets the clip to the provided rectangle parameters.

    public final void clipTo(int x, int y, int w, int h) {
        // tmpRect is scratch space, so its previous contents are lost.
        tmpRect.set(x, y, w, h);
        setClip(tmpRect);
    }

    // Draws a colored substring with optional shadow/outline styling.

    public final void drawStyledText(String s, int offset, int length, int x, int y, int color) {
        if (hasOffset) {
            x += offsetX;
            y += offsetY;
        }

        // Color 0xFFFF00 gets a one-pixel black outline on four sides before the text. Color 1
        // gets a 0xFFFFFF shadow to the right and below. Anchor 17 is TOP | HCENTER.
        if (color == 16776960) {
            setColor(0);
            graphics.drawSubstring(s, offset, length, x - 1, y, 17);
            graphics.drawSubstring(s, offset, length, x + 1, y, 17);
            graphics.drawSubstring(s, offset, length, x, y - 1, 17);
            graphics.drawSubstring(s, offset, length, x, y + 1, 17);
        }

        if (color == 1) {
            setColor(16777215);
            graphics.drawSubstring(s, offset, length, x + 1, y, 17);
            graphics.drawSubstring(s, offset, length, x, y + 1, 17);
        }

        setColor(color);
        graphics.drawSubstring(s, offset, length, x, y, 17);
    }

    // Draws text at (x,y) with optional translation and outline/shadow.

    public final void drawText(String s, int x, int y, int color) {
        if (hasOffset) {
            x += offsetX;
            y += offsetY;
        }

        if (color == 16776960) {
            setColor(0);
            graphics.drawString(s, x - 1, y, 20);
            graphics.drawString(s, x + 1, y, 20);
            graphics.drawString(s, x, y - 1, 20);
            graphics.drawString(s, x, y + 1, 20);
        }

        if (color == 1) {
            setColor(16777215);
            graphics.drawString(s, x + 1, y, 20);
            graphics.drawString(s, x, y + 1, 20);
        }

        // Compared by reference, so only the same String object returned by getString(18), not an
        // equal copy, is drawn in 0xFF0000. Its outline or shadow still follows the caller's
        // color.
        if (s == GameResources.getString(18)) {
            color = 16711680;
        }

        setColor(color);
        graphics.drawString(s, x, y, 20);
    }

    // Draws aligned text with optional shadow/outline styling.

    public final void drawTextAnchored(String s, int x, int y, int color, int anchor) {
        if (hasOffset) {
            x += offsetX;
            y += offsetY;
        }

        if (color == 16776960) {
            setColor(0);
            graphics.drawString(s, x - 1, y, anchor);
            graphics.drawString(s, x + 1, y, anchor);
            graphics.drawString(s, x, y - 1, anchor);
            graphics.drawString(s, x, y + 1, anchor);
        }

        if (color == 1) {
            setColor(16777215);
            graphics.drawString(s, x + 1, y, anchor);
            graphics.drawString(s, x, y + 1, anchor);
        }

        // Same reference check as drawText.
        if (s == GameResources.getString(18)) {
            color = 16711680;
        }

        setColor(color);
        graphics.drawString(s, x, y, anchor);
    }
}
