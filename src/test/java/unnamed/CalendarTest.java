/*
 * JUnit tests that drive the calendar, a day's tabs and the note and reminder screens through
 * simulated key presses from Phone. They check screen ids, shown texts and the records in
 * SuperClass.schedule. The app is booted once and the tests run in name order on the same state,
 * so later tests depend on what earlier ones stored: the event added in b is still counted after
 * the restart in d. Private MonthGrid fields are read and set through reflection to inspect cell
 * flags and force a short visible span.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static unnamed.Phone.*;

import Main.SuperClass;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// Calendar 34, a day's tabs 13-15, notes 20/22 and reminders 16-18, driven by keys.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CalendarTest {
    /**
     * T is today as the app sees it; DAY, two days later, is the date most tests work on.
     */
    static int T, DAY;

    @BeforeClass
    public static void boot() {
        startToMainMenu();
        T = SuperClass.today;
        DAY = SuperClass.addDays(T, 2);
        timetableWithSubject0First();
    }

    // calendar, arrows to the date, then FIRE: tab 13 of that day
    static void day(int date) {
        menu(2);
        while (grid().selected < date) keys(SuperClass.addDays(grid().selected, 7) <= date ? DOWN : RIGHT);
        keys(FIRE);
        assertEquals(13, g().screenId);
    }

    static MonthGrid grid() { return (MonthGrid) g().screen; }

    static int flag(int row, int date) throws Exception {
        Field f = MonthGrid.class.getDeclaredField("cellFlags"), d = MonthGrid.class.getDeclaredField("firstDay");
        f.setAccessible(true);
        d.setAccessible(true);
        // Flags are stored per row and indexed by the day's offset from the grid's firstDay.
        return ((int[][]) f.get(grid()))[row][SuperClass.daysBetween(date, d.getInt(grid()))];
    }

    @Test
    public void a_calendarMovesAcrossMonthsMarksHolidaysAndOpensADay() throws Exception {
        menu(2);
        assertEquals(34, g().screenId);
        assertEquals(T, grid().selected);
        keys(DOWN, DOWN, DOWN, DOWN, DOWN, RIGHT);
        // Five rows of seven days plus one day gives 36.
        assertEquals(SuperClass.addDays(T, 36), grid().selected);
        keys(UP, UP, UP, UP, UP, LEFT);
        assertEquals(T, grid().selected);
        // The bits of T above bit 16 are raised by one, so this date is numerically greater than T
        // and day() reaches it by moving forward.
        int jan8 = ((T >> 16) + 1) << 16 | 0x108;
        day(jan8);
        assertEquals(jan8, SuperClass.selectedDate);
        keys(SOFT_LEFT);
        assertEquals(34, g().screenId);
        assertEquals(jan8, grid().selected);
        assertEquals(1, flag(2, SuperClass.addDays(jan8, -7)));
        assertEquals(0, flag(2, SuperClass.addDays(jan8, 1)));
        // on a screen of three rows, UP from the top row's first cell scrolls one row up
        Field span = MonthGrid.class.getDeclaredField("visibleSpan"), start = MonthGrid.class.getDeclaredField("viewStart");
        span.setAccessible(true);
        start.setAccessible(true);
        // A span of 21 days makes the grid three rows high; selecting a day three rows on and then
        // one row on leaves the view starting one week after first.
        span.setInt(grid(), 21);
        int first = start.getInt(grid());
        grid().selectDay(SuperClass.addDays(first, 21));
        grid().selectDay(SuperClass.addDays(first, 7));
        assertEquals(SuperClass.addDays(first, 7), start.getInt(grid()));
        keys(UP);
        assertEquals(first, start.getInt(grid()));
    }

    @Test
    public void b_dayTabsShowEmptyMessagesAndAddEntries() {
        day(DAY);
        // Each empty tab shows its own text: 71, 72 and 73 for tabs 13, 14 and 15.
        assertArrayEquals(SuperClass.getText(71), g().screen.findItemSlot(0).getData());
        keys(SOFT_RIGHT);
        assertEquals(16, g().screenId);
        keys(SOFT_LEFT);
        tab(14);
        assertArrayEquals(SuperClass.getText(72), g().screen.findItemSlot(0).getData());
        tab(15);
        assertArrayEquals(SuperClass.getText(73), g().screen.findItemSlot(0).getData());
        keys(SOFT_RIGHT);
        assertEquals(21, g().screenId);
        focusTo(10005);
        keys(FIRE);
        assertEquals(10, g().screenId);
        focusTo(61);
        type("Ex 5");
        keys(SOFT_LEFT, SOFT_LEFT);
        assertEquals(15, g().screenId);
        // The new event is found by DAY in slot 1 and subject 0 in slot 2.
        SlotRecord e = (SlotRecord) SuperClass.schedule.events.findMatching(1, DAY, 2, 0).elementAt(0);
        assertArrayEquals(b("Ex 5"), e.getBytes(5));
        focusTo(10013);
        keys(FIRE);
        assertEquals(10, g().screenId);
        // Reopening the listed event passes its id as the screen's first state id.
        assertEquals(e.getSlot(0), g().screen.stateIds[0]);
    }

    @Test
    public void c_noteWithSubjectIsSavedListedAndDeleted() {
        day(DAY);
        tab(14);
        keys(SOFT_RIGHT);
        assertEquals(20, g().screenId);
        assertArrayEquals(b("Заметка 1"), g().screen.getItemBytes(40));
        focusTo(44);
        keys(RIGHT);
        focusTo(14);
        keys(FIRE);
        assertEquals(6, g().screenId);
        focusTo(0);
        keys(FIRE);
        assertEquals(20, g().screenId);
        assertEquals(0, g().screen.findItem(14).extra);
        focusTo(48);
        type("Read");
        keys(SOFT_LEFT);
        assertEquals(14, g().screenId);
        assertEquals(1, g().screen.menuState.selected);
        SlotRecord n = SuperClass.schedule.notes.get(0);
        // Slots 2 to 4 of the note hold the day, 1, and subject 0 as picked on screen 6.
        assertArrayEquals(new int[] {DAY, 1, 0}, new int[] {n.getSlot(2), n.getSlot(3), n.getSlot(4)});
        assertArrayEquals(b("Read"), n.getBytes(5));
        assertEquals(n.getSlot(0), g().screen.findItem(10013).extra);
        menu(4);
        focusTo(72);
        keys(FIRE);
        assertEquals(22, g().screenId);
        focusTo(10013);
        // FIRE and then SOFT_RIGHT on the note row removes the note, leaving the notes table
        // empty.
        keys(FIRE, SOFT_RIGHT);
        assertEquals(22, g().screenId);
        assertNull(g().screen.findItem(10013));
        assertEquals(0, SuperClass.schedule.notes.size());
    }

    @Test
    public void d_reminderWithIconAndTimeIsMarkedSortedAndKeptOverRestart() throws Exception {
        day(DAY);
        keys(SOFT_RIGHT);
        focusTo(51);
        keys(FIRE);
        assertEquals(18, g().screenId);
        ListMenu icons = (ListMenu) g().screen;
        keys(RIGHT, RIGHT);
        // data offered meanwhile and refused: the grid keeps its column
        SuperClass.onSmsEvent(0, new byte[0]);
        waitFor(() -> g().popup != null, "the offer");
        keys(RIGHT, FIRE);
        focusTo(w -> w == icons.items.elementAt(1));
        keys(FIRE);
        assertEquals(16, g().screenId);
        focusTo(12);
        // Typed as HHMM, 0745 becomes 7 * 3600 + 45 * 60 = 27900 seconds.
        keys('0', '7', '4', '5', SOFT_LEFT);
        assertEquals(13, g().screenId);
        SlotRecord r = SuperClass.schedule.reminders.get(0);
        assertArrayEquals(new int[] {7, DAY, 7 * 3600 + 45 * 60}, new int[] {r.getSlot(2), r.getSlot(3), r.getSlot(4)});
        keys(SOFT_LEFT);
        assertEquals(SuperClass.imageId(707, 0, 0), flag(3, DAY));
        menu(5);
        focusTo(1300);
        keys(FIRE);
        focusTo(12);
        keys(RIGHT, SOFT_LEFT);
        assertEquals(T, SuperClass.schedule.reminders.get(0).getSlot(3));
        // the first reminder, moved to the day before today, goes first under its date
        focusTo(w -> w.code == 10013 && w.extra == r.getSlot(0));
        keys(FIRE);
        focusTo(92);
        // r was made on DAY, which is T+2, so three one-day LEFT steps on the date field bring it
        // to T-1.
        keys(LEFT, LEFT, LEFT, SOFT_LEFT);
        assertEquals(17, g().screenId);
        assertArrayEquals(SuperClass.dayHeader(SuperClass.addDays(T, -1)), g().screen.findItemSlot(0).getData());
        restart();
        SlotRecord first = SuperClass.schedule.reminders.get(0);
        assertArrayEquals(new int[] {r.getSlot(0), 7, SuperClass.addDays(T, -1), 27900},
                new int[] {first.getSlot(0), first.getSlot(2), first.getSlot(3), first.getSlot(4)});
        // The event from test b is still there.
        assertEquals(1, SuperClass.schedule.events.size());
        keys(SOFT_LEFT, FIRE, FIRE);
        assertEquals(16, g().screenId);
        assertEquals(SuperClass.addDays(T, -1), g().screen.getItemValue(92));
        keys(SOFT_RIGHT);
        assertEquals(17, g().screenId);
        assertNull(SuperClass.schedule.reminders.getById(r.getSlot(0)));
    }
}
