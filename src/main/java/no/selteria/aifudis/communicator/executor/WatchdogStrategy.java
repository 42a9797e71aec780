/*
 * Callback for a monitored task that overran its time limit, run on the watchdog thread; LOG
 * writes fatal messages under the Watchdog logger and prints the executing thread's current stack.
 */
package no.selteria.aifudis.communicator.executor;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public interface WatchdogStrategy {
    void executionExpired(Runnable task, Thread executingThread, String taskDescription);

    public static final WatchdogStrategy LOG = new WatchdogStrategy() {
        @Override
        public void executionExpired(Runnable task, Thread executingThread, String taskDescription) {
            Log log = LogFactory.getLog("no.selteria.aifudis.Watchdog");
            log.fatal("******WATCHDOG TRIGGERED***********");
            log.fatal("Error executing task <"+taskDescription+"> within time limit - dumping thread info for executing thread");
            // Frames go to standard output rather than the log and show where the thread is now.
            for (StackTraceElement ste : executingThread.getStackTrace()) {
                System.out.println("    " + ste.toString());
            }
        }
    };
}
