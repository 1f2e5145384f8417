/*
 * Broadcasts the app's ACTION intent with an action-type extra and watches the OTA controller's
 * static counters to see what the receiver did. Update work finishes asynchronously, so the tests
 * poll the close counter before they read the install count.
 */
package com.amazon.diode.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.amazon.dcp.ota.OTAController;
import com.amazon.dcp.ota.Update;
import com.amazon.dcp.ota.UpdateManifest;
import com.amazon.dcp.ota.UpdateType;
import com.amazon.diode.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

/**
 * Local actions broadcast to the app reach the manifest ActionReceiver. The reboot action is
 * covered through the cloud ACTION command (CloudCommandsTest).
 */
@RunWith(RobolectricTestRunner.class)
public class ActionReceiverTest {
    private Application app;

    @Before
    public void setUp() {
        app = Host.setUp();
    }

    private void broadcast(String actionType) {
        // setPackage limits delivery to this app, where the manifest receiver picks the intent up.
        app.sendBroadcast(new Intent("com.amazon.diode.intent.ACTION")
                .setPackage(app.getPackageName())
                .putExtra("action-type", actionType));
    }

    @Test
    public void updateSoftwareInstallsPendingUpdatesAndClosesController() throws Exception {
        // Two pending manifests, one App and one OS update, still lead to a single install start.
        OTAController.pendingManifests.add(new UpdateManifest(Collections.emptyList(), new Update(UpdateType.App)));
        OTAController.pendingManifests.add(new UpdateManifest(Collections.emptyList(), new Update(UpdateType.OS)));
        broadcast("update_software");
        // closed rises when the receiver's work has finished, so the install count is read only
        // after that.
        assertTrue(Host.waitFor(() -> OTAController.closed.get() > 0, 10_000));
        assertEquals(1, OTAController.installsStarted.get());
    }

    @Test
    public void updateSoftwareWithNothingPendingOnlyCloses() throws Exception {
        broadcast("update_software");
        assertTrue(Host.waitFor(() -> OTAController.closed.get() > 0, 10_000));
        // With nothing pending, the controller is closed and no install is started.
        assertEquals(0, OTAController.installsStarted.get());
    }

    @Test
    public void unknownActionTypeIsRefused() {
        broadcast("shutdown");
        // sendBroadcast only queues delivery; idling the main looper runs onReceive, and its
        // exception comes out of idle.
        assertEquals("Unknown action type in intent", assertThrows(IllegalArgumentException.class,
                () -> shadowOf(Looper.getMainLooper()).idle()).getMessage());
    }
}
