/*
 * Wraps a trimmed string into pages of lines that fit a rectangle, measuring widths with a Font2,
 * and paints one page at a time with optional up and down arrows from an AnimatedSprite. In the
 * text, '|' ends a line and '^' ends a page. layoutLines fills lineEnds with the current page's
 * line boundaries, starting at lineStarts[lineIndex], records where the next page starts and sets
 * lineBounds; the constructors, moveNext, movePrev and measure call it after changing lineIndex.
 * paint draws only lines starting at or before limit, which flag 16 sets to 0 until moveNext or
 * movePrev raises it.
 */
package cynolia;

public final class WrappedText {
    private Font2 renderer;
    private String text;
    /**
     * Horizontal alignment from flag bits 0-1: 0 is left, 1 centres, and other values shift by the
     * full width.
     */
    private int align;
    /**
     * Vertical alignment from flag bits 2-3: 4 centres the lines, while 8 or 12 push them to the
     * bottom.
     */
    private int vAlign;
    private Rect bounds = new Rect();
    /**
     * Area covered by the current page's visible lines, set at the end of layoutLines.
     */
    private Rect lineBounds = new Rect();
    private Rect bestBounds = new Rect();
    private int[] lineStarts; // start of each page
    /**
     * Boundaries of the current page's lines: line i runs from lineEnds[i] to lineEnds[i+1]; -1
     * marks slots after the text ended and -2 marks slots cut off by '^'.
     */
    private int[] lineEnds;
    /**
     * Number of lines that fit the height; lineEnds has one extra slot for the closing boundary.
     */
    private int lineCount;
    /**
     * Index of the current page into lineStarts.
     */
    private int lineIndex;
    private int visibleLines;
    private boolean fixed; // page stays hidden until the first moveNext/movePrev reveals it
    /**
     * Keeps the flag 16 setting for the overlap check in layoutLines.
     */
    private boolean fixedCopy;
    private int anchorX;
    /**
     * Character offset up to which paint draws line starts.
     */
    private int limit;
    /**
     * Empty line slots on the current page, used for vertical alignment.
     */
    private int extraLines;
    private AnimatedSprite scrollBar;
    private int upArrowAnim;
    private int downArrowAnim;
    /**
     * Flag 32: the next page repeats the current page's last line.
     */
    private boolean overlapPages;
    /**
     * End offset of the current page's text.
     */
    private int lastOffset;
    /**
     * Set once page 0 holds all the text; paint then ignores the arrow width when aligning.
     */
    private boolean fitsOnePage;

    // Constructor for scroll-capable text (with optional sprite bar).
    public WrappedText(Font2 font, String text, Rect bounds, AnimatedSprite spr, int upAnim, int downAnim, int width, int flags) {
        // init runs first because anchorX is taken from the copied bounds.
        init(font, text, bounds, flags);
        if (spr != null && upAnim >= 0 && downAnim >= 0) {
            scrollBar = spr;
            upArrowAnim = upAnim;
            downArrowAnim = downAnim;
            scrollBar.setAnimation(upArrowAnim);
            // The arrow width is measured with the up animation set, as layoutLines and paint also
            // do.
            anchorX = this.bounds.x + this.bounds.width - scrollBar.getWidth();
        }
        // Layout comes last because its wrap width depends on whether scrollBar is set.
        layoutLines();
    }

    // Constructor for text without a sprite bar.
    public WrappedText(Font2 font, String text, Rect bounds, int flags) {
        init(font, text, bounds, flags);
        layoutLines();
    }

