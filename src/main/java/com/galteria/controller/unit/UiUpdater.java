/*
 * Downloads UI look bundles through the Updater base class and, in processFile, unzips the archive
 * into a fixed look directory under external storage. It then marks that look as current and
 * inserts a settings row through the LooksContract content provider, deletes the archive and
 * removes the transfer record. decompress checks each zip entry with isWithinDirectory, so entries
 * whose paths resolve outside the target directory are skipped rather than written.
 */
package com.galteria.controller.unit;

import android.content.ContentValues;
import android.content.Context;
import android.os.Environment;

import com.galteria.bluetoothancs.R;
import com.galteria.communication.messages.files.TransferStatus;
import com.galteria.communication.messages.olio_updates.UiUpdate;
import com.galteria.controller.Updater;
import com.galteria.data.object.transfer.FileTransfer;
import com.galteria.looks.LooksContract;
import com.galteria.util.ALog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * UiUpdater to process ui updates.
 */
public class UiUpdater extends Updater {

    public UiUpdater(Context mContext) {
        super(mContext);
    }

    @Override
    public String getIncomingFileDestination() {
        // processFile reads the archive from this directory plus getFileName(), that is <external
        // storage>/<base_file_directory>/ui_updates/ui-update.
        return Environment.getExternalStorageDirectory() + File.separator
                + getContext().getResources().getString(R.string.base_file_directory) + File.separator
                + "ui_updates" + File.separator;
    }

    public void uiUpdateAvailable(UiUpdate newProfile){
        ALog.d("Firmware available");
        // Only the update's file metadata is passed on; the download itself is left to the base
        // class.
        super.processUpdate(newProfile.getFileMetadata());  // call the super class to process the request
    }

    @Override
    public void sendProgress(int progress, TransferStatus.TransferStatusActivity activity, FileTransfer update) {
    }

    @Override
    public String getFileName() {
        return "ui-update";
    }

    @Override
    public int transferType() {
        return 2;
    }
	
	/**
	 * Every extracted archive lands in this one looks subdirectory and is registered under this
	 * name, so each new UI update overwrites the files of the previous one.
	 */
	private final static String THEME_TEST = "Model1_Test";

	/**
	 * Unzips the given zip file into the destination directory.
	 * 
	 * @param inputZip path of the zip file
	 * @param destinationLocation directory to extract into
	 */	
	protected static void decompress(String inputZip, String destinationLocation) {
        FileInputStream fis = null;
        ZipInputStream zis = null;
        try {
            File directory = new File(destinationLocation);
            // Creating the destination first means the canonical-path check below compares against
            // a directory that exists.
            if (!directory.exists()) {
                directory.mkdirs();
            }
            ZipEntry entry;
            fis = new FileInputStream(inputZip);
            zis = new ZipInputStream(fis);
            while ((entry = zis.getNextEntry()) != null) {
                ALog.v("Decompressing " + entry.getName());
                // An entry such as "../evil.txt" resolves above the destination, so it is logged
                // and skipped.
                if (!isWithinDirectory(directory, new File(destinationLocation + "/" + entry.getName()))) {
                    ALog.e("Skipping zip entry outside destination: " + entry.getName());
                    continue;
                }
                if (entry.isDirectory()) {  // if the entry is a directory, make the directory
                    File dir = new File(destinationLocation + "/" + entry.getName());
                    if (!dir.isDirectory()) {
                        dir.mkdirs();
                    }
                } else {  // if the entry is a file, write the decompressed file
                    try {
                        // Parent directories are created only for directory entries, so a file
                        // whose directory entry has not appeared yet throws FileNotFoundException;
                        // that is logged and only that entry is lost.
                        FileOutputStream fos = new FileOutputStream(destinationLocation + "/" + entry.getName());
                        try {
                            int nextChar;
                            // Copies one byte at a time until read returns -1, which marks the end
                            // of the current entry, not of the archive.
                            while ((nextChar = zis.read()) != -1) {
                                fos.write(nextChar);
                            }
                            zis.closeEntry();
                        } finally {
                            fos.close();
                        }
                        ALog.v("Unzipped File: " + entry.getName());
                    } catch (FileNotFoundException e) {
                        ALog.e("Error unzipping. Not fatal", e);
                    }
                }
            }
        } catch(IOException ioe) {
            // Any other IOException stops the whole extraction, leaving entries already written in
            // place.
            ALog.e("Error unzipping look file: ", ioe);
        } finally {
            try {
                if(fis != null) {
                    fis.close();
                }
                if(zis != null) {
                    zis.close();
                }
            } catch (IOException e) {
                ALog.e("" + e);
            }
        }
    }

    /**
     * getCanonicalPath resolves ".." and symbolic links before comparing. A separator is appended
     * to the base, so /x/looks/Model1_Test2/a is not taken as inside /x/looks/Model1_Test.
     */
    private static boolean isWithinDirectory(File directory, File target) throws IOException {
        String base = directory.getCanonicalPath();
        String path = target.getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return path.equals(base) || path.startsWith(prefix);
    }
	
	private void extractUi(FileTransfer update, File file) {
        String zipPath = file.getAbsolutePath();
        String dirName = THEME_TEST;
        String extractPath = Environment
                .getExternalStorageDirectory()
                        + File.separator
                        + getContext().getResources().getString(R.string.base_file_directory)
                        + File.separator
                        + "looks"
                        + File.separator
                        + dirName;
        ALog.d("Unzipping from %s to %s", zipPath, extractPath);
        decompress(zipPath, extractPath);
		ALog.d("File unzipped: %s", dirName);

		ContentValues currentLookValue = new ContentValues();
		currentLookValue.put("name", dirName);
		// Points the current look at the extracted directory by updating every CurrentLook row
		// with a null selection.
		getContext().getContentResolver().update(LooksContract.CurrentLook.CONTENT_URI, currentLookValue, null, null);
		ContentValues currentLookSettingValues = new ContentValues();
		currentLookSettingValues.put("name", dirName);
		currentLookSettingValues.put("attrName", "ASDFASDF");
		currentLookSettingValues.put("textSize", 24);
		currentLookSettingValues.put("typeFace", "Olio-Bold.ttf");
		// Inserts a look row with fixed attribute values, text size 24 and the Olio-Bold.ttf
		// typeface for the same directory name.
		getContext().getContentResolver().insert(LooksContract.Looks.CONTENT_URI, currentLookSettingValues);
	}
	
	@Override
	public void processFile(FileTransfer update) {
        // Opens the same path the download was written to.
        File file = new File(getIncomingFileDestination(), getFileName());
        extractUi(update, file);
        // The archive is deleted even when extraction failed, because decompress logs its errors
        // instead of throwing.
        file.delete();
		update.removeTransfer(getContext().getContentResolver());
	}

    @Override
    public void didStartDownload(FileTransfer update) {
    }

}
