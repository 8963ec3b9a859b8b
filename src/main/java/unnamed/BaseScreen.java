/*
 * Provides the shared base for the app's screens: it fixes each screen's drawing rectangle, draws
 * the title area and header text box, and tracks the default left and right soft commands. Most of
 * the work happens in prepare, which stores the ids a screen is opened with and then branches on
 * screenType to fill the item list from the schedule tables and from SuperClass fields. Those
 * fields, such as pickMode, editIndex, pendingIndex, selectedDate and snapshot, carry context from
 * one screen to the next and are often cleared once used. The expected order is: construct, call
 * prepare, let the user edit, then call saveState or saveSnapshot to keep values for a later
 * prepare or restoreSnapshot. Item lookup and insertion are overridable methods that do nothing or
 * return null in this class; the final helpers are built on top of them.
 */
package unnamed;

import Controls.Memo;

import Main.SuperClass;

import java.util.Vector;

public abstract class BaseScreen extends SuperClass
{
    public static int ROW_GAP = 5;
    public static int topInset = 4;
    /**
     * Static, so every screen shares one value; each prepare call overwrites it with 4 or 0 for
     * its own screen type, and the last prepared screen decides it.
     */
    public static int layoutMode = 4;

    public Game game;
    public int scrollOffset;
    /**
     * When true, render draws cached image 0 with the title text and optional subtitle; when false
     * it draws cached image 1 and no title.
     */
    public boolean titleShown = false;
    public boolean visible = true;

    /**
     * Passed to Graphics.setColor, which reads it as 0xRRGGBB, so the default background is white
     * (0xFFFFFF).
     */
    public int fillColor = 16777215;
    /**
     * Picks the branch taken in prepare, saveState and flush, and the layout flags prepare sets.
     */
    public short screenType;
    public int drawX;
    public int drawY;
    public int width;
    public int height;
    /**
     * Meaning depends on screenType. Type 2 holds {-1, start date, end date}. Type 10 holds {event
     * id or -1, date, program id}. Type 20 holds {program id, option value, date}, written by
     * saveState. Stays null until prepare stores the caller's array.
     */
    public int[] stateIds;

    public char screenStyle;
    /**
     * Set by markDirty; nothing in this class clears it.
     */
    public boolean needsRedraw = true;
    /**
     * The screen's own soft commands. setSoftCommandsFor shows them unless the focused item
     * supplies a nonzero value of its own; 0 means no command.
     */
    public int leftCommand = 0;
    public int rightCommand = 0;
    /**
     * Header line that render draws at (drawX + 5, drawY + 2); several prepare branches put an
     * upper-cased record name or a date title here.
     */
    public TextArea textBox = new TextArea(null);
    /**
     * Title line that render draws when titleShown is set; saveSnapshot keeps it in the second
     * snapshot entry.
     */
    public byte[] text = BitmapFont.EMPTY;
    public byte[] hint = BitmapFont.EMPTY;
    /**
     * Cleared once a pending selection has been applied, and also directly by prepare for screen
     * types 1 and 29.
     */
    public boolean pending = true;
    /**
     * While true, setSoftCommandsFor ignores the focused item's commands and keeps the screen's
     * own.
     */
    public boolean locked = false;

    /**
     * Tab or day selector used by types 4 and 8 and by the formula palette; whether it is null
     * decides the top inset prepare requests.
     */
    public MenuState menuState = null;
    /**
     * When non-null, render draws text left-aligned and this right-aligned on one line in the
     * medium font, instead of centring text in the large font.
     */
    public byte[] subtitle = null;

    /**
     * Makes the screen span the full canvas width, from Game.topOffset down to the top of the soft
     * key bar. stateIds stays null until prepare runs.
     */
    public BaseScreen(Game g, short screen) {
        this.screenType = screen;
        this.game = g;

        stateIds = null;

        textBox.setFont(SuperClass.smallFont);

        drawX = 0;
        drawY = Game.topOffset;
        width = GameCanvas.width;

        // Example: a canvas 320 high, topOffset 20 and a soft key bar 30 high give a height of
        // 270.
        height = GameCanvas.height - Game.topOffset - g.softKeyBar.height;

        // Width minus 10 matches the 5-pixel left offset render uses for the text box, leaving 5
        // pixels on each side. The height of 24 matches the drawY + 24 offset where render starts
        // the title.
        textBox.setSize(width - 10, 24);

        textBox.setFont(SuperClass.regularFont);
    }

    public void onKeyDown(int keyCode, int action) {
    }

    public void markDirty() {
        needsRedraw = true;
    }

    public void onKeyUp(int keyCode, int action) {
    }

    /**
     * Draws through the shared SuperClass.graphics rather than a passed-in context, and covers
     * only this screen's rectangle.
     */
    public final void fillBackground() {
        SuperClass.graphics.setColor(fillColor);
        SuperClass.graphics.fillRect(drawX, drawY, width, height);
    }

    public void onTimer() {
    }

    /**
     * Only the header text box's scroll position is updated here.
     */
    public void refresh() {
        textBox.updateScroll();
    }

    /**
     * Sets the item's text, not an image. If the record's column holds a program id, the text is
     * field 1 of the first program whose field 0 equals that id; if the column holds -1, the text
     * is the given text id. Alignment 4 and extra 18 are set either way.
     */
    private static void setItemImage(TextItem item, SlotRecord record, int column, int fallbackText) {
        item.alignment = 4;
        item.extra = 18;

        // Example: column 3 holding 5 shows the name of the program with id 5. Column 4 holding -1
        // on screen type 4 shows text 41.
        item.setData((record.getSlot(column) != -1)
                ? ((SlotRecord) schedule.programs.findByField(0, record.getSlot(column)).elementAt(0)).getBytes(1)
                : SuperClass.getText(fallbackText));
    }

    /**
     * Builds or refreshes the row for lesson number id (0-based). An existing widget at slot id is
     * reused only when its code equals id; otherwise a new OptionGroup is created and inserted at
     * that slot. The group holds a number cell plus one text cell, or two when the record's slot 6
     * equals 1.
     */
    public final void buildRow(int id, SlotRecord record) {
        Widget existing;
        // A widget at the slot with a different code is treated as absent, so a fresh group is
        // created and inserted.
        if ((existing = findItemSlot(id)) != null && existing.code != id) {
            existing = null;
        }

        OptionGroup group;
        boolean created;
        if ((group = existing == null ? null : (OptionGroup) existing) == null) {
            group = new OptionGroup(id, this, null);
            created = true;
        } else {
            created = false;
        }

        // Example: slot 6 equal to 1 gives columns 2 and a three-widget array {number, first cell,
        // second cell}; any other value gives two widgets.
        int columns = record.getSlot(6) == 1 ? 2 : 1;
        Widget[] items;
        // The widget array is rebuilt only when it is missing or has the wrong length. A reused
        // group keeps its widgets, and only their text is refreshed below.
        if ((items = group.items) == null || items.length != columns + 1) {
            (items = new Widget[columns + 1])[0] = new TextItem(id, this);
            ((TextItem) items[0]).setNumber(id + 1, TextItem.NUMBER);
            items[0].setWidth(17);
            items[1] = new TextItem(id, this, 1);
            items[1].setHighlighted(true);
            // Example with a canvas 240 wide and centerX 120: a single cell is 240 − 36 = 204
            // wide, and in two-column mode each cell is 120 − 20 = 100 wide. The second cell's
            // code is id + 10, so row 3 uses codes 3 and 13.
            items[1].setWidth(GameCanvas.width - 20 - 12 - 4);
            if (columns == 2) {
                items[2] = new TextItem(id + 10, this, 1);
                items[2].setHighlighted(true);
                items[1].setWidth(GameCanvas.centerX - 10 - 4 - 6);
                items[2].setWidth(GameCanvas.centerX - 10 - 4 - 6);
            }
        }

        // Only on screen type 4 with two columns do empty halves get separate fallback texts (40
        // and 41); every other case falls back to text 32.
        boolean alternating = screenType == 4 && columns == 2;
        setItemImage((TextItem) items[1], record, 3, alternating ? 40 : 32);
        if (columns == 2) {
            setItemImage((TextItem) items[2], record, 4, alternating ? 41 : 32);
        }
        group.setItems(items);
        group.twoColumn = columns == 2;
        group.rightCommand = 25;
        // extra keeps the record's id (slot 0), so a later action on the row can find the record.
        group.extra = record.getSlot(0);
        // Only new groups are inserted; a reused group is already in the list at this slot.
        if (created) {
            insertItem(group, id);
        }
    }

    /**
     * Fills the ten lesson rows for one day. It takes the timetable whose id is stateIds[0],
     * collects the assignments whose field 1 is that timetable's id and whose field 2 is the
     * selected tab, and builds one row per entry.
     */
    public final void buildLessonRows() {
        markDirty();
        SlotRecord timetable = schedule.timetables.getById(stateIds[0]);
        // The matching vector must hold at least ten records, because rows 0 to 9 are read by
        // position and elementAt throws on a shorter vector.
        Vector slots = schedule.assignments.findMatching(1, timetable.getSlot(0), 2, menuState.selected);
        for (int index = 0; index < 10; index++) {
            buildRow(index, (SlotRecord) slots.elementAt(index));
        }
    }

