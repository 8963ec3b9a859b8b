package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import Main.SuperClass;

import org.junit.Test;

// The program starts to its main menu, the arrows move the focus, each icon opens its screen and Back returns.
public class StartTest {
    private static void idle() {
        Phone.waitFor(() -> SuperClass.keyQueue.isEmpty(), "keys");
        SuperClass.paintLock.acquire();
        SuperClass.paintLock.release();
    }

    @Test
    public void mainMenuOpensEachScreenAndBackReturns() {
        Phone.start("Main.Midlet");
        Phone.key(Phone.FIRE);
        Phone.waitFor(() -> GameCanvas.stage >= 3 && SuperClass.engine.screenId == 0, "the main menu");
        MenuScreen menu = (MenuScreen) SuperClass.engine.screen;
        assertEquals(1, menu.getSelectedIndex());
        Phone.keys(Phone.DOWN, Phone.RIGHT);
        idle();
        assertEquals(5, menu.getSelectedIndex());

        int[] opened = {23, 8, 34, 25, 5, 17, 28};
        for (int i = 0; i < opened.length; i++) {
            ((MenuScreen) SuperClass.engine.screen).onChange(i, true);
            Phone.key(Phone.FIRE);
            idle();
            assertEquals("icon " + i, opened[i], SuperClass.engine.screenId);
            Phone.key(Phone.SOFT_LEFT);
            idle();
            assertEquals(0, SuperClass.engine.screenId);
            assertEquals(i, SuperClass.engine.screen.getSelectedIndex());
        }

        boolean sound = SuperClass.toggleOn;
        ((MenuScreen) SuperClass.engine.screen).onChange(8, true);
        Phone.key(Phone.FIRE);
        idle();
        assertTrue(sound != SuperClass.toggleOn);
    }
}