    // Stores the settings, trims the string and sizes the line table.
    private void init(Font2 font, String text, Rect bounds, int flags) {
        renderer = font;
        this.text = text;
        align = flags & 3;
        vAlign = flags & 12;
        fixed = (flags & 16) != 0;
        fixedCopy = fixed;
        // Trimming before the length is used keeps lineStarts and limit in step with the stored
        // text.
        this.text = this.text.trim();
        lineStarts = new int[this.text.length() + 2]; // a page holds at least one character
        // Fixed text starts with limit 0; otherwise every line may be drawn.
        this.limit = fixed ? 0 : this.text.length();
        overlapPages = (flags & 32) != 0;
        // Text containing '^' page breaks never overlaps pages.
        if (this.text.indexOf("^") != -1) {
            overlapPages = false;
        }
        this.bounds.copyFrom(bounds);
        // Example: a height of 60 with lineHeight 12 gives 5 lines and 6 boundary slots.
        lineCount = bounds.height / font.lineHeight;
        lineEnds = new int[lineCount + 1];
    }

    // Advances to the next page of text.

    public final void moveNext() {
        if (!canScroll()) {
            limit = lastOffset; // reveal the current page before paging on
        } else if (lineStarts[lineIndex + 1] < text.length()) {
            lineIndex++;
            layoutLines();
        }
    }

    // Moves back to the previous page of text.

    public final void movePrev() {
        if (!canScroll()) {
            limit = lastOffset; // reveal the current page before paging on
        } else if (lineIndex > 0) {
            lineIndex--;
            layoutLines();
        }
    }

    // Returns true when scrolling is allowed for the current state.
    private boolean canScroll() {
        if (fixed) {
            // Fixed text may page only after limit has reached the current page's end.
            return limit >= lastOffset;
        }
        return true;
    }

    // True when the current page is the last one.

    public final boolean isAtEnd() {
        // Reads the recorded start of the next page, so layoutLines must have run for the current
        // page.
        return canScroll() && lineStarts[lineIndex + 1] == text.length();
    }