    /**
     * Splits one glyph page into blocks. Each new SelectableGrid scans from the current position,
     * up to a limit of 255, and returns where the next block starts. A return of -1 ends the loop
     * after that block has been added; a return of -2 stops before adding it.
     */
    public final void addTextBlocks(int pageIndex, int style) {
        BitmapFont page = FormulaNode.fonts[pageIndex];
        int position = 0;
        // Example: scans returning 40, 90 and then -1 add three blocks; scans returning 40 and
        // then -2 add one.
        while (position != -1) {
            SelectableGrid block;
            // -2 means nothing more could be laid out
            if ((position = (block = new SelectableGrid(0, this, style)).scan(page, position, 255)) == -2) {
                return;
            }
            addItem(block);
        }
    }

    public final void updateSoftCommands() {
        // Left command 4 is used on tab 0, or when the edited formula has one child and its child
        // 4 is a space; every other case gets 80. The right command is passed through unchanged.
        if (menuState.selected == 0) {
            leftCommand = 4;
        } else if (SuperClass.editedFormula.childCount() == 1 && SuperClass.editedFormula.getChild(4).isSpace()) {
            leftCommand = 4;
        } else {
            leftCommand = 80;
        }
        game.setSoftCommands(leftCommand, rightCommand);
    }

    /**
     * Rebuilds the formula palette for the selected tab, in this order: an optional two-way
     * choice, the formula preview, the glyph blocks for the tab, and a closing text item. The list
     * is then laid out and the soft commands refreshed.
     */
    public final void buildFormulaPalette() {
        removeAllItems();
        int selected = menuState.selected;
        visible = true;
        // Tabs 3 and 4 add item 11100, offering texts 47 and 48 with the first preselected and
        // captioned with text 49.
        if (selected == 3 || selected == 4) {
            TextItem choice;
            (choice = new TextItem(11100, this)).setOptions(new byte[][]{SuperClass.getText(47), SuperClass.getText(48)}, 0);
            choice.setCaption(SuperClass.getText(49));
            addItem(choice);
        }
        // On any tab but 0 the cursor flag is turned off and a disabled button showing the edited
        // formula is added; on tab 0 the flag is left as it was.
        if (selected != 0) {
            FormulaNode.showCursor = false;
            Button item;
            (item = new Button(11101, this, SuperClass.editedFormula)).setEnabled(false);
            addItem(item);
        }
        // Tab-to-page mapping: 0 → page 7 in style 2; 1 → page 6; 2 → pages 4 and 5; 3 → page 0; 4
        // → page 2. Any other tab adds no glyphs.
        switch (selected) {
            case 0:
                addTextBlocks(7, 2);
                break;
            case 1:
                addTextBlocks(6, 0);
                break;
            case 2:
                addTextBlocks(4, 0);
                addTextBlocks(5, 0);
                break;
            case 3:
                addTextBlocks(0, 0);
                break;
            case 4:
                addTextBlocks(2, 0);
                break;
            default:
                break;
        }
        // This item is added after the glyph blocks, so it always sits at the end of the list.
        Widget button;
        (button = new TextItem(0, this, 0)).setTextId(138);
        button.alignment = 2;
        addItem(button);
        // Layout runs after every item is in place and before the soft commands are chosen.
        relayout(false);
        updateSoftCommands();
    }

    public void removeAllItems() {
    }

    public void setTopInset(int inset) {
    }

