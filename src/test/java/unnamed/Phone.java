package unnamed;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

import Main.SuperClass;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Runs the real MIDlet inside this JVM on MicroEmulator's headless device (no X display) and drives it with keys.
 * One phone per JVM: the emulator and the program keep their state in static fields, so start() boots once and
 * later calls (from other test classes in the same Surefire fork) reuse the running MIDlet.
 */
public final class Phone {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    public static long timeoutMs = 10000;

    private static String started;
    private static volatile Throwable failure;
    private static Timer releaseTimer;

    private Phone() {}

    /** Boots MicroEmulator headless (240x320 resizable device, in-memory RMS) and launches the MIDlet class, once per JVM. */
    public static synchronized void start(final String midletClass) {
        if (started != null) {
            if (!started.equals(midletClass)) throw new IllegalStateException("the phone already runs " + started);
            check();
            return;
        }
        started = midletClass;
        System.setProperty("java.awt.headless", "true");
        Message.addListener((level, title, text, t) -> {
            if (level == Message.ERROR && failure == null) failure = new AssertionError(title + ": " + text, t);
        });
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((th, e) -> {
            if (failure == null) failure = new AssertionError("uncaught in thread " + th.getName(), e);
            if (previous != null) previous.uncaughtException(th, e); else e.printStackTrace();
        });
        // exactly what the emulator's headless launcher does: it adds "--rms memory" and runs constructor + startApp here.
        // --usesystemclassloader: the MIDlet's classes are the test's classes (same statics), not a private copy.
        Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "240", "320", midletClass});
        waitFor(() -> current() instanceof Canvas, "the MIDlet's canvas to become current");
        sync();
    }

    public static DisplayAccess display() {
        MIDletAccess ma = MIDletBridge.getMIDletAccess();
        return ma == null ? null : ma.getDisplayAccess();
    }

    public static Displayable current() {
        DisplayAccess da = display();
        return da == null ? null : da.getCurrent();
    }

    /** A copy of the emulator's screen as last painted: ARGB pixels, row by row, 240 per row (call after key()/sync()). */
    public static int[] screen() {
        return DeviceImpl.getEmulatorContext().getDisplayComponent().getDisplayImage().getData().clone();
    }

    /** Presses and releases a device key (through the emulator's input method), then waits until both events were handled. */
    public static void key(int keyCode) {
        J2SEButton button = button(keyCode);
        J2SEInputMethod im = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
        im.buttonPressed(button, '\0');
        im.buttonReleased(button, '\0');
        // this device has repeat events: the input method delivers keyReleased from its own timer 50 ms later
        final CountDownLatch released = new CountDownLatch(1);
        releaseTimer().schedule(new TimerTask() { public void run() { released.countDown(); } }, 51);
        await(released, "key release of " + keyCode);
        sync();
    }

    /** Fires a command of the current screen as its soft key would (the listener runs on the calling thread, like on the emulator). */
    public static void command(Command c) {
        display().commandAction(c, current());
        sync();
    }

    /** Waits until every event queued so far (keys, repaints, callSerially) has run on the MIDlet's event thread. */
    public static void sync() {
        final CountDownLatch done = new CountDownLatch(1);
        display().getDisplay().callSerially(done::countDown);
        await(done, "the event queue");
    }

    public static void waitFor(BooleanSupplier condition, String what) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            check();
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            sleep(10);
        }
    }

    public static void sleep(long ms) {
        try { Thread.sleep(ms); } catch (InterruptedException e) { throw new AssertionError(e); }
    }

    /** Rethrows an emulator error or an exception that escaped a MIDlet thread (for example from keyPressed or paint). */
    public static void check() {
        if (failure != null) throw new AssertionError("phone failed", failure);
    }

    private static void await(CountDownLatch latch, String what) {
        long end = System.currentTimeMillis() + timeoutMs;
        try {
            while (!latch.await(20, TimeUnit.MILLISECONDS)) {
                check();
                if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            }
        } catch (InterruptedException e) { throw new AssertionError(e); }
        check();
    }

    private static J2SEButton button(int keyCode) {
        Vector<?> buttons = DeviceFactory.getDevice().getButtons();
        for (Object b : buttons) {
            if (b instanceof J2SEButton && ((J2SEButton) b).getKeyCode() == keyCode) return (J2SEButton) b;
        }
        throw new IllegalArgumentException("the device has no key with code " + keyCode);
    }

    private static synchronized Timer releaseTimer() {
        if (releaseTimer == null) {
            try {
                Field f = J2SEInputMethod.class.getDeclaredField("keyReleasedDelayTimer");
                f.setAccessible(true);
                releaseTimer = (Timer) f.get(DeviceFactory.getDevice().getInputMethod());
            } catch (ReflectiveOperationException e) { throw new AssertionError(e); }
        }
        return releaseTimer;
    }

    // ---------------------------------------------------------------------------------------------------------
    // program helpers: what the tests of the program's screens share (the running MIDlet is Main.Midlet)

    /** Starts the program and leaves its splash for the main menu. */
    public static void startToMainMenu() {
        start("Main.Midlet");
        key(FIRE);
        waitFor(() -> GameCanvas.stage >= 3 && g().screenId == 0, "the main menu");
    }

    /** A timetable with subject 0 as the first lesson of every day. */
    public static void timetableWithSubject0First() {
        int t = SuperClass.today, tt = SuperClass.schedule.addTimetable(SuperClass.addDays(t, -7), SuperClass.addDays(t, 60));
        for (int d = 0; d < 7; d++) ((SlotRecord) SuperClass.schedule.assignments.findMatching(1, tt, 2, d).elementAt(0)).setSlot(3, 0);
    }

    /** A restart: the store read back from RMS. */
    public static void restart() {
        SuperClass.paintLock.acquire();
        SuperClass.schedule = new Stores();
        SuperClass.schedule.load();
        SuperClass.paintLock.release();
    }

    public static Game g() { return SuperClass.engine; }

    /** Waits until the program handled the keys queued so far and painted. */
    public static void idle() {
        waitFor(() -> SuperClass.keyQueue.isEmpty(), "keys");
        sleep(40);
        SuperClass.paintLock.acquire();
        SuperClass.paintLock.release();
    }

    /**
     * Presses each key and waits until the program handled it (none: just waits). A list moves its focus for UP/DOWN
     * on the next frame, and a release before that frame drops the move: such a press is repeated until the focus moved.
     */
    public static void keys(int... keyCodes) {
        if (keyCodes.length == 0) idle();
        for (int k : keyCodes) {
            for (int i = 0; i < 5; i++) {
                String before = focusState();
                key(k);
                idle();
                if (k != UP && k != DOWN || before.isEmpty() || !before.equals(focusState())) break;
            }
        }
    }

    // a list's focused item, whether its tab bar has the focus and its scroll; "" where UP/DOWN do not move a list's focus
    private static String focusState() {
        BaseScreen s = g().screen;
        Widget w = s.getFocusItem();
        if (!(s instanceof ListMenu) || g().popup != null || g().commandBar.visible || w != null && w.busy) return "";
        return System.identityHashCode(w) + " " + onTabs() + " " + s.scrollOffset;
    }

    /** Main menu (Back until there), icon 0-8, FIRE. */
    public static void menu(int icon) {
        for (int i = 0; g().screenId != 0; i++) {
            assertTrue("no way back to the main menu", i < 10);
            keys(SOFT_LEFT);
        }
        ((MenuScreen) g().screen).selectItem(icon, true);
        keys(FIRE);
    }

    /** Child n of the right soft key's menu. */
    public static void command(int n) {
        keys(SOFT_RIGHT);
        assertTrue(g().commandBar.visible);
        for (int i = 0; i < n; i++) keys(DOWN);
        keys(SOFT_LEFT);
    }

    public static Widget focus() { return g().screen.getFocusItem(); }

    public static void focusTo(int code) { focusTo(w -> w.code == code); }

    /** Arrows towards the first item that matches (DOWN where it is not known), turning at an end, until one is focused. */
    public static void focusTo(Predicate<Widget> p) {
        int dir = DOWN;
        if (g().screen instanceof ListMenu) {
            ListMenu l = (ListMenu) g().screen;
            for (int i = 0; i < l.items.size(); i++) {
                Widget w = (Widget) l.items.elementAt(i);
                if (w.enabled && p.test(w)) {
                    if (i < l.getSelectedIndex()) dir = UP;
                    break;
                }
            }
        }
        for (int i = 0; focus() == null || !p.test(focus()); i++) {
            assertTrue("no such item", i < 60);
            if (!step(dir)) dir = dir == DOWN ? UP : DOWN;
        }
    }

    /** UP or DOWN, then waits until the focus moved (or reached the tab bar); false where it did not move. */
    public static boolean step(int key) {
        Widget before = focus();
        keys(key);
        for (int t = 0; t < 300 && focus() == before && !onTabs(); t++) sleep(10);
        return focus() != before;
    }

    public static boolean onTabs() { return g().screen.menuState != null && g().screen.menuState.focused; }

    /** UP to the tab bar, then RIGHT to the tab of screen type. */
    public static void tab(int type) {
        while (!onTabs()) step(UP);
        while (g().screenId != type) keys(RIGHT);
    }

    /** FIRE on a text field, the text typed in the phone's TextBox, OK. */
    public static void type(String s) {
        keys(FIRE);
        waitFor(() -> current() instanceof TextBox, "the TextBox");
        Main.Midlet.instance.textBox.setString(s);
        command(Main.Midlet.instance.okCommand);
        waitFor(() -> !(current() instanceof TextBox), "the TextBox to close");
        keys();
    }

    public static String text(Widget w) { return BitmapFont.codesToString(w.getData()); }

    public static byte[] bytes(String s) { return BitmapFont.stringToCodes(s); }

    public static byte[] b(String s) { return bytes(s); }
}
