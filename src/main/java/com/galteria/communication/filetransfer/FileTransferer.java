/*
 * Moves files in fixed-size chunks: the sending side answers each ChunkRequest with one FileChunk,
 * and the receiving side writes each FileChunk and returns the offset to request next. Subclasses
 * supply the streams, the file size and the actual sending, so sendChunkForRequest and
 * chunkReceived hold only the offset and size logic. A chunk with null bytes marks the end of the
 * file, and the receiver answers it with the current file length.
 */
package com.galteria.communication.filetransfer;

import com.galteria.communication.messages.files.ChunkRequest;
import com.galteria.communication.messages.files.FileChunk;
import com.galteria.data.object.transfer.FileTransfer;
import com.galteria.util.ALog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public abstract class FileTransferer {

    /**
     * Largest payload per chunk, 5120 bytes; the last chunk carries only what remains.
     */
    private static final int CHUNK_SIZE = 5 * 1024;

    protected abstract long getFileSize(ChunkRequest chunkRequest);

    protected abstract FileInputStream getFileInputStreamForRequest(ChunkRequest chunkRequest) throws IOException;

    protected abstract FileOutputStream getFileOutputStreamForChunk(FileChunk chunk) throws FileNotFoundException;

    /**
     * Sends at most one chunk per call. The payload size is the file size minus the requested
     * start, capped at CHUNK_SIZE. For a 12000-byte file, start 10240 leaves 1760 bytes, which
     * form the last chunk, while a start of 12000 or more sends an end marker with null bytes.
     */
    protected void sendChunkForRequest(ChunkRequest request) {

        FileChunk chunk = new FileChunk();
        BufferedInputStream f = null;
        try {
            try {
                f = new BufferedInputStream(getFileInputStreamForRequest(request));
                int remainingBytes = (int) (getFileSize(request) - request.getRequestedStartingByte());
                ALog.v("SEND CHUNK: Sending another chunk for: " + request.getFileIdentifier() + " remaining bytes: " + remainingBytes);
                byte[] buffer;
                if (remainingBytes > CHUNK_SIZE) {
                    ALog.v("creating %d byte array", CHUNK_SIZE);
                    buffer = new byte[CHUNK_SIZE];
                } else if (remainingBytes > 0) {
                    ALog.v("creating %d byte array", remainingBytes);
                    buffer = new byte[remainingBytes];
                } else {
                    ALog.v("sending final chunk");
                    // The requested start is at or past the end of the file, signal transfer complete
                    chunk.setFileIdentifier(request.getFileIdentifier());
                    chunk.setBytes(null);
                    chunk.setStartingByte(request.getRequestedStartingByte());
                    chunk.setFileSource("Android");
                    sendFileChunk(chunk);
                    return;
                }
                // Skip to the requested starting byte
                f.skip(request.getRequestedStartingByte());
                // Read the next chunk of bytes from the file.
                f.read(buffer, 0, buffer.length);

                if (remainingBytes > CHUNK_SIZE) {
                    ALog.v("SEND CHUNK: Sending another chunk for: " + request.getFileIdentifier() + " not finished ");
                } else {
                    ALog.v("SEND CHUNK: Sending another chunk for: " + request.getFileIdentifier() + " last chunk ");
                }
                chunk.setBytes(buffer);
                chunk.setFileIdentifier(request.getFileIdentifier());
                chunk.setStartingByte(request.getRequestedStartingByte());
                chunk.setFileSource("Android");
            } catch (FileNotFoundException e) {
                ALog.e("Error opening requested file", e);
            } finally {
                if (f != null) {
                    f.close();
                }
            }
        } catch (IOException ioe) {
            ALog.e("IO Exception when getting file chunk", ioe);
        }

        // Send the chunk we got, if one was prepared
        if (chunk.getFileIdentifier() != null) {
            sendFileChunk(chunk);
        }
    }

    /**
     * Returns the offset to request next, or null when the file can't be opened or written. The
     * length of the file behind the output stream is compared with the chunk's start. If they
     * differ, the chunk is dropped and the length is returned, so a chunk at 10240 arriving at a
     * 5120-byte file yields 5120. Otherwise the bytes are written and start plus length is
     * returned, so 5120 plus 5120 gives 10240.
     */
    protected Integer chunkReceived(FileChunk chunk) {
        ALog.v("Received another chunk for " + chunk.getFileIdentifier() + "  starting at: " + chunk.getStartingByte());
        Integer nextRequestByte = null;
        BufferedOutputStream outputStream = null;
        try {
            try {
                FileOutputStream fileOutputStream = getFileOutputStreamForChunk(chunk);
                outputStream = new BufferedOutputStream(fileOutputStream);
                long fileSize = fileOutputStream.getChannel().size();
                ALog.d("FileSize: %d   Chunk startingByte: %d", fileSize, chunk.getStartingByte());
                if (fileSize != chunk.getStartingByte()) {
                    ALog.v("This chunk does not start at the right point in the file");
                    nextRequestByte = (int) fileSize;
                    return nextRequestByte;
                }
                if (chunk.getBytes() != null) {
                    ALog.v("writing chunk bytes to output stream");
                    outputStream.write(chunk.getBytes(), 0, chunk.getBytes().length);
                }
                ALog.v("flushing output stream");
                outputStream.flush();
                // A null payload is the end marker, so the returned value equals the unchanged
                // file length.
                if (chunk.getBytes() == null) {
                    ALog.v("chunk byte array is null. FileSize: %d", fileSize);
                    nextRequestByte = (int) fileSize;
                    return nextRequestByte;
                } else {
                    ALog.v("Requesting another chunk for: " + chunk.getFileIdentifier());
                    ALog.v("offset = %d", chunk.getStartingByte() + chunk.getBytes().length);
                    nextRequestByte = (chunk.getStartingByte() + chunk.getBytes().length);
                    return nextRequestByte;
                }
            } catch (FileNotFoundException e) {
                ALog.e("Error opening file for writing", e);
                return null;
            } finally {
                //Close all streams
                if (outputStream != null) {
                    outputStream.close();
                }
            }
        } catch (IOException e) {
            ALog.e("IO Exception when writing file chunk", e);
            return null;
        }
    }

    protected abstract void fileTransferComplete(FileTransfer fileTransfer);

    /**
     * Called by sendChunkForRequest with either a data chunk or the null-payload end marker.
     */
    protected abstract void sendFileChunk(FileChunk chunk);

    protected abstract String getSender();
}