    /**
     * Sets up the screen for the given ids: it stores them, sets the shared layout flags and top
     * inset, then fills or adjusts items for this screen type. Editor branches check
     * SuperClass.snapshot first and restore from it instead of loading a record. Returns true on
     * every path.
     */
    public final boolean prepare(int[] nodeIds) {
        markDirty();

        stateIds = nodeIds;

        // Mode 4 for types 2, 5, 7, 9–12, 16, 18, 20, 25, 27–31, 33, 36, 48 and 98; mode 0 for all
        // others.
        layoutMode = screenType >= 9 && screenType <= 12 || screenType >= 27 && screenType <= 31 || screenType == 16
                || screenType == 20 || screenType == 2 || screenType == 7 || screenType == 36 || screenType == 33
                || screenType == 18 || screenType == 98 || screenType == 25 || screenType == 5 || screenType == 48 ? 4 : 0;

        // Compact layout for types 4, 8 and 9 to 15; every other type turns it off.
        SuperClass.compactLayout = screenType == 4 || screenType == 8 || screenType >= 13 && screenType <= 15
                || screenType >= 9 && screenType <= 12;

        // Inset 15 when a menu selector exists and pickMode is 0; otherwise 5.
        setTopInset(menuState != null && SuperClass.pickMode == 0 ? 15 : 5);
        // For types 37 to 47, each item of kind 1 is treated as a Memo and unframed, then given
        // its own data again so the setter runs with framed already false.
        if (screenType >= 37 && screenType <= 47) {
            for (int index = 0; index < getItemCount(); index++) {
                Widget item = findItemSlot(index);

                if (item.hasKind(1)) {
                    ((Memo) item).framed = false;
                    item.setData(item.getData());
                }
            }
        }
        switch (screenType) {
            // Timetable list. With at least one timetable, the first two items are replaced by
            // header 112, a spacer and a divider, and groups start at slot 3. With none, header
            // 134 is appended and nothing else is added.
            case 1: {
                Memo header;

                layoutMode = 0;

                pending = false;

                int count = schedule.timetables.size();
                int slot;

                // Example with two timetables: 0 header, 1 spacer, 2 divider, 3 first group, 4
                // divider, 5 kind-18 widget, 6 divider, 7 second group, 8 closing divider.
                if (count > 0) {
                    removeItemAt(0);
                    removeItemAt(0);

                    slot = 0;

                    header = new Memo(0, this, false, false);

                    header.setTextId(112);
                    insertItem(header, slot++);

                    Widget spacer = new Widget(0, this, 4, 0);

                    insertItem(spacer, slot++);

                    Widget divider = new Widget(0, this, 9, 3);

                    insertItem(divider, slot++);
                } else {
                    header = new Memo(0, this, false, false);

                    header.setTextId(134);
                    addItem(header);

                    slot = 2;
                }

                // Each group shows the record's slots 1 and 2 and is captioned with text 31, a
                // space and the 1-based position, such as "… 2" for the second record.
                for (int index = 0; index < count; index++) {
                    SlotRecord record = schedule.timetables.get(index);
                    OptionGroup group = new OptionGroup(0, this,
                            record.getSlot(1),
                            record.getSlot(2),
                            SuperClass.concat(SuperClass.getText(31), BitmapFont.SPACE, SuperClass.number(index + 1)));

                    group.hint = SuperClass.getText(94);
                    group.items[1].alignment = 5;
                    // Right command 3 on wide or touch layouts, 122 otherwise.
                    group.items[1].rightCommand = (SuperClass.wideLayout || SuperClass.touchLayout) ? 3 : 122;
                    group.extra = record.getSlot(0);
                    insertItem(group, slot++);

                    // The divider, kind-18 widget and divider triple goes only between groups, not
                    // after the last one.
                    if (index < count - 1) {
                        insertItem(new Widget(0, this, 9, 4), slot++);

                        insertItem(new Widget(0, this, 18, 5), slot++);

                        insertItem(new Widget(0, this, 9, 4), slot++);
                    }
                }

                // The closing divider is added only when groups exist.
                if (count > 0) {
                    insertItem(new Widget(0, this, 9, 3), slot);
                }

                // Only sets the fixed left command when fixedSoftKeys is on; nothing is pushed to
                // the soft key bar here.
                flush(false);
                break;
            }
            // Date-range form. Fields 24 and 25 show stateIds[1] and stateIds[2], and saveState
            // copies them back.
            case 2: {
                // Without ids, both dates default to the day after the last timetable's end date
                // (slot 2), or to today when no timetable exists; stateIds[0] is -1.
                if (stateIds == null) {
                    stateIds = new int[3];

                    stateIds[0] = -1;
                    int date = SuperClass.today;
                    int count;
                    SlotRecord last;
                    if ((count = schedule.timetables.size()) > 0 && (last = schedule.timetables.get(count - 1)) != null) {
                        date = SuperClass.addDays(last.getSlot(2), 1);
                    }
                    stateIds[2] = date;
                    stateIds[1] = stateIds[2];
                }

                // Both date fields accept any value from 0 to Integer.MAX_VALUE and are framed
                // before their values are set.
                TextItem startField = (TextItem) findItem(24);

                startField.setRange(0, Integer.MAX_VALUE);
                startField.framed = true;
                startField.setValue(stateIds[1]);

                TextItem endField = (TextItem) findItem(25);

                endField.setRange(0, Integer.MAX_VALUE);
                endField.framed = true;
                endField.setValue(stateIds[2]);

                break;
            }
            // This screen must be a MonthGrid; stateIds[0] is the day it selects.
            case 3:
                ((MonthGrid) this).selectDay(stateIds[0]);

                break;
            // The day tab is restored before buildLessonRows runs, because the rows are filtered
            // by menuState.selected. saveState for type 4 stores the value read here.
            case 4:
                menuState.model.setFont(SuperClass.boldFont);

                menuState.select(SuperClass.lastMenuSelection);
                buildLessonRows();
                flush(false);

                break;
            // Only the fonts of items 63, 71, 0 and 72 change.
            case 5:
                findItem(63).model.setFont(SuperClass.buttonFont);
                findItem(71).model.setFont(SuperClass.buttonFont);

                findItem(0).model.setFont(SuperClass.buttonFont);
                findItem(72).model.setFont(SuperClass.buttonFont);

                break;
            // Program list, newest stored record first. In viewMode 1 only records for which
            // isShown returns true are listed, and items get no right command of their own.
            case 6: {
                int shown = 0;
                int count = schedule.programs.size();

                for (int index = 0; index < count; index++) {
                    SlotRecord record = schedule.programs.get(count - index - 1);
                    if (SuperClass.viewMode != 1 || SuperClass.isShown(record.getSlot(0))) {
                        Widget item = new TextItem(record.getSlot(0), this, 1);

                        item.setHighlighted(true);
                        item.setData(record.getBytes(1));
                        item.alignment = 4;
                        item.extra = 28;

                        if (SuperClass.viewMode != 1) {
                            // Example with 20 programs: index 0 and 1 (stored positions 19 and 18)
                            // get 29; the 18 records stored first get 27.
                            item.rightCommand = index < count - 18 ? 29 : 27;
                        }

                        addItem(item);

                        shown++;
                    }
                }

                // In viewMode 1 the screen's right command is cleared. If some records are shown,
                // item 66 gets text 153; if none are, slot 0 is removed and message 149 is added.
                if (SuperClass.viewMode == 1) {
                    rightCommand = 0;

                    if (shown != 0) {
                        setItemMode(66, 153);
                    } else {
                        removeItemAt(0);

                        Memo empty = new Memo(-1, this, false, false);

                        empty.setTextId(149);

                        addItem(empty);
                    }
                }

                // A pending index selects the item whose code is that index plus one, and is then
                // cleared so it applies only once.
                if (SuperClass.pendingIndex != -1) {
                    selectItemByCode(SuperClass.pendingIndex + 1, true);

                    SuperClass.pendingIndex = -1;
                    pending = false;
                }

                break;
            }
            // Program editor. The picture spinner shows image 900 plus the record's image number.
            case 7: {
                Spinner picture = (Spinner) findItem(73);

                picture.setEnabled(true);
                picture.makeCompact();

                // A stored snapshot wins over the record: it is applied and cleared, the picture
                // shows 900 + imageIndex, and the record is not read.
                if (SuperClass.snapshot != null) {
                    restoreSnapshot(true);
                    picture.pushFrame(SuperClass.imageId(900 + SuperClass.imageIndex, 0, 0), false);
                    break;
                }
                // editIndex of -1 means a new program: field 68 gets text 36 and image 900. Any
                // other value loads that program and sets right command 34.
                if (SuperClass.editIndex != -1) {
                    rightCommand = 34;

                    SlotRecord record = schedule.programs.getById(SuperClass.editIndex);

                    // Programs with ids below 18 keep field 68 disabled.
                    if (record.getSlot(0) < 18) {
                        findItem(68).setEnabled(false);
                    }

                    setItemBytes(68, record.getBytes(1));
                    setItemBytes(70, record.getBytes(2));
                    setItemBytes(72, record.getBytes(3));
                    picture.pushFrame(SuperClass.imageId(900 + record.getSlot(4), 0, 0), false);
                    setItemBytes(75, record.getBytes(5));
                } else {
                    setItemMode(68, 36);
                    picture.pushFrame(SuperClass.imageId(900, 0, 0), false);
                }

                // Cleared after loading so the loaded values do not count as user changes; the
                // snapshot branch above exits before this line.
                setItemsModified(false);
                break;
            }
            // Day view for the date in stateIds[0]: lesson rows with their times, or a message
            // when the day has no timetable or no lessons.
            case 8: {
                Screen top = (Screen) game.screens.peek();

                // A type-8 entry on top of the screen stack is popped before this one is built.
                if (top.type == 8) {
                    game.screens.pop();
                }

                ((ListMenu) this).setTitleShown(true, false);
                int slot = 0;

                // currentTimetable is a shared field; later screens read it after this one has set
                // it.
                SuperClass.currentTimetable = schedule.findTimetable(stateIds[0]);
                menuState.model.setFont(SuperClass.boldFont);

                int week = SuperClass.weekNumber(stateIds[0]);

                // The date's low byte is shown as a number and the next byte is passed to
                // monthName; the subtitle is text 166 followed by the week number.
                text = SuperClass.concat(SuperClass.number(stateIds[0] & 0xff), BitmapFont.SPACE,
                        SuperClass.monthName(stateIds[0] >> 8 & 0xff));
                subtitle = SuperClass.concat(SuperClass.getText(166), SuperClass.number(week));

                int dayOfWeek = SuperClass.dayOfWeek(stateIds[0]);
                // The tab change runs with silentSelect set, and the flag is cleared right after.
                SuperClass.silentSelect = true;
                menuState.select(dayOfWeek);
                SuperClass.silentSelect = false;

                // In pickMode 1, days before today's weekday are disabled when daysBetween plus
                // today's weekday is below 7. Example: weekday 3 and a result of 2 give 5, so
                // options 0, 1 and 2 are disabled.
                if (SuperClass.pickMode == 1) {
                    int todayOfWeek = SuperClass.dayOfWeek(SuperClass.today);
                    if (SuperClass.daysBetween(stateIds[0], SuperClass.today) + todayOfWeek < 7) {
                        for (int day = 0; day < todayOfWeek; day++) {
                            menuState.disableOption(day);
                        }
                    }
                }

                // Without a timetable, message 81 is inserted and item 89 is relabelled with text
                // 137 and extra 97.
                if (SuperClass.currentTimetable == null) {
                    Memo message = new Memo(0, this, true, false);
                    message.setTextId(81);

                    insertItem(message, slot++);
                    Widget option = findItem(89);
                    option.setTextId(137);
                    option.extra = 97;
                } else {
                    boolean found = false;

                    Vector slots = schedule.assignments.findMatching(1, SuperClass.currentTimetable.getSlot(0), 2,
                            menuState.selected);

                    // evenWeek decides the column for two-week records: column 4 when slot 6 is
                    // nonzero and the week is not even, otherwise column 3.
                    SuperClass.evenWeek = schedule.isEvenWeek(stateIds[0]);

                    // skip the empty slots at the end of the day
                    int last;
                    SlotRecord record;
                    // Finds the last lesson whose chosen column is not -1, so trailing empty
                    // lessons are dropped while gaps before it stay. Example: lessons at 0, 1 and
                    // 3 give last = 3, and row 2 shows text 32 with padding 3. If all ten are
                    // empty, last ends at -1, no row is built and message 82 follows.
                    for (last = 9; last >= 0 && (record = (SlotRecord) slots.elementAt(last))
                            .getSlot(record.getSlot(6) != 0 && !SuperClass.evenWeek ? 4 : 3) == -1; last--) {
                    }

                    for (int index = 0; index <= last; index++) {
                        found = true;

                        SlotRecord entry = (SlotRecord) slots.elementAt(index);

                        SlotRecord time = schedule.timeSlots.get(index);
                        int start = time.getSlot(1);
                        int end = time.getSlot(2);

                        TextItem item = new TextItem(entry.getSlot(0), this);

                        int column = entry.getSlot(6) != 0 && !SuperClass.evenWeek ? 4 : 3;

                        // Notifications are suppressed for rows read from column 3 and allowed for
                        // column 4.
                        item.suppressNotify = column == 3;

                        int programId;
                        boolean hasDetails;

                        // A filled lesson gets extra 47 in pickMode 0 and 48 otherwise. It counts
                        // as having details when the program has an event on this date; if not, a
                        // note on this date; if not, any link. Later lookups run only while
                        // earlier ones find nothing.
                        if ((programId = entry.getSlot(column)) != -1) {
                            item.extra = (SuperClass.pickMode == 0) ? 47 : 48;
                            item.alignment = 4;

                            if (!(hasDetails = schedule.events.findMatching(2, programId, 1, stateIds[0]).size() > 0)) {
                                hasDetails = schedule.notes.findMatching(4, programId, 2, stateIds[0]).size() > 0;
                            }
                            if (!hasDetails) {
                                hasDetails = schedule.links.findByField(1, programId).size() > 0;
                            }
                        } else {
                            item.extra = 124;
                            item.alignment = 4;
                            hasDetails = false;
                        }

                        byte[] name;
                        if (programId == -1) {
                            name = SuperClass.getText(32);
                            item.padding = 3;
                        } else {
                            name = schedule.programs.getById(programId).getBytes(1);
                        }

                        // The row gets its 1-based number, name, details flag, and start and end
                        // times from time slot index.
                        item.setSlot(index + 1, name, hasDetails, start, end);
                        item.framed = true;
                        item.setHighlighted(true);

                        insertItem(item, slot++);
                    }

                    if (!found) {
                        Memo message = new Memo(0, this, true, false);
                        message.setTextId(82);

                        insertItem(message, slot++);
                    }
                }

                // In pickMode 1, item 89 is kept before items 87 to 89 are removed, then appended
                // again after a spacer. Message 92 and widget 100 go at slots 0 and 1, and the
                // right command is cleared.
                if (SuperClass.pickMode == 1) {
                    Widget noSync = findItem(89);
                    for (int id = 87; id <= 89; id++) {
                        Widget option = findItem(id);

                        if (option != null) {
                            removeItem(option);
                        }
                    }

                    rightCommand = 0;

                    Memo message = new Memo(0, this, true, false);
                    message.setTextId(92);

                    insertItem(message, 0);
                    insertItem(new Widget(100, this, 5, 0), 1);
                    addItem(new Widget(0, this, 4, 0));
                    addItem(noSync);
                    break;
                }

                // In other modes, widget 100 goes right after the last row or message.
                insertItem(new Widget(100, this, 5, 0), slot);
                break;
            }
            // Lesson detail view for the assignment in stateIds[0]: the program from the
            // week-dependent column, its weekdays, and its fields. The snapshot branch works as in
            // the program editor.
            case 9: {
                Spinner picture = (Spinner) findItem(103);

                picture.setEnabled(true);
                picture.makeCompact();

                if (SuperClass.snapshot != null) {
                    restoreSnapshot(true);
                    picture.pushFrame(SuperClass.imageId(900 + SuperClass.imageIndex, 0, 0), false);
                    break;
                }

                SlotRecord entry = schedule.assignments.getById(stateIds[0]);

                int timetableId = entry.getSlot(1);

                schedule.timetables.getById(timetableId);

                // Uses the same column rule as the day view, with evenWeek left from the last day
                // view.
                int programId = entry.getSlot(entry.getSlot(6) != 0 && !SuperClass.evenWeek ? 4 : 3);
                SlotRecord program = schedule.programs.getById(programId);

                textBox.setText(BitmapFont.toUpperCase(program.getBytes(1)));

                int[] days = schedule.weekdays(timetableId, programId);
                byte[] dayList = BitmapFont.EMPTY;

                // Joins text 83 + day for each weekday the program has in this timetable, each
                // followed by a comma-space pair; the slice then drops the final two bytes.
                // Example: days 0 and 2 give "<text 83>, <text 85>".
                for (int day = 0; day < 7; day++) {
                    if (days[day] == 1) {
                        dayList = SuperClass.concat(dayList, SuperClass.getText(83 + day), BitmapFont.COMMA_SPACE);
                    }
                }

                setItemBytes(96, SuperClass.slice(dayList, 0, dayList.length - 2));
                setItemBytes(98, program.getBytes(2));
                // Mode 39 for single-week records (slot 6 is 0), 40 in an even week, 41 otherwise.
                setItemMode(100, (entry.getSlot(6) == 0) ? 39 : (SuperClass.evenWeek ? 40 : 41));
                setItemBytes(102, program.getBytes(3));
                picture.pushFrame(SuperClass.imageId(900 + program.getSlot(4), 0, 0), false);
                setItemBytes(105, program.getBytes(5));

                setItemsModified(false);
                break;
            }
            // Event editor. An existing event (stateIds[0] not -1) loads its date and program into
            // stateIds[1] and stateIds[2] and removes item 54. A new event starts from draftText
            // and the date and program already in the ids.
            case 10:
                ((TextItem) findItem(126)).resetValue();

                // The tab bar is removed unless the screen at position 0 is the day view.
                if (game.screenAt(0).type != 8) {
                    setTabBar(null);
                }

                if (stateIds[0] != -1) {
                    removeItemById(54);

                    SlotRecord event = schedule.events.getById(stateIds[0]);

                    stateIds[1] = event.getSlot(1);
                    stateIds[2] = event.getSlot(2);

                    textBox.setText(BitmapFont.toUpperCase(schedule.programs.getById(event.getSlot(2)).getBytes(1)));

                    setItemValue(62, event.getSlot(3));
                    setItemValue(126, event.getSlot(4));
                    setItemBytes(61, event.getBytes(5));
                } else {
                    setItemBytes(61, SuperClass.draftText);

                    textBox.setText(BitmapFont.toUpperCase(schedule.programs.getById(stateIds[2]).getBytes(1)));

                    if (findItem(54) != null) {
                        ((TextItem) findItem(54)).setText(
                                SuperClass.concat(SuperClass.getText(139), SuperClass.dateLabel(stateIds[1])));
                    }
                }

                // stateIds[1] is treated as the date here: it is passed to dateLabel and stored in
                // lastDate.
                SuperClass.lastDate = stateIds[1];

                // In pickMode 1, message 93 is shown at the top, pickMode is reset to 0,
                // syncPending is set and item 54 is removed; otherwise syncPending is cleared.
                if (SuperClass.pickMode == 1) {
                    Memo message = new Memo(0, this, true, false);

                    message.setTextId(93);
                    insertItem(message, 0);

                    SuperClass.pickMode = 0;
                    SuperClass.syncPending = true;

                    removeItemById(54);
                } else {
                    SuperClass.syncPending = false;
                }

                setItemsModified(false);
                break;
            // Note editor. stateIds[0] of -1 creates a note for the program in stateIds[2]; any
            // other value edits that note, and editIndex records which one.
            case 11:
                ((TextItem) findItem(116)).resetValue();
                ((TextItem) findItem(114)).setEnabled(false);

                if (stateIds[0] == -1) {
                    SlotRecord program = schedule.programs.getById(stateIds[2]);
                    if (program != null) {
                        textBox.setText(BitmapFont.toUpperCase(program.getBytes(1)));
                    }

                    setItemState(114, stateIds[1]);

                    // Picks the smallest n ≥ 1 for which no note's field 1 equals text 158 + n.
                    // Example: names ending in 1 and 2 exist, so 3 is used.
                    int number = 1;
                    while (true) {
                        byte[] name = SuperClass.concat(SuperClass.getText(158), SuperClass.number(number));
                        if (schedule.notes.findByBytes(1, name).size() == 0) {
                            setItemBytes(113, name);
                            SuperClass.editIndex = -1;
                            break;
                        }
                        number++;
                    }
                } else {
                    SuperClass.editIndex = stateIds[0];
                    SlotRecord note = schedule.notes.getById(stateIds[0]);
                    SlotRecord program = schedule.programs.getById(note.getSlot(4));
                    if (program != null) {
                        textBox.setText(BitmapFont.toUpperCase(program.getBytes(1)));
                    }

                    setItemBytes(113, note.getBytes(1));
                    setItemState(114, note.getSlot(2));
                    setItemState(116, note.getSlot(3));

                    setItemBytes(118, note.getBytes(5));
                }

                setItemsModified(false);
                break;
            // Link list for currentItemId. Each link is inserted at slot 1, so the last link found
            // ends up first.
            case 12: {
                Vector links = schedule.links.findByField(1, SuperClass.currentItemId);
                textBox.setText(BitmapFont.toUpperCase(schedule.programs.getById(SuperClass.currentItemId).getBytes(1)));
                for (int index = 0; index < links.size(); index++) {
                    SlotRecord link = (SlotRecord) links.elementAt(index);
                    int target = link.getSlot(2);
                    // extra keeps the link record's id.
                    Widget item = new TextItem(9993, this, 1);
                    item.extra = link.getSlot(0);
                    item.leftCommand = 90;
                    item.alignment = 0;
                    // the top byte tells a built-in entry from a custom list
                    item.setData(target >> 24 == 0 ? SuperClass.entryTitle(target & 0xff, target >> 8 & 0xff)
                            : (byte[]) ((Vector) SuperClass.customLists.elementAt(target & 0xffffff)).elementAt(1));
                    // A top byte of zero makes a built-in entry title from the low byte and the
                    // byte above it; any other value uses the low 24 bits as an index into
                    // customLists and shows element 1 of that list. Example: 0x203 gives
                    // entryTitle(3, 2).
                    insertItem(item, 1);
                }
                applyPendingSelection();
                setItemsModified(false);
                break;
            }
            // Reminders dated selectedDate, each inserted at slot 0, so the list shows them in
            // reverse stored order. An icon value of 0 means no image (-1).
            case 13: {
                textBox.setText(SuperClass.dateTitle(SuperClass.selectedDate));
                Vector rows = findRowsByType(SuperClass.selectedDate);
                if (rows.size() != 0) {
                    for (int index = 0; index < rows.size(); index++) {
                        SlotRecord row = (SlotRecord) rows.elementAt(index);
                        int id = row.getSlot(0);
                        byte[] name = row.getBytes(1);
                        int time = row.getSlot(4);
                        int icon = row.getSlot(2);
                        TextItem item = new TextItem(10013, this);
                        item.setEntry(row.getSlot(5), icon != 0 ? SuperClass.imageId(700 + icon, 0, 0) : -1, time, name);
                        item.extra = id;
                        item.hint = SuperClass.getText(94);
                        // With no matches, message 71 is shown instead.
                        insertItem(item, 0);
                    }
                    applyPendingSelection();
                } else {
                    Memo message = new Memo(0, this, false, false);
                    message.setData(SuperClass.getText(71));
                    insertItem(message, 0);
                }
                markDirty();
                break;
            }
            // Notes whose field 2 equals selectedDate, inserted at slot 0 in reverse order;
            // message 72 is shown when there are none.
            case 14: {
                textBox.setText(SuperClass.dateTitle(SuperClass.selectedDate));
                Vector rows = schedule.notes.findByField(2, SuperClass.selectedDate);
                if (rows.size() != 0) {
                    for (int index = 0; index < rows.size(); index++) {
                        SlotRecord row = (SlotRecord) rows.elementAt(index);
                        int id = row.getSlot(0);
                        byte[] name = row.getBytes(1);
                        TextItem item = new TextItem(10013, this);
                        item.setEntry(row.getSlot(3), name);
                        item.extra = id;
                        item.hint = SuperClass.getText(94);
                        insertItem(item, 0);
                    }
                    applyPendingSelection();
                    break;
                }
                Memo message = new Memo(0, this, false, false);
                message.setData(SuperClass.getText(72));
                insertItem(message, 0);
                break;
            }
            // Events dated selectedDate. pickMode is reset to 0 first, and at most the first 50
            // stored matches are shown, in reverse order.
            case 15: {
                SuperClass.pickMode = 0;
                textBox.setText(SuperClass.dateTitle(SuperClass.selectedDate));
                Vector rows = schedule.events.findByField(1, SuperClass.selectedDate);
                if (rows.size() != 0) {
                    int limit = rows.size() > 50 ? 50 : rows.size();
                    for (int index = 0; index < limit; index++) {
                        SlotRecord row = (SlotRecord) rows.elementAt(index);
                        int id = row.getSlot(0);
                        int programId = row.getSlot(2);
                        byte[] name = schedule.programs.getById(programId).getBytes(1);
                        TextItem item = new TextItem(10013, this);
                        // Rows whose slot 3 equals 1 are drawn struck through.
                        item.model.strikeThrough = row.getSlot(3) == 1;
                        item.setEntry(row.getSlot(4), name);
                        item.extra = id;
                        item.hint = SuperClass.getText(94);
                        insertItem(item, 0);
                    }
                    applyPendingSelection();
                    break;
                }
                Memo message = new Memo(0, this, false, false);
                message.setData(SuperClass.getText(73));
                insertItem(message, 0);
                break;
            }
            // Reminder editor with images from 750. The snapshot branch restores and clears as in
            // the other editors. A negative editIndex creates a reminder; otherwise it loads one.
            case 16: {
                Spinner picture = (Spinner) findItem(51);

                picture.setEnabled(true);
                picture.makeCompact();

                ((TextItem) findItem(31)).resetValue();
                ((TextItem) findItem(92)).framed = true;

                if (SuperClass.snapshot != null) {
                    restoreSnapshot(true);
                    picture.pushFrame(SuperClass.imageId(750 + SuperClass.imageIndex, 0, 0), false);
                    break;
                }
                // New reminder: the name is text 157 + the smallest unused number, there is no
                // icon, the time is now, and the date is selectedDate, or today when that is 0.
                if (SuperClass.editIndex < 0) { // create
                    int number = 1;
                    while (true) {
                        byte[] name = SuperClass.concat(SuperClass.getText(157), SuperClass.number(number));
                        if (schedule.reminders.findByBytes(1, name).size() == 0) {
                            setItemBytes(42, name);

                            SuperClass.imageIndex = 0;

                            picture.pushFrame(SuperClass.imageId(750, 0, 0), false);
                            setItemState(12, SuperClass.currentTime());
                            setItemState(92, SuperClass.selectedDate == 0 ? SuperClass.today : SuperClass.selectedDate);
                            break;
                        }
                        number++;
                    }
                } else { // edit
                    SlotRecord reminder = schedule.reminders.getById(SuperClass.editIndex);

                    // A missing record only gets the default image, time and date, and leaves the
                    // modified state as it was.
                    if (reminder == null) {
                        picture.pushFrame(SuperClass.imageId(750, 0, 0), false);
                        setItemState(12, SuperClass.currentTime());
                        setItemState(92, SuperClass.selectedDate == 0 ? SuperClass.today : SuperClass.selectedDate);
                        break;
                    }

                    byte[] name = reminder.getBytes(1);

                    setItemBytes(42, name);
                    textBox.setText(BitmapFont.toUpperCase(name));

                    // Record slots map to fields: 2 icon, 3 date (92), 4 time (12), 5–7 to items
                    // 31, 33 and 35, 8 to item 20, and text 9 to item 37.
                    SuperClass.imageIndex = reminder.getSlot(2);

                    picture.pushFrame(SuperClass.imageId(750 + SuperClass.imageIndex, 0, 0), false);

                    setItemState(12, reminder.getSlot(4));
                    setItemState(92, reminder.getSlot(3));

                    setItemState(31, reminder.getSlot(5));
                    setItemState(33, reminder.getSlot(6));
                    setItemState(35, reminder.getSlot(7));

                    setItemState(20, reminder.getSlot(8));

                    setItemBytes(37, reminder.getBytes(9));
                }

                setItemsModified(false);

                break;
            }
            // Lists the first 50 stored reminders in order, adding a day header whenever a row's
            // date differs from the row before it. It ends with a 4-pixel disabled gap and an add
            // button (1300, text 159).
            case 17: {
                int count = schedule.reminders.size();
                // Starts at 0, so the first row gets a header unless its date is 0. Headers group
                // only consecutive rows: dates A, B, A give three headers.
                int lastDate = 0;
                if (count != 0) {
                    int limit = count > 50 ? 50 : count;
                    for (int index = 0; index < limit; index++) {
                        SlotRecord row = schedule.reminders.get(index);
                        int id = row.getSlot(0);
                        byte[] name = row.getBytes(1);
                        int date = row.getSlot(3);
                        int time = row.getSlot(4);
                        if (date != lastDate) {
                            lastDate = date;
                            TextItem header = new TextItem(-1, this);
                            header.setLabel(SuperClass.dayHeader(lastDate));
                            addItem(header);
                        }
                        TextItem item = new TextItem(10013, this);
                        int icon = row.getSlot(2);
                        item.setEntry(row.getSlot(5), icon != 0 ? SuperClass.imageId(700 + icon, 0, 0) : -1, time, name);
                        item.extra = id;
                        item.hint = SuperClass.getText(94);
                        addItem(item);
                    }
                    applyPendingSelection();
                } else {
                    TextItem message = new TextItem(-1, this);
                    message.setLabel(SuperClass.getText(74));
                    insertItem(message, 0);
                }
                Widget gap = new Widget(-1, this);
                gap.setHeight(4);
                gap.setEnabled(false);
                addItem(gap);
                Widget addButton = new TextItem(1300, this, 0);
                addButton.setTextId(159);
                addButton.extra = 48;
                addButton.alignment = 1;
                addItem(addButton);
                relayout(false);
                break;
            }
            // 20 icons starting at image 750, focused on stateIds[0].
            case 18:
                populateList(20, 750, 9992, 0, stateIds[0]);
                break;
            // Note form with the date field locked to selectedDate. It is filled from one of three
            // sources: values kept by saveState, an existing note, or a fresh name.
            case 20: {
                TextItem dateField = (TextItem) findItem(10);
                dateField.setValue(SuperClass.selectedDate);
                dateField.setEnabled(false);
                ((TextItem) findItem(44)).resetValue();
                // Non-null ids here are the {program, option, date} array saveState wrote, paired
                // with savedName and savedNote. The title is text 90 for a new note or the edited
                // note's name.
                if (stateIds != null) {
                    if (SuperClass.editIndex < 0) {
                        textBox.setText(SuperClass.getText(90));
                    } else {
                        textBox.setText(BitmapFont.toUpperCase(schedule.notes.getById(SuperClass.editIndex).getBytes(1)));
                    }
                    setItemBytes(40, SuperClass.savedName);
                    SlotRecord program = schedule.programs.getById(stateIds[0]);
                    if (program != null) {
                        Widget programItem = findItem(14);
                        programItem.setData(BitmapFont.toUpperCase(program.getBytes(1)));
                        programItem.extra = stateIds[0];
                    }
                    setItemValue(44, stateIds[1]);
                    setItemValue(10, stateIds[2]);
                    setItemBytes(48, SuperClass.savedNote);
                    break;
                }
                // Editing loads the note. Item 14's extra holds the program id, and -1 leaves it
                // unnamed.
                if (SuperClass.editIndex >= 0) {
                    SlotRecord note = schedule.notes.getById(SuperClass.editIndex);
                    byte[] name = note.getBytes(1);
                    textBox.setText(BitmapFont.toUpperCase(name));
                    setItemBytes(40, name);
                    Widget programItem = findItem(14);
                    programItem.extra = note.getSlot(4);
                    if (programItem.extra != -1) {
                        programItem.setData(BitmapFont.toUpperCase(schedule.programs.getById(programItem.extra).getBytes(1)));
                    }
                    setItemValue(44, note.getSlot(3));
                    setItemValue(10, note.getSlot(2));
                    setItemBytes(48, note.getBytes(5));
                    setItemsModified(false);
                    break;
                }
                // A new note gets text 158 + the smallest unused number and is marked modified;
                // this path returns directly.
                int number = 1;
                while (true) {
                    byte[] name = SuperClass.concat(SuperClass.getText(158), SuperClass.number(number));
                    if (schedule.notes.findByBytes(1, name).size() == 0) {
                        setItemBytes(40, name);
                        setItemsModified(true);
                        return true;
                    }
                    number++;
                }
            }
            // Rows for selectedDate. loadState 1 shows message 81 and an empty result shows 82.
            case 21: {
                Vector rows = schedule.listFor(SuperClass.selectedDate);
                if (SuperClass.loadState == 1) {
                    Memo message = new Memo(0, this, true, false);
                    message.setTextId(81);
                    addItem(message);
                    break;
                }
                if (rows.size() == 0) {
                    Memo message = new Memo(0, this, true, false);
                    message.setTextId(82);
                    addItem(message);
                    break;
                }
                // addRows inserts every row at slot 2, so they appear in reverse order after the
                // first two items.
                addRows(rows, 10005, 2);
                break;
            }
            // First 50 stored notes, inserted at their own index so stored order is kept; label 75
            // is shown when there are none.
            case 22: {
                int count = schedule.notes.size();
                if (count != 0) {
                    int limit = count > 50 ? 50 : count;
                    for (int index = 0; index < limit; index++) {
                        SlotRecord row = schedule.notes.get(index);
                        int id = row.getSlot(0);
                        byte[] name = row.getBytes(1);
                        int date = row.getSlot(2);
                        TextItem item = new TextItem(10013, this);
                        item.setEntry(row.getSlot(3), date, name);
                        item.extra = id;
                        item.hint = SuperClass.getText(94);
                        insertItem(item, index);
                    }
                    break;
                }
                TextItem message = new TextItem(-1, this);
                message.setLabel(SuperClass.getText(75));
                insertItem(message, 0);
                break;
            }
            // Resets selectedDate to today and clears the extra of items 28 and 32. The date field
            // is set to defaultDate only if it differs; if it already matches, the field is
            // attached to the game directly.
            case 23: {
                SuperClass.selectedDate = SuperClass.today;
                TextItem dateField = (TextItem) findItem(28);
                dateField.extra = -1;
                findItem(32).extra = -1;
                if (dateField.getValue() != SuperClass.defaultDate) {
                    dateField.setValue(SuperClass.defaultDate);
                } else {
                    attachItem(findItem(28));
                }
                applyPendingSelection();
                break;
            }
            // Unframes memos 55 and 80. Memo 55's data is set again afterwards so the setter runs
            // with the frame off.
            case 24: {
                Widget item = findItem(55);
                ((Memo) item).framed = false;
                item.setData(item.getData());
                ((Memo) findItem(80)).framed = false;
                break;
            }
            // Header 9991 (text 132) at slot 0, then one item per list name at slots 1 and up,
            // with extra set to the name's index.
            case 25: {
                TextItem header = new TextItem(9991, this, 1);
                header.setTextId(132);
                insertItem(header, 0);
                Vector names = SuperClass.listNames();
                for (int index = 0; index < names.size(); index++) {
                    Widget item = new TextItem(9996, this, 1);
                    item.setData((byte[]) names.elementAt(index));
                    item.extra = index;
                    insertItem(item, index + 1);
                }
                break;
            }
            // Page view: the title comes from pageTitle and each line from pageLines, with extra
            // set to the line index. hideSoftKeys clears the right command.
            case 26: {
                textBox.setText(BitmapFont.toUpperCase(SuperClass.pageTitle(stateIds[0])));
                Vector lines = SuperClass.pageLines(stateIds[0]);
                for (int index = 0; index < lines.size(); index++) {
                    Widget item = new TextItem(10061, this, 1);
                    item.setData((byte[]) lines.elementAt(index));
                    item.setTextAnchor(33);
                    item.extra = index;
                    addItem(item);
                }
                if (SuperClass.hideSoftKeys) {
                    rightCommand = 0;
                }
                break;
            }
            // Entry view for stateIds[0], whose low byte is the category and next byte the number.
            // The title keeps only the text after the first byte equal to 65, if there is one.
            case 27: {
                ((ListMenu) this).setTitleShown(false, false);
                ((ListMenu) this).setSecondaryBar(true);
                int entryId = stateIds[0];
                byte category = (byte) (entryId & 0xff);
                byte number = (byte) (entryId >> 8 & 0xff);
                byte[] title = BitmapFont.toUpperCase(SuperClass.entryTitle(category, number));
                int split = SuperClass.indexOf(title, (byte) 65);
                if (split != -1) {
                    title = SuperClass.slice(title, split + 1, title.length);
                }
                textBox.setText(title);
                Vector content = SuperClass.entryContent(category, number);
                Vector widgets = SuperClass.buildWidgets(content, false);
                int size = widgets.size();
                for (int index = 0; index < size; index++) {
                    Widget item = (Widget) widgets.elementAt(index);
                    item.setEnabled(true);
                    // Packs category, number and index into one int. Example: category 1, number
                    // 2, index 3 give 1 + 512 + 196608 = 197121.
                    item.extra = category | number << 8 | index << 16;
                    item.suppressNotify = true;
                    boolean highlight = true;
                    // In category 1, a widget is highlighted only when the widget after it is a
                    // Spinner; in other categories every Button and Memo is highlighted.
                    if (category == 1) {
                        highlight = index + 1 < size && widgets.elementAt(index + 1) instanceof Spinner;
                    }
                    if (item instanceof Button) {
                        item.setTextAnchor(33);
                        item.setHighlighted(highlight);
                    } else if (item instanceof Memo) {
                        item.setHighlighted(highlight);
                    }
                    addItem(item);
                }
                // Right command 111 is set and pushed unless the content is both plain and
                // complete.
                if (SuperClass.isPlain(content) && SuperClass.isComplete(content)) {
                    break;
                }
                rightCommand = 111;
                game.setSoftCommands(leftCommand, rightCommand);
                break;
            }
            // Custom lists, one item per list at slot index + 1 with extra set to the list index;
            // label 133 is shown when there are none.
            case 28: {
                int size = SuperClass.customLists.size();
                if (size > 0) {
                    for (int index = 0; index < size; index++) {
                        byte[] name = (byte[]) ((Vector) SuperClass.customLists.elementAt(index)).elementAt(1);
                        Widget item = new TextItem(9995, this, 1);
                        item.setData(name);
                        item.extra = index;
                        item.hint = SuperClass.getText(94);
                        insertItem(item, index + 1);
                    }
                    break;
                }
                TextItem message = new TextItem(-1, this);
                message.setLabel(SuperClass.getText(133));
                insertItem(message, 0);
                break;
            }
            // Custom list editor. It registers itself as activeList; a non-negative editIndex
            // loads that list's widgets at slots 1 and up.
            case 29: {
                pending = false;
                ((ListMenu) this).setTitleShown(false, false);
                ((ListMenu) this).setSecondaryBar(true);
                SuperClass.activeList = (ListMenu) this;
                // Slot 1 must be a Memo after loading, since it is captioned with text 114.
                if (SuperClass.editIndex >= 0) {
                    Vector widgets = SuperClass.buildWidgets(
                            (Vector) SuperClass.customLists.elementAt(SuperClass.editIndex), true);
                    for (int index = 0; index < widgets.size(); index++) {
                        insertItem((Widget) widgets.elementAt(index), index + 1);
                    }
                    ((Memo) findItemSlot(1)).setCaption(SuperClass.getText(114));
                    styleItems();
                    setItemsModified(false);
                    break;
                }
                // A new list gets a name field with text 131 + the smallest number for which
                // nameExists is false.
                Memo nameField = new Memo(9994, this, false, false);
                nameField.setEnabled(true);
                nameField.setCaption(SuperClass.getText(114));
                byte[] name;
                for (int number = 1; SuperClass.nameExists(
                        name = SuperClass.concat(SuperClass.getText(131), SuperClass.number(number))); number++) {
                }
                nameField.setData(name);
                insertItem(nameField, 1);
                break;
            }
            // Starts a new spaced formula and builds the palette for the current tab.
            case 30:
                SuperClass.editedFormula = FormulaNode.spacedSequence();
                buildFormulaPalette();
                break;
            // Style editor for the edited formula, with three grids from page 8 covering glyph
            // ranges 0–2, 3–5 and 6–9.
            case 31: {
                FormulaNode current = SuperClass.editedFormula;
                BitmapFont page = FormulaNode.fonts[8];
                SelectableGrid first = new SelectableGrid(0, this, 3, 3, true);
                first.scan(page, 0, 2);
                insertItem(first, 1);
                // Styles 1–3 mark a cell in the first grid and 4–6 in the second. Example: style 5
                // sets second.selections[1].
                if (current.style >= 1 && current.style <= 3) {
                    first.selections[current.style - 1] = 1;
                }
                SelectableGrid second = new SelectableGrid(1, this, 3, 3, true);
                second.scan(page, 3, 5);
                insertItem(second, 2);
                if (current.style >= 4 && current.style <= 6) {
                    second.selections[current.style - 4] = 1;
                }
                // The third grid's four toggles show whether children 3, 2, 0 and 1 exist, in that
                // order.
                SelectableGrid third = new SelectableGrid(2, this, 1, 4, false);
                third.scan(page, 6, 9);
                third.selections[0] = current.getChild(3) == null ? 0 : 1;
                third.selections[1] = current.getChild(2) == null ? 0 : 1;
                third.selections[2] = current.getChild(0) == null ? 0 : 1;
                third.selections[3] = current.getChild(1) == null ? 0 : 1;
                insertItem(third, 4);
                setItemsModified(false);
                break;
            }
            // Ten time slot rows. An unset slot (start -1) shows only "n. "; a set one shows "n.
            // start - end".
            case 32:
                for (int index = 0; index < 10; index++) {
                    SlotRecord time = schedule.timeSlots.get(index);
                    Widget item = new TextItem(index, this, 1);
                    item.setHighlighted(true);
                    item.model.setAnchor(33);
                    item.extra = 36;
                    item.alignment = 4;
                    byte[] label;
                    if (time.getSlot(1) == -1) {
                        label = SuperClass.concat(SuperClass.number(index + 1), BitmapFont.PERIOD_SPACE);
                    } else {
                        label = SuperClass.concat(SuperClass.number(index + 1), BitmapFont.PERIOD_SPACE,
                                SuperClass.formatTime(time.getSlot(1)), BitmapFont.DASH_SPACED,
                                SuperClass.formatTime(time.getSlot(2)));
                    }
                    item.setData(label);
                    addItem(item);
                }
                flush(false);
                break;
            // Time slot editor for slot stateIds[0]. The allowed range is stored in minTime and
            // maxTime, and an unset slot shows 0 for both fields.
            case 33: {
                SlotRecord current = schedule.timeSlots.get(stateIds[0]);
                int earliest = 0;
                // Example: earlier ends 30000 and 36000 give earliest 36060, and a later start of
                // 40000 gives latest 39940. Ends or starts of -1 are skipped, so with no
                // neighbours the range stays 0 to 86399 (24 × 3600 − 1).
                int latest = 86399;
                // keep a minute apart from the neighbouring slots
                for (int index = 0; index < stateIds[0]; index++) {
                    int end = schedule.timeSlots.get(index).getSlot(2);
                    if (earliest <= end && end != -1) {
                        earliest = end + 60;
                    }
                }
                for (int index = stateIds[0] + 1; index < 10; index++) {
                    int start = schedule.timeSlots.get(index).getSlot(1);
                    if (latest >= start && start != -1) {
                        latest = start - 60;
                    }
                }
                TextItem startField = (TextItem) findItem(78);
                TextItem endField = (TextItem) findItem(79);
                SuperClass.minTime = earliest;
                SuperClass.maxTime = latest;
                if (current.getSlot(1) == -1) {
                    startField.setValue(0);
                    endField.setValue(0);
                } else {
                    startField.setValue(current.getSlot(1));
                    endField.setValue(current.getSlot(2));
                }
                break;
            }
            // This screen must be a MonthGrid.
            case 34: {
                // A nonzero selectedDate is shown once and then reset to 0. Otherwise the grid
                // shows stateIds[0], or today when there are no ids.
                if (SuperClass.selectedDate == 0) {
                    ((MonthGrid) this).selectDay(stateIds != null ? stateIds[0] : SuperClass.today);
                } else {
                    ((MonthGrid) this).selectDay(SuperClass.selectedDate);
                    SuperClass.selectedDate = 0;
                }
                Screen top = (Screen) game.screens.peek();
                if (top.type == 34) {
                    game.screens.pop();
                }
                break;
            }
            // Nine icons starting at image 900, focused on stateIds[0].
            case 35:
            case 98:
                populateList(9, 900, 9992, 0, stateIds[0]);
                break;
            case 36:
                setItemBytes(127, SuperClass.draftText);
                break;
            // Types 41 and 42 only set fixed images on their spinners.
            case 41:
                ((Spinner) findItem(121)).pushFrame(SuperClass.imageId(844, 0, 0), false);
                ((Spinner) findItem(123)).pushFrame(SuperClass.imageId(842, 0, 0), false);
                ((Spinner) findItem(129)).pushFrame(SuperClass.imageId(841, 0, 0), false);
                ((Spinner) findItem(132)).pushFrame(SuperClass.imageId(846, 0, 0), false);
                ((Spinner) findItem(134)).pushFrame(SuperClass.imageId(845, 0, 0), false);
                break;
            case 42:
                ((Spinner) findItem(147)).pushFrame(SuperClass.imageId(843, 0, 0), false);
                ((Spinner) findItem(149)).pushFrame(SuperClass.imageId(840, 0, 0), false);
                ((Spinner) findItem(151)).pushFrame(SuperClass.imageId(841, 0, 0), false);
                ((Spinner) findItem(153)).pushFrame(SuperClass.imageId(842, 0, 0), false);
                break;
            // Stats view. The title is text 160, one literal byte and today >> 16 as a number.
            case 48: {
                textBox.setText(SuperClass.concat(SuperClass.getText(160), new byte[]{76},
                        SuperClass.number(SuperClass.today >> 16)));
                SuperClass.computeStats(SuperClass.today);
                // Eight pairs of a number from stats[8] to stats[15], each followed by a disabled,
                // unframed caption from texts 141 to 148. computeStats must run first.
                for (int index = 0; index < 8; index++) {
                    TextItem item = new TextItem(0, this);
                    item.setLabel(SuperClass.number(SuperClass.stats[8 + index]));
                    item.model.setAnchor(33);
                    addItem(item);
                    Memo caption = new Memo(0, this, false, false);
                    caption.framed = false;
                    caption.setData(SuperClass.getText(141 + index));
                    caption.setEnabled(false);
                    addItem(caption);
                }
                break;
            }
            // Sets input mode 3 on memo 46, then shows message 178 with the part count
            // SmsChannel.partCount reports for storage, passing 1000 and 0.
            case 96:
                ((Memo) findItem(46)).inputMode = 3;
                game.showMessage(178, SuperClass.concat(SuperClass.getText(193),
                        SuperClass.number(SmsChannel.partCount(SuperClass.storage)), SuperClass.getText(194)), 1000, 0);
                break;
            // Creates a new BluetoothLink with mode byte 2 and the shared listener, stores it in
            // SuperClass.loader and starts its search.
            case 99: {
                SuperClass.loader = new BluetoothLink((byte) 2, SuperClass.linkListener);
                SuperClass.loader.startSearch();
                Widget item = findItem(64);
                item.model.setFont(SuperClass.titleFont);
                break;
            }
            default:
                break;
        }

        return true;
    }

