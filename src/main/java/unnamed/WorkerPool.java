/*
 * Runs queued tasks one at a time, oldest first, on a thread that start creates and that ends once
 * the queue is empty. The head task is retried after a pause until process returns true, then
 * removed and finished.
 */
package unnamed;

import java.util.Vector;

public final class WorkerPool implements Runnable
{
    public static final WorkerPool instance = new WorkerPool();
    private boolean running = false;
    private final Vector<Task> pending = new Vector<>();
    public final Vector<long[]> delays = new Vector<>();
    private final Object lock = new Object();

    public final void start() {
        if (!running) {
            running = true;
            new Thread(this).start();
        }
    }

    /**
     * Each entry is stored as run id 0 with a 300 ms pause; enqueue does not start the thread.
     */
    public final void enqueue(Task task, int runId, long delay) {
        synchronized (lock) {
            pending.addElement(task);
            long[] array = {0L, 300L};
            delays.addElement(array);
        }
    }

    @Override
    public final void run() {
        // The lock is held through the sleep and process, so enqueue waits for the current
        // attempt. Example: a task returning false twice, then true, runs three times over about
        // 900 ms.
        while (running) {
            synchronized (lock) {
                try {
                    if (!pending.isEmpty()) {
                        Task task = pending.elementAt(0);
                        long[] state = delays.elementAt(0);
                        try {
                            Thread.sleep(state[1]);
                        } catch (InterruptedException ex) {
                            ex.printStackTrace();
                        }
                        if (task.process((int) state[0])) {
                            long[] currentState = delays.elementAt(0);
                            pending.removeElementAt(0);
                            delays.removeElementAt(0);
                            task.finish((int) currentState[0]);
                        }
                    } else {
                        running = false;
                    }
                } catch (Exception ex) {
                    Console.error("WorkerPool Exception ", ex);
                }
            }
        }
    }
}
