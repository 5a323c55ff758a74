/*
 * Edits a string of capital letters in place. handleKey steps the letter under the cursor through
 * A to Z or moves the cursor, and update sets the blink from the global tick count. paint draws
 * the letters one at a time, so the one under the cursor can take its own colour while the blink
 * is on.
 */
package cynolia;

// Entry of the initials for the high-score table: up/down change the letter,
// left/right move; fire and clear, which confirm the name, are left to the caller.
final class NameEntry {
    public String name;
    private Font2 font;
    private Rect area = new Rect();
    private int maxLength;
    private int cursor;
    private int align;
    private boolean cursorShown;

    NameEntry(Font2 font, String initial, Rect area, int maxLength, int cursor, int align) {
        this.font = font;
        this.name = initial;
        this.area.copyFrom(area);
        this.maxLength = maxLength;
        this.cursor = cursor;
        this.align = align;
    }

    final String getName() {
        return name;
    }

    // Returns false for a key it leaves to the caller.
    final boolean handleKey(int keyCode, int action) {
        switch (action) {
            case 2:
            case 3:
                // Wraps: 'Z' stepped up gives 'A', and 'A' stepped down gives 'Z'.
                char c = (char) (name.charAt(cursor) + (action == 2 ? 1 : -1));
                if (c > 'Z') {
                    c = 'A';
                } else if (c < 'A') {
                    c = 'Z';
                }
                name = name.substring(0, cursor) + c + name.substring(cursor + 1);
                return true;
            case 4:
                if (cursor > 0) {
                    cursor--;
                }
                return true;
            case 5:
                // Keeps cursor below maxLength; charAt needs the name to have at least maxLength
                // letters.
                if (cursor < maxLength - 1) {
                    cursor++;
                }
                return true;
            default:
                return false;
        }
    }

    final void update() {
        // Blinks with a period of 500 ticks: shown for ticks 0 to 249, hidden for 250 to 499.
        cursorShown = (GameResources.getTicks() / 250 & 1) == 0;
    }

    final void paint(Painter g) {
        int width = font.stringWidth(name);
        int x = area.x;
        if (align == 1) {
            x += area.width - width >> 1;
        } else if (align == 2) {
            x += area.width - width;
        }
        for (int i = 0; i < name.length(); i++) {
            String letter = name.substring(i, i + 1);
            Font2.drawText(g, letter, x, area.y, i == cursor && cursorShown ? 16776960 : 0);
            x += font.stringWidth(letter);
        }
    }
}
