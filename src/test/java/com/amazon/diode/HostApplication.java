/*
 * Clears the LocalBroadcastManager singleton by reflection, then runs the normal application
 * start.
 */
package com.amazon.diode;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.lang.reflect.Field;

/**
 * The app as the host starts it. On a TV each start is a new process; here runs share one, so the
 * local broadcast bus that an earlier run's app registered on, and that holds that app's context,
 * is dropped before this app registers its receivers.
 */
public class HostApplication extends DiodeApplication {
    @Override
    public void onCreate() {
        try {
            final Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            // A missing or inaccessible field fails the app start outright rather than leaving the
            // earlier run's bus in place.
            throw new IllegalStateException(e);
        }
        // The reset has to come first, because registrations made during super.onCreate would
        // otherwise go onto the old bus.
        super.onCreate();
    }
}