    // Splits the string into lines while respecting width and markers.
    private void layoutLines() {
        // Example: a width of 120 with a 10 px arrow gives 116 - 14 = 102 px for text.
        int wrapWidth = bounds.width - 4;
        if (scrollBar != null && upArrowAnim >= 0) {
            scrollBar.setAnimation(upArrowAnim);
            wrapWidth -= scrollBar.getWidth() + 4;
        }
        try {
            int pos = lineStarts[lineIndex];
            int lineWidth = 0;
            boolean reachedEnd = false;
            int lineSlot = 1;

            // Skip leading break markers at the start of the page.
            while (pos < text.length() && (text.charAt(pos) == '|' || text.charAt(pos) == '^')) {
                pos++;
            }
            lineEnds[0] = pos;
            int lineStart = pos;
            int wordStart = pos;
            do {
                boolean hardBreak = false;
                boolean softBreak = false;

                // Scan forward to the next break marker.
                while (pos < text.length()) {
                    if (text.charAt(pos) == '|') {
                        hardBreak = true;
                        break;
                    }
                    if (text.charAt(pos) == '^') {
                        softBreak = true;
                        break;
                    }
                    pos++;
                }
                // A segment runs from wordStart to the next marker or to the end of the text.
                int wordWidth = renderer.measureWidth(text, wordStart, pos - wordStart);
                if (lineWidth != 0) {
                    // One extra pixel separates a segment from earlier segments on the same line.
                    wordWidth++;
                }
                // Stepping back lets the later pos++ land exactly on the text length, which
                // becomes the last boundary.
                if (pos == text.length()) {
                    pos--;
                    reachedEnd = true;
                }
                lineWidth += wordWidth;
                // Enters when the text has ended or the line has overflowed, unless this is the
                // line's first segment and it overflows; a marker that fits, or an overflowing
                // first segment, takes the else branch.
                if ((!hardBreak && !softBreak || lineWidth > wrapWidth) && (wordStart != lineStart || lineWidth <= wrapWidth)) {
                    // On overflow the line is closed at wordStart, and the current segment starts
                    // the next line with its width minus the separator width.
                    if (lineWidth >= wrapWidth) {
                        reachedEnd = false;
                        // Here lineWidth equals wrapWidth exactly, so a first segment that fills
                        // the width closes the line at its own end.
                        if (wordStart == lineStart) {
                            wordStart = pos;
                            lineWidth = 0;
                        } else {
                            lineWidth = wordWidth - renderer.separatorWidth;
                        }
                        // Skip markers at the start of the next line.
                        while (wordStart < text.length() && (text.charAt(wordStart) == '|' || text.charAt(wordStart) == '^')) {
                            wordStart++;
                        }
                        lineEnds[lineSlot] = (short) wordStart;
                        // A '|' after a wrap needs two boundaries, one ending the wrapped line and
                        // one just past the marker; the loop stops if the table fills first.
                        if (hardBreak) {
                            pos++;
                            lineSlot++;
                            if (lineSlot == lineEnds.length) {
                                break;
                            }
                            lineEnds[lineSlot] = pos;
                            lineSlot++;
                            lineStart = pos;
                            wordStart = pos;
                            lineWidth = 0;
                            continue;
                        }
                        // A '^' closes the moved segment's line the same way, then fills the
                        // remaining slots with -2 so the page ends here.
                        if (softBreak) {
                            pos++;
                            lineSlot++;
                            if (lineSlot == lineEnds.length) {
                                break;
                            }
                            lineEnds[lineSlot] = pos;
                            lineSlot++;
                            for (int i = lineSlot; i < lineEnds.length; i++) {
                                lineEnds[i] = -2;
                            }
                            lineSlot = lineEnds.length;
                            continue;
                        }
                        // On a wrap at the end of the text, the last segment gets its own line on
                        // the next pass.
                        lineStart = wordStart;
                        wordStart = pos;
                        pos++;
                        lineSlot++;
                        continue;
                    }
                    wordStart = pos;
                    pos++;
                    // Append final line.
                    if (reachedEnd) {
                        lineEnds[lineSlot++] = (short) pos;
                    }
                } else {
                    // A marker ends the line here, or a single segment overflows it.
                    pos++;
                    lineEnds[lineSlot] = pos;
                    lineSlot++;
                    // A '^' marks the remaining slots -2, which ends the loop and the page after
                    // this line.
                    if (softBreak) {
                        for (int i = lineSlot; i < lineEnds.length; i++) {
                            lineEnds[i] = -2;
                        }
                        lineSlot = lineEnds.length;
                    }
                    lineStart = pos;
                    wordStart = pos;
                    lineWidth = 0;
                }
            } while (lineSlot < lineEnds.length && !reachedEnd);
            for (int i = lineSlot; i < lineEnds.length; i++) {
                lineEnds[i] = -1; // mark unused lines
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Work out where the next page starts and how many lines stay empty.
        if (lineEnds[lineCount] < 0) {
            // Only -1, not -2, on the first page means that all the text fits on one page.
            if (lineIndex == 0 && lineEnds[lineCount] == -1) {
                fitsOnePage = true;
            }
            extraLines = 0;
            // Example: lineCount 5, with slots 0-3 set and slots 4-5 at -1, gives extraLines 2 and
            // a next page starting at lineEnds[3].
            for (int i = lineCount; i >= 0; i--) {
                if (lineEnds[i] < 0) {
                    extraLines++;
                } else {
                    lineStarts[lineIndex + 1] = lineEnds[i];
                    lastOffset = lineEnds[i];
                    break;
                }
            }
        } else {
            if (lineEnds[lineCount] >= text.length() && lineIndex == 0) {
                fitsOnePage = true;
            }
            // With overlap on, the next page starts at the last line's start and repeats that
            // line; fixed text and the final page never overlap.
            if (fixedCopy || !overlapPages || lineEnds[lineCount] >= text.length()) {
                lineStarts[lineIndex + 1] = lineEnds[lineCount];
            } else {
                lineStarts[lineIndex + 1] = lineEnds[lineCount - 1];
            }
            lastOffset = lineEnds[lineCount];
            extraLines = 0;
        }

        // Apply vertical alignment and compute line bounds.
        int startY = bounds.y;
        if (vAlign != 0) {
            // Example: 2 empty lines at lineHeight 12 give 24 px, so centring adds 12.
            int verticalPadding = extraLines * renderer.lineHeight;
            if (vAlign == 4) {
                startY += verticalPadding >> 1;
            } else {
                startY += verticalPadding;
            }
        }
        visibleLines = 0;
        // Counts lines whose start and end are both set, stopping at the first one that is
        // missing.
        for (int i = 0; i < lineCount && lineEnds[i] >= 0 && lineEnds[i + 1] >= 0; i++) {
            visibleLines++;
        }
        lineBounds.set(bounds.x, startY, bounds.width, visibleLines * renderer.lineHeight);
    }

    // Fits the bounds to the tallest page of text.

    public final void measure() {
        // Lays out every page from the first to find the tallest, then restores the current page.
        int savedIndex = lineIndex;
        lineIndex = 0;
        layoutLines();
        bestBounds.copyFrom(lineBounds);
        while (true) {
            if (lineStarts[lineIndex + 1] >= text.length()) {
                break;
            }
            lineIndex++;
            layoutLines();
            if (bestBounds.height < lineBounds.height) {
                bestBounds.copyFrom(lineBounds);
            }
        }
        lineIndex = savedIndex;
        layoutLines();
        // Bounds take the tallest page's area; lineCount and the current layout are not recomputed
        // for the new size.
        bounds.copyFrom(bestBounds);
    }

    // Returns the computed line bounds after layout.

    public final Rect getLineBounds() {
        return lineBounds;
    }

    // Draws the current page of text and scroll bar if needed.

    public final void paint(Painter g) {
        int y = lineBounds.y;
        // Stops at the first line that starts past limit, which holds back fixed text until it is
        // revealed.
        for (int i = 0; i < visibleLines && lineEnds[i] <= limit; i++) {
            // When GameController.centerText is set, lines start half a screen width further
            // right.
            int x = !GameController.centerText ? bounds.x : bounds.x + (GameController.screenWidth / 2);

            // Apply alignment offsets when rendering text.
            if (align != 0) {
                // When arrows are shown, alignment uses the width minus the arrow and a 4 px gap.
                if (fitsOnePage || scrollBar == null || upArrowAnim < 0) {
                    if (align == 1) {
                        x += bounds.width >> 1;
                    } else {
                        x += bounds.width;
                    }
                } else {
                    scrollBar.setAnimation(upArrowAnim);
                    if (align == 1) {
                        x += (bounds.width - scrollBar.getWidth() - 4) >> 1;
                    } else {
                        x += bounds.width - scrollBar.getWidth() - 4;
                    }
                }
            }

            String line = text.substring(lineEnds[i], lineEnds[i + 1]);
            int pos = 0;

            // Draw each '|'-separated piece of the line at the same position.
            String token;
            // Each piece before a '|' is drawn at the same x and y, and the remainder is drawn
            // after the loop.
            for (token = null; line.indexOf("|") != -1; Font2.drawText(g, token, 0, token.length(), x, y, 0)) {
                pos = line.indexOf("|");
                if (pos == 0) {
                    token = "";
                    line = line.substring(1);
                } else {
                    token = line.substring(0, pos);
                    line = line.substring(pos + 1);
                }
            }

            Font2.drawText(g, line, 0, line.length(), x, y, 0);
            y += renderer.lineHeight;
        }
        // The up arrow shows on every page but the first, and the down arrow shows while text
        // remains after this page.
        if (lineIndex != 0 && scrollBar != null && upArrowAnim >= 0) {
            scrollBar.setAnimation(upArrowAnim);
            scrollBar.paint(g, anchorX, bounds.y);
        }
        if (lineStarts[lineIndex + 1] < text.length() && scrollBar != null && downArrowAnim >= 0) {
            scrollBar.setAnimation(downArrowAnim);
            scrollBar.paint(g, anchorX, (bounds.y + bounds.height) - scrollBar.getHeight());
        }
    }
}
