/*
 * Exercises Stores directly, without screens: the rows made on first start, save and load through
 * an in-memory record store, export and import, timetables and week parity, the per-day lesson
 * list, and the cascades set off by removing a subject or a custom list. setUpRms installs the
 * in-memory manager once. setUp deletes the store and builds fresh globals and a fresh Stores
 * before each test, so no test sees another's rows. Most tests call load for the fixed rows, add
 * rows through the tables' add and allocate, and check results by id and slot.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.bytes;

import Main.SuperClass;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.util.MemoryRecordStoreManager;

public class StoresTest {
    /**
     * The Stores under test, also set as SuperClass.schedule, so code that reads the global sees
     * the same instance.
     */
    private Stores store;

    // RecordStore asks MIDletBridge's emulator for its manager: give it one that keeps stores in memory
    @BeforeClass
    public static void setUpRms() {
        final MemoryRecordStoreManager manager = new MemoryRecordStoreManager();
        // The proxy answers getRecordStoreManager with the shared manager and returns null for
        // every other method.
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(StoresTest.class.getClassLoader(),
                new Class[] {MicroEmulator.class}, new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        return method.getName().equals("getRecordStoreManager") ? manager : null;
                    }
                }));
        FormulaNode.fonts = new BitmapFont[9]; // formulas without their font resources
        // Gives SuperClass a 64-byte buffer before any Stores is used.
        SuperClass.buffer = new ByteBuffer(64);
    }

    @Before
    public void setUp() throws RecordStoreException {
        try {
            // The exception thrown when no store exists yet is ignored, so the first test starts
            // the same as the rest.
            RecordStore.deleteRecordStore(Stores.NAME);
        } catch (RecordStoreException e) {
        }
        SuperClass.customLists = new Vector();
        SuperClass.soundOn = false;
        SuperClass.schedule = store = new Stores();
    }

    /**
     * Packs a date as year << 16 | month << 8 | day, e.g. date(2024, 9, 2) = 132644864 + 2304 + 2
     * = 132647170. Because the year holds the highest bits, packed dates compare in calendar
     * order.
     */
    private static int date(int year, int month, int day) {
        return year << 16 | month << 8 | day;
    }

    /**
     * A custom list starts with its Integer id and its name bytes; callers append any further
     * entries.
     */
    private static Vector list(int id, String name) {
        Vector list = new Vector();
        list.addElement(new Integer(id));
        list.addElement(bytes(name));
        return list;
    }

    @Test
    public void firstStartMakesTheFixedRows() {
        // Loading an empty store creates the fixed rows: 10 time slots holding their index and -1
        // for start and end, and 18 programs named by texts 195 to 212, with picture i % 9, so
        // program 10 has picture 1.
        store.load();

        assertEquals(10, store.timeSlots.size());
        for (int i = 0; i < 10; i++) {
            assertArrayEquals(new int[] {i, -1, -1}, store.timeSlots.get(i).slots);
        }
        assertEquals(18, store.programs.size());
        for (int i = 0; i < 18; i++) {
            SlotRecord program = store.programs.get(i);
            assertEquals(i, program.getSlot(0));
            assertArrayEquals(SuperClass.getText(195 + i), program.getBytes(1));
            assertTrue(program.getBytes(1).length > 0);
            assertEquals(0, program.getBytes(2).length + program.getBytes(3).length + program.getBytes(5).length);
            assertEquals(i % 9, program.getSlot(4));
        }
        // Ids 0 to 17 are used, so the next free id is 18.
        assertEquals(18, store.programs.nextId);
        assertEquals(0, store.reminders.size() + store.timetables.size() + store.assignments.size());
    }

    @Test
    public void savedRowsOfEveryTableComeBack() throws Exception {
        store.load();
        // add returns the new row's id; allocate stores the bytes and returns the handle placed in
        // the row's byte slots.
        int removed = store.programs.add(new int[] {0, store.allocate(bytes("Chess")), 0, 0, 1, 0});
        int program = store.programs.add(new int[] {0, store.allocate(bytes("Latin")), store.allocate(bytes("Room 5")),
                store.allocate(bytes("Mr Smith")), 4, store.allocate(bytes("Book"))});
        // Removing the first new subject leaves a gap in the ids, so nextId (program + 1) must
        // come back from the saved data rather than from a count of rows.
        store.removeSubject(removed);
        int timetable = store.addTimetable(date(2024, 9, 2), date(2024, 12, 28));
        // The store had no assignments before addTimetable, so row 5 belongs to this timetable;
        // slot 3 gets the subject and slot 6 gets 1.
        store.assignments.get(5).setSlot(3, program);
        store.assignments.get(5).setSlot(6, 1);
        store.events.add(new int[] {0, date(2024, 9, 3), program, 1, 2, store.allocate(bytes("Page 12"))});
        store.notes.add(new int[] {0, store.allocate(bytes("Note 1")), date(2024, 9, 5), 1, program, 0});
        store.links.add(new int[] {0, program, 1 << 24});
        store.timeSlots.get(0).setSlot(1, 8 * 3600);
        store.timeSlots.get(0).setSlot(2, 8 * 3600 + 45 * 60);
        // Out of order and with a duplicate, so the ordering by slot 3 after load is visible. The
        // reminders get ids 0 to 3 in add order, matching the i in their "Text i".
        int[] reminderDates = {date(2024, 10, 1), date(2024, 9, 1), date(2025, 1, 1), date(2024, 9, 1)};
        for (int i = 0; i < reminderDates.length; i++) {
            store.reminders.add(new int[] {0, store.allocate(bytes("R" + i)), i, reminderDates[i], 3600 * i, 1, 2, 3, 4,
                    store.allocate(bytes("Text " + i))});
        }
        FormulaNode formula = FormulaNode.spacedSequence();
        formula.appendIfSequence(FormulaNode.glyphNode(1, 7));
        Vector custom = list(9, "Verbs");
        custom.addElement(bytes("amo, amas"));
        custom.addElement(formula);
        custom.addElement(new Integer(3));
        SuperClass.customLists.addElement(list(4, "Empty"));
        SuperClass.customLists.addElement(custom);
        SuperClass.soundOn = true;

        // Each table's rows are serialized before saving, so the reloaded rows can be compared
        // byte for byte.
        SpriteList[] before = tables(store);
        Vector[] rows = new Vector[before.length];
        for (int t = 0; t < before.length; t++) {
            rows[t] = new Vector();
            for (int i = 0; i < before[t].size(); i++) {
                rows[t].addElement(before[t].get(i).serialize());
            }
        }
        byte[] formulaBytes = formula.serialize();
        store.save();

        // every record carries the magic that Midlet.matches accepts: one per row, one for settings and lists
        RecordStore rms = RecordStore.openRecordStore(Stores.NAME, false);
        RecordEnumeration records = rms.enumerateRecords(null, null, false);
        int total = 0;
        for (int t = 0; t < rows.length; t++) {
            total += rows[t].size();
        }
        // One record per row in every table plus exactly one more for settings and lists.
        assertEquals(total + 1, records.numRecords());
        int lists = 0;
        while (records.hasNextElement()) {
            byte[] record = records.nextRecord();
            assertEquals(Stores.MAGIC, SuperClass.readInt(record, 0));
            // Byte 4, right after the 4-byte magic, is compared with Stores.LISTS; exactly one
            // record may carry it.
            lists += record[4] == Stores.LISTS ? 1 : 0;
        }
        assertEquals(1, lists);
        rms.closeRecordStore();

        // Fresh globals mean that sound and lists can only come back through load.
        SuperClass.customLists = new Vector();
        SuperClass.soundOn = false;
        SuperClass.schedule = store = new Stores();
        store.load();

        assertRows(before, rows, store);
        assertEquals(program + 1, store.programs.nextId);
        assertNull(store.programs.getById(removed));
        SlotRecord latin = store.programs.getById(program);
        assertArrayEquals(bytes("Latin"), latin.getBytes(1));
        // findMatching(1, timetable, 2, 0) takes this timetable's rows whose slot 2 is 0; element
        // 5 is the row whose slot 3 was set before saving.
        assertEquals(program, ((SlotRecord) store.assignments.findMatching(1, timetable, 2, 0).elementAt(5)).getSlot(3));
        // After load the reminders come out ordered by slot 3; the two 2024-09-01 rows tie, and
        // each still finds its own text through its id.
        int[] sorted = {date(2024, 9, 1), date(2024, 9, 1), date(2024, 10, 1), date(2025, 1, 1)};
        for (int i = 0; i < sorted.length; i++) {
            SlotRecord reminder = store.reminders.get(i);
            assertEquals(sorted[i], reminder.getSlot(3));
            assertArrayEquals(bytes("Text " + reminder.getSlot(0)), reminder.getBytes(9));
        }
        // Sorting does not change ids, so the next free id stays 4.
        assertEquals(4, store.reminders.nextId);

        assertTrue(SuperClass.soundOn);
        assertEquals(2, SuperClass.customLists.size());
        // The list added as "Empty" carries only its id and name.
        assertEquals(2, ((Vector) SuperClass.customLists.elementAt(0)).size());
        Vector back = (Vector) SuperClass.customLists.elementAt(1);
        assertEquals(new Integer(9), back.elementAt(0));
        assertArrayEquals(bytes("Verbs"), (byte[]) back.elementAt(1));
        assertArrayEquals(bytes("amo, amas"), (byte[]) back.elementAt(2));
        assertArrayEquals(formulaBytes, ((FormulaNode) back.elementAt(3)).serialize());
        assertEquals(new Integer(3), back.elementAt(4));

        // the same rows travel through export / importData
        byte[] data = store.export();
        SuperClass.customLists = new Vector();
        SuperClass.schedule = store = new Stores();
        // Import starts from a fresh Stores and an empty list of custom lists, so every row and
        // both lists must come from the exported bytes.
        store.importData(data);
        assertRows(before, rows, store);
        assertEquals(2, SuperClass.customLists.size());

        // a save that fails (a formula past the serialize buffer) keeps the last saved data
        store.save();
        FormulaNode longFormula = FormulaNode.spacedSequence();
        // Forty glyphs make the formula too long for the serialize buffer. The event added next is
        // a change that the failed save must not keep.
        for (int i = 0; i < 40; i++) longFormula.appendIfSequence(FormulaNode.glyphNode(1, 7));
        ((Vector) SuperClass.customLists.elementAt(0)).addElement(longFormula);
        store.events.add(new int[] {0, date(2024, 9, 4), program, 0, 0, 0});
        assertFalse(store.save());
        SuperClass.customLists = new Vector();
        SuperClass.schedule = store = new Stores();
        store.load();
        // The reload must match the last good save: no new event, and list 0 back to two elements.
        assertRows(before, rows, store);
        assertEquals(2, ((Vector) SuperClass.customLists.elementAt(0)).size());
    }

    // Same rows (all slots and bytes) by id, same nextId; tables without a sort key keep their order
    private static void assertRows(SpriteList[] before, Vector[] rows, Stores s) {
        SpriteList[] after = tables(s);
        for (int t = 0; t < after.length; t++) {
            assertEquals(rows[t].size(), after[t].size());
            assertEquals(before[t].nextId, after[t].nextId);
            for (int i = 0; i < rows[t].size(); i++) {
                byte[] row = (byte[]) rows[t].elementAt(i);
                // The row's id is the int at offset 1 of its serialized bytes, so rows are matched
                // by id even when load reorders them.
                int id = SuperClass.readInt(row, 1);
                assertArrayEquals(row, after[t].getById(id).serialize());
                // Only tables whose activeIndex is -1 must also keep each row in its old position.
                if (after[t].activeIndex == -1) {
                    assertEquals(id, after[t].get(i).getSlot(0));
                }
            }
        }
    }

    private static SpriteList[] tables(Stores s) {
        // The order of tables here fixes the index t used by before, rows and after.
        return new SpriteList[] {s.programs, s.timetables, s.assignments, s.events, s.notes, s.links, s.timeSlots,
                s.reminders};
    }

    // Timetable from Wednesday 2024-09-04: week 0 starts on Monday 2024-09-02
    private int timetableWithLessons() {
        // A second timetable from 2025-01-09 leaves 2024-12-30 to 2025-01-08 covered by none. Slot
        // 3 holds a lesson's subject, slot 4 its odd-week subject and slot 6 whether the row
        // alternates.
        int tt = store.addTimetable(date(2024, 9, 4), date(2024, 12, 29));
        store.addTimetable(date(2025, 1, 9), date(2025, 5, 31));
        Vector monday = store.assignments.findMatching(1, tt, 2, 0);
        ((SlotRecord) monday.elementAt(0)).setSlot(3, 3);
        Vector tuesday = store.assignments.findMatching(1, tt, 2, 1);
        // Tuesday row 0 alternates between subjects 3 and 5; rows 1 and 2 always have subjects 3
        // and 4.
        int[][] lessons = {{3, 5, 1}, {3, -1, 0}, {4, -1, 0}};
        for (int i = 0; i < lessons.length; i++) {
            SlotRecord lesson = (SlotRecord) tuesday.elementAt(i);
            lesson.setSlot(3, lessons[i][0]);
            lesson.setSlot(4, lessons[i][1]);
            lesson.setSlot(6, lessons[i][2]);
        }
        // an odd-week subject on a row that does not alternate is no lesson
        ((SlotRecord) store.assignments.findMatching(1, tt, 2, 3).elementAt(0)).setSlot(4, 6);
        return tt;
    }

    @Test
    public void timetablesAndWeeks() {
        store.load();
        int tt = timetableWithLessons();

        Vector tuesday = store.assignments.findMatching(1, tt, 2, 1);
        // Each weekday has 10 rows, numbered 0 to 9 in slot 5.
        assertEquals(10, tuesday.size());
        for (int i = 0; i < 10; i++) {
            assertEquals(i, ((SlotRecord) tuesday.elementAt(i)).getSlot(5));
        }
        // Both the start and the end day belong to the timetable; a date in the gap finds none.
        assertEquals(tt, store.findTimetable(date(2024, 9, 4)).getSlot(0));
        assertEquals(tt, store.findTimetable(date(2024, 12, 29)).getSlot(0));
        assertNull(store.findTimetable(date(2025, 1, 5)));
        assertEquals(date(2025, 1, 9), store.findTimetable(date(2025, 1, 9)).getSlot(1));

        // With week 0 starting on Monday 2024-09-02, Sunday 2024-09-08 is still week 0 and even.
        // Monday 2024-09-09 starts the odd week 1, which runs through Sunday 2024-09-15, and
        // 2024-09-16 starts the even week 2.
        assertTrue(store.isEvenWeek(date(2024, 9, 8)));
        assertFalse(store.isEvenWeek(date(2024, 9, 9)));
        assertFalse(store.isEvenWeek(date(2024, 9, 15)));
        assertTrue(store.isEvenWeek(date(2024, 9, 16)));
        assertTrue(store.isEvenWeek(date(2025, 1, 5)));

        // Subject 3 is taught on Monday and Tuesday, subject 5 only on Tuesday through the
        // alternating row, and subject 6 on no day, since its row does not alternate.
        assertArrayEquals(new int[] {1, 1, 0, 0, 0, 0, 0}, store.weekdays(tt, 3));
        assertArrayEquals(new int[] {0, 1, 0, 0, 0, 0, 0}, store.weekdays(tt, 5));
        assertArrayEquals(new int[7], store.weekdays(tt, 6));

        // Removing the timetable takes its 70 rows with it and leaves the other timetable's 70.
        store.removeTimetable(tt);
        assertNull(store.timetables.getById(tt));
        assertEquals(70, store.assignments.size());
    }

    @Test
    public void listForTakesTheWeekParity() {
        store.load();
        timetableWithLessons();

        // 2024-09-17 is a Tuesday in even week 2, and 2024-09-10 a Tuesday in odd week 1, where
        // the alternating row gives subject 5 in front.
        assertIds(new int[] {3, 4}, store.listFor(date(2024, 9, 17)));
        assertEquals(0, SuperClass.loadState);
        assertIds(new int[] {5, 3, 4}, store.listFor(date(2024, 9, 10)));
        // A Sunday inside the timetable gives an empty Vector and leaves loadState at 0. A date
        // outside every timetable gives null and sets loadState to 1.
        assertEquals(0, store.listFor(date(2024, 9, 8)).size());
        assertEquals(0, SuperClass.loadState);
        assertNull(store.listFor(date(2025, 1, 5)));
        assertEquals(1, SuperClass.loadState);
    }

    private static void assertIds(int[] expected, Vector rows) {
        int[] ids = new int[rows.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = ((SlotRecord) rows.elementAt(i)).getSlot(0);
        }
        assertArrayEquals(expected, ids);
    }

    @Test
    public void removingASubjectCascades() {
        store.load();
        int name = store.allocate(bytes("Latin"));
        int subject = store.programs.add(new int[] {0, name, 0, 0, 0, 0});
        int tt = store.addTimetable(date(2024, 9, 2), date(2024, 12, 28));
        SlotRecord lesson = store.assignments.get(3);
        // This lesson uses the subject in both its normal and odd-week slots. The next row's
        // subject 2, an event and a link to subject 2 are controls that must survive.
        lesson.setSlot(3, subject);
        lesson.setSlot(4, subject);
        store.assignments.get(4).setSlot(3, 2);
        int homework = store.allocate(bytes("Page 12"));
        store.events.add(new int[] {0, date(2024, 9, 3), subject, 0, 0, homework});
        store.events.add(new int[] {0, date(2024, 9, 3), 2, 0, 0, 0});
        store.links.add(new int[] {0, subject, 1 << 24});
        store.links.add(new int[] {0, 2, 1 << 24});
        store.notes.add(new int[] {0, 0, date(2024, 9, 3), 0, subject, 0});

        store.removeSubject(subject);

        assertNull(store.programs.getById(subject));
        assertEquals(-1, lesson.getSlot(3));
        assertEquals(-1, lesson.getSlot(4));
        assertEquals(2, store.assignments.get(4).getSlot(3));
        assertEquals(1, store.events.size());
        assertEquals(2, store.events.get(0).getSlot(2));
        assertEquals(1, store.links.size());
        assertEquals(-1, store.notes.get(0).getSlot(4));
        // Reading the handles of the subject's name and of its homework text gives
        // BitmapFont.EMPTY once the subject is removed.
        assertSame(BitmapFont.EMPTY, store.read(name));
        assertSame(BitmapFont.EMPTY, store.read(homework));
        // Lessons are cleared, not deleted, so the timetable keeps all 70 rows.
        assertEquals(70, store.assignments.findByField(1, tt).size());
    }

    @Test
    public void removingAListRenumbersTheLinks() {
        for (int i = 0; i < 3; i++) {
            SuperClass.customLists.addElement(list(i, "List " + i));
        }
        // entry is 3 | 5 << 8 = 1283, a target without bit 24, and it must stay untouched.
        int entry = 3 | 5 << 8;
        int[] targets = {1 << 24, 1 << 24 | 1, 1 << 24 | 2, entry};
        for (int i = 0; i < targets.length; i++) {
            store.links.add(new int[] {0, 2, targets[i]});
        }

        // After removing list 1, links whose target is 1 << 24 | 1 are deleted, and 1 << 24 | 2 is
        // renumbered to 1 << 24 | 1, following the shifted list index; targets for list 0 and
        // entry stay as they were.
        store.removeList(1);

        assertEquals(2, SuperClass.customLists.size());
        assertArrayEquals(bytes("List 2"), (byte[]) ((Vector) SuperClass.customLists.elementAt(1)).elementAt(1));
        assertNull(store.links.getById(1));
        assertEquals(1 << 24, store.links.getById(0).getSlot(2));
        assertEquals(1 << 24 | 1, store.links.getById(2).getSlot(2));
        assertEquals(entry, store.links.getById(3).getSlot(2));
    }
}
