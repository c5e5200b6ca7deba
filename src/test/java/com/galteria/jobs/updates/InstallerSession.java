package com.galteria.jobs.updates;

import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPackageInstaller;

/**
 * Test-side stand-in for the system installer's answer to a committed session. Robolectric's session sends
 * the status receiver without the EXTRA_STATUS a real installer puts in; this one reports success as the
 * installer does once the apk is in. Everything else is Robolectric's session.
 */
@Implements(PackageInstaller.Session.class)
public class InstallerSession extends ShadowPackageInstaller.ShadowSession {
    static int commits;

    @Implementation
    @Override
    protected void commit(IntentSender statusReceiver) {
        commits++;
        Intent result = new Intent()
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS)
                .putExtra(PackageInstaller.EXTRA_PACKAGE_NAME, "com.galteria.experiments");
        try {
            statusReceiver.sendIntent(RuntimeEnvironment.getApplication(), 0, result, null, null);
        } catch (IntentSender.SendIntentException e) {
            throw new RuntimeException(e);
        }
    }
}
