/*
 * Stores a dialog's settings and content, and turns them in layout() into a screen box, a wrapped
 * subtitle and button positions. setBackground and setFonts must come before layout, which uses
 * the sprite and the fonts. The content setters only store values, so layout has to run again
 * before paint or choose sees a change. update drives the marker animation, and choose moves the
 * selection, pages the subtitle or hands a button id to the owner.
 */
package cynolia;

// A box over the menus or the game: a title, a text that pages at '|' breaks,
// and a row of buttons whose ids go to GameController.onCommand.
final class Dialog {
    // True while the dialog is laid out and showing.
    boolean dirty;
    private GameController owner;
    /**
     * Shared sprite: layout and paint switch it to selectionIcon to measure and draw the marker,
     * and the subtitle's WrappedText gets it too.
     */
    private AnimatedSprite icons;
    private Font2 titleFont;
    private Font2 textFont;
    private int offsetX;
    private int offsetY;
    private int right;
    private int bottom;
    private int focus;
    private int selectionIcon;
    private int upIcon;
    private int downIcon;
    private boolean open;
    private int padding;
    private int marginX;
    private int marginY;
    private int gap;
    private int buttonSpacing;
    private int rowSpacing;
    /**
     * Holds the horizontal alignment in the low two bits and the vertical one in the next two, as
     * packed by setWeights.
     */
    private int textFlags;
    private String title;
    private String subtitle;
    private WrappedText text;
    private int[] buttonIds = new int[4];
    private int[] buttonTexts = new int[4];
    /**
     * Left edge of each button's marker, set by layout; the button's label starts one marker width
     * further right.
     */
    private int[] buttonX = new int[4];
    private int buttonCount;
    private int buttonY;
    private int selected;
    private int defaultId = -1;
    /**
     * Milliseconds summed by update and used to seek the marker animation; neither clear nor
     * layout resets it.
     */
    private int elapsed;
    private Rect box = new Rect();
    private Rect frame = new Rect();

    /**
     * Call this before layout, which uses icons, and before paint or choose, which use owner.
     */
    final void setBackground(GameController owner, AnimatedSprite icons, int style, int columns, int rows) {
        this.owner = owner;
        this.icons = icons;
    }

    // Moves the box by (x, y) from where its position puts it.
    final void setScroll(int x, int y) {
        offsetX = x;
        offsetY = y;
    }

    // The bottom-right corner of the box; the box is centred across the screen.
    final void setPosition(int x, int y) {
        right = x;
        bottom = y;
    }

    // The button selected when the dialog opens; -1 selects the default button.
    final void setFocus(int button, int line) {
        focus = button;
    }

    final void setSelection(int icon, int titleIcon, int extraIcon) {
        selectionIcon = icon;
    }

    final void setCornerIcons(int up, int down) {
        upIcon = up;
        downIcon = down;
    }

    final void setFonts(Font2 titleFont, Font2 textFont) {
        this.titleFont = titleFont;
        this.textFont = textFont;
    }

    // Whether layout() shows the dialog.
    final void setOpen(boolean open) {
        this.open = open;
    }

    final void setPadding(int padding) {
        this.padding = padding;
    }

    final void setMargins(int x, int y) {
        marginX = x;
        marginY = y;
    }

    // Space between the title and the text.
    final void setGap(int gap) {
        this.gap = gap;
    }

    // Space between the buttons, and between the text and the buttons.
    final void setSpacing(int buttons, int rows) {
        buttonSpacing = buttons;
        rowSpacing = rows;
    }

    // Alignment of the text: 0 left or top, 1 centre, 2 right or bottom.
    final void setWeights(int horizontal, int vertical) {
        textFlags = horizontal | vertical << 2;
    }

    /**
     * Empties the content but keeps fonts, spacing, position and focus, so a reused dialog needs
     * only new content and another layout.
     */
    final void clear() {
        dirty = false;
        title = null;
        subtitle = null;
        text = null;
        buttonCount = 0;
        defaultId = -1;
    }

    final void setTitle(String title) {
        this.title = title;
    }

    final void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    // Adds a button that sends id; textId -1 is a button without a label.
    final void addButton(int type, int id, int textId) {
        if (buttonCount < buttonIds.length) {
            buttonIds[buttonCount] = id;
            buttonTexts[buttonCount++] = textId;
        }
    }

    // The id sent by the back key.
    final void setDefaultId(int id) {
        defaultId = id;
    }

