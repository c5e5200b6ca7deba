/*
 * Declares the callbacks a file-transfer owner provides: file size and streams for each chunk,
 * sending chunks, requesting more chunks, reporting completion and naming the sender. Apart from
 * requestAnotherFileChunk, its methods match FileTransferer's abstract hooks, except that
 * completion takes FileMetadata rather than FileTransfer.
 */
package com.galteria.communication.filetransfer;

import com.galteria.communication.messages.files.ChunkRequest;
import com.galteria.communication.messages.files.FileChunk;
import com.galteria.communication.messages.files.FileMetadata;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public interface FileTransfererDelegate {

    long getFileSize(ChunkRequest chunkRequest);

    FileInputStream getFileInputStreamForRequest(ChunkRequest chunkRequest) throws IOException;

    FileOutputStream getFileOutputStreamForChunk(FileChunk chunk) throws FileNotFoundException;

    void fileTransferComplete(FileMetadata fileMetadata);

    void sendFileChunk(FileChunk chunk);

    void requestAnotherFileChunk(ChunkRequest request);

    String getSender();
}
