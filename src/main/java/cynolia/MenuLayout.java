/*
 * Lays out, draws and drives a game menu whose items live in two flat int arrays: seven values per
 * item for content and five for computed geometry. Callers allocate storage, add items, set
 * painters, icons and sizes, and then call layout, which measures every item and fixes positions,
 * viewport size and scrolling. Many setters clear layoutValid so that the next layout call
 * recomputes everything. handleAction moves the selection or changes an item's option and reports
 * outcomes to the GameController through onCommand codes, and update advances the timers that
 * paint reads for the slide and wipe transitions. A single AnimatedSprite supplies every icon, so
 * each use first selects its animation.
 */
package cynolia;

final class MenuLayout {
    /**
     * Both stacking modes place items one under another and share one paint path; disjoint mode
     * shows one item at a time at the same spot, with left and right arrows.
     */
    static final int MODE_VERTICAL = 0;
    static final int MODE_HORIZONTAL_SCROLLING = 1;
    static final int MODE_HORIZONTAL_DISJOINT = 2;

    static final int TRANSITION_SLIDE = 5;

    /**
     * Action codes for handleAction; SELECT_PENDING is the only one processed when the menu has no
     * items, and it sends the back id.
     */
    static final int HANDLE_ACTION_SELECT = 0;
    static final int HANDLE_ACTION_NEXT = 1;
    static final int HANDLE_ACTION_PREV = 2;
    static final int HANDLE_ACTION_LEFT = 3;
    static final int HANDLE_ACTION_RIGHT = 4;
    static final int HANDLE_ACTION_SELECT_PENDING = 5;

    // 7 ints per item: type, id, label string, first option string, option count, current option, unused
    private int[] itemData;
    // 5 ints per item: x, y, value x (-1 if none), width, height
    private int[] itemLayout;
    private int itemCount;
    private int capacity;
    /**
     * Index of the highlighted item, or -1 after clearItems until layout resets it to 0;
     * previousIndex keeps the index held before the last NEXT or PREV, so the disjoint wipe can
     * draw the outgoing label.
     */
    private int selectedIndex;
    private int previousIndex;
    private int backId;
    private int reserved;
    /**
     * scrollPos is the pixel offset of the list inside the viewport, kept within 0..maxScroll;
     * paint starts its item loop at firstVisible.
     */
    private int scrollPos;
    private int firstVisible;
    private int maxScroll;
    /**
     * Centre point of the menu; paint gets the left edge and top by subtracting half of
     * contentWidth and contentHeight.
     */
    private int originX;
    private int originY;
    /**
     * Visible size after layout, capped by maxWidth/maxHeight and then raised to
     * minWidth/minHeight, so the minimum wins if the two conflict.
     */
    private int contentWidth;
    private int contentHeight;
    private int maxWidth;
    private int maxHeight;
    private int minWidth;
    private int minHeight;
    private int mode;
    private int spacing;
    private int gap;
    private int padding;
    private AnimatedSprite iconSet;
    /**
     * Frame sizes of the title, subtitle and arrow icons, refreshed by measureItems; they are zero
     * when there is no sprite set or the id is negative.
     */
    private int titleWidth;
    private int titleHeight;
    private int subtitleWidth;
    private int subtitleHeight;
    private int leftIconWidth;
    private int leftIconHeight;
    private int rightIconWidth;
    private int rightIconHeight;
    private int leftIconId;
    private int rightIconId;
    private int upIconId;
    private int downIconId;
    private int titleId;
    private int subtitleId;
    private int extraId;
    /**
     * layoutValid gates layout, the getters and input; layout sets paintReady together with it,
     * and clearItems and setTransition clear it.
     */
    private boolean layoutValid;
    private boolean paintReady;
    private boolean scrollable;
    private boolean wrapAround;
    private boolean paused;
    private boolean arrowWrap;
    private int transitionType;
    private boolean transitionActive = false;
    /**
     * animTimer counts down by update's delta: from 750 for the list slide-in and from 250 for the
     * disjoint wipe; animating marks that one of them is running.
     */
    private boolean animating = false;
    private int animTimer = 0;
    /**
     * Total delta passed to update; paint seeks the title and subtitle icon animations to it.
     */
    private int elapsedTime;
    private Font2 itemPainter;
    private Font2 iconPainter;
    private GameController listener;
    /**
     * Clip area for the list, rebuilt on every paint as the full painter width by contentHeight.
     */
    private Rect viewport;
    private int offsetX;

