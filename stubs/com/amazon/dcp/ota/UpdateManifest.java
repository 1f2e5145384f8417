package com.amazon.dcp.ota;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the OTA service's description of one pending download: the updates it carries and
 * the reasons the device gives for not installing it now. A run builds it and puts it into
 * {@link OTAController#pendingManifests}.
 */
public class UpdateManifest {
    private final List<String> reasonsNotToInstall;
    private final List<Update> updates;

    /**
     * @param reasonsNotToInstall why the updates are not installed now (none when empty).
     * @param updates the updates the manifest carries.
     */
    public UpdateManifest(Collection<String> reasonsNotToInstall, Update... updates) {
        this.reasonsNotToInstall = Collections.unmodifiableList(new ArrayList<>(reasonsNotToInstall));
        this.updates = Collections.unmodifiableList(Arrays.asList(updates.clone()));
    }

    public Iterable<Update> getUpdates() {
        return updates;
    }

    List<String> reasonsNotToInstall() {
        return reasonsNotToInstall;
    }

    @Override
    public String toString() {
        return "UpdateManifest{updates=" + updates + ", reasonsNotToInstall=" + reasonsNotToInstall + "}";
    }
}
