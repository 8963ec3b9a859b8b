/*
 * JUnit tests that drive the day view, the lesson tabs, homework moving and subject links with
 * simulated keys. They check screen ids, shown rows and the records in SuperClass.schedule. boot()
 * adds one timetable from the Monday a week before this week to 60 days after today and fills
 * lessons 1 and 2 of every weekday, so this week is week 1, which is odd. Tests run in name order
 * on shared state: the homework, note and list link left by b and c are counted again after the
 * restart in d.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import Main.SuperClass;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// Day view 8, the lesson tabs 9-12 with pick mode, and homework from the main menu (23, 36, 21), driven by keys.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DayTest {
    static final int MATH = 0, PHYS = 1, CHEM = 2;
    static int T, MON;
    static SlotRecord tt;

    @BeforeClass
    public static void boot() {
        startToMainMenu();
        T = SuperClass.today;
        // dayOfWeek counts from Monday as 0, so MON is this week's Monday.
        MON = SuperClass.addDays(T, -SuperClass.dayOfWeek(T));
        // every day: lesson 1 MATH, lesson 2 PHYS on even weeks and CHEM on odd ones; lesson 1 at 8:30-9:15
        tt = SuperClass.schedule.timetables.getById(SuperClass.schedule.addTimetable(SuperClass.addDays(MON, -7), SuperClass.addDays(T, 60)));
        for (int d = 0; d < 7; d++) {
            // Pairs of slot and value: lesson 1 gets MATH in slot 3; lesson 2 gets PHYS in slot 3,
            // CHEM in slot 4 and 1 in slot 6, which makes Stores.listFor take slot 4 on odd weeks.
            int[][] s = {{3, MATH}, {3, PHYS}, {4, CHEM}, {6, 1}};
            for (int i = 0; i < 4; i++) lesson(d, i == 0 ? 0 : 1).setSlot(s[i][0], s[i][1]);
        }
        // Time slot 0 runs from 30600 to 33300 seconds, shown as 8:30-9:15.
        SuperClass.schedule.timeSlots.get(0).setSlot(1, 8 * 3600 + 1800);
        SuperClass.schedule.timeSlots.get(0).setSlot(2, 9 * 3600 + 900);
    }

    static SlotRecord lesson(int day, int n) {
        // Returns the n-th row of that weekday; addTimetable adds each day's lessons 0 to 9 in
        // order.
        return (SlotRecord) SuperClass.schedule.assignments.findMatching(1, tt.getSlot(0), 2, day).elementAt(n);
    }

    static String name(int subject) { return BitmapFont.codesToString(SuperClass.schedule.programs.getById(subject).getBytes(1)); }

    // main menu, day view of today, weekday tabs back to the date of this week
    static void dayView(int date) {
        menu(1);
        // One LEFT per weekday back from today, so the date must be in this week and not after
        // today.
        for (int i = SuperClass.dayOfWeek(T); i > SuperClass.dayOfWeek(date); i--) keys(LEFT);
        assertEquals(8, g().screenId);
        assertEquals(date, g().screen.stateIds[0]);
    }

    // the lesson row n of the day view, FIRE: tab 9, then to the tab of screen type
    static void openLesson(int n, int type) {
        focusTo(lesson(SuperClass.dayOfWeek(g().screen.stateIds[0]), n).getSlot(0));
        keys(FIRE);
        assertEquals(9, g().screenId);
        if (type != 9) tab(type);
    }

    static boolean mark(int n) throws Exception {
        Field f = TextItem.class.getDeclaredField("mark");
        f.setAccessible(true);
        // Reads the private mark set from the details flag of TextItem.setSlot, which draws a
        // small square on the lesson row.
        return f.getBoolean(g().screen.findItem(lesson(0, n).getSlot(0)));
    }

    static SlotRecord event(int date, int subject) {
        return (SlotRecord) SuperClass.schedule.events.findMatching(1, date, 2, subject).elementAt(0);
    }

    @Test
    public void a_dayViewShowsLessonsOfTheWeekParityAndTheNoTimetableMessage() {
        dayView(MON);
        assertEquals("1. 8:30-9:15 " + name(MATH), text(g().screen.findItem(lesson(0, 0).getSlot(0))));
        // MON is 7 days after the start MON-7, and 7 / 7 = 1 gives an odd week, so lesson 2 shows
        // CHEM from slot 4.
        assertEquals("2. " + name(CHEM), text(g().screen.findItem(lesson(0, 1).getSlot(0))));
        assertArrayEquals(SuperClass.concat(SuperClass.getText(166), SuperClass.number(SuperClass.weekNumber(MON))),
                g().screen.subtitle);
        tt.setSlot(1, MON); // the timetable moved a week on (screen 2): this week is even
        dayView(MON);
        assertEquals("2. " + name(PHYS), text(g().screen.findItem(lesson(0, 1).getSlot(0))));
        // A start after today leaves T outside the timetable, so the day shows text 81 and field
        // 89 leads to screen 2.
        tt.setSlot(1, SuperClass.addDays(T, 1));
        dayView(T);
        assertArrayEquals(SuperClass.getText(81), g().screen.findItemSlot(0).getData());
        focusTo(89);
        keys(FIRE);
        assertEquals(2, g().screenId);
        // Restores the original start for the tests that follow.
        tt.setSlot(1, SuperClass.addDays(MON, -7));
    }

    @Test
    public void b_lessonTabsKeepSubjectHomeworkNoteAndMoveHomeworkByPicking() throws Exception {
        dayView(MON);
        openLesson(0, 9);
        assertEquals(SuperClass.getText(83)[0], g().screen.getItemBytes(96)[0]);
        focusTo(98);
        type("Petrova");
        tab(10); // the tab change saves the subject
        assertEquals("Petrova", BitmapFont.codesToString(SuperClass.schedule.programs.getById(MATH).getBytes(2)));
        focusTo(61);
        type("Ex 1");
        keys(SOFT_LEFT);
        assertEquals(8, g().screenId);
        // Only lesson 1 got homework, so only its row is marked.
        assertTrue(mark(0));
        assertFalse(mark(1));
        openLesson(0, 10);
        focusTo(62);
        keys(RIGHT);
        focusTo(61);
        type("Ex 2");
        tab(11);
        SlotRecord e = event(MON, MATH);
        assertEquals(1, e.getSlot(3));
        assertEquals("Ex 2", BitmapFont.codesToString(e.getBytes(5)));
        assertEquals("Заметка 1", text(g().screen.findItem(113)));
        focusTo(118);
        type("Ruler");
        keys(SOFT_LEFT);
        openLesson(0, 11);
        assertEquals(SuperClass.schedule.notes.get(0).getSlot(0), g().screen.stateIds[0]);
        assertEquals("Ruler", text(g().screen.findItem(118)));
        tab(10);
        keys(SOFT_RIGHT);
        assertEquals(8, g().screenId);
        // SOFT_RIGHT on the homework tab deleted the event made there.
        assertEquals(0, SuperClass.schedule.events.size());

        // homework of lesson 2 moved to lesson 1 of the next day that can be picked
        openLesson(1, 10);
        focusTo(61);
        type("Move me");
        focusTo(54);
        keys(FIRE, RIGHT);
        // Moving homework sets pick mode 1; the day view shows text 92 until a lesson is picked
        // and text 93 after.
        assertEquals(1, SuperClass.pickMode);
        int day = g().screen.stateIds[0];
        assertArrayEquals(SuperClass.getText(92), g().screen.findItemSlot(0).getData());
        focusTo(lesson(SuperClass.dayOfWeek(day), 0).getSlot(0));
        keys(FIRE);
        assertArrayEquals(SuperClass.getText(93), g().screen.findItemSlot(0).getData());
        keys(SOFT_LEFT);
        assertEquals(8, g().screenId);
        assertEquals(MON, g().screen.stateIds[0]);
        assertEquals(1, SuperClass.schedule.events.size());
        // The moved homework is the only event, since the one from lesson 1 was deleted earlier.
        assertEquals("Move me", BitmapFont.codesToString(event(day, MATH).getBytes(5)));
    }

    @Test
    public void c_linksOfASubjectAreAddedOpenedAndDeleted() {
        dayView(MON);
        openLesson(0, 12);
        keys(SOFT_RIGHT);
        assertEquals(25, g().screenId);
        focusTo(9996);
        keys(FIRE);
        focusTo(10061);
        keys(FIRE); // the first handbook entry
        assertEquals(12, g().screenId);
        focusTo(1);
        keys(FIRE);
        focusTo(9991);
        keys(FIRE);
        focusTo(1);
        keys(FIRE, SOFT_LEFT); // a new list, saved
        focusTo(9995);
        keys(FIRE);
        assertEquals(12, g().screenId);
        SlotRecord entry = (SlotRecord) SuperClass.schedule.links.findMatching(1, MATH, 2, 0).elementAt(0);
        // A link target with bits above bit 24 set names a custom list by its index in the low 24
        // bits, here list 0; target 0 in the row above is the first handbook entry.
        SlotRecord list = (SlotRecord) SuperClass.schedule.links.findMatching(1, MATH, 2, 1 << 24).elementAt(0);
        focusTo(w -> w.code == 9993 && w.extra == entry.getSlot(0));
        assertArrayEquals(SuperClass.entryTitle(0, 0), focus().getData());
        keys(FIRE);
        assertEquals(27, g().screenId);
        keys(SOFT_LEFT);
        assertEquals("back on the links tab", 12, g().screenId);
        focusTo(w -> w.code == 9993 && w.extra == list.getSlot(0));
        keys(FIRE);
        assertEquals(29, g().screenId);
        assertEquals(0, SuperClass.editIndex);
        keys(SOFT_LEFT);
        focusTo(w -> w.code == 9993 && w.extra == list.getSlot(0));
        keys(SOFT_LEFT);
        assertEquals(12, g().screenId);
        assertEquals(1, SuperClass.schedule.links.size());
        // One link is left, and the list screen shows one row besides it.
        assertEquals(1, ((ListMenu) g().screen).items.size() - 1);
    }

    @Test
    public void d_homeworkFromTheMainMenuAndAllOfItKeptOverRestart() throws Exception {
        menu(0);
        assertEquals(23, g().screenId);
        focusTo(28);
        // One LEFT per weekday brings field 28 back to Monday.
        for (int i = 0; i < SuperClass.dayOfWeek(T); i++) keys(LEFT);
        focusTo(32);
        keys(FIRE);
        assertEquals(36, g().screenId);
        focusTo(127);
        type("Poem");
        keys(SOFT_RIGHT);
        assertEquals(21, g().screenId);
        focusTo(w -> w.code == 10005 && w.extra == CHEM);
        keys(FIRE);
        assertEquals(10, g().screenId);
        assertEquals("Poem", text(g().screen.findItem(61)));
        keys(SOFT_LEFT);
        assertEquals(21, g().screenId);
        assertEquals("Poem", BitmapFont.codesToString(event(MON, CHEM).getBytes(5)));

        restart();
        // Two events (the moved homework and Poem), one note and one list link come back after the
        // restart.
        assertArrayEquals(new int[] {2, 1, 1}, new int[] {SuperClass.schedule.events.size(), SuperClass.schedule.notes.size(),
                SuperClass.schedule.links.size()});
        dayView(MON);
        assertTrue(mark(0));
        // Lesson 2 now has homework too, so both rows are marked.
        assertTrue(mark(1));
        openLesson(0, 11);
        assertEquals("Ruler", text(g().screen.findItem(118)));
    }
}