    /**
     * Blends a into b by elapsed/total using integer math; total must be positive. Easing 1 remaps
     * elapsed to roughly 5*total*elapsed/(4*elapsed + total), so it moves fast early: with total
     * 375 and elapsed 187 the divisor is (187 + 93) * 4 = 1120, which gives 313, so the result is
     * already 313/375 of the way. Easing 0 is the mirror and starts slow. Easings 2 and 3
     * overshoot b by a tenth of (b - a) in the first three fifths and settle back in the last two
     * fifths. Any other value is linear.
     */
    public static int interpolate(int a, int b, int elapsed, int total, int easing) {
        switch (easing) {
            case 0:
                // Shift binds looser than plus, so the divisor is (remaining + total/4) * 4.
                elapsed = total - (total * (total - elapsed) * 5 / (total - elapsed + (total >> 2) << 2));
                break;
            case 1:
                elapsed = total * elapsed * 5 / (elapsed + (total >> 2) << 2);
                break;
            case 2:
                if (elapsed >= total * 3 / 5) {
                    // Second phase of easing 2 returns from the overshoot point to b, eased out;
                    // with a = 0 and b = 100 the value peaks at 110 and ends at 100.
                    return interpolate(b + ((b - a) * 10 / 100), b, elapsed - (total * 3 / 5), (total * 2) / 5, 1);
                }
                return interpolate(a, b + ((b - a) * 10 / 100), elapsed, total * 3 / 5, 0);
            case 3:
                if (elapsed >= total * 3 / 5) {
                    return interpolate(b + ((b - a) * 10 / 100), b, elapsed - (total * 3 / 5), (total * 2) / 5, 0);
                }
                return interpolate(a, b + ((b - a) * 10 / 100), elapsed, total * 3 / 5, 1);
        }
        return (a * (total - elapsed) + b * elapsed) / total;
    }

    /**
     * Starts empty in disjoint mode with no storage, so addItem drops every item until
     * allocateItems sets a capacity; icon ids of -1 mean no icon.
     */
    public MenuLayout() {
        itemCount = 0;
        capacity = 0;
        previousIndex = 0;
        selectedIndex = 0;
        itemLayout = null;
        itemData = null;
        iconPainter = null;
        itemPainter = null;
        iconSet = null;
        reserved = 0;
        layoutValid = false;
        paintReady = false;
        mode = MODE_HORIZONTAL_DISJOINT;
        wrapAround = false;
        paused = false;
        arrowWrap = true;
        scrollable = false;
        padding = 5;
        gap = 5;
        spacing = 5;
        padding = 0;
        firstVisible = 0;
        maxScroll = 0;
        scrollPos = 0;
        contentHeight = 0;
        contentWidth = 0;
        originY = 0;
        originX = 0;
        minHeight = 0;
        minWidth = 0;
        maxHeight = 0;
        maxWidth = 0;
        offsetX = 0;
        rightIconId = -1;
        leftIconId = -1;
        downIconId = -1;
        upIconId = -1;
        extraId = -1;
        subtitleId = -1;
        titleId = -1;
        viewport = new Rect();
        elapsedTime = 0;
        animTimer = 0;
        listener = null;
        viewport.set(0, 0, 0, 0);
        // Leaves the selection at -1 and layoutValid false, so input and painting are ignored
        // until layout runs.
        clearItems();
    }

    /**
     * Scrolls only as far as needed to keep the selected item wholly inside the viewport, then
     * clamps to 0..maxScroll. Example: with contentHeight 22, scrollPos 0 and a selected item at
     * top 36 and 10 high, its bottom 46 passes 22, so scrollPos becomes 46 - 22 = 24 and is then
     * capped at maxScroll.
     */
    private void clampScroll() {
        if (!scrollable) {
            return;
        }
        if (itemLayout[selectedIndex * 5 + 1] < scrollPos) {
            firstVisible = selectedIndex;
            scrollPos = itemLayout[selectedIndex * 5 + 1];
        }
        if (itemLayout[selectedIndex * 5 + 1] + itemLayout[selectedIndex * 5 + 4] > contentHeight + scrollPos) {
            scrollPos = itemLayout[selectedIndex * 5 + 1] + itemLayout[selectedIndex * 5 + 4] - contentHeight;
        }
        if (scrollPos < 0) {
            scrollPos = 0;
        } else if (scrollPos > maxScroll) {
            scrollPos = maxScroll;
        }
    }

    /**
     * Empties the list but keeps the arrays; backId is dropped as well, so setBackId must be
     * called again after this.
     */
    final void clearItems() {
        selectedIndex = -1;
        previousIndex = -1;
        itemCount = 0;
        backId = -1;
        layoutValid = false;
        paintReady = false;
    }

