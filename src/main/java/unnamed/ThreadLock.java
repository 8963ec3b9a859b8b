package unnamed;

public final class ThreadLock {
    public Thread owner = null;
    public int holdCount = 0;
    public int pauseCount = 0;
    public boolean waiting = false;

    public final void suspend() {
        pauseCount = 1;
    }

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

    public final void acquire() {
        if (!waiting && pauseCount > 0) {
            pauseCount++;
            return;
        }
        if (owner != Thread.currentThread()) {
            while (owner != null) {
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
            owner = Thread.currentThread();
        }
        holdCount++;
    }

    public final void release() {
        if (pauseCount > 0) {
            pauseCount--;
            return;
        }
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
