/*
 * Lays out a vertical list of Widget items on a screen and handles scrolling, selection and key
 * navigation. relayout gives each item a margin (its offset from the top of the content) and
 * derives contentLength, maxScrollOffset and the horizontal scrollLimit. paint and itemState then
 * use scrollOffset to decide what is visible. onKeyDown turns held vertical or horizontal keys
 * into a pendingAction, stepHeldScroll repeats that action as frame time builds up, and onKeyUp
 * stops it. An optional tab bar (menuState) above the items can take focus when navigation runs
 * past the ends of the list. addItem, insertItem and removeItem change the Vector only, so
 * relayout must run before margins are valid again.
 */
package unnamed;

import Controls.Memo;

import Main.SuperClass;

import java.util.Vector;

public final class ListMenu
        extends BaseScreen
{
    public Vector items;
    /**
     * Height in pixels available to items; scroll and visibility checks compare it with
     * contentLength and item margins.
     */
    public int viewportLength;
    /**
     * Horizontal scroll amount for opaque items when the secondary bar is on, kept within
     * 0..scrollLimit.
     */
    public int scrollPosition;
    /**
     * Largest vertical scrollOffset, contentLength minus viewportLength, floored at 0.
     */
    public int maxScrollOffset;
    /**
     * Y offset from drawY at which item 0 is drawn; grows with the title, the tab bar and
     * topInset.
     */
    public int contentStart;
    public int selectedIndex;
    public Widget selectedItem = null;
    public SliderItem scrollBar;
    /**
     * How far the widest opaque item extends past the screen width, plus 20, floored at 0; e.g.
     * widest 260 on width 240 gives 40.
     */
    public int scrollLimit;
    public int itemSpacing = GameCanvas.width;
    public SliderItem secondaryScrollBar = new SliderItem(0, this, 0, true);
    public boolean hasSecondaryBar = false;
    public int contentLength;
    /**
     * Milliseconds-like counter for held keys; key-down presets it to 500 so the first
     * stepHeldScroll call acts immediately.
     */
    public int repeatTimer = 0;
    /**
     * 0 none, 1 move to a previous item, 2 move to a next item, 3 scroll horizontally back by 16,
     * 4 forward by 16.
     */
    public int pendingAction;
    public boolean centersContent = false;
    public int pendingKeyCode;

    /**
     * Vertical shift that centres short content when centersContent is set; recomputed on every
     * paint.
     */
    public int centerOffset;

    public int itemX;

    /**
     * Builds a plain scrolling list; contentStart and viewportLength reserve a 24-pixel header
     * below topInset, and setSecondaryBar adjusts both before any items exist.
     */
    public ListMenu(Game owner, short id, byte[] title, byte[] heading, boolean withSecondaryBar)
    {
        super(owner, id);
        items = new Vector();
        textBox.setText(title);
        text = heading;
        contentStart = topInset + 24;
        screenStyle = 's';
        viewportLength = height - topInset - 24 - ROW_GAP;
        scrollBar = new SliderItem(0, this, 1, false);
        setSecondaryBar(withSecondaryBar);
        setTitleShown(false, false);
        updateScrollButtons();
        game.screenMode = 3;
    }

    /**
     * Builds a message dialog: an optional spinner, the text in a Memo with code 111, a spacer
     * widget, and an OptionGroup that is always the last item. resetLayout depends on that order.
     */
    public ListMenu(Game owner, short id, byte[] title, byte[] text, byte optionType, int spinnerFrame)
    {
        super(owner, id);
        items = new Vector();
        viewportLength = height - topInset - 24 - ROW_GAP;
        contentStart = topInset + 24;
        scrollBar = new SliderItem(0, this, 0, false);
        screenStyle = 'm';
        centersContent = true;
        // A zero spinnerFrame leaves the spinner out, so the Memo becomes item 0.
        if (spinnerFrame != 0)
        {
            Spinner spinner = new Spinner(0, this);
            spinner.pushFrame(spinnerFrame, false);
            addItem(spinner);
        }
        Memo memo = new Memo(111, this, true, false);
        memo.setWidth(width - 15);
        memo.framed = false;
        memo.setData(text);
        addItem(memo);
        addItem(new Widget(0, this, 4, 0));
        OptionGroup optionGroup = new OptionGroup(optionType, this);
        optionGroup.layer = 0;
        addItem(optionGroup);
        relayout(false);
        updateScrollButtons();
        game.screenMode = 0;
        textBox.setText(title);
    }

    /**
     * Recomputes size from the canvas, for example after the screen size changes. Callers must use
     * this only on dialogs built by the second constructor, since it looks up item 111 and casts
     * the last item to OptionGroup.
     */
    public final void resetLayout()
    {
        drawX = 0;
        drawY = game.topOffset;
        width = GameCanvas.width;
        height = ((GameCanvas.height - game.topOffset) - game.softKeyBar.height);
        findItem(111).setWidth(width - 15);
        viewportLength = (height - topInset - 24 - ROW_GAP);
        game.setSoftCommands(leftCommand, rightCommand);
        OptionGroup optionGroup = (OptionGroup) findItemSlot(items.size() - 1);
        // relayout clears and reselects items, so the chosen option is saved here and restored
        // afterwards.
        int i = optionGroup.selected;
        relayout(false);
        optionGroup.select(i);
        updateScrollButtons();
        game.screenMode = 0;
        markDirty();
    }

    /**
     * Turning the bar on takes its height from both the viewport and the vertical scroll bar;
     * turning it off gives it back. Because the code only acts on a real change, repeated calls
     * cannot shrink the viewport twice.
     */
    public final void setSecondaryBar(boolean enabled)
    {
        if (hasSecondaryBar != enabled)
        {
            hasSecondaryBar = enabled;
            if (hasSecondaryBar)
            {
                viewportLength -= secondaryScrollBar.height;
                scrollBar.height -= secondaryScrollBar.height;
            }
            else
            {
                viewportLength += secondaryScrollBar.height;
                scrollBar.height += secondaryScrollBar.height;
            }
            relayout(true);
            updateScrollButtons();
        }
    }

    /**
     * The title takes 22 pixels: content starts lower and the viewport and scroll bar shrink by
     * the same amount. The relayout flag lets the constructor skip a layout while no items exist
     * yet.
     */
    public final void setTitleShown(boolean shown, boolean relayout)
    {
        if (titleShown != shown)
        {
            titleShown = shown;
            if (titleShown)
            {
                contentStart += 22;
                viewportLength -= 22;
                scrollBar.height -= 22;
            }
            else
            {
                contentStart -= 22;
                viewportLength += 22;
                scrollBar.height += 22;
            }
            if (relayout) {
                relayout(true);
            }
            updateScrollButtons();
        }
    }

    public final void paint()
    {
        if (needsRedraw) {
            fillBackground();
        }
        int i = GameCanvas.centerX;
        // When the vertical bar is drawn, the centre line moves left by half its width so centred
        // items don't run under it.
        if ((!fitsViewport()) && (scrollBar != null)) {
            i -= (scrollBar.width >> 1);
        }
        paintItems(i);
        render();
        if (menuState != null) {
            menuState.paint(0, drawY + 24 + (titleShown ? 22 : 0));
        }
        if ((screenStyle == 's') || (screenStyle == 'w') || (screenStyle == 'm'))
        {
            updateScrollButtons();
            if (!fitsViewport())
            {
                scrollBar.setProgress(scrollOffset, maxScrollOffset);
                scrollBar.markDirty();
                scrollBar.paint(drawX + width - scrollBar.width, drawY + 24 + (titleShown ? 22 : 0) + (menuState == null ? 0 : menuState.height));

                // The horizontal bar spans the remaining item width, leaving room for the vertical
                // bar when that is shown.
                secondaryScrollBar.width = (itemSpacing - scrollBar.width);
            }
            else
            {
                secondaryScrollBar.width = (itemSpacing);
            }
            if ((hasSecondaryBar) && (scrollLimit > 0))
            {
                secondaryScrollBar.setProgress(scrollPosition, scrollLimit);
                secondaryScrollBar.markDirty();
                secondaryScrollBar.paint(drawX, drawY + height - secondaryScrollBar.height);
                // With both bars visible, an image is drawn in the bottom-right corner where they
                // meet.
                if (!fitsViewport()) {
                    GameCanvas.drawImageById(SuperClass.imageId(23, 0, 0), drawX + width - 7, drawY + height - 7);
                }
            }
        }
        needsRedraw = false;
    }

    /**
     * Clamps to 0..maxScrollOffset and asks for a full redraw only when the value really changes;
     * e.g. with a maximum of 40, a request of 56 stores 40.
     */
    private void setScrollOffset(int offset)
    {
        if (offset > maxScrollOffset) {
            offset = maxScrollOffset;
        } else if (offset < 0) {
            offset = 0;
        }
        if (scrollOffset != offset)
        {
            scrollOffset = offset;
            needsRedraw = true;
        }
    }

    // Wraps around when stepping past either end of the horizontal range.
    private void setScrollPosition(int position)
    {
        // Wrapping only happens from an exact edge: with scrollLimit 30, stepping +16 from 30
        // gives 0, but stepping from 20 gives 36, which is clamped to 30 first.
        if ((scrollPosition == scrollLimit) && (position > scrollLimit))
        {
            position = 0;
        }
        else if ((scrollPosition == 0) && (position < 0))
        {
            position = scrollLimit;
        }
        else if (position > scrollLimit)
        {
            position = scrollLimit;
        }
        else if (position < 0)
        {
            position = 0;
        }
        if (scrollPosition != position)
        {
            scrollPosition = position;
            // Only opaque items are shifted by scrollPosition in paintItem, so only those need
            // repainting.
            for (int i = 0; i < items.size(); i++)
            {
                Widget widget = (Widget) items.elementAt(i);
                if (widget.opaque) {
                    widget.markDirty();
                }
            }
        }
    }

    /**
     * Unfocuses the old item before focusing the new one, so at most one item has focus. Index -1
     * just drops the selection without touching selectedIndex.
     */
    private void selectIndex(int index)
    {
        Widget previous = selectedItem;
        if (selectedItem != null) {
            selectedItem.setFocused(false);
        }
        if (index != -1)
        {
            selectedIndex = index;
            selectedItem = ((Widget) items.elementAt(selectedIndex));
            // from row to row of a grid the column stays
            if (previous instanceof OptionGroup && selectedItem instanceof OptionGroup) {
                ((OptionGroup) selectedItem).selected = ((OptionGroup) previous).selected;
            }
            selectedItem.setFocused(true);
            setSoftCommandsFor(selectedItem);
            game.setActiveItem(selectedItem);
        }
        else
        {
            selectedItem = null;
        }
    }

    public final void markDirty()
    {
        super.markDirty();
    }

    /**
     * Scrolls so the item's bottom lines up with the viewport's bottom; an item at least as tall
     * as the viewport is top-aligned instead. E.g. margin 100, height 30, viewport 80 gives offset
     * 50, then clamping.
     */
    private void scrollToItem(int index)
    {
        if (!fitsViewport())
        {
            Widget widget = (Widget) items.elementAt(index);
            if (widget.height >= viewportLength) {
                setScrollOffset(widget.margin);
            } else {
                setScrollOffset(widget.margin + widget.height - viewportLength);
            }
        }
    }

    private void scrollToItemTop(int index)
    {
        if (!fitsViewport())
        {
            Widget widget = (Widget) items.elementAt(index);
            setScrollOffset(widget.margin);
        }
    }

    public final boolean fitsViewport()
    {
        return contentLength <= viewportLength;
    }

    /**
     * Stacks items with layoutMode pixels between them; e.g. heights 20 and 30 with gap 2 give
     * margins 0 and 22 and contentLength 52 after the trailing gap is removed. An empty list gets
     * contentLength 1. Scrolling resets to the top, and the first enabled item that is fully
     * visible, or partly visible but at least as tall as the viewport, is selected. With
     * keepSelection the old index is reselected through selectItem, which may scroll.
     */
    public final void relayout(boolean keepSelection)
    {
        selectedItem = null;
        int k = 0;
        if (keepSelection) {
            k = selectedIndex;
        }
        int j = 0;
        if (items.size() > 0)
        {
            int i = 0;
            contentLength = 0;
            for (i = 0; i < items.size(); i++)
            {
                Widget widget = (Widget) items.elementAt(i);
                // Only opaque items count toward the width that drives horizontal scrolling.
                if ((widget.opaque) && (j < widget.width)) {
                    j = widget.width;
                }
                widget.setFocused(false);
                widget.margin = contentLength;
                contentLength += (widget.height + layoutMode);
            }
            contentLength -= layoutMode;
        }
        else
        {
            contentLength = 1;
        }
        scrollOffset = 0;
        maxScrollOffset = (contentLength - viewportLength);
        if (maxScrollOffset < 0) {
            maxScrollOffset = 0;
        }
        scrollLimit = (j - width + 20);
        if (scrollLimit < 0) {
            scrollLimit = 0;
        }
        scrollPosition = 0;
        for (int i = 0; i < items.size(); i++) {
            if ((itemState(i) != 0) && ((itemState(i) != 1) || (findItemSlot(i).height >= viewportLength)) && (((Widget) items.elementAt(i)).enabled))
            {
                selectIndex(i);
                break;
            }
        }
        if ((items.size() == 0) || (selectedItem == null)) {
            game.setHint(BitmapFont.EMPTY);
        } else {
            game.setActiveItem(selectedItem);
        }
        if (hasSecondaryBar)
        {
            if (j <= width) {
                secondaryScrollBar.setProgress(0, 0);
            } else {
                secondaryScrollBar.setProgress(0, j - width);
            }
        }
        if (keepSelection) {
            selectItem(k, true);
        }
        // When no item could be selected, focus goes to the tab bar, so keys still have a target.
        if ((selectedItem == null) && (menuState != null)) {
            menuState.setFocused(true);
        }
        updateScrollButtons();
        markDirty();
    }

    public final Widget findItem(int code)
    {
        for (int i = 0; i < items.size(); i++) {
            if (((Widget) items.elementAt(i)).code == code) {
                return (Widget) items.elementAt(i);
            }
        }
        return null;
    }

    public final Widget findItemSlot(int index) {return index < items.size() ? (Widget) items.elementAt(index) : null;}

    /**
     * Sets selectedIndex to -1, which findPrevSelectable and findNextSelectable treat as "search
     * by scroll position".
     */
    public final void clearSelection()
    {
        selectedIndex = -1;
        if (selectedItem != null)
        {
            selectedItem.setFocused(false);
            selectedItem = null;
        }
        game.setHint(BitmapFont.EMPTY);
    }

    public final void selectItemByCode(int code, boolean select)
    {
        int i = -1;
        for (int j = 0; j < items.size(); j++) {
            if (((Widget) items.elementAt(j)).code == code)
            {
                i = j;
                break;
            }
        }
        selectItem(i, select);
    }

    /**
     * Runs under SuperClass.paintLock, so the selection change happens as one step for other
     * holders of that lock. From index it searches forward for an enabled item and then backward;
     * e.g. [enabled, disabled, disabled] with index 2 runs past the end, steps back to 2, and
     * lands on 0. If no item is enabled, a relayout(false) follows.
     */
    public final void selectItem(int index, boolean select)
    {
        SuperClass.paintLock.acquire();
        clearSelection();
        if ((select) && (index != -1))
        {
            int i;
            for (i = index; (i < items.size()) && (!(((Widget) items.elementAt(i)).enabled)); i++) {}
            if (i >= items.size()) {
                i = items.size() - 1;
            }
            while ((i >= 0) && (!(((Widget) items.elementAt(i)).enabled))) {
                i--;
            }
            if (i != -1)
            {
                selectIndex(i);
                scrollToItem(i);
            }
            else
            {
                relayout(false);
            }
        }
        else if (index == selectedIndex)
        {
            clearSelection();
        }
        SuperClass.paintLock.release();
    }

    /**
     * A busy selected item gets every key. Otherwise codes 48–57 go to the selected item. Actions
     * 2 and 5 become horizontal scrolling when the secondary bar exists, or go to the tab bar.
     * Actions 1 and 6 only schedule vertical moves for stepHeldScroll, and action 8 goes to the
     * selected item.
     */
    public final void onKeyDown(int keyCode, int action)
    {
        if ((selectedItem == null) || (!selectedItem.isBusy()))
        {
            if ((action == 2) || (action == 5))
            {
                if (hasSecondaryBar)
                {
                    pendingAction = ((action == 2) ? 3 : 4);
                    repeatTimer = 500;
                    return;
                }
                // The tab bar takes left/right unless a multiItem item is selected and the tab bar
                // is not focused, which lets such items use those keys themselves.
                if ((menuState != null) && ((selectedItem == null) || (!selectedItem.multiItem) || (menuState.focused)))
                {
                    menuState.onKeyDown(keyCode, action);
                    return;
                }
            }
            if ((keyCode >= 48) && (keyCode <= 57)) {
                if (selectedItem == null) {
                    return;
                }
            } else {
                switch (action)
                {
                    case 1:
                        pendingAction = 1;
                        repeatTimer = 500;
                        return;
                    case 6:
                        pendingAction = 2;
                        repeatTimer = 500;
                        return;
                    case 2:
                    case 5:
                    case 8:
                        if (selectedItem == null) {
                            return;
                        }
                        break;
                    case 3:
                    case 4:
                    case 7:
                    default:
                        return;
                }
            }
            selectedItem.onKeyDown(keyCode, action);
        }
        else
        {
            selectedItem.onKeyDown(keyCode, action);
        }
    }

    /**
     * With a selection, returns the nearest enabled item above it. Without one, returns the last
     * enabled item that is not hidden and whose top lies above the viewport top. An item whose top
     * is exactly at the top edge is skipped.
     */
    private int findPrevSelectable()
    {
        int i;
        if (selectedIndex != -1)
        {
            for (i = selectedIndex - 1; i >= 0; i--) {
                if (((Widget) items.elementAt(i)).enabled) {
                    return i;
                }
            }
        }
        else
        {
            for (i = items.size() - 1; i >= 0; i--) {
                if ((((Widget) items.elementAt(i)).enabled) && (itemState(i) != 0) && (findItemSlot(i).margin - scrollOffset < 0))
                {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Mirror of findPrevSelectable: the nearest enabled item below the selection, or, with none
     * selected, the first enabled, non-hidden item whose top lies below the viewport top.
     */
    private int findNextSelectable()
    {
        int i;
        if (selectedIndex != -1)
        {
            for (i = selectedIndex + 1; i < items.size(); i++) {
                if (((Widget) items.elementAt(i)).enabled) {
                    return i;
                }
            }
        }
        else
        {
            for (i = 0; i < items.size(); i++) {
                if ((((Widget) items.elementAt(i)).enabled) && (itemState(i) != 0) && (findItemSlot(i).margin - scrollOffset > 0)) {
                    return i;
                }
            }
        }
        return -1;
    }

    // 0 = hidden, 1 = partly visible, 2 = fully visible.
    private int itemState(int index)
    {
        // Item top and bottom are taken relative to the viewport. With viewport 100 and offset 40,
        // margin 30 and height 20 give -10..10 (partly visible), and margin 60 gives 20..40 (fully
        // visible). Index -1 counts as hidden.
        if (index == -1) {
            return 0;
        }
        if (fitsViewport()) {
            return 2;
        }
        Widget widget = (Widget) items.elementAt(index);
        int i = widget.margin - scrollOffset;
        int j = i + widget.height;
        if ((j >= 0) && (i <= viewportLength))
        {
            if ((j > viewportLength) || (i < 0)) {
                return 1;
            }
            return 2;
        }
        return 0;
    }

    /**
     * Scrolls up 16 pixels, or, already at the top with wrapAround on a visible screen, jumps to
     * the bottom. If the selection is then not fully visible, the lowest fully visible enabled
     * item is chosen instead.
     */
    private void pageUp()
    {
        if (scrollOffset == 0)
        {
            if ((SuperClass.wrapAround) && (visible))
            {
                setScrollOffset(maxScrollOffset);
                clearSelection();
            }
        }
        else {
            setScrollOffset(scrollOffset - 16);
        }
        if (itemState(selectedIndex) != 2)
        {
            clearSelection();
            for (int i = items.size() - 1; i >= 0; i--) {
                if ((itemState(i) == 2) && (((Widget) items.elementAt(i)).enabled))
                {
                    selectIndex(i);
                    return;
                }
            }
        }
    }

    /**
     * Scrolls down 16 pixels or wraps to the top. An off-screen selection is replaced by the
     * highest fully visible enabled item.
     */
    private void pageDown()
    {
        if (scrollOffset == maxScrollOffset)
        {
            if ((SuperClass.wrapAround) && (visible))
            {
                setScrollOffset(0);
                clearSelection();
            }
        }
        else {
            setScrollOffset(scrollOffset + 16);
        }
        if (itemState(selectedIndex) != 2)
        {
            clearSelection();
            for (int i = 0; i < items.size(); i++) {
                if ((itemState(i) == 2) && (((Widget) items.elementAt(i)).enabled))
                {
                    selectIndex(i);
                    return;
                }
            }
        }
    }

    public final boolean allUnselectable()
    {
        for (int i = 0; i < items.size(); i++) {
            if (((Widget) items.elementAt(i)).enabled) {
                return false;
            }
        }
        return true;
    }

    /**
     * Acts each time the accumulated SuperClass.frameTime reaches 500, then starts counting again
     * from 0. Because onKeyDown presets 500, the first call after a press acts at once.
     */
    public final void stepHeldScroll()
    {
        if (pendingAction == 0) {
            return;
        }
        repeatTimer += SuperClass.frameTime;
        if (repeatTimer >= 500)
        {
            repeatTimer = 0;
            if (pendingAction == 1)
            {
                boolean handled = false;
                int i = findPrevSelectable();
                if (menuState != null) {
                    if (menuState.focused)
                    {
                        if (!allUnselectable())
                        {
                            menuState.setFocused(false);
                            // Focus leaves the tab bar for the end of the list. The offset is set
                            // directly, bypassing setScrollOffset's redraw flag, so markDirty
                            // below repaints instead.
                            scrollOffset = maxScrollOffset;
                            for (int k = items.size() - 1; k >= 0; k--) {
                                if ((itemState(k) == 2) && (((Widget) items.elementAt(k)).enabled))
                                {
                                    selectIndex(k);
                                    break;
                                }
                            }
                            handled = true;
                            markDirty();
                        }
                    }
                    else if ((scrollOffset == 0) && (i == -1))
                    {
                        clearSelection();
                        menuState.setFocused(true);
                        handled = true;
                    }
                }
                if (!handled) {
                    if (i == -1)
                    {
                        if (!fitsViewport()) {
                            pageUp();
                        } else {
                            if ((SuperClass.wrapAround) && (visible)) {
                                clearSelection();
                                for (int k = items.size() - 1; k >= 0; k--) {
                                    if (((Widget) items.elementAt(k)).enabled)
                                    {
                                        selectIndex(k);
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    else
                    {
                        int j = 0;
                        // A hidden target item first pages up. A partly visible one is scrolled to
                        // its top. Either way it is selected only if it is now fully visible, or,
                        // in the partly visible case, if it is still partial but taller than the
                        // viewport, so it can't be fully shown anyway.
                        switch (itemState(i)) {
                            case 0:
                                pageUp();
                                break;
                            case 1:
                                scrollToItemTop(i);
                                j = (itemState(i) == 1) && (findItemSlot(i).height >= viewportLength) ? 1 : 0;
                                break;
                            case 2:
                        }
                        if ((itemState(i) == 2) || (j != 0)) {
                            selectIndex(i);
                        }
                    }
                }
            }
            else if (pendingAction == 2)
            {
                boolean handled = false;
                int i = findNextSelectable();
                if (menuState != null) {
                    if (menuState.focused)
                    {
                        if (!allUnselectable())
                        {
                            menuState.setFocused(false);
                            scrollOffset = 0;
                            for (int k = 0; k < items.size(); k++) {
                                if ((itemState(k) == 2) && (((Widget) items.elementAt(k)).enabled))
                                {
                                    selectIndex(k);
                                    break;
                                }
                            }
                            handled = true;
                            markDirty();
                        }
                    }
                    else if ((scrollOffset == maxScrollOffset) && (i == -1))
                    {
                        clearSelection();
                        menuState.setFocused(true);
                        handled = true;
                    }
                }
                if (!handled) {
                    if (i == -1)
                    {
                        if (!fitsViewport()) {
                            pageDown();
                        } else {
                            if ((SuperClass.wrapAround) && (visible)) {
                                clearSelection();
                                for (int k = 0; k < items.size(); k++) {
                                    if (((Widget) items.elementAt(k)).enabled)
                                    {
                                        selectIndex(k);
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    else
                    {
                        int j = 0;
                        // Same rule as moving backward, but a partly visible item is
                        // bottom-aligned with scrollToItem so it comes into view from below.
                        switch (itemState(i)) {
                            case 0:
                                pageDown();
                                break;
                            case 1:
                                scrollToItem(i);
                                j = (itemState(i) == 1) && (findItemSlot(i).height >= viewportLength) ? 1 : 0;
                                break;
                            case 2:
                        }
                        if ((itemState(i) == 2) || (j != 0)) {
                            selectIndex(i);
                        }
                    }
                }
            }
            else if (pendingAction == 3)
            {
                if (hasSecondaryBar) {
                    setScrollPosition(scrollPosition - 16);
                }
            }
            else if ((pendingAction == 4) &&
                    (hasSecondaryBar)) {
                setScrollPosition(scrollPosition + 16);
            }
        }
    }

    /**
     * Clearing pendingAction stops held-key repeats. The release is routed like the press, except
     * that vertical actions 1 and 6 are not forwarded.
     */
    public final void onKeyUp(int keyCode, int action)
    {
        pendingAction = 0;
        Widget target;
        if ((selectedItem != null) && (selectedItem.isBusy()))
        {
            target = selectedItem;
        }
        else
        {
            if (((action == 2) || (action == 5)) && (menuState != null) && ((selectedItem == null) || (!selectedItem.multiItem) || (menuState.focused))) {
                target = menuState;
            } else {
                if ((keyCode >= 48) && (keyCode <= 57)) {
                    if (selectedItem == null) {
                        return;
                    }
                } else {
                    switch (action)
                    {
                        case 2:
                        case 5:
                        case 8:
                            if (selectedItem == null) {
                                return;
                            }
                            break;
                        case 3:
                        case 4:
                        case 6:
                        case 7:
                        default:
                            return;
                    }
                }
                target = selectedItem;
            }
        }
        target.onKeyUp(keyCode, action);
    }

    public final void addItem(Widget item)
    {
        items.addElement(item);
    }

    /**
     * Passing null removes the current bar and gives its height back to the viewport. A non-null
     * bar adds its height to contentStart and takes it from the viewport, without a relayout.
     */
    public final void setTabBar(MenuState state)
    {
        if (state == null)
        {
            if (menuState != null)
            {
                contentStart -= menuState.height;
                viewportLength += menuState.height;
                menuState = null;
            }
        }
        else
        {
            menuState = state;
            contentStart += menuState.height;
            viewportLength -= menuState.height;
        }
    }

    public final void insertItem(Widget item, int index)
    {
        items.insertElementAt(item, index);
    }

    // Centers short content vertically when enabled.
    private void paintItems(int centerX)
    {
        centerOffset = 0;
        if ((centersContent) && (fitsViewport())) {
            // E.g. viewport 100 and content 60 give an offset of 20, so the gaps above and below
            // are equal.
            centerOffset = (viewportLength - contentLength >> 1);
        }
        for (int j = 0; j < items.size(); j++) {
            // Painting stops part-way once SuperClass.abort is set.
            if (SuperClass.abort) {
                return;
            }
            paintItem(j, centerX);
        }
    }

    private void paintItem(int index, int centerX)
    {
        if (itemState(index) != 0)
        {
            Widget widget = (Widget) items.elementAt(index);
            // With the horizontal bar, opaque items are left-anchored at x 10 and shifted by
            // scrollPosition; everything else is centred on centerX.
            if ((hasSecondaryBar) && (widget.opaque)) {
                itemX = (10 - scrollPosition - scrollBar.width / 2);
            } else {
                itemX = (centerX - (widget.width >> 1));
            }
            int y = drawY + widget.margin - scrollOffset + contentStart + centerOffset;

            widget.paint(itemX,y);
        }
    }

    public final void refresh()
    {
        super.refresh();
        for (int i = 0; i < items.size(); i++) {
            ((Widget) items.elementAt(i)).tick();
        }
    }

    public final Widget getFocusItem()
    {
        return selectedItem;
    }

    public final int getSelectedIndex()
    {
        return selectedIndex;
    }

    /**
     * Swaps the selection with the item above and fixes just those two margins instead of running
     * a relayout. The moved item takes the upper margin, and the other goes below it plus the
     * layoutMode gap. The view scrolls only if the item is not fully visible.
     */
    public final void moveItemUp()
    {
        if (selectedIndex > 0)
        {
            Widget previous = (Widget) items.elementAt(selectedIndex - 1);
            items.setElementAt(selectedItem, selectedIndex - 1);
            items.setElementAt(previous, selectedIndex);
            selectedIndex -= 1;
            selectedItem.margin = previous.margin;
            previous.margin = (selectedItem.margin + selectedItem.height + layoutMode);
            previous.markDirty();
            selectedItem.markDirty();
            if (itemState(selectedIndex) != 2) {
                scrollToItemTop(selectedIndex);
            }
        }
    }

    /**
     * Mirror of moveItemUp: the item below takes the upper margin, and the selection goes after
     * it; the view bottom-aligns if needed.
     */
    public final void moveItemDown()
    {
        if (selectedIndex >= 0 && selectedIndex < items.size() - 1)
        {
            Widget next = (Widget) items.elementAt(selectedIndex + 1);
            items.setElementAt(selectedItem, selectedIndex + 1);
            items.setElementAt(next, selectedIndex);
            selectedIndex += 1;
            next.margin = selectedItem.margin;
            selectedItem.margin = (next.margin + next.height + layoutMode);
            next.markDirty();
            selectedItem.markDirty();
            if (itemState(selectedIndex) != 2) {
                scrollToItem(selectedIndex);
            }
        }
    }

    public final void removeItem(Widget item)
    {
        items.removeElement(item);
    }

    public final void removeAllItems()
    {
        items.removeAllElements();
    }

    /**
     * The vertical bar's variant depends on whether the title is shown, whether a tab bar exists,
     * and whether the horizontal bar is active. It is left unchanged while the list fits the
     * viewport.
     */
    private void updateScrollButtons()
    {
        boolean scrollable = !fitsViewport();
        int i = (hasSecondaryBar) && (scrollLimit > 0) ? 1 : 0;
        if (i != 0) {
            secondaryScrollBar.setVariant(scrollable ? 1 : 0);
        }
        if (scrollable) {
            if (titleShown) {
                scrollBar.setVariant(menuState == null ? 1 : 3);
            } else {
                scrollBar.setVariant(i != 0 ? 4 : menuState == null ? 0 : 2);
            }
        }
    }

    public final void setItemsModified(boolean modified)
    {
        for (int j = 0; j < items.size(); j++) {
            ((Widget) items.elementAt(j)).modified = modified;
        }
    }

    public final boolean hasChanges()
    {
        for (int i = 0; i < items.size(); i++) {
            if (((Widget) items.elementAt(i)).modified) {
                return true;
            }
        }
        return false;
    }

    /**
     * topInset is a static BaseScreen field, so the change applies to every screen. Here
     * contentStart and viewportLength move in opposite directions, keeping their sum constant.
     */
    public final void setTopInset(int inset)
    {
        if (BaseScreen.topInset != inset)
        {
            contentStart += -topInset + inset;
            viewportLength += topInset - inset;
            BaseScreen.topInset = inset;
        }
    }

    /**
     * Selects the first item whose extra matches; with no match the selection stays as it is.
     */
    public final void selectItemByExtra(int extra)
    {
        for (int i = 0; i < items.size(); i++) {
            if (((Widget) items.elementAt(i)).extra == extra)
            {
                selectItem(i, true);
                break;
            }
        }
    }

    public final int getItemCount()
    {
        return items.size();
    }
}
