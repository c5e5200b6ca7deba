/*
 * Installs an apk by writing its bytes into a new PackageInstaller session and committing it, and
 * uninstalls by handing a package name to the PackageInstaller. Both calls get their IntentSender
 * from resultSender. resultSender registers a receiver for the action and tags the broadcast with
 * a request code, so each receiver acts only on its own result. The listeners are read when the
 * result arrives, so they must be set by then, not necessarily before the call.
 */
package com.galteria.util.software;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;

import com.galteria.communication.filetransfer.Utilities;
import com.galteria.util.ALog;
import com.galteria.util.SharedUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Installs and uninstalls packages through the PackageInstaller. Each result comes back as a
 * broadcast to this manager and is passed on to the listener with return code SUCCEEDED (1, as
 * PackageManager's INSTALL_SUCCEEDED and DELETE_SUCCEEDED) or FAILED.
 */
public class ApplicationManager {

    public static final int SUCCEEDED = 1;
    public static final int FAILED = -1;

    private static final String ACTION_INSTALL_COMPLETE = "com.galteria.util.software.INSTALL_COMPLETE";
    private static final String ACTION_UNINSTALL_COMPLETE = "com.galteria.util.software.UNINSTALL_COMPLETE";
    private static final String EXTRA_REQUEST = "com.galteria.util.software.EXTRA_REQUEST";

    private final Context mContext;
    private final PackageInstaller mPackageInstaller;
    private OnInstalledPackaged mOnInstalledPackaged;
    private OnUninstalledPackaged mOnUninstalledPackaged;
    /**
     * This counter is static, so uninstall request codes keep rising across every manager in the
     * process. It is pre-incremented, so the first uninstall uses 1.
     */
    private static int sUninstallRequest;

    public ApplicationManager(Context context) {
        mContext = context;
        mPackageInstaller = context.getPackageManager().getPackageInstaller();
    }

    public void setOnInstalledPackaged(OnInstalledPackaged onInstalledPackaged) {
        mOnInstalledPackaged = onInstalledPackaged;
    }

    public void setOnUninstalledPackaged(OnUninstalledPackaged onUninstalledPackaged) {
        mOnUninstalledPackaged = onUninstalledPackaged;
    }

    /**
     * Writes the apk into a new install session and commits it. The result reaches the
     * OnInstalledPackaged listener.
     */
    public void installPackage(File apkFile) throws IOException {
        PackageInstaller.SessionParams params =
                new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        // The session id doubles as the request code in resultSender, which ties the install
        // result to this session.
        int sessionId = mPackageInstaller.createSession(params);
        PackageInstaller.Session session = mPackageInstaller.openSession(sessionId);
        try {
            InputStream in = new FileInputStream(apkFile);
            try {
                // The entry is named after the apk file, starts at offset 0 and declares the
                // file's full length as its size.
                OutputStream out = session.openWrite(apkFile.getName(), 0, apkFile.length());
                try {
                    Utilities.copyFile(in, out);
                    // fsync pushes the written bytes to storage before the stream is closed and
                    // the session committed.
                    session.fsync(out);
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
            ALog.d("Installing %s in session %d", apkFile.getPath(), sessionId);
            // Commit comes after both streams are closed; the result arrives later as a broadcast,
            // not from this call.
            session.commit(resultSender(ACTION_INSTALL_COMPLETE, sessionId, null));
        } catch (IOException e) {
            // On a failed write the session is abandoned so its partial data is dropped, then the
            // error goes to the caller. The finally block closes the session in both cases.
            session.abandon();
            throw e;
        } finally {
            session.close();
        }
    }

    /**
     * Asks the PackageInstaller to remove the package. The result reaches the
     * OnUninstalledPackaged listener.
     */
    public void uninstallPackage(String packageName) {
        ALog.d("Uninstalling %s", packageName);
        mPackageInstaller.uninstall(packageName, resultSender(ACTION_UNINSTALL_COMPLETE, ++sUninstallRequest, packageName));
    }

    /**
     * Registers a receiver for one result and returns the IntentSender the PackageInstaller sends
     * that result to. The receiver unregisters itself after its own final result.
     */
    private IntentSender resultSender(final String action, final int requestCode, String packageName) {
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Every receiver registered for the same action gets each broadcast, so a code
                // that does not match means the result belongs to another request.
                if (intent.getIntExtra(EXTRA_REQUEST, -1) != requestCode) {
                    return;
                }
                // A missing status counts as STATUS_FAILURE. When the user must confirm, the
                // installer's activity is started with FLAG_ACTIVITY_NEW_TASK, as mContext need
                // not be an activity. The receiver stays registered because a final status
                // follows.
                if (intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
                        == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                    Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
                    if (confirm != null) {
                        confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        mContext.startActivity(confirm);
                    }
                    return;
                }
                // The receiver is unregistered before the listener runs, so each request's final
                // result is handled once.
                mContext.unregisterReceiver(this);
                int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
                String resultPackage = intent.getStringExtra(PackageInstaller.EXTRA_PACKAGE_NAME);
                // Only STATUS_SUCCESS maps to SUCCEEDED; any other final status, for example
                // STATUS_FAILURE_ABORTED, becomes FAILED.
                int returnCode = status == PackageInstaller.STATUS_SUCCESS ? SUCCEEDED : FAILED;
                ALog.d("%s: package %s, status %d, message %s", action, resultPackage, status,
                        intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE));
                if (ACTION_INSTALL_COMPLETE.equals(action)) {
                    if (mOnInstalledPackaged != null) {
                        mOnInstalledPackaged.packageInstalled(resultPackage, returnCode);
                    }
                } else if (mOnUninstalledPackaged != null) {
                    mOnUninstalledPackaged.packageunInstalled(resultPackage, returnCode);
                }
            }
        };
        // Registration happens before the IntentSender is returned, so a result that comes back
        // quickly is not missed.
        SharedUtils.registerNotExportedReceiver(mContext, receiver, new IntentFilter(action));

        Intent intent = new Intent(action);
        intent.putExtra(EXTRA_REQUEST, requestCode);
        // Only uninstall passes a package name; install passes null, and no package extra is added
        // here.
        if (packageName != null) {
            intent.putExtra(PackageInstaller.EXTRA_PACKAGE_NAME, packageName);
        }
        // With FLAG_UPDATE_CURRENT, a PendingIntent with the same request code and action is
        // reused, with its extras replaced by these.
        return PendingIntent.getBroadcast(mContext, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT)
                .getIntentSender();
    }
}