    /**
     * Does nothing until both painters are set; in that case layoutValid stays false.
     */
    final void layout() {
        int extraWidth = 0;
        if (layoutValid) {
            return;
        }
        if (itemPainter != null && iconPainter != null) {
            measureItems();
            int totalHeight = 0;
            int maxItemWidth = 0;
            int maxItemHeight = 0;
            int itemWidth = 0;
            // First pass records each item's measured size and stacks the items with gap between
            // them; in disjoint mode every item sits at y 0 because only one is shown at a time.
            for (int i = 0; i < itemCount; i++) {
                int itemHeight = getItemHeight(i);
                int labelWidth = getItemWidth(i);
                if (labelWidth > maxItemWidth) {
                    maxItemWidth = labelWidth;
                }
                if (itemHeight > maxItemHeight) {
                    maxItemHeight = itemHeight;
                }
                itemLayout[i * 5 + 3] = labelWidth;
                itemLayout[i * 5 + 4] = itemHeight;
                if (mode == MODE_HORIZONTAL_DISJOINT) {
                    itemLayout[i * 5 + 1] = 0;
                } else {
                    itemLayout[i * 5 + 1] = totalHeight;
                }
                itemLayout[i * 5] = 0;
                totalHeight += itemHeight + gap;
            }
            // Removes the gap after the last item: three items 10 high with gap 2 give 34.
            if (totalHeight > 0) {
                totalHeight -= gap;
            }
            contentWidth = maxItemWidth;
            if (mode == MODE_HORIZONTAL_DISJOINT) {
                // Disjoint mode widens the box by eight spacings, leaving room for the arrows on
                // both sides.
                contentWidth += spacing << 3;
            }
            if (contentWidth > maxWidth) {
                contentWidth = maxWidth;
            }
            if (contentWidth < minWidth) {
                contentWidth = minWidth;
            }
            if (mode == MODE_HORIZONTAL_DISJOINT) {
                contentHeight = maxItemHeight;
            } else {
                contentHeight = totalHeight;
            }
            if (contentHeight > maxHeight) {
                contentHeight = maxHeight;
            }
            if (contentHeight < minHeight) {
                contentHeight = minHeight;
            }
            // Only stacking modes scroll, and only when the capped height cannot hold all items.
            if (mode != MODE_HORIZONTAL_DISJOINT && contentHeight < totalHeight) {
                scrollable = true;
                if (iconSet != null) {
                    if (upIconId >= 0) {
                        iconSet.setAnimation(upIconId);
                        extraWidth = iconSet.getWidth();
                    }
                    if (downIconId >= 0) {
                        iconSet.setAnimation(downIconId);
                        if (iconSet.getWidth() > extraWidth) {
                            extraWidth = iconSet.getWidth();
                        }
                    }
                }
                // Narrows the content by the wider scroll arrow while the value columns are
                // placed, so right-aligned values stay clear of the arrows; the width is restored
                // further down.
                contentWidth -= extraWidth;
            } else {
                scrollable = false;
            }
            // Shrinks the viewport so it ends before the item that crosses maxHeight. With items
            // 10 high, gap 2 (tops 0, 12, 24) and maxHeight 30, the item at 24 spans the limit, so
            // contentHeight becomes 22 and shows two whole items.
            if (scrollable) {
                int i = 0;
                while (i < itemCount) {
                    int top = itemLayout[i * 5 + 1];
                    int bottom = top + itemLayout[i * 5 + 4];
                    if (maxHeight <= bottom && maxHeight >= top) {
                        contentHeight = itemLayout[i * 5 + 1] - gap;
                        break;
                    }
                    i++;
                }
            }
            // Second pass: -1 in the value slot means nothing is drawn on the right. Label types 1
            // and 2 are centred; types 3 to 5 take the full width and right-align their current
            // option, leaving room for both arrow icons and two spacings.
            int i = 0;
            while (i < itemCount) {
                itemLayout[i * 5 + 2] = -1;
                if (mode == MODE_HORIZONTAL_DISJOINT) {
                    // Shift binds looser than minus, so this is (contentWidth - item width) / 2.
                    itemLayout[i * 5] = contentWidth - itemLayout[i * 5 + 3] >> 1;
                } else {
                    switch (itemData[i * 7]) {
                        case 1:
                        case 2:
                            if (mode == MODE_HORIZONTAL_SCROLLING) {
                                itemLayout[i * 5] = ((contentWidth - itemLayout[i * 5 + 3] >> 1) + 0);
                            } else {
                                itemLayout[i * 5] = contentWidth - itemLayout[i * 5 + 3] >> 1;
                            }
                            break;
                        case 3:
                        case 4:
                        case 5:
                            itemLayout[i * 5 + 3] = contentWidth;
                            itemLayout[i * 5] = 0;
                            itemWidth = itemPainter.stringWidth(GameResources.getString(itemData[i * 7 + 3] + itemData[i * 7 + 5]));
                            itemLayout[i * 5 + 2] = (contentWidth - itemWidth - (leftIconWidth + rightIconWidth + (spacing << 1)));
                            break;
                    }
                }
                i++;
            }
            // Every layout starts at the top with the first item selected, so selectItem only
            // sticks if it is called afterwards.
            scrollPos = 0;
            firstVisible = 0;
            if (scrollable) {
                contentWidth += extraWidth;
            }
            if (scrollable) {
                // Pixels hidden below the viewport: with the three-item example, 34 - 22 = 12.
                maxScroll = totalHeight - contentHeight;
            }
            selectedIndex = 0;
            // Starts the 750-long slide-in once setTransition has enabled it; disjoint mode
            // instead uses its own wipe on selection changes.
            if (transitionActive && transitionType == TRANSITION_SLIDE && mode != MODE_HORIZONTAL_DISJOINT) {
                animTimer = 750;
                animating = true;
            }
            layoutValid = true;
            paintReady = true;
        }
    }

