/*
 * Tests WatchdogExecutor, which runs a task under a timeout and calls a WatchdogStrategy when the
 * task runs past it. The strategy here only records task descriptions, so each test compares that
 * list with the tasks expected to overrun. A no-op task and a 300 ms sleeping task sit on either
 * side of a 50 ms timeout. The second test plants a completed entry directly in runningTasks to
 * check that the monitor drops it without a report and still watches later tasks.
 */
package no.selteria.aifudis.communicator.executor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;

public class WatchdogExecutorTest {

    /**
     * A thread-safe list, since the strategy may report from a thread other than the test's.
     */
    private final List<String> expired = new CopyOnWriteArrayList<String>();
    private final WatchdogStrategy strategy = new WatchdogStrategy() {
        @Override
        public void executionExpired(Runnable task, Thread executingThread, String taskDescription) {
            expired.add(taskDescription);
        }
    };
    private final Runnable quick = new Runnable() {
        public void run() {
        }
    };
    private final Runnable slow = new Runnable() {
        public void run() {
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                // Restores the interrupt flag that the interrupted sleep cleared.
                Thread.currentThread().interrupt();
            }
        }
    };

    @Test
    public void onlyOverrunningTasksAreReportedAndExceptionsReachTheCaller() throws Exception {
        WatchdogExecutor executor = new WatchdogExecutor();
        try {
            executor.executeMonitored(quick, strategy, "quick", 50, TimeUnit.MILLISECONDS);
            // The slow task outlasts both timeouts, so a report of the quick one would show too.
            executor.executeMonitored(slow, strategy, "slow", 50, TimeUnit.MILLISECONDS);
            assertEquals(Collections.singletonList("slow"), expired);

            try {
                // A runtime exception thrown by the task reaches the caller unchanged.
                executor.executeMonitored(new Runnable() {
                    public void run() {
                        throw new IllegalStateException("task failure");
                    }
                }, strategy, "failing", 1, TimeUnit.SECONDS);
                fail("The task's exception did not reach the caller");
            } catch (IllegalStateException e) {
                assertEquals("task failure", e.getMessage());
            }
        } finally {
            executor.shutdown();
        }
    }

    @Test
    public void overrunIsReportedAfterTheMonitorTookATaskThatHadJustFinished() throws Exception {
        WatchdogExecutor executor = new WatchdogExecutor();
        try {
            // As when a task finishes at its timeout: marked completed, not yet removed.
            executor.runningTasks.put(executor.new RunningTask(quick, strategy, 0, TimeUnit.MILLISECONDS,
                    Thread.currentThread(), new AtomicBoolean(true), "finished"));
            // Waits until the monitor has taken the completed entry out of runningTasks.
            while (!executor.runningTasks.isEmpty()) {
                Thread.sleep(10);
            }
            executor.executeMonitored(slow, strategy, "slow", 50, TimeUnit.MILLISECONDS);
            // Only the slow task is reported, so the finished entry caused no report and did not
            // stop the monitor from watching later tasks.
            assertEquals(Collections.singletonList("slow"), expired);
        } finally {
            executor.shutdown();
        }
    }
}
