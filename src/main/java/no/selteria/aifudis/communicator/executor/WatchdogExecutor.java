/*
 * Runs a task on the caller's thread while a background thread watches its deadline. Before the
 * task starts, a RunningTask holding the deadline and a shared completion flag goes into a
 * DelayQueue; the single monitor thread takes entries only as they expire and calls the task's
 * WatchdogStrategy if the flag is still unset. The caller sets the flag and removes the entry when
 * the task ends, normally or by exception.
 */
package no.selteria.aifudis.communicator.executor;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.DelayQueue;
import java.util.concurrent.Delayed;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Runs a task on the calling thread and, if it does not complete within the given time, notifies the
 * task's watchdog strategy from a separate monitoring thread.
 */
public class WatchdogExecutor {

    /**
     * take() blocks until the entry with the earliest deadline has a delay of zero or less.
     */
    protected BlockingQueue<RunningTask> runningTasks = new DelayQueue<RunningTask>();

    /**
     * Strategies run one at a time on this thread, so a slow strategy delays the check of later
     * deadlines.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Volatile so the monitor loop sees a shutdown request made on another thread.
     */
    private volatile boolean terminate = false;

    public WatchdogExecutor() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                while (!terminate) {
                    try {
                        RunningTask task = runningTasks.take();
                        // A finished task is normally removed from the queue before expiring, so
                        // this mostly sees overrunning tasks; one that finished just as it expired
                        // is skipped and later tasks are still watched.
                        if (!task.executionCompleted.get()) {
                            /* Task overran its time limit */
                            task.watchdogStrategy.executionExpired(task.task, task.executingThread, task.taskDescription);
                        }
                    }
                    catch (InterruptedException e) {
                        // shutdownNow interrupts the monitor in take(); this ends the loop and
                        // restores the interrupt flag.
                        terminate = true;
                        Thread.currentThread().interrupt();
                    }
                }
            }
        });
    }

    /**
     * Blocks until task.run() returns; the timeout counts from when the RunningTask is built, and
     * the executor does not stop the task itself, it only notifies the strategy.
     */
    public void executeMonitored (Runnable task, WatchdogStrategy watchdogStrategy, String taskDescription, long timeout, TimeUnit unit) throws InterruptedException {
        Thread executingThread = Thread.currentThread();
        AtomicBoolean executionCompleted = new AtomicBoolean(false);
        RunningTask runningTask = new RunningTask(task, watchdogStrategy, timeout, unit, executingThread, executionCompleted, taskDescription);
        runningTasks.put(runningTask);
        /* Block */
        try {
            task.run();
        }
        finally {
            // The flag is set before removal, so a monitor that has already taken this entry sees
            // completion and skips the strategy.
            executionCompleted.set(true);
            runningTasks.remove(runningTask);
        }
    }

    public void shutdown() {
        terminate = true;
        executor.shutdownNow();
        runningTasks.clear();
    }

    class RunningTask implements Delayed {
        final Runnable task;
        final WatchdogStrategy watchdogStrategy;
        final String taskDescription;
        final long timeout;
        final TimeUnit unit;
        final long startTime;
        final Thread executingThread;
        final AtomicBoolean executionCompleted;

        public RunningTask(Runnable task, WatchdogStrategy watchdogStrategy, long timeout, TimeUnit unit, Thread executingThread, AtomicBoolean executionCompleted, String taskDescription) {
            this.task = task;
            this.watchdogStrategy = watchdogStrategy;
            this.timeout = timeout;
            this.unit = unit;
            this.startTime = System.currentTimeMillis();
            this.executingThread = executingThread;
            this.executionCompleted = executionCompleted;
            this.taskDescription = taskDescription;
        }

        @Override
        public long getDelay(TimeUnit unit) {
            // Remaining time in ms, clamped at zero: a 5 s timeout with 2000 ms elapsed leaves
            // 3000 ms, returned in the requested unit.
            long timeoutMillis = TimeUnit.MILLISECONDS.convert(timeout, this.unit);
            long timeoutMillisLeft = timeoutMillis - (System.currentTimeMillis() - startTime);
            if (timeoutMillisLeft <= 0) {
                return 0;
            }
            else {
                return unit.convert(timeoutMillisLeft, TimeUnit.MILLISECONDS);
            }
        }

        @Override
        public int compareTo(Delayed o) {
            if (o == null) {
                return 1;
            }
            if (o == this) {
                return 0;
            }
            // Orders by remaining nanoseconds so the queue head is the nearest deadline.
            long d = getDelay(TimeUnit.NANOSECONDS) - o.getDelay(TimeUnit.NANOSECONDS);
            return d == 0 ? 0 : (d < 0 ? -1 : 1);
        }

    }

}
