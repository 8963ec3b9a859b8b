/*
 * Checks by key presses that the program starts on its main menu with icon 1 selected. Each of the
 * first seven icons opens its own screen, and Back restores both the menu and the selected icon.
 * Icon 8 toggles sound. A second, independent test runs eight threads against ThreadLock in 50
 * rounds to check that only one holds it at a time.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import Main.SuperClass;

import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

// The program starts to its main menu, the arrows move the focus, each icon opens its screen with its own focus
// and Back returns.
public class StartTest {
    @Test
    public void mainMenuOpensEachScreenAndBackReturns() {
        startToMainMenu();
        timetableWithSubject0First();
        MenuScreen menu = (MenuScreen) g().screen;
        assertEquals(1, menu.getSelectedIndex());
        // DOWN and then RIGHT take the selection from index 1 to index 5.
        keys(DOWN, RIGHT);
        assertEquals(5, menu.getSelectedIndex());

        int[] opened = {23, 8, 34, 25, 5, 17, 28};
        for (int i = 0; i < opened.length; i++) {
            ((MenuScreen) g().screen).selectItem(i, true);
            keys(FIRE);
            assertEquals("icon " + i, opened[i], g().screenId);
            if (i == 1) assertEquals("the day view's own first focus: lesson 1", 47, focus().extra);
            keys(SOFT_LEFT);
            assertEquals(0, g().screenId);
            // Back has to restore the icon that was opened, not reset the selection to the first
            // one.
            assertEquals(i, g().screen.getSelectedIndex());
        }

        // The flag is read first, so the check holds whichever way the toggle goes.
        boolean sound = SuperClass.soundOn;
        ((MenuScreen) g().screen).selectItem(8, true);
        keys(FIRE);
        assertTrue(sound != SuperClass.soundOn);
    }

    // The lock that painting, keys and events share lets one thread in at a time, also when they come together
    @Test
    public void paintLockLetsOneThreadIn() throws Exception {
        final ThreadLock lock = new ThreadLock();
        final AtomicInteger inside = new AtomicInteger(), most = new AtomicInteger();
        for (int round = 0; round < 50; round++) {
            // The barrier releases all eight threads at the same moment, so they reach acquire
            // together in each round.
            final CyclicBarrier together = new CyclicBarrier(8);
            Thread[] threads = new Thread[8];
            for (int i = 0; i < threads.length; i++) {
                threads[i] = new Thread(() -> {
                    try {
                        together.await();
                    } catch (Exception e) {
                        // A thread whose barrier wait fails leaves without touching the lock.
                        return;
                    }
                    lock.acquire();
                    // Keeps the largest number of threads seen inside at once; any overlap pushes
                    // it above 1.
                    most.accumulateAndGet(inside.incrementAndGet(), Math::max);
                    // Yielding while holding the lock gives other threads a chance to slip in if
                    // exclusion did not hold.
                    Thread.yield();
                    inside.decrementAndGet();
                    lock.release();
                });
                // Daemon threads cannot keep the JVM alive if one stays blocked after a failure.
                threads[i].setDaemon(true);
                threads[i].start();
            }
            for (Thread t : threads) {
                // Waits at most two seconds per thread; a thread still alive is blocked in
                // acquire.
                t.join(2000);
                assertTrue("a thread waits for a lock nobody holds", !t.isAlive());
            }
            // most is never reset, so the check in each round covers every round so far.
            assertEquals(1, most.get());
        }
    }
}
