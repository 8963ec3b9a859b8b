package unnamed;

import java.lang.reflect.Field;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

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

    public static void keys(int... keyCodes) {
        for (int k : keyCodes) key(k);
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
}
