/*
 * Shows a month as a grid of up to 42 day cells (six weeks), with a header giving month, year and
 * week number. setDate builds the grid for a date's month, recording in cellFlags which days have
 * entries, a reminder icon or a highlight. selectDay moves the selection within that grid,
 * scrolling the visible rows by whole weeks, or calls setDate when the date leaves the month's
 * weeks. Painting is incremental: paint redraws everything only when needsRedraw is set, and
 * otherwise just the cells flagged for redraw, plus the header when dirty. Cell sizes are static
 * and shared by every instance.
 */
package unnamed;

import Main.SuperClass;

import java.util.Vector;

public final class MonthGrid extends BaseScreen {
    /**
     * Indexed by fillCell: 0 weekday header, 1 selected day, 2 day of the shown month, 3 day
     * outside it, 4 highlighted day.
     */
    public static final int[] CELL_COLORS = {13496923, 14090086, 16777215, 16777215, 16639563};
    public static int cellWidth;
    public static int cellHeight;
    public static int originX;
    /**
     * 1 on screens wider than 176 pixels, where day digits and icons are inset one pixel from the
     * cell edge.
     */
    public static int scale = 0;
    public int selected;
    private int marked;
    private byte[] topLabel;
    private byte[] bottomLabel;
    /**
     * The grid runs from the start of the week holding the 1st to the end of the week holding the
     * month's last day. A cell index is the number of days since firstDay.
     */
    private int firstDay = 0;
    private int lastDay = 0;
    /**
     * First day of the visible rows. It is always firstDay plus whole weeks, so drawCells starts
     * on a row boundary.
     */
    private int viewStart = 0;
    private int monthMask;
    private int visibleSpan;
    // rows: 0 = cell needs redraw, 1 = day has entries, 2 = highlighted day, 3 = entry icon id
    private int[][] cellFlags;
    private BitmapFont lightFont = SuperClass.lightFont;
    private BitmapFont plainFont = SuperClass.plainFont;
    private BitmapFont boldFont = SuperClass.boldFont;
    /**
     * Header needs repainting; unlike needsRedraw, it does not force a full repaint.
     */
    private boolean dirty = true;

    public MonthGrid(Game game, short command, byte[] data) {
        super(game, command);
        this.screenStyle = 'c';
        this.cellFlags = new int[4][];
        for (int row = 0; row < 4; row++) {
            this.cellFlags[row] = new int[42];
            for (int col = 0; col < 42; col++) {
                this.cellFlags[row][col] = 0;
            }
        }
        this.text = data;
        // Seven cells with one-pixel gaps, centred across the width. For example, width 240 gives
        // cellWidth 32 and originX (240 - 231 + 1) / 2 = 5.
        cellWidth = ((this.width - 5) / 7) - 1;
        originX = (this.width - (cellWidth + 1) * 7 + 1) / 2;
        if (GameCanvas.width <= 176) {
            cellHeight = 24;
        } else {
            cellHeight = 31;
            scale = 1;
        }
        // Whole rows of cellHeight + 1 that fit below the 64-pixel header, counted in days. For
        // example, height 280 with 31-pixel cells gives 216 / 32 = 6 rows, 42 days.
        this.visibleSpan = ((this.height - 64) / (cellHeight + 1)) * 7;
        // Today is only remembered as marked here; setDate then clears the flags and flags every
        // cell, so it is drawn anyway.
        markDay(SuperClass.today);
        setDate(SuperClass.today);
        selectDay(SuperClass.today);
        game.setSoftKey(BitmapFont.EMPTY, 2);
        markDirty();
    }

    /**
     * Actions 1 and 6 move a week back or forward, 2 and 5 move a day, and 8 confirms. selectDay
     * handles crossing into another month.
     */
    public final void onKeyDown(int keyCode, int action) {
        switch (action) {
            case 1:
                selectDay(SuperClass.addDays(this.selected, -7));
                return;
            case 2:
                selectDay(SuperClass.addDays(this.selected, -1));
                return;
            case 5:
                selectDay(SuperClass.addDays(this.selected, 1));
                return;
            case 6:
                selectDay(SuperClass.addDays(this.selected, 7));
                return;
            case 8:
                SuperClass.engine.confirm();
                return;
            default:
                return;
        }
    }

