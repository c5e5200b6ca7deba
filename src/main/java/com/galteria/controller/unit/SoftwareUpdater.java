/*
 * Receives a software package, passes its file metadata to the Updater base class, and installs
 * the downloaded file when processFile runs. The SoftwarePackage given to the constructor decides
 * how the file is installed. For a standard app it uses ApplicationManager to uninstall the
 * existing package, installs the new file from the uninstall callback, and on success brings an
 * activity to the front. For any other destination it copies the file into the system priv-app
 * directory and reboots the device. The transfer record is removed once a file is processed, and
 * also when the copy fails.
 */
package com.galteria.controller.unit;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.PowerManager;

import com.galteria.bluetoothancs.R;
import com.galteria.communication.filetransfer.Utilities;
import com.galteria.communication.messages.files.TransferStatus;
import com.galteria.controller.Updater;
import com.galteria.data.object.transfer.FileTransfer;
import com.galteria.data.object.unit.SoftwarePackage;
import com.galteria.util.ALog;
import com.galteria.util.software.ApplicationManager;
import com.galteria.util.software.OnInstalledPackaged;
import com.galteria.util.software.OnUninstalledPackaged;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * SoftwareUpdater to process software updates.
 */
public class SoftwareUpdater extends Updater {
	
    /**
     * Set only by the constructor; its destination and destination file name steer processFile,
     * whatever package is later passed to softwareUpdateAvailable.
     */
    SoftwarePackage softwarePackage;

    public void softwareUpdateAvailable(SoftwarePackage softwarePackage){
        ALog.d("Software available");
        // Only the argument's file metadata is used here; the argument does not replace the
        // softwarePackage field.
        super.processUpdate(softwarePackage.getFileMetadata());  // call the super class to process the request
    }

    @Override
    public void sendProgress(int progress, TransferStatus.TransferStatusActivity activity, FileTransfer update) {
    }

    @Override
    public String getFileName() {
        return "software-update";
    }

    @Override
    public String getIncomingFileDestination() {
        // processFile opens getIncomingFileDestination() plus getFileName(), so the downloaded
        // file is expected at <external
        // storage>/<base_file_directory>/software_updates/software-update.
        return Environment.getExternalStorageDirectory() + File.separator
                + getContext().getResources().getString(R.string.base_file_directory) + File.separator
                + "software_updates" + File.separator ;
    }

    @Override
    public int transferType() {
        return 3;
    }

    public SoftwareUpdater(Context mContext, SoftwarePackage softwarePackage) {
        super(mContext);
        this.softwarePackage = softwarePackage;
    }

    @Override
    public void processFile(FileTransfer update) {
        // A null transfer does nothing at all, and no transfer record is removed.
        if(update != null) {
            File file = new File(getIncomingFileDestination(), getFileName());
            // ** Check the install destination
            SoftwarePackage.InstallDestination destination = softwarePackage.getDestination();
            // Every destination other than STANDARD_APP takes the priv-app copy and reboot branch.
            if (destination == SoftwarePackage.InstallDestination.STANDARD_APP) {
                if (file != null) {
                    try {
                        final ApplicationManager manager =
                                new ApplicationManager(getContext());
                        // The listeners must be set before uninstallPackage is called, because
                        // installing the new file is started from the uninstall callback.
                        manager.setOnInstalledPackaged(new OnInstalledPackaged() {
                            @Override
                            public void packageInstalled(String packageName, int returnCode) {
                                // The UI activity is launched only when the install reports
                                // SUCCEEDED; any other code is just logged.
                                if (returnCode == ApplicationManager.SUCCEEDED) {
                                    // Success!
                                    try {
                                        ComponentName uiComponent = new ComponentName("com.galteria.experiments",
                                                "com.galteria.experiments.ViewPagerActivity");
                                        Intent uiIntent = new Intent();
                                        uiIntent.setComponent(uiComponent);
                                        uiIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                        // FLAG_ACTIVITY_NEW_TASK is needed because the activity is
                                        // started from a Context rather than an Activity, and
                                        // REORDER_TO_FRONT brings an existing instance forward
                                        // instead of stacking a new one.
                                        uiIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        getContext().startActivity(uiIntent);
                                    } catch (ActivityNotFoundException e) {
                                        // Couldn't find Olio UI app
                                        ALog.e("Couldn't launch Olio UI. Make sure it is installed", e);
                                    }
                                    ALog.d("Install succeeded");
                                } else {
                                    // Install failed
                                    ALog.e("Install failed");
                                }
                            }
                        });
                        manager.setOnUninstalledPackaged(new OnUninstalledPackaged() {
                            @Override
                            public void packageunInstalled(String packageName, int returnCode) {
                                // The uninstall return code is only logged, so the install below
                                // is attempted even when the uninstall did not succeed.
                                ALog.d("Return Code: " + returnCode);
                                try {
                                    manager.installPackage(file);
                                } catch (Exception e2) {
                                    ALog.e("Error installing package", e2);
                                }
                            }
                        });
                        // Starts the chain: uninstalling com.galteria.experiments leads to the
                        // install callback and, on success, to the activity launch above.
                        manager.uninstallPackage("com.galteria.experiments");

                    } catch (Exception e) {
                        // Failures while setting up or starting the uninstall are logged, and
                        // control still reaches the transfer removal at the end.
                        ALog.e("Unable to install the updated app", e);
                    }
                }
            } else {
                // Copy the new version to /system/priv-app/... and reboot
                File sourceLocation = file;
                // Builds the target as <system root>/priv-app/<destinationFileName>, with the file
                // name taken from the package given to the constructor.
                File targetLocation = new File(Environment.getRootDirectory().getAbsolutePath() +
                        File.separator + "priv-app" + File.separator +
                        softwarePackage.getDestinationFileName());
                FileInputStream in = null;
                FileOutputStream out = null;
                try {
                    in = new FileInputStream(sourceLocation);
                    out = new FileOutputStream(targetLocation);
                    Utilities.copyFile(in, out);
                } catch (FileNotFoundException e) {
                    ALog.e("Could not find file when attempting software update", e);
                    // When the source or target cannot be opened or the copy fails, the transfer
                    // is removed and the method returns before the reboot.
                    update.removeTransfer(getContext().getContentResolver());
                    return;
                } catch (IOException e) {
                    ALog.e("IOException when updating software", e);
                    update.removeTransfer(getContext().getContentResolver());
                    return;
                } finally {
                    try {
                        if (in != null) {
                            in.close();
                        }
                        if (out != null) {
                            out.close();
                        }
                    } catch (IOException e) {
                        ALog.d("Exception closing output streams");
                    }
                }
                //reboot
                PowerManager pm = (PowerManager) getContext().getSystemService(Context
                        .POWER_SERVICE);
                // The reboot passes a null reason and runs only after a copy that threw nothing.
                pm.reboot(null);
            }
            // remove processed requests
            update.removeTransfer(getContext().getContentResolver());
        }
    }

    @Override
    public void didStartDownload(FileTransfer update) {
    }

}
