package androidx.core.app;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the support library's queued-work service, which from Android O hands the work to
 * the JobScheduler, whose work the host doesn't run. enqueueWork starts the service with the work; each started intent is handed, in arrival order, to one worker thread that calls
 * onHandleWork, and the service stops itself once the latest work is done.
 */
public abstract class JobIntentService extends Service {
    private ExecutorService worker;

    /**
     * Starts the given service class with the work intent. The job id is not used: all work of a
     * class shares its one worker thread.
     */
    public static void enqueueWork(Context context, Class<?> cls, int jobId, Intent work) {
        Intent start = new Intent(work);
        start.setComponent(new ComponentName(context, cls));
        context.startService(start);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        worker = Executors.newSingleThreadExecutor();
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    onHandleWork(intent);
                } finally {
                    // Stops only when startId is the latest start, so queued work still runs.
                    stopSelf(startId);
                }
            }
        });
        // Returns START_NOT_STICKY, so work still pending when the process dies is dropped. The
        // support library's pre-O path returns START_REDELIVER_INTENT, so the system delivers that
        // work again.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        worker.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Does one piece of work on the worker thread.
     */
    protected abstract void onHandleWork(Intent intent);
}
