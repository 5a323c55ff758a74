/*
 * Holds a sprite image loaded from /res/ and a table of glyph positions and widths packed row by
 * row into it. layoutGlyphs must run before getGlyphWidth or measureText, since it builds the
 * table they read. The static text helpers draw with the current Graphics font, not the image.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont implements SpriteData{
    private Image image;
    private byte[][] glyphMetrics;

    public BitmapFont(){
    }

    public BitmapFont(String resourcePath){
        try {
            // If loading fails the image stays null, and layoutGlyphs and measureFrame then fail
            // when they read its size.
            this.image = Image.createImage("/res/" + resourcePath);
        } catch (Exception ex) {
            // silence
        }
    }

    public final void layoutGlyphs(byte[] glyphWidths, int fontHeight){
        glyphMetrics = new byte[glyphWidths.length][3];
        int drawX = 0;
        int drawY = 0;
        for(int i = 0; i < glyphWidths.length; i++){
            // Each value is stored minus 128 so 0 to 255 fits a signed byte; getGlyphWidth adds
            // 128 back.
            glyphMetrics[i][0] = (byte) (drawX  -  128);
            glyphMetrics[i][1] = (byte) (drawY  -  128);
            glyphMetrics[i][2] = (byte) (glyphWidths[i]  -  128);
            drawX += glyphWidths[i];

            // Wrap to the next row when the glyph runs past the image width.
            if(drawX > image.getWidth()){
                // Example: widths 10 and 12 in a 20-wide image put glyph 1 at x 0 on row y 18,
                // leaving drawX at 12.
                drawY += 18;
                glyphMetrics[i][1] = (byte) (drawY  -  128);
                glyphMetrics[i][0] = -128;
                drawX = glyphWidths[i];
            }
        }
    }

    public final void measureFrame(int frameIndex, int maxWidth){
        image.getWidth();
        image.getHeight();
    }

    public final void drawFrame(Graphics graphics, int frameIndex, int x, int y){
        // Anchor 3 centres the whole image on x,y.
        graphics.drawImage(image, x, y, 3);
    }

    public final int getGlyphWidth(int glyphIndex){
        return glyphMetrics[glyphIndex][2] + 128;
    }

    public static void drawText(Graphics graphics, String text, int x, int y){
        graphics.setColor(0);
        graphics.drawString(text, x, y, 0x14);
    }

    public static void drawLink(Graphics graphics, String text, int y){
        int color = 0;
        if(text.compareTo("GET MORE GAMES") == 0 || text.compareTo("\u66f4\u591a\u6e38\u620f") == 0){
            color = 0xFF0000;
        }
        graphics.setColor(color);
        graphics.drawString(text, 88, y, 17);
    }

    public static void drawTextBottom(Graphics graphics, String text, int x, int bottomY, int unused){
        graphics.setColor(0);
        // Anchor 24 is TOP|RIGHT, so x marks the text's right edge.
        graphics.drawString(text, x, bottomY, 24);
    }

    public final int measureText(String text){
        text = text.toUpperCase();
        int length = text.length();
        int width = 0;
        for(int i = 0; i < length; i++){
            text.charAt(i);
            // Glyph index is the character code minus 32; the +1 and -1 cancel, so the width is
            // the plain sum of glyph widths.
            width += getGlyphWidth(text.charAt(i) - 32) + 1;
            width--;
        }
        return width;
    }
}
