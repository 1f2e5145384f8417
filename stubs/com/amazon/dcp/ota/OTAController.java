package com.amazon.dcp.ota;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the client of the device's OTA (software update) service. The run sets what the
 * service knows: the pending downloads ({@link #pendingManifests}, default none) and whether the
 * service is reachable ({@link #unavailable}, default reachable). Installing consumes the pending
 * downloads. What clients did is recorded for the run to see: installations started
 * ({@link #installsStarted}) and clients closed ({@link #closed}).
 */
public class OTAController {

    /**
     * Pending downloads known to the OTA service.
     */
    public static final List<UpdateManifest> pendingManifests = new CopyOnWriteArrayList<>();

    /**
     * When true every call fails with {@link OTAUnavailableException}.
     */
    public static volatile boolean unavailable = false;

    /**
     * Number of times installation of the pending downloads was started.
     */
    public static final AtomicInteger installsStarted = new AtomicInteger();

    /**
     * Number of clients closed.
     */
    public static final AtomicInteger closed = new AtomicInteger();

    /**
     * @param context the caller's context.
     */
    public OTAController(Context context) {
    }

    /**
     * @param reason why the check is made.
     * @param updateTypes the kinds of update asked about.
     * @return the pending manifests carrying at least one update of the asked kinds; never null.
     * @throws OTAUnavailableException when the service is not reachable.
     */
    public List<UpdateManifest> checkForUpdates(UpdateCheckReason reason, UpdateType[] updateTypes) {
        checkAvailable();
        final List<UpdateType> wanted = Arrays.asList(updateTypes);
        final List<UpdateManifest> result = new ArrayList<>();
        for (UpdateManifest manifest : pendingManifests) {
            for (Update update : manifest.getUpdates()) {
                if (wanted.contains(update.getUpdateType())) {
                    result.add(manifest);
                    break;
                }
            }
        }
        return result;
    }

    /**
     * @param manifest a manifest returned by {@link #checkForUpdates}.
     * @return why its updates are not installed now; empty when nothing holds them back.
     * @throws OTAUnavailableException when the service is not reachable.
     */
    public Collection<String> getReasonsNotToInstallUpdates(UpdateManifest manifest) {
        checkAvailable();
        return new ArrayList<>(manifest.reasonsNotToInstall());
    }

    /**
     * Installs every pending download, which leaves none pending.
     *
     * @throws OTAUnavailableException when the service is not reachable.
     */
    public void startInstallAllUpdates() {
        checkAvailable();
        pendingManifests.clear();
        installsStarted.incrementAndGet();
    }

    /**
     * Releases the client; it holds no connection, so only the closing is recorded.
     */
    public void close() {
        closed.incrementAndGet();
    }

    private static void checkAvailable() {
        if (unavailable) {
            throw new OTAUnavailableException("OTA service not reachable");
        }
    }
}