    /**
     * Lays out totalItems icon spinners in rows of OptionGroups, then focuses item focusIndex.
     * Spinner i shows image baseLayout + i and gets extra idType + i.
     */
    public final void populateList(int totalItems, int baseLayout, int rowType, int idType, int focusIndex) {
        SuperClass.imageIndex = focusIndex;

        // Example: a width of 240 gives 208 / 36 = 5 per row, so 20 items fill 4 rows and 9 items
        // give rows of 5 and 4. perRow must be at least 1, which needs a width of at least 68.
        int perRow = (width - 32) / 36;
        int column = 0;
        Widget[] row = null;

        // Rows are appended after the items already present, so row numbers are offset by this
        // count.
        int firstRow = ((ListMenu) this).items.size();

        for (int index = 0; index < totalItems; index++) {
            if (column == 0) {
                // The last row is sized to the remaining items rather than to perRow.
                row = new Widget[(totalItems - index > perRow) ? perRow : (totalItems - index)];
            }

            Spinner item = new Spinner(rowType, this);

            item.pushFrame(SuperClass.imageId(baseLayout + index, 0, 0), false);
            item.setEnabled(true);
            item.extra = idType + index;

            row[column] = item;
            column++;

            // A row is added once it is full, or at the last item.
            if ((column == row.length) || (index == totalItems - 1)) {
                addItem(new OptionGroup(0, this, row));
                column = 0;
            }
        }

        relayout(false);
        clearSelection();

        // Auto-scroll is turned off before the focused row is selected.
        Game.autoScroll = false;

        ((OptionGroup) findItemSlot(firstRow + focusIndex / perRow)).selected = focusIndex % perRow;

        // Example: focusIndex 7 with 5 per row selects row firstRow + 1, column 2.
        selectItem(firstRow + focusIndex / perRow, true);
    }

