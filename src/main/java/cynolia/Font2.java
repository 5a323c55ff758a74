package cynolia;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

// A game font: its metrics come from a font metrics resource; text is drawn
// with the system font through Painter, which also measures it.
public final class Font2 {
    /**
     * System face, plain style, small size: in MIDP the constants FACE_SYSTEM and STYLE_PLAIN are
     * 0 and SIZE_SMALL is 8. Every width is measured with this font, not with the loaded metrics.
     */
    private static final Font FONT = Font.getFont(0, 0, 8);
    public int height;
    public int lineHeight;
    public int separatorWidth;

    public Font2(Image image) {
    }

    // Metrics format: unsigned bytes height, line height, separator width.
    public final void load(DataInputStream in) throws IOException {
        // The three reads must keep this order. Each value is 0..255.
        height = in.readUnsignedByte();
        lineHeight = in.readUnsignedByte();
        separatorWidth = in.readUnsignedByte();
    }

    public final int stringWidth(String s) {
        return FONT.stringWidth(s);
    }

    public final int measureWidth(String s, int offset, int length) {
        // Throws StringIndexOutOfBoundsException when offset and length run past the end of s.
        return FONT.substringWidth(s, offset, length);
    }

    public static void drawText(Painter g, String s, int x, int y, int color) {
        g.drawText(s, x, y, color);
    }

    // Draws a substring centred on x.
    public static void drawText(Painter g, String s, int offset, int length, int x, int y, int color) {
        g.drawStyledText(s, offset, length, x, y, color);
    }

    public static void drawString(Painter g, String s, int x, int y, int color) {
        g.drawText(s, x, y, color);
    }

    public static void drawTextAligned(Painter g, String s, int x, int y, int color, int anchor) {
        g.drawTextAnchored(s, x, y, color, anchor);
    }
}
