/*
 * Reentrant lock that waiting threads poll for instead of blocking on. It has a pause mode: after
 * suspend, acquire and release only count calls in pauseCount, and resumeAndWait waits until each
 * acquire made during the pause is released.
 */
package unnamed;

public final class ThreadLock {
    public volatile Thread owner = null;
    public int holdCount = 0;
    public int pauseCount = 0;
    public boolean waiting = false;

    public final void suspend() {
        pauseCount = 1;
    }

    /**
     * Drops suspend's count, then sleeps until the paused acquires are matched: suspend gives 1,
     * two acquires make 3, this makes 2, and two releases reach 0.
     */
    public final void resumeAndWait() {
        pauseCount--;
        waiting = true;
        while (pauseCount != 0) {
            try {
                Thread.sleep(5L);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }
        waiting = false;
    }

    /**
     * The owning thread skips take and only bumps holdCount. Other threads retry every 10 ms, and
     * if a pause starts meanwhile they count into it instead.
     */
    public final void acquire() {
        if (!waiting && pauseCount > 0) {
            pauseCount++;
            return;
        }
        if (owner != Thread.currentThread()) {
            while (!take()) {
                if (!waiting && pauseCount > 0) {
                    pauseCount++;
                    return;
                }
                try {
                    Thread.sleep(10L);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            }
        }
        holdCount++;
    }

    // the free lock goes to the calling thread: the test and the taking are one step
    private synchronized boolean take() {
        if (owner != null) {
            return false;
        }
        owner = Thread.currentThread();
        return true;
    }

    public final void release() {
        if (pauseCount > 0) {
            pauseCount--;
            return;
        }
        // Only the owner's calls count, and the lock frees when holdCount reaches zero.
        if (owner == Thread.currentThread()) {
            holdCount--;
            if (holdCount == 0) {
                owner = null;
            }
        }
    }

    public final void reset() {
        owner = null;
        holdCount = 0;
        pauseCount = 0;
    }
}