    public void clearSelection() {
    }

    /**
     * Sets soft commands on every item except the first two and the last. Kind 2 gets right
     * command 68 or 73; kinds 1 and 3 get 74 or 75; the compact values apply when the list has
     * exactly four items.
     */
    public final void styleItems() {
        Vector items = ((ListMenu) this).items;

        // Example: four items leave only index 2 styled, using compact values.
        boolean compact = items.size() == 4;

        for (int index = 2; index < items.size() - 1; index++) {
            Widget item = (Widget) items.elementAt(index);
            item.leftCommand = 4;

            if (item.hasKind(2)) {
                item.rightCommand = compact ? 68 : 73;
            } else if (item.hasKind(1) || item.hasKind(3)) {
                item.rightCommand = compact ? 74 : 75;
            }
        }
    }

    /**
     * Each row goes to the same slot, so the list shows them in reverse order. A null vector adds
     * nothing.
     */
    public final void addRows(Vector vector, int kind, int index) {
        if (vector != null) {
            for (int row = 0; row < vector.size(); row++) {
                addRow((SlotRecord) vector.elementAt(row), kind, index);
            }
        }
    }

    /**
     * Adds a highlighted item of the given kind showing the record's field 1, with extra set to
     * its id; a null record is skipped.
     */
    public final void addRow(SlotRecord record, int kind, int index) {
        if (record == null) {
            return;
        }

        int id = record.getSlot(0);
        byte[] name = record.getBytes(1);

        TextItem item = new TextItem(kind, this, 1);

        item.setHighlighted(true);
        item.setData(name);
        item.extra = id;

        insertItem(item, index);
    }

