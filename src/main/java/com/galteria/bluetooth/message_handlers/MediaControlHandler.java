/*
 * Keeps the metadata of the phone's current media from incoming MediaControl messages and serves
 * it through the MediaMetadataProvider getters. In the Playing or Paused state a message copies
 * its top text as artist, its bottom text as title, and its duration and current time. Any other
 * state resets the stored record to an empty one. After the record is updated, the message goes on
 * to the one registered callback, if there is one. Registering a callback replaces the previous
 * one.
 */
package com.galteria.bluetooth.message_handlers;

import android.content.Context;

import com.galteria.communication.messages.Message;
import com.galteria.communication.messages.handlers.MessageHandler;
import com.galteria.data.object.media.MediaControl;
import com.galteria.util.ALog;

public class MediaControlHandler implements MessageHandler, MediaControl.MediaMetadataProvider {

    /**
     * Starts as an empty record, so the getters return null strings and zero numbers until a
     * Playing or Paused message arrives.
     */
    private MediaMetadata mMediaMetadata = new MediaMetadata();
    private MediaControl.MediaControlCallback mMediaCallback;

    @Override
    public boolean canHandle(Message message) {
        return message.getPayload() instanceof MediaControl;
    }

    @Override
    public void handle(Context context, Message message) {
        ALog.d("handle %s", message);

        MediaControl mediaControl = (MediaControl) message.getPayload();
        // Metadata is updated before the callback runs, so a callback that reads the getters sees
        // the values from this message.
        takeAction(mediaControl);
        if (mMediaCallback != null) {
            mMediaCallback.takeAction(mediaControl);
        }
    }

    private void takeAction(MediaControl mediaControl) {
        switch (mediaControl.getMediaState()) {
            case Playing:
            case Paused:
                saveMetadata(mediaControl);
                break;
            // Any state other than Playing or Paused drops the stored metadata.
            default:
                clearMetadata();
                break;
        }
    }

    private void saveMetadata(MediaControl mediaControl) {
        ALog.d("saveMetadata");
        // Recreates the record if it is null before writing fields into it.
        if (mMediaMetadata == null) {
            mMediaMetadata = new MediaMetadata();
        }
        mMediaMetadata.artist = mediaControl.getTopText();
        mMediaMetadata.title = mediaControl.getBottomText();
        mMediaMetadata.duration = mediaControl.getDuration();
        mMediaMetadata.position = mediaControl.getCurrentTime();
    }

    private void clearMetadata() {
        // Replaces the record rather than clearing its fields, which gives null artist and title
        // and zero duration and position.
        mMediaMetadata = new MediaMetadata();
    }

    @Override
    public void register() {
// right now there is no register functionality to test
    }

    @Override
    public void unregister() {
// right now there is no unregister functionality to test
    }

    @Override
    public void registerCallback(MediaControl.MediaControlCallback callback) {
        // Only one callback is held, and a later call overwrites it.
        mMediaCallback = callback;
    }

    @Override
    public void unregisterCallback() {
        mMediaCallback = null;
    }

    @Override
    public String getMediaArtist() {
        return mMediaMetadata.artist;
    }

    @Override
    public String getMediaTitle() {
        return mMediaMetadata.title;
    }

    @Override
    public int getMediaDuration() {
        return mMediaMetadata.duration;
    }

    @Override
    public int getCurrentPosition() {
        return mMediaMetadata.position;
    }

    @Override
    public void loadMetadata() {
        // Nothing is fetched here; since the metadata already sits in memory, this only tells the
        // callback that loading is complete.
        if(mMediaCallback != null) {
            mMediaCallback.onLoadMetadataCompleted();
        }
    }

    /**
     * Metadata for currently playing song.
     */
    private class MediaMetadata {
        /**
         * Playing song's artist.
         */
        String artist;

        /**
         * Playing song's title
         */
        String title;

        /**
         * Playing song's duration
         */
        int duration;

        /**
         * Player's current position.
         */
        int position;
    }
}
