/*
 * Declares the callbacks for a transfer's start, progress, processing and completion, plus the
 * file name and destination; extending Serializable lets an observer be serialized with the
 * objects holding it.
 */
package com.galteria.data.object.transfer;

import android.content.Context;

import java.io.Serializable;

public interface FileTransferObserver extends Serializable {
  int transferType();
  void processFile(FileTransfer fileTransfer);
  void transferComplete(FileTransfer fileTransfer);
  String getFileName();
  String getIncomingFileDestination();
  void setContext(Context context);
  void didStartDownload(FileTransfer fileTransfer);
  void downloadProgress(FileTransfer fileTransfer);
}