    public void selectItemByExtra(int extra) {
    }

    /**
     * Selects the item whose extra equals pendingIndex, then clears it so it applies once. Layout
     * runs first, and auto-scroll is off; a negative index does nothing.
     */
    public final void applyPendingSelection() {
        if (SuperClass.pendingIndex >= 0) {
            relayout(false);
            Game.autoScroll = false;
            selectItemByExtra(SuperClass.pendingIndex);
            pending = false;
            SuperClass.pendingIndex = -1;
        }
    }

    /**
     * Copies form values back into ids or shared fields so a later prepare can rebuild the screen:
     * type 2 writes its two dates into stateIds[1] and stateIds[2], and type 4 its tab.
     */
    public final void saveState() {
        switch (screenType) {
            case 2:
                stateIds[1] = ((TextItem) findItem(24)).getValue();
                stateIds[2] = ((TextItem) findItem(25)).getValue();
                return;
            case 4:
                SuperClass.lastMenuSelection = menuState.selected;
                return;
            // Replaces stateIds with {program id from item 14's extra, option value, date}, the
            // layout prepare's type 20 branch reads back with savedName and savedNote.
            case 20: {
                SuperClass.savedName = findItem(40).getData();
                int programId = findItem(14).extra;
                int option = getItemValue(44);
                int date = getItemValue(10);
                SuperClass.savedNote = getItemBytes(48);
                stateIds = new int[] { programId, option, date };
                break;
            }
            default:
                break;
        }
    }

