package media;

/**
 * A thread that runs execute() once; execute holds its own while (isRunning()) loop.
 */
public abstract class LoopThread extends Thread {
    private volatile boolean running;

    protected abstract void execute();

    @Override
    public final void run() {
        execute();
    }

    public synchronized void startLoop() {
        if (!running) {
            running = true;
            start();
        }
    }

    /** Ends the loop and, unless called from the loop itself, waits for the thread to finish. */
    public void stopLoop() {
        running = false;
        if (Thread.currentThread() != this) {
            try {
                join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    public boolean isRunning() {
        return running;
    }
}
