/*
 * Timer thread that, every intervalMs, walks its tasks and calls process on each whose delay,
 * period, timeout and repeat count allow it. Tasks and their state arrays sit in two parallel
 * Vectors that must stay index-aligned, so every add and remove changes both under lock.
 * runningIndex marks the entry the loop is visiting; removals made during a pass move it back so
 * the loop neither skips nor repeats an entry. Every removed entry gets finish with its run id.
 */
package unnamed;

import java.util.Vector;

public final class TaskWorker
        extends Thread
        implements TernaryFunction, Runnable
{
    public static final TaskWorker incWorker = new TaskWorker("incWorker");
    public static final TaskWorker mainWorker = new TaskWorker("mainWorker");
    private static int intervalMs = 50;// THỜI GIAN NGHỈ GIỮA 2 LẦN LẶP
    private boolean running;
    /**
     * Passes completed since start, wrapping to 0 after Integer.MAX_VALUE.
     */
    public int loopCount;
    private final Vector<Task> tasks;
    /**
     * Entry i holds the state of task i in the layout shown above addTask, with -1 meaning unset.
     */
    public final Vector<long[]> taskStates;
    /**
     * Index the run loop is visiting, or -1 between passes; guarded by lock.
     */
    private int runningIndex;
    private final Object lock;
    private final String name;

    private TaskWorker(String taskName) {
        running = false;
        loopCount = 0;
        tasks = new Vector<>();
        taskStates = new Vector<>();
        runningIndex = -1;
        lock = new Object();
        this.name = taskName;
        Console.measure().setHandler(this);
    }

    public static void setInterval(int newIntervalMs) {
        intervalMs = newIntervalMs;
    }

    public static int getInterval() {
        return intervalMs;
    }

    /**
     * Removes the entry being visited and steps the index back so the finally in run() advances
     * onto the entry that slid into its place.
     */
    private void removeRunningTask(Task task) {
        if (runningIndex < tasks.size()) {
            try {
                synchronized (lock) {
                    long[] taskState = taskStates.elementAt(runningIndex);
                    tasks.removeElementAt(runningIndex);
                    taskStates.removeElementAt(runningIndex);
                    runningIndex--;
                    task.finish((int) taskState[0]);
                }
            } catch (Exception ex) {
                Console.error(new StringBuffer("removeRunningTask ").append(task.getTaskName()).append(",").append(tasks.size()).append(",").append(runningIndex).toString(), ex);
            }
        }
    }

    @Override
    public final Object apply(int operation, Object arg1, Object arg2) {
        // Operation -2 returns the task count and each task's class name with its run id; any
        // other operation returns an empty string.
        switch (operation) {
            case -2: {
                int numTasks = tasks.size();
                StringBuffer dump = new StringBuffer("<定时任务数").append(numTasks).append("个:");
                for (int i = 0; i < numTasks; i++) {
                    StringBuffer taskInfo = new StringBuffer();
                    taskInfo.append(tasks.elementAt(i).getClass().getName());
                    taskInfo.append("[").append(taskStates.elementAt(i)[0]).append("];");
                    dump.append(taskInfo.toString());
                    Console.isTraceEnabled();
                }
                dump.append(">");
                return dump.toString();
            }
            default: {
                return "";
            }
        }
    }

    /**
     * Defaults are no delay, no period, no timeout and unlimited repeats, so the task runs on
     * every pass until process returns true.
     */
    public final void schedule(Task task, int runId) {
        schedule(task, runId, -1L);
    }

    public final void schedule(Task task, int runId, long delay) {
        schedule(task, runId, delay, 0xffffffffffffffffL);
    }

    public final void schedule(Task task, int runId, long delay, long period) {
        addTask(task, runId, delay, period, 0xffffffffffffffffL, -1);
    }

    // Trạng thái: {runId, thời điểm thêm, delay, period, timeout, số lần còn lại, lần chạy cuối}
    private void addTask(Task task, int runId, long delay, long period, long timeout, int repeat) {
        long[] taskState;
        synchronized (lock) {
            // Last run starts at -1, so the first period check passes and the task runs on its
            // first eligible pass.
            taskState = new long[]{
                    0x0000000000000000L | (long) runId,
                    System.currentTimeMillis(), delay, period, timeout, repeat, 0xffffffffffffffffL
            };
            tasks.addElement(task);
            taskStates.addElement(taskState);
        }
    }

    /**
     * An int fifth argument selects this repeat overload; a long selects the timeout one.
     */
    public final void schedule(Task task, int runId, long delay, long period, int repeat) {
        addTask(task, runId, delay, period, 0xffffffffffffffffL, repeat);
    }

    public final void schedule(Task task, int runId, long delay, long period, long timeout) {
        // This overload adds the task with the given timing and unlimited repeats.
        addTask(task, runId, delay, period, timeout, -1);
    }

    public final boolean isRunning() {
        return running;
    }

    /**
     * Removes every entry of the task whatever its run id, calling finish for each, and reports
     * whether any was found.
     */
    public final boolean cancel(Task task) {// HỦY TASK
        boolean found = false;
        synchronized (lock) {
            do {
                int taskIndex = tasks.indexOf(task);
                if (taskIndex == -1) {
                    return found;
                }
                long[] taskState = taskStates.elementAt(taskIndex);
                tasks.removeElementAt(taskIndex);
                taskStates.removeElementAt(taskIndex);
                task.finish((int) taskState[0]);
                // Entries up to the current one shift left by one, so the index moves back and the
                // finally in run() lands on the element that now follows.
                if (taskIndex <= runningIndex) {
                    runningIndex--;
                }
                found = true;
            } while (true);
        }
    }

    /**
     * Matches the task alone; hasTask matches a task and run id pair.
     */
    public final boolean contains(Task task) {
        return tasks.contains(task);
    }

    /**
     * Removes only the first entry with this task and run id.
     */
    public final boolean removeTask(Task task, int id) {
        synchronized (lock) {
            for (int i = 0; i < tasks.size(); i++) {
                long[] taskState = taskStates.elementAt(i);
                Task existing = tasks.elementAt(i);
                if (taskState[0] == id && existing == task) {
                    tasks.removeElementAt(i);
                    taskStates.removeElementAt(i);
                    task.finish((int) taskState[0]);
                    if (i <= runningIndex) {
                        runningIndex--;
                    }
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Does nothing while the thread is running; otherwise finishes every entry and empties both
     * lists.
     */
    public final void clear() {
        if (!running) {
            int numTasks = tasks.size();
            for (int i = 0; i < numTasks; i++) {
                long[] taskState = taskStates.elementAt(i);
                tasks.elementAt(i).finish((int) taskState[0]);
            }
            tasks.removeAllElements();
            taskStates.removeAllElements();
        }
    }

    public final boolean hasTask(Task task, int id) {
        synchronized (lock) {
            for (int i = 0; i < tasks.size(); i++) {
                long[] taskState = taskStates.elementAt(i);
                Task existing = tasks.elementAt(i);
                if (taskState[0] == id && existing == task) {
                    return true;
                }
            }
            return false;
        }
    }

    public final int size() {
        return tasks.size();
    }

    /**
     * The loop ends after its current pass without sleeping again.
     */
    public final void requestStop() {
        running = false;
    }

    @Override
    public final void run() {
        while (running) {
            long startTime = System.currentTimeMillis();
            if (!tasks.isEmpty()) {
                // Task and state are read under lock, but the checks and process run without it,
                // so other threads can add or cancel tasks meanwhile.
                runningIndex = 0;
                long[] taskState = null;
                while (true) {
                    Task task = null;
                    try {
                        synchronized (lock) {
                            if (runningIndex >= tasks.size()) {// ĐÃ DUYỆT HẾT DANH SÁCH TASK
                                break;
                            }
                            task = tasks.elementAt(runningIndex);// LẤY TASK ĐANG CHẠY
                            taskState = taskStates.elementAt(runningIndex);
                        }
                        long now = System.currentTimeMillis();
                        // Each continue still runs the finally, which moves on to the next entry.
                        if (taskState[2] != 0xffffffffffffffffL && now - taskState[1] < taskState[2]) {// CHƯA HẾT THỜI GIAN CHỜ
                            continue;
                        }
                        if (taskState[3] != 0xffffffffffffffffL && now - taskState[6] < taskState[3]) {// CHƯA ĐẾN CHU KỲ
                            continue;
                        }
                        // Timeout counts from when the task was added, not from its last run.
                        if (taskState[4] != 0xffffffffffffffffL && now - taskState[1] > taskState[4]) {
                            removeRunningTask(task);// HẾT HẠN THÌ XÓA VÀ HỦY
                            continue;
                        }
                        // Starting from -1 the count only falls and never meets 0, so -1 means
                        // unlimited. Example: repeat 3 runs three times, leaving 0, and the next
                        // eligible visit removes the task.
                        if (taskState[5] == 0) {
                            removeRunningTask(task);
                            continue;
                        }
                        taskState[5]--;
                        taskState[6] = now;// LƯU DẤU THỜI GIAN
                        // The contains check matters because process may already have removed its
                        // own entry, and removeRunningTask removes by index, not by task.
                        if (task.process((int) taskState[0]) && taskStates.contains(taskState)) {
                            removeRunningTask(task);
                        }
                    } catch (Exception ex) {
                        if (task != null && taskState != null) {
                            Console.error(new StringBuffer().append(task.getTaskName()).append(".run(").append(taskState[0]).append(") Worker Exception ").append(task.toString()).toString(), ex);
                        } else {
                            Console.error(new StringBuffer().append(task).append(",").append(taskState).append(" Worker Exception ").toString(), ex);
                        }
                    } catch (Error err) {
                        // An Error, unlike an Exception, cancels every entry of the task and ends
                        // the pass; runningIndex is set to -1 first so cancel does not step it
                        // back.
                        if (task != null && taskState != null) {
                            Console.error(new StringBuffer().append(task.getTaskName()).append(".run(").append(taskState[0]).append(") Worker Error ").append(task.toString()).toString(), err);
                            synchronized (lock) {
                                runningIndex = -1;
                                cancel(task);
                            }
                        } else {
                            Console.error(new StringBuffer().append(task).append(",").append(taskState).append(" Worker Error ").toString(), err);
                        }
                        break;
                    } finally {
                        synchronized (lock) {
                            runningIndex++;
                        }
                    }
                }
                // With -1 here, cancel and removeTask leave the index alone between passes.
                synchronized (lock) {
                    runningIndex = -1;
                }
            }
            if (!running) {
                continue;
            }
            loopCount = (loopCount < Integer.MAX_VALUE)
                    ? loopCount + 1 : 0;
            long currentTime = System.currentTimeMillis();
            try {
                // Example: with intervalMs 50 and a 20 ms pass the thread sleeps 30 ms; a pass
                // over 50 ms gets only a 1 ms pause.
                if (running && currentTime - startTime <= intervalMs)// NGHỈ NẾU CHƯA LỠ ĐỊNH KỲ
                {
                    sleep(intervalMs - (currentTime - startTime));
                } else {
                    sleep(1L);
                }
            } catch (InterruptedException ex) {
                Console.error("", ex);
            }
        }
    }

    @Override
    public final void start() {
        // The running check keeps Thread.start from being called a second time while the loop is
        // live.
        if (!running) {
            running = true;
            loopCount = 0;
            super.start();
        }
    }

    @Override
    public final String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append(super.toString()).append("^name=").append(name);
        return builder.toString();
    }
}