    public final void render() {
        GameCanvas.drawCachedImage(0, this.drawX, this.drawY);
        SuperClass.titleFont.drawCentered(SuperClass.getText(42), this.drawX + (this.width >> 1), this.drawY + 12 + 1);
        int y = (((this.drawY + 24) + 1) + 11) - (this.lightFont.height / 2);
        this.lightFont.drawText(this.topLabel, this.drawX + 7, y);
        this.lightFont.drawText(this.bottomLabel, ((this.drawX + this.width) - 7) - this.lightFont.measureWidth(this.bottomLabel), y);
    }

    public final void paint() {
        if (!this.needsRedraw) {
            drawCells();
            if (this.dirty) {
                render();
                this.dirty = false;
                return;
            }
            return;
        }
        fillBackground();
        render();
        // Weekday row, 15 pixels high and 49 below the top, with texts 24 to 30 centred in the
        // columns.
        int y = (this.drawY + 24 + 22) + 3;
        int textY = y + ((15 - this.boldFont.height) / 2);
        for (int i = 0; i < 7; i++) {
            fillCell(originX + (i * (cellWidth + 1)), y, cellWidth, 15, 0);
            this.boldFont.drawTextById(24 + i, originX + (i * (cellWidth + 1)) + ((cellWidth - this.boldFont.widthOfTextId(24 + i)) / 2) + 1, textY);
        }
        drawCells();
        this.needsRedraw = false;
    }

    private void drawCells() {
        int day = this.viewStart;
        int cellX = originX;
        // Starts one row early because the first cell, always in column 0, adds a row before
        // drawing. The first grid row therefore lands at offset 67.
        int cellY = (64 - cellHeight) + 2;
        int selectedX = 0;
        int selectedY = 0;
        int markedX = 0;
        int markedY = 0;
        int firstCell;
        // Starting the index at viewStart's offset from firstDay keeps cellFlags indexed by days
        // since firstDay while only visibleSpan cells are walked.
        for (int cell = firstCell = SuperClass.daysBetween(this.viewStart, this.firstDay); cell < firstCell + this.visibleSpan; cell++) {
            if (cell % 7 == 0) {
                cellX = originX;
                cellY += cellHeight + 1;
            }
            // Cells past lastDay, or not flagged, are skipped but still advance the position and
            // the date.
            if (this.viewStart <= day && day <= this.lastDay && this.cellFlags[0][cell] == 1) {
                SuperClass.graphics.setColor(15121492);
                SuperClass.graphics.drawRect(cellX - 1, this.drawY + cellY - 1, cellWidth + 1, cellHeight + 1);
                int index;
                BitmapFont font;
                int y;
                // Only the month byte is compared, so padding days from neighbouring months get
                // index 3 and the plain font, drawn one pixel lower.
                if ((day & 65280) == this.monthMask) {
                    index = 2;
                    font = this.lightFont;
                    y = 0;
                } else {
                    font = this.plainFont;
                    index = 3;
                    y = 1;
                }
                // Precedence is selection, then highlight, then month colour.
                if (this.cellFlags[2][cell] == 1) {
                    index = 4;
                }
                if (day == this.selected) {
                    selectedX = cellX;
                    selectedY = cellY;
                    index = 1;
                }
                if (day == this.marked) {
                    markedX = cellX;
                    markedY = cellY;
                }
                fillCell(cellX, this.drawY + cellY, cellWidth, cellHeight, index);
                if (this.cellFlags[1][cell] == 1) {
                    // Any day with entries gets a marker at the bottom left. A reminder icon goes
                    // at the bottom right only when its stored id is above the id for 700.
                    GameCanvas.drawImageById(SuperClass.imageId(21, 0, 0), cellX, this.drawY + cellY + cellHeight - 8);
                    if (SuperClass.imageId(700, 0, 0) < this.cellFlags[3][cell]) {
                        GameCanvas.drawImageById(this.cellFlags[3][cell], cellX + cellWidth - SuperClass.imageWidth(this.cellFlags[3][cell]) - scale,
                                this.drawY + cellY + cellHeight - SuperClass.imageHeight(this.cellFlags[3][cell]) - 1 - scale);
                    }
                }
                font.drawText(SuperClass.number(day & 255), cellX + scale, this.drawY + cellY + 1 + scale + y);
                // Cleared so later incremental paints skip this cell until something flags it
                // again.
                this.cellFlags[0][cell] = 0;
            }
            cellX += cellWidth + 1;
            day = SuperClass.addDays(day, 1);
        }
        // Zero means the cell was not drawn in this pass, since drawn rows sit at offset 67 or
        // more. Outlines come after all fills so no neighbouring fill covers them.
        if (selectedY != 0) {
            SuperClass.graphics.setColor(7379457);
            SuperClass.graphics.drawRect(selectedX - 1, this.drawY + selectedY - 1, cellWidth + 1, cellHeight + 1);
        }
        if (markedY != 0) {
            SuperClass.graphics.setColor(16742916);
            SuperClass.graphics.drawRect(markedX - 1, this.drawY + markedY - 1, cellWidth + 1, cellHeight + 1);
            SuperClass.graphics.drawRect(markedX, this.drawY + markedY, cellWidth - 1, cellHeight - 1);
        }
    }

