/*
 * Tests the handbook screens 25-27 and the custom-list screens 28-29 by pressing keys on the
 * running MIDlet. The tests run in name order on one MIDlet, so the second test starts from the
 * screen the first left, but menu() returns to the main menu first. The list test checks the
 * stored list in memory, after a reload from RMS, and after deleting a list that links point to.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import Controls.Memo;
import Main.SuperClass;

import java.util.Vector;
import java.util.function.Predicate;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// Handbook 25-27, my lists 28-29 and their links, driven by keys.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HandbookTest {
    @BeforeClass
    public static void boot() {
        startToMainMenu();
    }

    /**
     * Casts g().screen to ListMenu, so it fails on any other screen.
     */
    static Vector items() { return ((ListMenu) g().screen).items; }

    static void open(Predicate<Widget> p) {
        focusTo(p);
        keys(FIRE);
    }

    /**
     * Counts the current list's items that are instances of kind, subclasses included.
     */
    static int count(Class<?> kind) {
        int n = 0;
        for (Object w : items()) if (kind.isInstance(w)) n++;
        return n;
    }

    @Test
    public void a_handbookShowsTextFormulaPictureAndAWideTable() {
        menu(3);
        assertEquals(25, g().screenId);
        // The first entry (extra 0) of the code-9996 items opens screen 26.
        open(w -> w.code == 9996 && w.extra == 0);
        assertEquals(26, g().screenId);
        open(w -> w.extra == 0);
        assertEquals(27, g().screenId);
        // Requires at least one Memo, exactly one Button and exactly one Spinner.
        assertTrue(count(Memo.class) > 0 && count(Button.class) == 1 && count(Spinner.class) == 1);
        assertEquals(111, g().screen.rightCommand);
        keys(SOFT_LEFT);
        open(w -> w.extra == 1);
        assertEquals(1, count(GridView.class));
        open(w -> w instanceof GridView);
        // The focused table is wider than the 240-pixel screen, so the two RIGHT presses must
        // scroll the list.
        assertTrue(focus().width > 240);
        keys(RIGHT, RIGHT);
        assertTrue(((ListMenu) g().screen).scrollPosition > 0);
        keys(SOFT_LEFT);
        open(w -> w.extra == 2);
        assertEquals("a plain entry has no copy key", 0, g().screen.rightCommand);
    }

    @Test
    public void b_listIsMadeReorderedSavedReloadedAndDeletedWithItsLinks() {
        menu(6);
        open(w -> w.code == 1);
        assertEquals(29, g().screenId);
        // A new list is named "Список 1" by default; the second one becomes "Список 2".
        assertArrayEquals(b("Список 1"), g().screen.getItemBytes(9994));
        command(0);
        type("один");
        command(2);
        command(3);
        keys(SOFT_LEFT);
        assertEquals(28, g().screenId);
        // Leaving screen 29 stores the list as element 0: index 1 holds its name, index 2 the
        // Integer 900, index 3 the typed text.
        Vector list = (Vector) SuperClass.customLists.elementAt(0);
        assertEquals(4, list.size());
        assertEquals(900, ((Integer) list.elementAt(2)).intValue());
        assertArrayEquals(b("один"), (byte[]) list.elementAt(3));
        // Reading the store back from RMS shows that the same values were saved.
        SuperClass.schedule.load();
        list = (Vector) SuperClass.customLists.elementAt(0);
        assertArrayEquals(b("Список 1"), (byte[]) list.elementAt(1));
        assertEquals(900, ((Integer) list.elementAt(2)).intValue());
        assertArrayEquals(b("один"), (byte[]) list.elementAt(3));
        // a second, empty list; a link to each list
        open(w -> w.code == 1);
        assertArrayEquals(b("Список 2"), g().screen.getItemBytes(9994));
        keys(SOFT_LEFT);
        // Two links whose slot 2 is 1 << 24 plus the list index 0 or 1.
        SuperClass.schedule.links.add(new int[] {0, 5, 1 << 24});
        SuperClass.schedule.links.add(new int[] {0, 5, 1 << 24 | 1});
        focusTo(w -> w.code == 9995 && w.extra == 0);
        command(1);
        assertEquals(1, SuperClass.customLists.size());
        assertEquals(1, SuperClass.schedule.links.size());
        // Deleting list 0 leaves one list and one link, and that link's slot 2 is 1 << 24 with
        // index bits 0.
        assertEquals(1 << 24, SuperClass.schedule.links.get(0).getSlot(2));
    }
}
