/*
 * Immutable pair of installed and enabled flags; getPackageStatus never returns enabled without
 * installed.
 */
package com.amazon.diode.analyzer;

public final class PackageStatus {
    public final boolean installed;
    public final boolean enabled;

    public PackageStatus(boolean installed, boolean enabled) {
        this.installed = installed;
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isInstalled() {
        return installed;
    }
}