    private static void fillCell(int x, int y, int w, int h, int colorIndex) {
        SuperClass.graphics.setColor(CELL_COLORS[colorIndex]);
        SuperClass.graphics.fillRect(x, y, w, h);
    }

    private void markDay(int day) {
        markCell(day);
        this.marked = day;
    }

    // dates are packed as (year << 16) | (month << 8) | day
    public final void selectDay(int date) {
        // A visible date only needs the old selection, the new one and the marked day repainted. A
        // date in the grid but off screen scrolls the view with a full redraw, and a date outside
        // the grid rebuilds it.
        if (this.firstDay <= date && date <= this.lastDay) {
            if (this.viewStart <= date && date < SuperClass.addDays(this.viewStart, this.visibleSpan)) {
                markCell(this.selected);
                markCell(date);
                markCell(this.marked);
            } else {
                int newStart;
                if (this.viewStart > date) {
                    int delta = SuperClass.daysBetween(this.viewStart, date);
                    // Scrolls back in whole weeks just far enough, e.g. 3 days before viewStart
                    // moves 7 days and 8 days before moves 14.
                    newStart = SuperClass.addDays(this.viewStart, -((((delta - 1) / 7) * 7) + 7));
                } else {
                    int delta2 = SuperClass.daysBetween(date, SuperClass.addDays(this.viewStart, this.visibleSpan));
                    // delta2 is the number of days past the window's end. For example, 0 scrolls 7
                    // days and 7 scrolls 14.
                    newStart = SuperClass.addDays(this.viewStart, ((delta2 / 7) * 7) + 7);
                }
                this.viewStart = newStart;
                markDirty();
            }
        } else {
            setDate(date);
        }
        this.selected = date;
        this.bottomLabel = SuperClass.concat(SuperClass.getText(43), SuperClass.number(SuperClass.weekNumber(this.selected)));
        // Year from the top 16 bits, reduced modulo 1000.
        byte[] yearDigits = SuperClass.padDigits(((this.selected >> 16) & 65535) % 1000);
        this.topLabel = SuperClass.concat(SuperClass.monthName((this.selected >> 8) & 255), BitmapFont.SPACE, BitmapFont.APOSTROPHE, yearDigits);
        this.dirty = true;
    }

