/*
 * Loads every FileTransfer row through the context's ContentResolver for the AsyncRecordLoader
 * base class, and reports as its URI the table URI of a fresh record made by the FileTransfer
 * factory.
 */
package com.galteria.data.object.transfer;

import android.content.Context;
import android.net.Uri;

import com.galteria.olios.model.record.AsyncRecordLoader;

import java.util.List;

public class FileTransferLoader extends AsyncRecordLoader<List<FileTransfer>> {
  public FileTransferLoader(Context context) {
    super(context);
  }

  @Override
  public Uri getUri() {
    return FileTransfer.staticFactory().getRecordInstance().tableUri();
  }

  @Override
  public List<FileTransfer> loadInBackground() {
    return FileTransfer.allTransfers(getContext().getContentResolver());
  }
}