    /**
     * Draws nothing before layout or when there are no items. The clip covers the full painter
     * width and contentHeight rows centred on originY, and each pushClip here has a matching
     * popClip.
     */
    final void paint(Painter gfx) {
        int labelIndent = 0;
        int valueIndent = 0;
        int valueX = 0;
        int iconOffsetX = originX - (contentWidth >> 1);
        int topY = originY - (contentHeight >> 1);
        if (!paintReady || !layoutValid || itemCount <= 0) {
            return;
        }
        viewport.set(0, topY, gfx.getWidth(), contentHeight);
        gfx.pushClip();
        gfx.intersectClip(viewport);
        // Scrolling shifts the items up inside a fixed clip; the viewport itself does not move, so
        // the scroll arrows keep their place.
        if (scrollable) {
            topY -= scrollPos;
        }
        if (titleWidth > 0) {
            labelIndent = titleWidth + spacing;
        }
        if (leftIconWidth > 0) {
            valueIndent = leftIconWidth + spacing;
        }
        valueX = iconOffsetX;
        switch (mode) {
            case MODE_VERTICAL:
            case MODE_HORIZONTAL_SCROLLING:
                // positions used by the selected item, for drawing its decorations
                int selectedX = iconOffsetX;
                int selectedValueX = valueX;
                for (int i = firstVisible; i < itemCount; i++) {
                    // Each item starts sliding after a delay in proportion to its index and then
                    // slides for 375. With 5 items, item 2 waits 150 and is in place at 525
                    // elapsed. Labels arrive from the left and values from the right, each
                    // starting half the painter width away.
                    if (animating) {
                        int animDelay = (i * 375) / itemCount;
                        int animDuration = animDelay + 375;
                        int offsetX = 0;
                        if (750 - animTimer < animDelay) {
                            offsetX = gfx.getWidth() >> 1;
                        } else if (750 - animTimer > animDuration) {
                            offsetX = 0;
                        } else {
                            offsetX = interpolate(gfx.getWidth() >> 1, 0, 750 - animTimer - animDelay, 375, 1);
                        }
                        iconOffsetX = originX - (contentWidth >> 1) - offsetX;
                        valueX = originX - (contentWidth >> 1) + offsetX;
                    }
                    int highlight = 0;
                    // Style 1 applies to every item inside the game menu and 0 applies otherwise;
                    // the selected item uses the same style, and only its x positions are kept for
                    // the decorations drawn below.
                    if (GameController.inGameMenu) {
                        highlight = 1;
                    }
                    if (i != selectedIndex) {
                        Font2.drawString(gfx, GameResources.getString(itemData[i * 7 + 2]), iconOffsetX + itemLayout[i * 5] +
                                labelIndent, topY + itemLayout[i * 5 + 1], highlight);
                    } else {
                        Font2.drawString(gfx, GameResources.getString(itemData[i * 7 + 2]), iconOffsetX + itemLayout[i * 5] +
                                labelIndent, topY + itemLayout[i * 5 + 1], highlight);
                        selectedX = iconOffsetX;
                        selectedValueX = valueX;
                    }
                    if (itemLayout[i * 5 + 2] != -1) {
                        Font2.drawString(gfx, GameResources.getString(itemData[i * 7 + 3] + itemData[i * 7 + 5]), valueX +
                                itemLayout[i * 5 + 2] + valueIndent, topY + itemLayout[i * 5 + 1], highlight);
                    }
                }
                // The title icon is drawn over the selected item's left end and the subtitle icon
                // at its right end, each centred vertically: an icon 16 high on a 10-high item
                // moves up 3.
                if (iconSet != null) {
                    if (titleId >= 0) {
                        iconSet.setAnimation(titleId);
                        iconSet.seekTime(elapsedTime);
                        int iconY = titleHeight - itemLayout[selectedIndex * 5 + 4] >> 1;
                        iconSet.paint(gfx, selectedX + itemLayout[selectedIndex * 5], topY +
                                itemLayout[selectedIndex * 5 + 1] - iconY);
                    }
                    if (subtitleId >= 0) {
                        iconSet.setAnimation(subtitleId);
                        iconSet.seekTime(elapsedTime);
                        int iconY = subtitleHeight - itemLayout[selectedIndex * 5 + 4] >> 1;
                        iconSet.paint(gfx, selectedX + itemLayout[selectedIndex * 5] + itemLayout[selectedIndex * 5 + 3] -
                                subtitleWidth, topY + itemLayout[selectedIndex * 5 + 1] - iconY);
                    }
                    // Option arrows appear only on the selected item and only when it has options:
                    // the left one at the start of the value text and the right one at the item's
                    // right edge.
                    if (itemData[selectedIndex * 7 + 4] > 0) {
                        if (leftIconId >= 0) {
                            iconSet.setAnimation(leftIconId);
                            int iconY = leftIconHeight - itemLayout[selectedIndex * 5 + 4] >> 1;
                            iconSet.paint(gfx, selectedValueX + itemLayout[selectedIndex * 5 + 2], topY +
                                    itemLayout[selectedIndex * 5 + 1] - iconY);
                        }
                        if (rightIconId >= 0) {
                            iconSet.setAnimation(rightIconId);
                            int iconY = rightIconHeight - itemLayout[selectedIndex * 5 + 4] >> 1;
                            iconSet.paint(gfx, selectedValueX + itemLayout[selectedIndex * 5] + itemLayout[selectedIndex * 5 + 3] -
                                    rightIconWidth, topY + itemLayout[selectedIndex * 5 + 1] - iconY);
                        }
                    }
                }
                break;
            case MODE_HORIZONTAL_DISJOINT:
                // Wipe between items over 250. The clip closes toward the middle until the timer
                // reaches 125, then reopens. With contentHeight 20 and the timer at 200, 50 of 125
                // is hidden, so 8 rows are cut and 12 stay visible from 4 rows down. The outgoing
                // label is drawn while the timer is at or above 125, and the new one below that.
                if (animTimer > 0) {
                    gfx.pushClip();
                    Rect clipRect = new Rect();
                    int clipPercent = animTimer > 125 ? 250 - animTimer : animTimer;
                    int clipHeightPx = (contentHeight * clipPercent) / 125;
                    clipRect.set(iconOffsetX, topY + (clipHeightPx >> 1), contentWidth, contentHeight - clipHeightPx);
                    gfx.setClip(clipRect);
                }
                int labelOffset = valueIndent + 2;
                if (animating && animTimer > 0) {
                    if (animTimer < 125) {
                        Font2.drawString(gfx, GameResources.getString(itemData[selectedIndex * 7 + 2]), iconOffsetX +
                                itemLayout[selectedIndex * 5] + labelOffset, topY + itemLayout[selectedIndex * 5 + 1], 0);
                    } else {
                        Font2.drawString(gfx, GameResources.getString(itemData[previousIndex * 7 + 2]), iconOffsetX +
                                itemLayout[previousIndex * 5] + labelOffset, topY + itemLayout[previousIndex * 5 + 1], 0);
                    }
                } else {
                    Font2.drawString(gfx, GameResources.getString(itemData[selectedIndex * 7 + 2]), iconOffsetX +
                            itemLayout[selectedIndex * 5] + labelOffset, topY + itemLayout[selectedIndex * 5 + 1], 0);
                }
                if (animTimer > 0) {
                    gfx.popClip();
                }
                // Each arrow shows only if a neighbour exists in its direction, or always when
                // wrapping is on; its vertical offset uses the current frame height of the sprite.
                if (iconSet != null) {
                    if ((selectedIndex > 0 || wrapAround) && leftIconId >= 0) {
                        iconSet.setAnimation(leftIconId);
                        int iconY = iconSet.getHeight() - itemLayout[selectedIndex * 5 + 4] >> 1;
                        iconSet.paint(gfx, iconOffsetX + itemLayout[selectedIndex * 5], topY +
                                itemLayout[selectedIndex * 5 + 1] - iconY);
                    }
                    if ((selectedIndex < itemCount - 1 || wrapAround) && rightIconId >= 0) {
                        iconSet.setAnimation(rightIconId);
                        int iconY = iconSet.getHeight() - itemLayout[selectedIndex * 5 + 4] >> 1;
                        iconSet.paint(gfx, iconOffsetX + itemLayout[selectedIndex * 5] + itemLayout[selectedIndex * 5 + 3] -
                                rightIconWidth, topY + itemLayout[selectedIndex * 5 + 1] - iconY);
                    }
                }
                break;
        }
        // Scroll arrows mark hidden content: up when the list is scrolled off the top, down while
        // more remains below, both at the viewport's right edge.
        if (scrollable && iconSet != null) {
            if (upIconId >= 0 && scrollPos > 0) {
                iconSet.setAnimation(upIconId);
                iconSet.paint(gfx, viewport.x + viewport.width - iconSet.getWidth(), viewport.y);
            }
            if (downIconId >= 0 && scrollPos < maxScroll) {
                iconSet.setAnimation(downIconId);
                iconSet.paint(gfx, viewport.x + viewport.width - iconSet.getWidth(), viewport.y +
                        viewport.height - iconSet.getHeight());
            }
        }
        gfx.popClip();
    }

