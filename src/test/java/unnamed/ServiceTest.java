/*
 * Drives the program by key presses to check the service page, the statistics page and the help
 * pages. The class-level boot runs once, so every test shares the program's state and anything an
 * earlier test added. Each test therefore opens the service page itself through menu(4), either
 * directly or inside stats. The statistics test compares figures before and after its own changes,
 * so leftover rows from other tests do not matter.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import Main.SuperClass;

import org.junit.BeforeClass;
import org.junit.Test;

// Service page 5 (main-menu icon 4), statistics 48 and the help pages 37-47, driven by keys.
public class ServiceTest {
    /**
     * Runs once for the whole class, so the timetable built here and later additions carry over
     * between tests.
     */
    @BeforeClass
    public static void boot() {
        startToMainMenu();
        timetableWithSubject0First();
    }

    /**
     * Decodes the raw codes of the screen's text box into a String, so page titles can be compared
     * with literals.
     */
    static String title() { return BitmapFont.codesToString(g().screen.textBox.rawText); }

    // the 8 figures of the statistics page, opened from the service page
    static int[] stats() {
        menu(4);
        // Button code 71 on the service page is the one that opens screen 48.
        focusTo(w -> w.code == 71);
        keys(FIRE);
        assertEquals(48, g().screenId);
        int[] v = new int[8];
        // Slots alternate figure and caption: figure i sits in slot 2*i and its caption in 2*i+1,
        // so figure 3 is read from slot 6. parseInt fails the test if a slot holds anything but a
        // plain integer.
        for (int i = 0; i < 8; i++) v[i] = Integer.parseInt(text(g().screen.findItemSlot(2 * i)));
        return v;
    }

    @Test
    public void serviceButtonsOpenTheirPages() {
        menu(4);
        assertEquals(5, g().screenId);
        assertEquals(4, ((ListMenu) g().screen).items.size());
        // Each row pairs a button code with the screen it opens, e.g. 71 opens 48, and the
        // captions follow the same order.
        int[][] map = {{63, 24}, {71, 48}, {0, 37}, {72, 22}};
        String[] captions = {"Обмен данными", "Статистика", "Справка", "Все заметки"};
        for (int i = 0; i < map.length; i++) {
            int code = map[i][0];
            focusTo(w -> w.code == code);
            assertEquals(captions[i], text(focus()));
            keys(FIRE);
            assertEquals(map[i][1], g().screenId);
            // Returning to page 5 before the next button means each button is tried from the
            // service page itself.
            keys(SOFT_LEFT);
            assertEquals(5, g().screenId);
        }
    }

    @Test
    public void statisticsCountNotesAndHomework() {
        int[] before = stats();
        // The packed date keeps the year above bit 16, so shifting right by 16 leaves only the
        // year that follows the caption in the title.
        assertTrue(title().startsWith("Статистика '" + (SuperClass.today >> 16)));
        String[] captions = {"Расписаний", "Предметов", "Уроков в неделю", "Домашних заданий",
                "Заданий выполнено", "Заметок", "Напоминаний", "Ссылок"};
        for (int i = 0; i < 8; i++) assertEquals(captions[i], text(g().screen.findItemSlot(2 * i + 1)));
        assertEquals(SuperClass.schedule.programs.size(), before[1]);
        assertEquals(7, before[2]);
        // a new note from all notes 22 (Back saves it)
        keys(SOFT_LEFT);
        focusTo(w -> w.code == 72);
        // FIRE opens all notes (22), then SOFT_RIGHT reaches the note editor 20, which the next
        // SOFT_LEFT leaves.
        keys(FIRE, SOFT_RIGHT);
        assertEquals(20, g().screenId);
        keys(SOFT_LEFT);
        // homework for today's first lesson, marked done
        menu(1);
        focusTo(w -> w.extra == 47);
        // From the lesson with extra 47, these keys reach the homework editor, screen 10.
        keys(FIRE, UP, RIGHT);
        assertEquals(10, g().screenId);
        focusTo(w -> w.code == 61);
        type("p. 12");
        focusTo(w -> w.code == 62);
        // RIGHT on field 62 marks the homework done before SOFT_LEFT leaves the editor.
        keys(RIGHT, SOFT_LEFT);
        int[] after = stats();
        // One homework, one done mark and one note were added, so each of these three figures
        // grows by exactly one, whatever state earlier tests left behind.
        assertEquals(before[3] + 1, after[3]);
        assertEquals(before[4] + 1, after[4]);
        assertEquals(before[5] + 1, after[5]);
    }

    @Test
    public void helpPageOpensFromTheContentsAndPicturesScroll() {
        menu(4);
        focusTo(w -> w.code == 0);
        keys(FIRE);
        assertEquals(37, g().screenId);
        focusTo(w -> w.code == 38);
        keys(FIRE);
        assertEquals(38, g().screenId);
        assertEquals("Расписание и уроки", title());
        // The help text must be real content, so anything of 20 characters or fewer fails.
        assertTrue(text(g().screen.findItemSlot(0)).length() > 20);
        // the pictures page scrolls down to its last picture and back to its top; FIRE on a picture stays
        keys(SOFT_LEFT);
        focusTo(w -> w.code == 41);
        keys(FIRE);
        focusTo(w -> w.code == 134);
        // Moving the focus to the far widget 134 must scroll the page down.
        assertTrue(g().screen.scrollOffset > 0);
        keys(FIRE);
        assertEquals(41, g().screenId);
        // UP is pressed until the offset is 0, with a cap of 30 presses, so a page that never
        // returns to its top fails on the next assertion instead of looping forever.
        for (int i = 0; i < 30 && g().screen.scrollOffset > 0; i++) keys(UP);
        assertEquals(0, g().screen.scrollOffset);
    }
}
