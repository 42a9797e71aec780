package no.selteria.aifudis.communicator.executor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class WatchdogExecutorTest {

    @Test
    public void onlyOverrunningTasksAreReportedAndExceptionsReachTheCaller() throws Exception {
        final List<String> expired = new CopyOnWriteArrayList<String>();
        WatchdogStrategy strategy = new WatchdogStrategy() {
            @Override
            public void executionExpired(Runnable task, Thread executingThread, String taskDescription) {
                expired.add(taskDescription);
            }
        };
        WatchdogExecutor executor = new WatchdogExecutor();
        try {
            executor.executeMonitored(new Runnable() {
                public void run() {
                }
            }, strategy, "quick", 50, TimeUnit.MILLISECONDS);
            // The slow task outlasts both timeouts, so a report of the quick one would show too.
            executor.executeMonitored(new Runnable() {
                public void run() {
                    try {
                        Thread.sleep(300);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }
            }, strategy, "slow", 50, TimeUnit.MILLISECONDS);
            assertEquals(Collections.singletonList("slow"), expired);

            try {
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
}