    /**
     * Appends one item. type chooses how it is measured, drawn and handled; value is the id sent
     * to the listener; text is the label string id; icon is the first option string id; iconCount
     * is the number of options and param is the current option index. Items past capacity are
     * dropped, and each add invalidates the layout.
     */
    final void addItem(int type, int value, int text, int icon, int iconCount, int param) {
        if (itemCount >= capacity) {
            return;
        }
        int index = itemCount * 7;
        itemData[index] = type;
        itemData[index + 1] = value;
        itemData[index + 2] = text;
        itemData[index + 3] = icon;
        itemData[index + 4] = iconCount;
        itemData[index + 5] = param;
        itemData[index + 6] = 0;
        itemCount++;
        layoutValid = false;
    }

    final void setBackId(int id) {
        backId = id;
    }

    /**
     * Returns -1 until layout has run; otherwise returns the id of the highlighted item.
     */
    final int getSelectedId() {
        if (!layoutValid) {
            return -1;
        }
        return itemData[selectedIndex * 7 + 1];
    }

    final int getMode() {
        return mode;
    }

    /**
     * Ignored before layout; with an empty list only SELECT_PENDING gets through. The listener
     * receives 0 for a type-2 select or the back id, 1 for other selects, 2 when the selection
     * moved, 3 when it could not move, and 4 or 5 from option changes.
     */
    final void handleAction(int action) {
        if (!layoutValid) {
            return;
        }
        if (itemCount <= 0 && action != HANDLE_ACTION_SELECT_PENDING) {
            return;
        }
        switch (action) {
            case HANDLE_ACTION_SELECT:
                if (itemData[selectedIndex * 7] == 2 && listener != null) {
                    listener.onCommand(0, itemData[selectedIndex * 7 + 1], itemData[selectedIndex * 7 + 5]);
                    return;
                }
                // Selecting a type-4 item acts like LEFT and steps its option forward.
                if (itemData[selectedIndex * 7] == 4 && listener != null) {
                    handleAction(HANDLE_ACTION_LEFT);
                    return;
                }
                if (listener != null) {
                    listener.onCommand(1, itemData[selectedIndex * 7 + 1], -1);
                    return;
                }
                return;
            case HANDLE_ACTION_NEXT:
                previousIndex = selectedIndex;
                selectedIndex++;
                // Past the end the selection wraps to the first item when wrapAround is on;
                // otherwise it stays on the last, which then reports code 3.
                if (selectedIndex >= itemCount) {
                    if (wrapAround) {
                        selectedIndex = 0;
                    } else {
                        selectedIndex = itemCount - 1;
                    }
                }
                if (selectedIndex != previousIndex && listener != null) {
                    listener.onCommand(2, itemData[selectedIndex * 7 + 1], -1);
                } else if (listener != null) {
                    listener.onCommand(3, itemData[selectedIndex * 7 + 1], -1);
                }
                // Brings the new selection into view before the disjoint wipe is armed.
                clampScroll();
                if (transitionType == TRANSITION_SLIDE && mode == MODE_HORIZONTAL_DISJOINT && selectedIndex != previousIndex) {
                    animTimer = 250;
                    animating = true;
                    return;
                }
                return;
            case HANDLE_ACTION_PREV:
                previousIndex = selectedIndex;
                selectedIndex--;
                if (selectedIndex < 0) {
                    if (wrapAround) {
                        selectedIndex = itemCount - 1;
                    } else {
                        selectedIndex = 0;
                    }
                }
                if (selectedIndex != previousIndex && listener != null) {
                    listener.onCommand(2, itemData[selectedIndex * 7 + 1], -1);
                } else if (listener != null) {
                    listener.onCommand(3, itemData[selectedIndex * 7 + 1], -1);
                }
                clampScroll();
                if (transitionType == TRANSITION_SLIDE && mode == MODE_HORIZONTAL_DISJOINT && selectedIndex != previousIndex) {
                    animTimer = 250;
                    animating = true;
                    return;
                }
                return;
            case HANDLE_ACTION_LEFT:
                // Only types 4 and 5 have adjustable options, and nothing changes while paused.
                if (paused || (itemData[selectedIndex * 7] != 4 && itemData[selectedIndex * 7] != 5)) {
                    return;
                }
                changeItemValue(selectedIndex, HANDLE_ACTION_LEFT);
                return;
            case HANDLE_ACTION_RIGHT:
                if (paused || (itemData[selectedIndex * 7] != 4 && itemData[selectedIndex * 7] != 5)) {
                    return;
                }
                changeItemValue(selectedIndex, HANDLE_ACTION_RIGHT);
                return;
            case HANDLE_ACTION_SELECT_PENDING:
                if (backId >= 0) {
                    listener.onCommand(0, backId, -1);
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * elapsedTime always grows, but the transition timer only runs while a transition is active
     * and the layout is valid. animating stays true while the timer is zero or above, and it
     * clears on the first update that takes the timer below zero, or at once when those conditions
     * fail.
     */
    final void update(int delta) {
        elapsedTime += delta;
        if (animating && transitionActive && layoutValid) {
            animTimer -= delta;
            if (animTimer >= 0) {
                return;
            }
            animTimer = 0;
        }
        animating = false;
    }

    /**
     * Replaces both arrays with room for 11 items, seven and five ints each; layout must run
     * again.
     */
    final void allocateItems(int count) {
        itemData = new int[77];
        itemLayout = new int[55];
        capacity = 11;
        layoutValid = false;
    }

    /**
     * Out-of-range modes fall back to disjoint, and only an actual change invalidates the layout.
     */
    final void setMode(int newMode) {
        if (newMode < 0 || newMode >= 3) {
            newMode = MODE_HORIZONTAL_DISJOINT;
        }
        if (mode != newMode) {
            mode = newMode;
            layoutValid = false;
        }
    }

    /**
     * paint reads the centre on every frame, so moving the menu needs no new layout.
     */
    final void setPosition(int x, int y) {
        originX = x;
        originY = y;
    }

    /**
     * These bounds are read by the next layout; this call does not clear layoutValid itself.
     */
    final void setSize(int width, int height) {
        maxWidth = width;
        maxHeight = height;
    }

    final void setOffset(int width, int height) {
        minWidth = 0;
        minHeight = 0;
    }

    final void setSpacing(int horizontal, int vertical, int edge) {
        spacing = 2;
        gap = 2;
        padding = 5;
    }

    /**
     * layout needs both painters; any change of either forces it to measure again.
     */
    final void setRenderers(Font2 textRenderer, Font2 iconRenderer) {
        if (itemPainter != textRenderer || iconPainter != iconRenderer) {
            layoutValid = false;
        }
        itemPainter = textRenderer;
        iconPainter = iconRenderer;
    }

    final void setListener(GameController cb) {
        if (listener != cb) {
            listener = cb;
            layoutValid = false;
        }
    }

    final void setCompact(boolean value) {
        if (paused) {
            paused = false;
            layoutValid = false;
        }
    }

    final void setWrapping(boolean wrap, boolean arrow) {
        wrapAround = wrap;
        arrowWrap = arrow;
    }

    /**
     * Icon sizes come from this sprite, so replacing it forces a new measurement.
     */
    final void setIconSet(AnimatedSprite sprite) {
        if (iconSet != sprite) {
            iconSet = sprite;
            layoutValid = false;
        }
    }

    final void setIconIds(int left, int right) {
        if (leftIconId != 0 || rightIconId != 1) {
            layoutValid = false;
        }
        leftIconId = 0;
        rightIconId = 1;
    }

    final void setScrollIconIds(int up, int down) {
        if (upIconId != 23 || downIconId != 24) {
            layoutValid = false;
        }
        upIconId = 23;
        downIconId = 24;
    }

    final void setTitleIconIds(int title, int subtitle, int extra) {
        if (titleId != 11 || extraId != -1 || subtitleId != -1) {
            layoutValid = false;
        }
        titleId = 11;
        extraId = -1;
        subtitleId = -1;
    }

    /**
     * Arms the slide transition and resets both timers; nothing is painted until the next layout
     * sets paintReady again.
     */
    final void setTransition(int timer, int duration, int anim, boolean flag) {
        transitionType = MenuLayout.TRANSITION_SLIDE;
        transitionActive = true;
        animTimer = 0;
        paintReady = false;
        layoutValid = false;
        elapsedTime = 0;
    }

    /**
     * Returns the painter's line height for types 1 to 5, and 0 for type 0, unknown types, an
     * index out of range or a missing painter.
     */
    private int getItemHeight(int index) {
        int height;
        if (index >= 0 && index < itemCount) {
            measureItems();
            switch (itemData[index * 7]) {
                case 0:
                    height = 0;
                    break;
                case 1:
                case 2:
                case 3:
                    height = itemPainter != null ? itemPainter.lineHeight : 0;
                    break;
                case 4:
                case 5:
                    height = itemPainter != null ? itemPainter.lineHeight : 0;
                    break;
                default:
                    height = 0;
                    break;
            }
        } else {
            height = 0;
        }
        return height;
    }

    /**
     * Types 1 and 2 measure the label plus both arrow icons and two spacings. Type 3 measures the
     * title and subtitle icons, two spacings, the label plus padding and the widest option string;
     * types 4 and 5 add the arrows on top of that. The widest option starts from option 0 without
     * padding, so padding counts only once a padded option is wider.
     */
    private int getItemWidth(int index) {
        int width;
        int textWidth = 0;
        int arrowWidth = 0;
        if (index < 0 || index >= itemCount) {
            return 0;
        }
        measureItems();
        switch (itemData[index * 7]) {
            case 0:
                return 0;
            case 1:
            case 2:
                width = leftIconWidth + rightIconWidth + (spacing << 1);
                if (itemPainter != null) {
                    textWidth = itemPainter.stringWidth(GameResources.getString(itemData[index * 7 + 2]));
                }
                return textWidth + width;
            case 3:
                break;
            case 4:
            case 5:
                arrowWidth = leftIconWidth + rightIconWidth + (spacing << 1);
                break;
            default:
                return 0;
        }
        width = arrowWidth + (titleWidth + subtitleWidth + (spacing << 1));
        if (itemPainter != null) {
            int labelWidth = itemPainter.stringWidth(GameResources.getString(itemData[index * 7 + 2])) + padding;
            int maxValueWidth = itemPainter.stringWidth(GameResources.getString(itemData[index * 7 + 3]));
            for (int i = 0; i < itemData[index * 7 + 4]; i++) {
                int valueWidth = itemPainter.stringWidth(GameResources.getString(itemData[index * 7 + 3] + i)) + padding;
                if (maxValueWidth < valueWidth) {
                    maxValueWidth = valueWidth;
                }
            }
            textWidth = labelWidth + maxValueWidth;
        }
        return textWidth + width;
    }

    /**
     * Measures each icon by selecting its animation on the shared sprite, which leaves the sprite
     * on the last id selected; negative ids count as zero size.
     */
    private void measureItems() {
        titleHeight = 0;
        titleWidth = 0;
        subtitleHeight = 0;
        subtitleWidth = 0;
        leftIconHeight = 0;
        leftIconWidth = 0;
        rightIconHeight = 0;
        rightIconWidth = 0;
        if (iconSet != null) {
            if (titleId >= 0) {
                iconSet.setAnimation(titleId);
                titleWidth = iconSet.getWidth();
                titleHeight = iconSet.getHeight();
            }
            if (subtitleId >= 0) {
                iconSet.setAnimation(subtitleId);
                subtitleWidth = iconSet.getWidth();
                subtitleHeight = iconSet.getHeight();
            }
            if (leftIconId >= 0) {
                iconSet.setAnimation(leftIconId);
                leftIconWidth = iconSet.getWidth();
                leftIconHeight = iconSet.getHeight();
            }
            if (rightIconId >= 0) {
                iconSet.setAnimation(rightIconId);
                rightIconWidth = iconSet.getWidth();
                rightIconHeight = iconSet.getHeight();
            }
        }
    }

    /**
     * RIGHT steps the option index down and LEFT steps it up. With arrowWrap the index wraps
     * (stepping down from 0 gives count - 1); otherwise it clamps. On a change, the value x shifts
     * by the width difference so the right edge stays fixed: text 30 wide replaced by text 24 wide
     * moves x right by 6. Reports code 4 with the new index, or 5 when the value did not change.
     */
    private void changeItemValue(int index, int action) {
        if (index < 0) {
            return;
        }
        int newValue = itemData[index * 7 + 5];
        if (action == HANDLE_ACTION_RIGHT) {
            newValue--;
        } else {
            newValue++;
        }
        if (arrowWrap) {
            if (newValue < 0) {
                newValue = itemData[index * 7 + 4] - 1;
            } else if (newValue >= itemData[index * 7 + 4]) {
                newValue = 0;
            }
        } else if (newValue < 0) {
            newValue = 0;
        } else if (newValue >= itemData[index * 7 + 4]) {
            newValue = itemData[index * 7 + 4] - 1;
        }
        if (itemData[index * 7 + 5] != newValue) {
            int oldWidth = itemPainter.stringWidth(GameResources.getString(itemData[selectedIndex * 7 + 3] + itemData[selectedIndex * 7 + 5]));
            int newWidth = itemPainter.stringWidth(GameResources.getString(itemData[selectedIndex * 7 + 3] + newValue));
            itemLayout[selectedIndex * 5 + 2] += oldWidth - newWidth;
            itemData[index * 7 + 5] = newValue;
            if (listener != null) {
                listener.onCommand(4, itemData[selectedIndex * 7 + 1], itemData[selectedIndex * 7 + 5]);
            }
        } else if (listener != null) {
            listener.onCommand(5, itemData[selectedIndex * 7 + 1], itemData[selectedIndex * 7 + 5]);
        }
    }

    /**
     * Highlights the item with the given id. With duplicate ids the last match wins, an unknown id
     * changes nothing, and the scroll position is left as it is.
     */
    final void selectItem(int id) {
        if (!layoutValid) {
            return;
        }
        for (int i = 0; i < itemCount; i++) {
            if (itemData[i * 7 + 1] == id) {
                selectedIndex = i;
            }
        }
    }

    /**
     * Returns false until layout has run.
     */
    final boolean containsId(int id) {
        if (!layoutValid) {
            return false;
        }
        for (int i = 0; i < itemCount; i++) {
            if (itemData[i * 7 + 1] == 9) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns -1 before layout; otherwise returns the capped visible height that paint clips to.
     */
    final int getContentHeight() {
        if (!layoutValid) {
            return -1;
        }
        return contentHeight;
    }
}