    /**
     * Draws the header background and title, then the header text box on top.
     */
    public void render() {
        if (titleShown) {
            GameCanvas.drawCachedImage(0, drawX, drawY);

            // Without a subtitle, the title is centred at drawY + 36. Example: drawY 20 and width
            // 240 centre it at (120, 56).
            if (subtitle == null) {
                SuperClass.largeFont.drawCentered(text, drawX + (width >> 1), drawY + 24 + 1 + 11);
            } else {
                // With a subtitle, the title starts at x 10 and the subtitle ends 10 pixels from
                // the canvas edge, both at drawY + 27.
                SuperClass.mediumFont.drawText(text, 10, drawY + 24 + 3);

                int subtitleWidth = SuperClass.mediumFont.measureWidth(subtitle);

                SuperClass.mediumFont.drawText(subtitle, GameCanvas.width - 10 - subtitleWidth, drawY + 24 + 3);
            }
        } else {
            GameCanvas.drawCachedImage(1, drawX, drawY);
        }

        textBox.drawText(drawX + 5, drawY + 2);
    }

    public void relayout(boolean keepSelection) {
    }

    /**
     * Returns null in this class. Every id-based helper below (getItemBytes, setItemBytes,
     * setItemMode, setItemValue, setItemState, getItemValue) calls this.
     */
    public Widget findItem(int id) {
        return null;
    }

