package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import Main.SuperClass;

import java.util.function.Predicate;

import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.Test;

// Service page 5 (main-menu icon 4), statistics 48 and the help pages 37-47, driven by keys.
public class ServiceTest {
    @BeforeClass
    public static void boot() {
        Phone.start("Main.Midlet");
        Phone.key(Phone.FIRE);
        Phone.waitFor(() -> GameCanvas.stage >= 3 && g().screenId == 0, "the main menu");
        // a timetable with subject 0 as the first lesson of every day
        int t = SuperClass.today;
        int tt = SuperClass.schedule.addTimetable(SuperClass.addDays(t, -7), SuperClass.addDays(t, 60));
        for (int d = 0; d < 7; d++) ((SlotRecord) SuperClass.schedule.assignments.findMatching(1, tt, 2, d).elementAt(0)).setSlot(3, 0);
    }

    static Game g() { return SuperClass.engine; }

    static void keys(int... k) {
        Phone.keys(k);
        Phone.waitFor(() -> SuperClass.keyQueue.isEmpty(), "keys");
        Phone.sleep(40);
        SuperClass.paintLock.acquire();
        SuperClass.paintLock.release();
    }

    static void menu(int icon) {
        while (g().screenId != 0) keys(Phone.SOFT_LEFT);
        int s = g().screen.getSelectedIndex();
        for (; s / 3 < icon / 3; s += 3) keys(Phone.DOWN);
        for (; s / 3 > icon / 3; s -= 3) keys(Phone.UP);
        for (; s % 3 < icon % 3; s++) keys(Phone.RIGHT);
        for (; s % 3 > icon % 3; s--) keys(Phone.LEFT);
        keys(Phone.FIRE);
    }

    static Widget focus() { return g().screen.getFocusItem(); }

    // DOWN until the item is focused
    static void focusTo(Predicate<Widget> p) {
        for (int i = 0; focus() == null || !p.test(focus()); i++) {
            assertTrue("no such item", i < 30);
            keys(Phone.DOWN);
        }
    }

    static String text(Widget w) { return BitmapFont.codesToString(w.getData()); }

    static String title() { return BitmapFont.codesToString(g().screen.textBox.rawText); }

    // the 8 figures of the statistics page, opened from the service page
    static int[] stats() {
        menu(4);
        focusTo(w -> w.code == 71);
        keys(Phone.FIRE);
        assertEquals(48, g().screenId);
        int[] v = new int[8];
        for (int i = 0; i < 8; i++) v[i] = Integer.parseInt(text(g().screen.findItemSlot(2 * i)));
        return v;
    }

    @Test
    public void serviceButtonsOpenTheirPages() {
        menu(4);
        assertEquals(5, g().screenId);
        assertEquals(4, ((ListMenu) g().screen).items.size());
        int[][] map = {{63, 24}, {71, 48}, {0, 37}, {72, 22}};
        String[] captions = {"Обмен данными", "Статистика", "Справка", "Все заметки"};
        for (int i = 0; i < map.length; i++) {
            int code = map[i][0];
            focusTo(w -> w.code == code);
            assertEquals(captions[i], text(focus()));
            keys(Phone.FIRE);
            assertEquals(map[i][1], g().screenId);
            keys(Phone.SOFT_LEFT);
            assertEquals(5, g().screenId);
        }
    }

    @Test
    public void statisticsCountNotesAndHomework() {
        int[] before = stats();
        assertTrue(title().startsWith("Статистика '" + (SuperClass.today >> 16)));
        String[] captions = {"Расписаний", "Предметов", "Уроков в неделю", "Домашних заданий",
                "Заданий выполнено", "Заметок", "Напоминаний", "Ссылок"};
        for (int i = 0; i < 8; i++) assertEquals(captions[i], text(g().screen.findItemSlot(2 * i + 1)));
        assertEquals(SuperClass.schedule.programs.size(), before[1]);
        assertEquals(7, before[2]);
        // a new note from all notes 22 (Back saves it)
        keys(Phone.SOFT_LEFT);
        focusTo(w -> w.code == 72);
        keys(Phone.FIRE, Phone.SOFT_RIGHT);
        assertEquals(20, g().screenId);
        keys(Phone.SOFT_LEFT);
        // homework for today's first lesson, marked done
        menu(1);
        focusTo(w -> w.extra == 47);
        keys(Phone.FIRE, Phone.UP, Phone.RIGHT);
        assertEquals(10, g().screenId);
        focusTo(w -> w.code == 61);
        keys(Phone.FIRE);
        Phone.waitFor(() -> Phone.current() instanceof TextBox, "the TextBox");
        Main.Midlet.instance.textBox.setString("p. 12");
        Phone.command(Main.Midlet.instance.okCommand);
        keys();
        focusTo(w -> w.code == 62);
        keys(Phone.RIGHT, Phone.SOFT_LEFT);
        int[] after = stats();
        assertEquals(before[3] + 1, after[3]);
        assertEquals(before[4] + 1, after[4]);
        assertEquals(before[5] + 1, after[5]);
    }

    @Test
    public void helpPagesOpenFromTheContentsAndScroll() {
        String[] titles = {"Расписание и уроки", "День и задания", "Календарь и напоминания", "Значки",
                "Картинки предметов", "Справочник", "Мои списки и формулы", "Обмен данными", "Клавиши", "О программе"};
        for (int i = 0; i < 10; i++) {
            menu(4);
            focusTo(w -> w.code == 0);
            keys(Phone.FIRE);
            assertEquals(37, g().screenId);
            int page = 38 + i;
            focusTo(w -> w.code == page);
            keys(Phone.FIRE);
            assertEquals(page, g().screenId);
            assertEquals(titles[i], title());
            assertTrue(text(g().screen.findItemSlot(0)).length() > 20);
        }
        // the pictures page scrolls down to its last picture and back to its top; FIRE on a picture stays
        menu(4);
        focusTo(w -> w.code == 0);
        keys(Phone.FIRE);
        focusTo(w -> w.code == 41);
        keys(Phone.FIRE);
        focusTo(w -> w.code == 134);
        assertTrue(g().screen.scrollOffset > 0);
        keys(Phone.FIRE);
        assertEquals(41, g().screenId);
        for (int i = 0; i < 30 && g().screen.scrollOffset > 0; i++) keys(Phone.UP);
        assertEquals(0, g().screen.scrollOffset);
    }
}
