/*
 * Serves image files from per-look folders on external storage to another app through a bound AIDL
 * interface. Each call searches for every identifier in four folders in turn: the mode folder, the
 * look folder, the look's extras folder and a shared default folder. A match must stay under the
 * looks base folder; it is then turned into a FileProvider content URI, and a fixed package is
 * granted read access to it. getImagesIntent reads the current look and mode from LooksContract
 * and packs the URIs into ClipData, while getImagesUri takes look and mode as arguments and
 * returns a URI array aligned with the identifiers. Both report unresolved paths in an extra.
 */
package com.galteria.bletestapp;

import android.app.Service;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.content.FileProvider;

import com.galteria.ImageSharingInterface;
import com.galteria.bluetoothancs.R;
import com.galteria.looks.LooksContract;
import com.galteria.util.ALog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ImageSharingService extends Service {
    /**
     * Prefix joined to the look name to form its extras folder, so look "night" uses the folder
     * "Extras_night" under the looks base.
     */
    private static final String extrasPrepend = "Extras_";      // This might be better elsewhere, but it's only used here.
    /**
     * Name of the shared folder searched last, when a file is in none of the look's own folders.
     */
    private static final String fallbackLookName = "default";

    /**
     * Checks that file resolves inside baseDir. Both paths are made canonical, which removes ".."
     * parts and follows symlinks, so an identifier such as "../../x.png" that lands outside the
     * base fails. The appended separator keeps a sibling folder such as "looksX" from matching a
     * base ending in "looks". Any IOException while resolving counts as outside.
     */
    private static boolean isWithinDirectory(String baseDir, File file) {
        try {
            String basePath = new File(baseDir).getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(basePath);
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new stub is built per bind; it holds no state of its own, so each call works out its
        // folders again.
        return new ImageSharingInterface.Stub() {

            @Override
            public int getPid() throws RemoteException {
                // Returns the process id of the process hosting this service.
                return android.os.Process.myPid();
            }

            /**
             * Getter for image file URI's.
             *
             * @param imageIdentifiersInt - List of imageIdentifiers. One is used per image, so the
             *                         size of the list is the total number of images.
             *
             * @return An intent with the selected image's information.
             */
            @Override
            public Intent getImagesIntent(List<String> imageIdentifiersInt) throws RemoteException {
                // A null list throws here; an empty list yields empty arrays and an intent with no
                // ClipData.
                String[] imageIdentifiers = imageIdentifiersInt.toArray(new String[imageIdentifiersInt.size()]);
                // Look and mode are read from the content provider on every call, so a change of
                // current look shows up on the next request.
                String onLookName = LooksContract.CurrentLook.getCurrentLookName(getContentResolver());
                String onMode = LooksContract.CurrentLook.getCurrentMode(getContentResolver());
                ArrayList<String> unfoundImages = new ArrayList<>(imageIdentifiers.length);

                ArrayList<ClipData.Item> foundImages = new ArrayList<>(imageIdentifiers.length);
                // The base ends with a separator, so look names are appended directly below
                // without adding another.
                String baseDir = Environment.getExternalStorageDirectory() + File.separator + getBaseContext().getResources().getString(R.string.base_file_directory)
                        + File.separator + "looks" + File.separator;
                String lookDir = baseDir + onLookName;
                String extrasDir = baseDir + extrasPrepend + onLookName;
                // With look "night" and mode "dim", identifier "a.png" is tried as
                // base/night/dim/a.png, base/night/a.png, base/Extras_night/a.png and finally
                // base/default/a.png; the first path that exists wins.
                String modeDir = baseDir + onLookName + File.separator + onMode;
                String fallbackDir = baseDir + fallbackLookName;

                for (String imageIdentifier : imageIdentifiers) {

                    // Check in mode directory if it exists
                    File requestedFile = new File(modeDir, imageIdentifier);
                    if (!requestedFile.exists()) {
                        // Not in Mode directory, then check look directory
                        requestedFile = new File(lookDir, imageIdentifier);
                        if (!requestedFile.exists()) {
                            // Not in the look directory, check extras
                            requestedFile = new File(extrasDir, imageIdentifier);
                            if (!requestedFile.exists()) {
                                // Not in Extras, check fallback dir
                                requestedFile = new File(fallbackDir, imageIdentifier);
                                // When no folder has the file, the full fallback path is recorded
                                // rather than the bare identifier, and the file is skipped.
                                if (!requestedFile.exists()) {
                                    // Couldn't find it anywhere
                                    unfoundImages.add(requestedFile.getPath());
                                    continue;
                                }
                            }
                        }
                    }

                    // Runs after the search because an identifier with path parts can escape
                    // whichever folder matched; a file that fails is left out of both the found
                    // and the unfound lists.
                    if (!isWithinDirectory(baseDir, requestedFile)) {
                        ALog.e("File Selector", "The selected file can't be shared: " + requestedFile.getName());
                        continue;
                    }

                    try {
                        // getUriForFile throws IllegalArgumentException when the file lies outside
                        // the roots configured for this provider authority; the catch below logs
                        // it and skips the file.
                        Uri imageFileUri = FileProvider.getUriForFile(getApplicationContext(), "com.galteria.fileprovider", requestedFile);
                        // Grants read access on this one URI to a fixed package, apart from the
                        // flag set on the returned intent.
                        getApplicationContext().grantUriPermission("com.galteria.experiments", imageFileUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        // The identifier becomes the item's text, so the receiver can match each
                        // URI to its request.
                        foundImages.add(new ClipData.Item(imageIdentifier, null, imageFileUri));
                    }
                    catch (IllegalArgumentException e) {
                        ALog.e("File Selector", "The selected file can't be shared: " + requestedFile.getName());
                    }

                }

                ClipData allPictures = null;

                // ClipData needs a MIME type when it is created, so the first item whose type the
                // resolver reports seeds it. Earlier items, whose type was null, are not included,
                // and if no item has a type no ClipData is set.
                if (!foundImages.isEmpty()) {
                    int index;
                    for (index = 0; index < foundImages.size(); index++) {
                        // Try and get at least one thing to work off of for the mime type.
                        ClipData.Item item = foundImages.get(index);
                        String mimeType = getContentResolver().getType(item.getUri());
                        if (mimeType != null) {
                            String[] mimeBases = { mimeType };
                            // The whole clip carries only this first item's MIME type.
                            allPictures = new ClipData("URIs", mimeBases, item);
                            break;
                        }
                    }
                    if (allPictures != null) {
                        // Add the remaining items after the one the ClipData was created with.
                        for (index++; index < foundImages.size(); index++) {
                            ClipData.Item item = foundImages.get(index);
                            allPictures.addItem(item);
                        }
                    }
                }

                Intent resultIntent = new Intent("com.galteria.bletestapp.ACTION_RETURN_FILE");
                resultIntent.putExtra("image_identifiers", imageIdentifiers);
                resultIntent.putExtra("unfound_image_identifiers", unfoundImages.toArray(new String[unfoundImages.size()]));
                // Always the look folder, even when files came from the mode, extras or default
                // folder.
                resultIntent.putExtra("image_directory", lookDir);

                // When the intent is delivered to a component, this flag passes read permission on
                // the ClipData URIs to it.
                resultIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                if (allPictures != null) {
                    resultIntent.setClipData(allPictures);
                }

                return resultIntent;
            }

            // Unlike getImagesIntent, look and mode come from the caller, so no current-look
            // lookup is made.
            @Override
            public Intent getImagesUri(String lookName, String modeName, List<String> imageIdentifiersInt) {
                /*
                 * Same lookup as getImagesIntent, but the found URIs are returned as an
                 * array extra instead of ClipData.
                 */

                String[] imageIdentifiers = imageIdentifiersInt.toArray(new String[imageIdentifiersInt.size()]);

                // Indexed like imageIdentifiers. Slots for missing, rejected or unshareable files
                // stay null.
                Uri[] foundImages = new Uri[imageIdentifiers.length];
                ArrayList<String> unfoundImages = new ArrayList<>(imageIdentifiers.length);
                String baseDir = Environment.getExternalStorageDirectory() + File.separator + getBaseContext().getResources().getString(R.string.base_file_directory)
                        + File.separator + "looks" + File.separator;
                String lookDir = baseDir + lookName;
                String extrasDir = baseDir + extrasPrepend + lookName;
                String modeDir = baseDir + lookName + File.separator + modeName;
                String fallbackDir = baseDir + fallbackLookName;

                for (int index = 0; index < imageIdentifiers.length; index++) {
                    String imageIdentifier = imageIdentifiers[index];
                    File requestedFile = new File(modeDir, imageIdentifier);
                    if (!requestedFile.exists()) {
                        requestedFile = new File(lookDir, imageIdentifier);
                        if (!requestedFile.exists()) {
                            requestedFile = new File(extrasDir, imageIdentifier);
                            if (!requestedFile.exists()) {
                                requestedFile = new File(fallbackDir, imageIdentifier);
                                if (!requestedFile.exists()) {
                                    unfoundImages.add(requestedFile.getPath());
                                    continue;
                                }
                            }
                        }
                    }

                    // Same containment check as getImagesIntent; a rejected entry keeps a null
                    // slot and is not listed as unfound.
                    if (!isWithinDirectory(baseDir, requestedFile)) {
                        ALog.e("File Selector", "The selected file can't be shared: " + requestedFile.getName());
                        continue;
                    }

                    try {
                        Uri imageFileUri = FileProvider.getUriForFile(getApplicationContext(), "com.galteria.fileprovider", requestedFile);
                        getApplicationContext().grantUriPermission("com.galteria.experiments", imageFileUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        // Stored at the identifier's own index so the caller can pair image_uris
                        // with image_identifiers by position.
                        foundImages[index] = imageFileUri;
                    }
                    catch (IllegalArgumentException e) {
                        ALog.e("File Selector", "The selected file can't be shared: " + requestedFile.getName());
                    }

                }

                Intent resultIntent = new Intent("com.galteria.bletestapp.ACTION_RETURN_FILE");
                resultIntent.putExtra("image_identifiers", imageIdentifiers);
                resultIntent.putExtra("unfound_image_identifiers", unfoundImages.toArray(new String[unfoundImages.size()]));
                resultIntent.putExtra("image_directory", lookDir);
                // Put as a Parcelable array extra; null slots are kept.
                resultIntent.putExtra("image_uris", foundImages);
                resultIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                return resultIntent;
            }
        };
    }
}
