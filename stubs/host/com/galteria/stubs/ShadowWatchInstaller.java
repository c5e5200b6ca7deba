// Stand-in for the system's package installer behind android.content.pm.PackageInstaller. Robolectric's
// ShadowPackageInstaller keeps an uninstall request and never answers it; the system answers each one, later, to its
// status receiver: STATUS_SUCCESS once an installed package is removed, STATUS_FAILURE for a package that is not
// installed. This shadow adds that answer; install sessions stay Robolectric's.
// Registered in src/test/resources/robolectric.properties.
package com.galteria.stubs;

import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPackageInstaller;

import static org.robolectric.Shadows.shadowOf;

@Implements(PackageInstaller.class)
public class ShadowWatchInstaller extends ShadowPackageInstaller {

    @Implementation
    @Override
    protected void uninstall(String packageName, IntentSender statusReceiver) {
        super.uninstall(packageName, statusReceiver);
        PackageManager packages = RuntimeEnvironment.getApplication().getPackageManager();
        boolean installed;
        try {
            packages.getPackageInfo(packageName, 0);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        if (installed) {
            shadowOf(packages).removePackage(packageName);
        }
        Intent result = new Intent()
                .putExtra(PackageInstaller.EXTRA_PACKAGE_NAME, packageName)
                .putExtra(PackageInstaller.EXTRA_STATUS,
                        installed ? PackageInstaller.STATUS_SUCCESS : PackageInstaller.STATUS_FAILURE);
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                statusReceiver.sendIntent(RuntimeEnvironment.getApplication(), 0, result, null, null);
            } catch (IntentSender.SendIntentException e) {
                throw new IllegalStateException(e);
            }
        });
    }
}
