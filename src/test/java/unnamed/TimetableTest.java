/*
 * Drives the timetable editors by key presses. NAME_ASCENDING keeps a fixed order in which each
 * test builds on the state left by the one before: a makes the timetable whose lessons b fills, c
 * edits lesson times, and d adds and removes subjects. boot finds the September 1 and December 31
 * of the current school year. The helpers open screens from the day view menu, walk the date
 * picker by day distance, choose subjects for week cells and type times digit by digit.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import Main.SuperClass;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// Timetables (1, 2, 3), the week editor 4, lesson times (32, 33) and subjects (6, 7, 98), driven by keys from the day view menu.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TimetableTest {
    /**
     * Ids of fixed subjects from the 18 created on first start; d also checks that MATH's name is
     * locked.
     */
    static final int BIO = 8, PHYS = 9, CHEM = 10, MATH = 12;
    static int SEP1, DEC31;

    @BeforeClass
    public static void boot() {
        startToMainMenu();
        // The school year starts in September, so a today before September counts from the
        // previous year: a today in March of year Y gives SEP1 and DEC31 in year Y - 1.
        int t = SuperClass.today, year = (t >> 16) - ((t >> 8 & 0xFF) < 9 ? 1 : 0);
        SEP1 = year << 16 | 9 << 8 | 1;
        DEC31 = year << 16 | 12 << 8 | 31;
    }

    // day view 8 from the main menu, its "Меню" (138) entry n: 0 timetables, 1 lesson times, 2 subjects
    static void dayMenu(int n) {
        menu(1);
        command(n);
    }

    // FIRE on a date field, arrows in the date picker 3 to the date, FIRE returns it to the field
    static void pickDate(int field, int date) {
        focusTo(field);
        keys(FIRE);
        assertEquals(3, g().screenId);
        MonthGrid m = (MonthGrid) g().screen;
        // Each key is chosen by the signed day distance d, with positive d taken as the target
        // lying ahead: a week or more moves DOWN, less moves RIGHT, mirrored backwards. With d =
        // 10 that is DOWN once, then RIGHT three times.
        while (m.selected != date) {
            int d = SuperClass.daysBetween(date, m.selected);
            keys(d >= 7 ? DOWN : d > 0 ? RIGHT : d <= -7 ? UP : LEFT);
        }
        keys(FIRE);
        assertEquals(2, g().screenId);
        assertEquals(date, g().screen.getItemValue(field));
    }

    static SlotRecord lesson(int n) {
        // Row n among the Monday rows (slot 2 = 0) of the first timetable.
        SlotRecord tt = SuperClass.schedule.timetables.get(0);
        return (SlotRecord) SuperClass.schedule.assignments.findMatching(1, tt.getSlot(0), 2, 0).elementAt(n);
    }

    // screen 4: FIRE on cell code (0-9 subject, 10-19 odd-week subject), pick the subject in 6
    static void choose(int code, int subject) {
        // Codes c and c + 10 share the widget c % 10, and RIGHT cycles its items until the one
        // with the wanted code is selected, e.g. code 11 focuses widget 1 and steps to its
        // odd-week item.
        focusTo(w -> w.code == code % 10);
        while (((OptionGroup) focus()).items[((OptionGroup) focus()).selected].code != code) keys(RIGHT);
        keys(FIRE);
        assertEquals(6, g().screenId);
        focusTo(subject);
        keys(FIRE);
        assertEquals(4, g().screenId);
    }

    static String name(SlotRecord p) { return BitmapFont.codesToString(p.getBytes(1)); }

    @Test
    public void a_timetableIsCreatedWithItsLessonsEditedAndDeleted() {
        dayMenu(0);
        assertEquals(1, g().screenId);
        focusTo(1);
        keys(FIRE);
        // A new timetable's start field 24 defaults to today.
        assertEquals(SuperClass.today, g().screen.getItemValue(24));
        pickDate(24, SEP1);
        pickDate(25, DEC31);
        keys(SOFT_LEFT);
        assertEquals(1, g().screenId);
        SlotRecord tt = SuperClass.schedule.timetables.get(0);
        assertEquals(SEP1, tt.getSlot(1));
        assertEquals(DEC31, tt.getSlot(2));
        // 7 days of 10 lessons give 70 assignment rows.
        assertEquals(70, SuperClass.schedule.assignments.findByField(1, tt.getSlot(0)).size());

        focusTo(w -> w instanceof OptionGroup);
        command(1); // Меню: Даты, end a day earlier
        focusTo(25);
        // LEFT moves end field 25 one day earlier, and SOFT_LEFT keeps the change.
        keys(LEFT, SOFT_LEFT);
        assertEquals(SuperClass.addDays(DEC31, -1), tt.getSlot(2));

        command(0); // Меню: Новое starts the day after the last timetable
        assertEquals(DEC31, g().screen.getItemValue(24));
        keys(SOFT_LEFT);
        assertEquals(2, SuperClass.schedule.timetables.size());
        int id = SuperClass.schedule.timetables.get(1).getSlot(0);
        // A timetable's widget carries its id in extra.
        focusTo(w -> w instanceof OptionGroup && w.extra == id);
        command(2); // Меню: Удалить
        assertEquals(1, SuperClass.schedule.timetables.size());
        assertEquals(0, SuperClass.schedule.assignments.findByField(1, id).size());
    }

    @Test
    public void b_weekLessonsGetSubjectsAlternateAndClear() {
        dayMenu(0);
        focusTo(w -> w instanceof OptionGroup);
        keys(FIRE);
        assertEquals(4, g().screenId);
        choose(0, MATH);
        choose(1, PHYS);
        choose(2, CHEM);
        choose(3, BIO);
        focusTo(1);
        command(1); // Урок: Чередование gives the row its odd-week cell
        assertEquals(1, lesson(1).getSlot(6));
        // With alternation on, the row's group holds three items, one more for the odd-week cell.
        assertEquals(3, ((OptionGroup) g().screen.findItem(1)).items.length);
        choose(11, BIO);
        focusTo(3);
        command(2); // Урок: Очистить
        assertEquals(MATH, lesson(0).getSlot(3));
        assertEquals(PHYS, lesson(1).getSlot(3));
        assertEquals(BIO, lesson(1).getSlot(4));
        assertEquals(CHEM, lesson(2).getSlot(3));
        assertEquals(-1, lesson(3).getSlot(3));
        // Tuesday's rows are empty, Monday's come back
        focusTo(0);
        // UP and RIGHT move to Tuesday, whose empty cell shows text 32; LEFT brings Monday back
        // with MATH's name.
        keys(UP, RIGHT);
        assertEquals(1, g().screen.menuState.selected);
        assertEquals(BitmapFont.codesToString(SuperClass.getText(32)),
                BitmapFont.codesToString(((OptionGroup) g().screen.findItem(0)).items[1].getData()));
        keys(LEFT);
        assertEquals(name(SuperClass.schedule.programs.getById(MATH)),
                BitmapFont.codesToString(((OptionGroup) g().screen.findItem(0)).items[1].getData()));
    }

    static void time(int field, String hhmm) {
        focusTo(field);
        // Each character is sent as its own key press, so "0830" enters 8:30, stored as 30600
        // seconds.
        for (char c : hhmm.toCharArray()) keys(c);
    }

    @Test
    public void c_lessonTimesKeepAMinuteFromTheirNeighbours() {
        dayMenu(1);
        assertEquals(32, g().screenId);
        keys(FIRE);
        time(78, "0830");
        time(79, "0915");
        keys(SOFT_LEFT);
        focusTo(1);
        keys(FIRE);
        time(78, "0900"); // before lesson 1 ends: clamped to 9:16
        // 9 * 3600 + 16 * 60 = 33360, one minute after lesson 1 ends at 9:15.
        assertEquals(9 * 3600 + 16 * 60, g().screen.getItemValue(78));
        keys(SOFT_LEFT); // end 0:00: refused with a message
        assertNotNull(g().popup);
        // FIRE dismisses the message so the times can be entered again.
        keys(FIRE);
        time(78, "0925");
        time(79, "1010");
        keys(SOFT_LEFT);
        assertEquals(32, g().screenId);
        // Slot 1 holds the start and slot 2 the end, in seconds of the day; 10:10 is 36600.
        assertEquals(8 * 3600 + 1800, SuperClass.schedule.timeSlots.get(0).getSlot(1));
        assertEquals(10 * 3600 + 600, SuperClass.schedule.timeSlots.get(1).getSlot(2));
        // an empty lesson left untouched stays empty; Очистить clears a set one
        focusTo(2);
        keys(FIRE, SOFT_LEFT);
        assertEquals(32, g().screenId);
        assertNull(g().popup);
        // -1 marks a lesson time that is not set.
        assertEquals(-1, SuperClass.schedule.timeSlots.get(2).getSlot(1));
        focusTo(1);
        keys(FIRE, SOFT_RIGHT);
        // SOFT_RIGHT on the lesson clears its times back to -1.
        assertEquals(-1, SuperClass.schedule.timeSlots.get(1).getSlot(1));
    }

    @Test
    public void d_subjectsAreAddedEditedAndDeletedWithTheirReferences() {
        dayMenu(2);
        assertEquals(6, g().screenId);
        focusTo(66);
        keys(FIRE);
        focusTo(73);
        keys(FIRE); // picture picker, second picture
        assertEquals(98, g().screenId);
        keys(RIGHT, FIRE);
        assertEquals(7, g().screenId);
        focusTo(68);
        type("Astronomy");
        focusTo(70);
        type("Ivanova");
        keys(SOFT_LEFT);
        // The new subject comes after the 18 fixed ones, with picture 1 from the single RIGHT in
        // the picker.
        SlotRecord p = SuperClass.schedule.programs.get(18);
        assertEquals("Astronomy", name(p));
        assertEquals(1, p.getSlot(4));
        // Text from field 70 lands in byte slot 2 of the subject.
        assertEquals("Ivanova", BitmapFont.codesToString(p.getBytes(2)));
        focusTo(p.getSlot(0));
        keys(FIRE);
        focusTo(68);
        type("Astro");
        keys(SOFT_LEFT);
        assertEquals("Astro", name(p));
        focusTo(MATH); // a built-in name stays locked
        keys(FIRE);
        // Field 68, the name, is disabled for a fixed subject.
        assertFalse(g().screen.findItem(68).enabled);
        keys(SOFT_LEFT);

        // a user subject on a lesson, with homework, a note and a link, deleted from the list's menu
        Stores s = SuperClass.schedule;
        // The subject and its references are added straight to the store; reopening the list makes
        // it appear there.
        int id = s.programs.add(new int[] {0, s.allocate(BitmapFont.stringToCodes("Latin")), 0, 0, 0, 0});
        lesson(4).setSlot(3, id);
        s.events.add(new int[] {0, SEP1, id, 0, 0, 0});
        int note = s.notes.add(new int[] {0, 0, SEP1, 0, id, 0});
        s.links.add(new int[] {0, id, 1});
        dayMenu(2);
        focusTo(id);
        command(2);
        assertEquals(6, g().screenId);
        assertNull(s.programs.getById(id));
        assertNull(g().screen.findItem(id));
        assertEquals(-1, lesson(4).getSlot(3));
        assertEquals(0, s.events.findByField(2, id).size() + s.links.findByField(1, id).size());
        assertEquals(-1, s.notes.getById(note).getSlot(4));
        // Deleting one subject leaves the one added earlier in this test.
        assertTrue(s.programs.getById(p.getSlot(0)) != null);
    }
}
