package a.a.a.a;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Stand-in for the architecture components' ArchTaskExecutor (obfuscated name kept): its executor
 * for disk work, a pool of four daemon threads.
 */
public class a_2 {
    /**
     * Executor for disk work.
     */
    public static final Executor d = Executors.newFixedThreadPool(4, runnable -> {
        final Thread thread = new Thread(runnable);
        thread.setDaemon(true);
        return thread;
    });

    private a_2() {
    }
}