    /**
     * Example: on a screen 240 wide with right 220, box.x = 20 + offsetX and the width is 200,
     * which leaves 20 pixels on each side.
     */
    final void layout() {
        int screenWidth = MainCanvas.getScreenWidth();
        box.x = screenWidth - right + offsetX;
        box.width = right - (screenWidth - right);
        int innerX = box.x + marginX;
        int innerWidth = box.width - (marginX << 1);
        int titleHeight = title == null ? 0 : titleFont.lineHeight + gap;
        icons.setAnimation(selectionIcon);
        int iconWidth = icons.getWidth();
        int buttonsHeight = 0;
        int buttonsWidth = 0;
        // Only labelled buttons count. Any one of them makes the row one line plus rowSpacing
        // tall, and each adds its marker, its label and one spacing to the row width.
        for (int i = 0; i < buttonCount; i++) {
            if (buttonTexts[i] >= 0) {
                buttonsHeight = textFont.lineHeight + rowSpacing;
                buttonsWidth += iconWidth + textFont.stringWidth(GameResources.getString(buttonTexts[i])) + buttonSpacing;
            }
        }
        // First pass: the subtitle is wrapped in a trial area at y 0, half of bottom tall, only to
        // learn its height.
        Rect area = new Rect(innerX, 0, innerWidth, bottom >> 1);
        int textHeight = 0;
        if (subtitle != null) {
            text = new WrappedText(textFont, subtitle, area, icons, upIcon, downIcon, 0, textFlags);
            text.measure();
            textHeight = text.getLineBounds().height;
        }
        // E.g. margins 4, title 12 + gap 2, text 30, buttons 12 + 4 and padding 2 give a height of
        // 70; with bottom 300 the box starts at y 230 plus offsetY.
        box.height = marginY + titleHeight + textHeight + buttonsHeight + padding + marginY;
        box.y = bottom - box.height + offsetY;
        // Second pass: the text is rebuilt at its final place below the title, now that box.y is
        // known.
        if (subtitle != null) {
            area.set(innerX, box.y + marginY + titleHeight, innerWidth, textHeight);
            text = new WrappedText(textFont, subtitle, area, icons, upIcon, downIcon, 0, textFlags);
        }
        buttonY = box.y + marginY + titleHeight + textHeight + rowSpacing;
        // The row width ends with one spacing, which adding buttonSpacing cancels. Box 200 with
        // two buttons of 10 + 30 + 8 gives (200 - 96 + 8) >> 1 = 56.
        int x = box.x + (box.width - buttonsWidth + buttonSpacing >> 1);
        selected = 0;
        for (int i = 0; i < buttonCount; i++) {
            buttonX[i] = x;
            if (buttonTexts[i] >= 0) {
                x += iconWidth + textFont.stringWidth(GameResources.getString(buttonTexts[i])) + buttonSpacing;
            }
            // A later match overwrites an earlier one. Focus -1 picks the last button carrying the
            // default id; with no match, or with an out-of-range focus, selected stays 0.
            if (focus == i || focus < 0 && buttonIds[i] == defaultId) {
                selected = i;
            }
        }
        dirty = open;
    }

    final void update(int millis) {
        elapsed += millis;
    }

    final void paint(Painter g) {
        frame.copyFrom(box);
        owner.drawMenuBox(g, frame);
        if (title != null) {
            Font2.drawText(g, title, box.x + (box.width - titleFont.stringWidth(title) >> 1), box.y + marginY, 0);
        }
        if (text != null) {
            text.paint(g);
        }
        for (int i = 0; i < buttonCount; i++) {
            if (buttonTexts[i] >= 0) {
                icons.setAnimation(selectionIcon);
                Font2.drawText(g, GameResources.getString(buttonTexts[i]), buttonX[i] + icons.getWidth(), buttonY, 0);
                // Only the selected button draws its marker; the others leave that space blank, so
                // the labels do not move when the selection changes.
                if (i == selected) {
                    icons.seekTime(elapsed);
                    icons.paint(g, buttonX[i], buttonY);
                }
            }
        }
    }

    // Same actions as MenuLayout.handleAction: 0 select, 1 next, 2 previous,
    // 3/4 page the text down/up, 5 the default id.
    final void choose(int action) {
        switch (action) {
            case 0:
                if (buttonCount > 0) {
                    owner.onCommand(0, buttonIds[selected], -1);
                }
                break;
            case 1:
                if (buttonCount > 0) {
                    selected = (selected + 1) % buttonCount;
                }
                break;
            case 2:
                if (buttonCount > 0) {
                    // Adding buttonCount keeps the operand non-negative: from 0 with 3 buttons, (0
                    // + 2) % 3 = 2.
                    selected = (selected + buttonCount - 1) % buttonCount;
                }
                break;
            case 3:
            case 4:
                if (text != null) {
                    if (action == 3) {
                        text.moveNext();
                    } else {
                        text.movePrev();
                    }
                }
                break;
            case 5:
                // With no default id (-1), the back key does nothing.
                if (defaultId >= 0) {
                    owner.onCommand(0, defaultId, -1);
                }
                break;
        }
    }
}
