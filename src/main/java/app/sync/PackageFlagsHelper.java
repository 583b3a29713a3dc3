/*
 * Supplies package-info flags with no bits set, for package manager queries.
 */
package app.sync;

import android.content.pm.PackageManager;

public abstract class PackageFlagsHelper {
    public static PackageManager.PackageInfoFlags defaultPackageFlags() {
        return PackageManager.PackageInfoFlags.of(0L);
    }
}
