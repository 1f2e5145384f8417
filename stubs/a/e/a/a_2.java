package a.e.a;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the support library's in-process broadcast bus (obfuscated name kept). One bus
 * serves the process for one application context; a new application context (a new Application,
 * as in each Robolectric test) gets a fresh bus. A sent intent goes to every receiver whose filter
 * matches it, delivered later on the main looper, never leaving the process.
 */
public class a_2 {
    private static final String TAG = "LocalBroadcast";

    private static a_2 instance;

    private final Context appContext;
    private final Handler mainHandler;
    private final List<BroadcastReceiver> receivers = new ArrayList<>();
    private final List<IntentFilter> filters = new ArrayList<>();

    private a_2(Context appContext) {
        this.appContext = appContext;
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Returns the bus of the context's application.
     */
    public static synchronized a_2 a(Context context) {
        Context appContext = context.getApplicationContext();
        if (appContext == null) {
            appContext = context;
        }
        if (instance == null || instance.appContext != appContext) {
            instance = new a_2(appContext);
        }
        return instance;
    }

    /**
     * Registers a receiver for intents matching the filter.
     */
    public synchronized void a(BroadcastReceiver receiver, IntentFilter filter) {
        receivers.add(receiver);
        filters.add(filter);
    }

    /**
     * Queues the intent for every matching receiver.
     *
     * @return true if any receiver matched
     */
    public boolean a(final Intent intent) {
        final List<BroadcastReceiver> matched = new ArrayList<>();
        String type = intent.resolveTypeIfNeeded(appContext.getContentResolver());
        synchronized (this) {
            for (int i = 0; i < filters.size(); i++) {
                if (filters.get(i).match(intent.getAction(), type, intent.getScheme(),
                        intent.getData(), intent.getCategories(), TAG) >= 0) {
                    matched.add(receivers.get(i));
                }
            }
        }
        if (matched.isEmpty()) {
            return false;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (BroadcastReceiver receiver : matched) {
                    receiver.onReceive(appContext, intent);
                }
            }
        });
        return true;
    }
}