    /**
     * Returns null in this class; removeItemAt and several prepare branches look up items by
     * position through it.
     */
    public Widget findItemSlot(int slot) {
        return null;
    }

    public void selectItemByCode(int code, boolean select) {
    }

    public Widget getFocusItem() {
        return null;
    }

    public void selectItem(int index, boolean select) {
    }

    public int getSelectedIndex() {
        return -1;
    }

    public void removeItem(Widget item) {
    }

    /**
     * Removes whatever findItemSlot returns for the slot.
     */
    public final void removeItemAt(int slot) {
        removeItem(findItemSlot(slot));
    }

    public final void removeItemById(int id) {
        removeItem(findItem(id));
    }

    public void addItem(Widget item) {
    }

    public void setTabBar(MenuState overlay) {
    }

    /**
     * Snapshot layout: entry 0 is the text box's raw text, entry 1 the title, and one saved state
     * per item follows in list order. With store set, it becomes the shared snapshot that the
     * editor branches of prepare restore.
     */
    public final Vector saveSnapshot(boolean store) {
        Vector state = new Vector();

        Vector items = ((ListMenu) this).items;

        state.addElement(textBox.rawText);
        state.addElement(text);

        int size = items.size();
        for (int index = 0; index < size; index++) {
            state.addElement(((Widget) items.elementAt(index)).saveState());
        }

        if (store) {
            SuperClass.snapshot = state;
        }

        return state;
    }

    /**
     * With clear set, the shared snapshot is used once and dropped, so the next prepare loads from
     * the record instead.
     */
    public final void restoreSnapshot(boolean clear) {
        applySnapshot(SuperClass.snapshot);

        if (clear) {
            SuperClass.snapshot = null;
        }
    }

    /**
     * Reads entries back in saveSnapshot's order, so the list must hold the same items in the same
     * order. Any exception, such as from a null or shorter vector, ends the restore silently with
     * the items restored so far kept.
     */
    public final void applySnapshot(Vector state) {
        try {
            Vector items = ((ListMenu) this).items;

            textBox.setText((byte[]) state.elementAt(0));

            text = (byte[]) state.elementAt(1);

            int size = items.size();
            for (int index = 0; index < size; index++) {
                ((Widget) items.elementAt(index)).restoreState(state.elementAt(index + 2));
            }
        } catch (Exception e) {
        }
    }

    /**
     * Returns every reminder whose field 3 equals the argument, in stored order; prepare's
     * reminder branches treat that field as the date.
     */
    public static Vector findRowsByType(int typeId) {
        Vector result = new Vector();
        Vector rows = schedule.reminders.items;
        int size = rows.size();

        for (int index = 0; index < size; index++) {
            SlotRecord row = (SlotRecord) rows.elementAt(index);
            if (row.getSlot(3) == typeId) {
                result.addElement(row);
            }
        }

        return result;
    }

    public void insertItem(Widget item, int slot) {
    }

    public final void attachItem(Widget item) {
        game.attach(item);
    }

    /**
     * The focused item's nonzero commands replace the screen's; 0 keeps the screen's value.
     * Example: screen {4, 25} and item {0, 90} push {4, 90}. A null item or a locked screen pushes
     * the screen's own pair.
     */
    public final void setSoftCommandsFor(Widget item) {
        int leftCommand = this.leftCommand;
        int rightCommand = this.rightCommand;

        if (!this.locked && item != null) {
            if (item.leftCommand != 0) {
                leftCommand = item.leftCommand;
            }

            if (item.rightCommand != 0) {
                rightCommand = item.rightCommand;
            }
        }

        game.setSoftCommands(leftCommand, rightCommand);
    }

    public void setItemsModified(boolean modified) {
    }

    /**
     * Returns true in this class.
     */
    public boolean hasChanges() {
        return true;
    }

    public final byte[] getItemBytes(int id) {
        return findItem(id).getData();
    }

    public final void setItemBytes(int id, byte[] bytes) {
        findItem(id).setData(bytes);
    }

    public final void setItemMode(int id, int style) {
        findItem(id).setTextId(style);
    }

    public final void setItemValue(int id, int value) {
        ((TextItem) findItem(id)).setValue(value);
    }

    public final void setItemState(int id, int state) {
        ((TextItem) findItem(id)).setState(state);
    }

    public final int getItemValue(int id) {
        return ((TextItem) findItem(id)).getValue();
    }

    public int getItemCount() {
        return 0;
    }

    public void paint() {
    }

    /**
     * With fixedSoftKeys on, screen types 1, 4 and 32 get left commands 94, 46 and 99. apply then
     * pushes the pair through the engine and again through setSoftCommandsFor, so the focused
     * item's overrides are sent last.
     */
    public final void flush(boolean apply) {
        if (SuperClass.fixedSoftKeys) {
            switch (screenType) {
                case 1:
                    leftCommand = 94;

                    break;
                case 4:
                    leftCommand = 46;

                    break;
                case 32:
                    leftCommand = 99;

                    break;
                default:
                    break;
            }
        }

        if (apply) {
            SuperClass.engine.setSoftCommands(leftCommand, rightCommand);
            setSoftCommandsFor(getFocusItem());
        }
    }
}
