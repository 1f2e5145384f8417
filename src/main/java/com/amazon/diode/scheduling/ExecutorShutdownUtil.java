package com.amazon.diode.scheduling;

import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

public final class ExecutorShutdownUtil {
    public static final String TAG = ExecutorShutdownUtil.class.getCanonicalName();

    /**
     * Shut down an executor, giving our running threads a chance to gracefully exit.
     * @param executor an executor
     * @param coolDownSeconds seconds to wait for threads to exit gracefully
     * @param executorName for logging and debugging
     */
    public static void shutdown(
            final ExecutorService executor, final int coolDownSeconds,
            final String executorName) {

        // Two phases: stop new tasks and wait, then interrupt running tasks and wait again. The
        // caller can block for about twice coolDownSeconds.
        executor.shutdown();

        try {
            boolean terminated = executor.awaitTermination(coolDownSeconds, TimeUnit.SECONDS);

            if (!terminated) {
                executor.shutdownNow();
                terminated = executor.awaitTermination(coolDownSeconds, TimeUnit.SECONDS);
                if (!terminated) {
                    Log.e(TAG, String.format("ExecutorService %s did not terminate", executorName));
                }
            }
        } catch (final InterruptedException e1) {
            // When interrupted while waiting, force shutdown and restore the interrupt flag so the
            // caller can still see it.
            executor.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }
}
