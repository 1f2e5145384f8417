package com.amazon.dcp.ota;

/**
 * Stand-in for one pending update inside an {@link UpdateManifest}; a run builds it.
 */
public class Update {
    private final UpdateType updateType;

    /**
     * @param updateType the kind of update.
     */
    public Update(UpdateType updateType) {
        this.updateType = updateType;
    }

    public UpdateType getUpdateType() {
        return updateType;
    }

    @Override
    public String toString() {
        return "Update{" + updateType + "}";
    }
}
