package com.galteria.controller.unit;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.galteria.data.object.unit.SoftwareChange;
import com.galteria.data.object.unit.SoftwarePackage;
import com.galteria.data.object.unit.SoftwarePackageBuilder;
import com.galteria.data.object.unit.SoftwareProfile;
import com.galteria.data.object.unit.SoftwareProfileBuilder;
import com.galteria.util.ALog;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class SoftwareUpdateController {
	private Context context;
    public SoftwareUpdateController(Context context) {
        this.context = context;
    }

    /**
     * A software profile for the unit has been received. Computes the changes against the current profile.
     *
     * @param newProfile the received software profile
     */
    public void receivedSoftwareProfile(SoftwareProfile newProfile) {
        SoftwareProfile currentProfile = getCurrentSoftwareProfile(newProfile.getUserApplicationList());
        List<SoftwareChange> softwareChanges = getSoftwareChangeSet(currentProfile, newProfile);
        for (SoftwareChange change : softwareChanges) {
        }

    }

    public void startUpdate() {
        SoftwareChange.startedChanges(context.getContentResolver());
    }

    public void pauseUpdate() {
    }

    public void register() {
    }

    public void unregister() {
    }

    /**
     * Gets a SoftwareProfile object for the current software configuration for this unit.
     *
     * @return the current SoftwareProfile
     */
    private SoftwareProfile getCurrentSoftwareProfile(List<String> userApps) {
        PackageManager pm = context.getPackageManager();

        List<ApplicationInfo> applicationPackages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
        List<SoftwarePackage> installedPackages = new LinkedList<SoftwarePackage>();

        for (ApplicationInfo packageInfo : applicationPackages) {
            SoftwarePackage swPackage;
            try {
                swPackage = SoftwarePackageBuilder.aSoftwarePackage().setPackageName(packageInfo.packageName)
                        .setVersion(pm.getPackageInfo(packageInfo.packageName, 0).versionName).build();
                if (userApps.contains(swPackage.getPackageName())) {
                    installedPackages.add(swPackage);
                }
            } catch (PackageManager.NameNotFoundException e) {
                // The package info could not be read; the package is skipped.
                ALog.e("Unable to get package version in SoftwareUpdateController", e);
            }
        }

        return SoftwareProfileBuilder.aSoftwareProfile().setSoftwarePackages(installedPackages).build();
    }

    /**
     * Generate a Software change set. That is, take the difference between the two software profiles, to
     * determine what needs to be uninstalled and what needs to be installed.
     *
     * @param original       the original Software profile
     * @param newProfile     the new Software profile
     * @return a list of SoftwareChange objects
     */
    public static List<SoftwareChange> getSoftwareChangeSet(SoftwareProfile original, SoftwareProfile newProfile) {
        List<SoftwarePackage> originalPackages = new LinkedList<SoftwarePackage>();
        originalPackages.addAll(original.getSoftwarePackages());
        List<SoftwarePackage> newPackages = new LinkedList<SoftwarePackage>();
        newPackages.addAll(newProfile.getSoftwarePackages());

        // First compact the list to remove entries that are identical between the two lists. That can be
        // done by removing each entry with matching both the name and version.
        Iterator<SoftwarePackage> newSoftwarePackageIterator = newPackages.iterator();
        while (newSoftwarePackageIterator.hasNext()) {
            SoftwarePackage newSoftwarePackage = newSoftwarePackageIterator.next();
            Iterator<SoftwarePackage> originalSoftwarePackageIterator = originalPackages.iterator();
            while (originalSoftwarePackageIterator.hasNext()) {
                SoftwarePackage originalSoftwarePackage = originalSoftwarePackageIterator.next();

                // If both the package name and version match, remove the entry from both new and original lists.
                if (newSoftwarePackage.getPackageName().equals(originalSoftwarePackage.getPackageName()) &&
                        newSoftwarePackage.getVersion().equals(originalSoftwarePackage.getVersion())) {
                    originalSoftwarePackageIterator.remove();
                    newSoftwarePackageIterator.remove();
                }
            }
        }

        // Now that all matching packages have been removed, we need to mark the old packages for uninstallation, and
        // the new ones for installation.
        List<SoftwareChange> softwareChanges = new LinkedList<SoftwareChange>();
        for (SoftwarePackage softwarePackage : originalPackages) {
        	// Only old packages listed as user applications of the new profile are marked for uninstallation.
        	if (newProfile.getUserApplicationList().contains(softwarePackage.getPackageName())) {
            	softwareChanges.add(new SoftwareChange(1, softwarePackage, 0));        		
        	}
        }
        for (SoftwarePackage softwarePackage : newPackages) {
           	softwareChanges.add(new SoftwareChange(0, softwarePackage, 0));
        }

        return softwareChanges;
    }
}