    private void setDate(int date) {
        SuperClass.paintLock.acquire();
        if (SuperClass.holidayYear != (date >> 16)) {
            SuperClass.generateHolidays(date);
        }
        clearCells();
        // date & -256 clears the day byte, so monthStart is the 1st of the month and monthMax its
        // last day.
        int monthStart = (date & -256) | 1;
        this.firstDay = SuperClass.addDays(monthStart, -SuperClass.dayOfWeek(monthStart));
        int monthMax = (date & -256) | SuperClass.daysInMonth((date >> 8) & 255, date >> 16);
        this.lastDay = SuperClass.addDays(monthMax, 6 - SuperClass.dayOfWeek(monthMax));
        this.viewStart = this.firstDay;
        int delta = SuperClass.daysBetween(date, this.viewStart);
        // Moves a date past the visible rows into view by whole weeks. For example, span 35 with
        // the date 37 days after firstDay shifts (37 - 35 + 7) / 7 * 7 = 7 days.
        if (delta >= this.visibleSpan) {
            this.viewStart = SuperClass.addDays(this.viewStart, (((delta - this.visibleSpan) + 7) / 7) * 7);
        }
        // When dayOfWeek returns 0 to 6, the day one week after firstDay lies inside the shown
        // month, so its month byte identifies that month.
        this.monthMask = SuperClass.addDays(this.firstDay, 7) & 65280;
        if (this.screenType == 34) {
            // Events, reminders and notes keep their date in slots 1, 3 and 2 respectively. Each
            // date found flags its cell as having entries and needing redraw.
            Vector events = schedule.events.findInRange(1, this.firstDay, this.lastDay);
            for (int i3 = 0; i3 < events.size(); i3++) {
                int cell = SuperClass.daysBetween(((SlotRecord) events.elementAt(i3)).getSlot(1), this.firstDay);
                this.cellFlags[0][cell] = 1;
                this.cellFlags[1][cell] = 1;
            }
            Vector reminders = schedule.reminders.findInRange(3, this.firstDay, this.lastDay);
            for (int i4 = 0; i4 < reminders.size(); i4++) {
                SlotRecord reminder = (SlotRecord) reminders.elementAt(i4);
                int slot = reminder.getSlot(3);
                int cell2 = SuperClass.daysBetween(slot, this.firstDay);
                this.cellFlags[0][cell2] = 1;
                this.cellFlags[1][cell2] = 1;
                int min = reminder.getSlot(4);
                this.cellFlags[3][cell2] = SuperClass.imageId(reminder.getSlot(2) + 700, 0, 0);
                // among entries of the same day, show the icon of the one with the lowest slot 4 value
                int j = i4 + 1;
                while (true) {
                    if (j >= reminders.size()) {
                        // Only adjacent reminders with the same date are grouped. i4 is set to the
                        // group's last entry so the outer increment resumes at the next date.
                        i4 = j - 1;
                        break;
                    }
                    SlotRecord next = (SlotRecord) reminders.elementAt(j);
                    if (slot != next.getSlot(3)) {
                        i4 = j - 1;
                        break;
                    }
                    if (min > next.getSlot(4)) {
                        min = next.getSlot(4);
                        this.cellFlags[3][cell2] = SuperClass.imageId(next.getSlot(2) + 700, 0, 0);
                    }
                    j++;
                }
            }
            Vector notes = schedule.notes.findInRange(2, this.firstDay, this.lastDay);
            for (int i5 = 0; i5 < notes.size(); i5++) {
                int cell3 = SuperClass.daysBetween(((SlotRecord) notes.elementAt(i5)).getSlot(2), this.firstDay);
                this.cellFlags[0][cell3] = 1;
                this.cellFlags[1][cell3] = 1;
            }
            // Only marked days inside this grid are highlighted.
            for (int i6 = 0; i6 < SuperClass.markedDays.length; i6++) {
                int markedDay = SuperClass.markedDays[i6];
                if (markedDay >= this.firstDay && markedDay <= this.lastDay) {
                    this.cellFlags[2][SuperClass.daysBetween(markedDay, this.firstDay)] = 1;
                }
            }
        }
        markDirty();
        SuperClass.paintLock.release();
    }

    public final void markDirty() {
        this.needsRedraw = true;
        for (int i = 0; i < 42; i++) {
            this.cellFlags[0][i] = 1;
        }
    }

    private void markCell(int date) {
        int cell = SuperClass.daysBetween(date, this.firstDay);
        // Dates outside the grid's 42 cells are ignored.
        if (cell >= 0 && cell < 42) {
            this.cellFlags[0][cell] = 1;
        }
    }

    private void clearCells() {
        // Redraw flags are cleared too; setDate calls markDirty afterwards to flag every cell
        // again.
        for (int row = 0; row < 4; row++) {
            for (int col = 0; col < 42; col++) {
                this.cellFlags[row][col] = 0;
            }
        }
    }
}
