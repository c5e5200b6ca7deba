/*
 * Mirrors media playback state and track metadata into a shared MediaControl record kept behind a
 * ContentResolver. Every update reads the current record, changes some fields and saves it back.
 * Metadata updates therefore leave the play state alone, and status updates leave the artist and
 * title text alone. initialize must run before any callback, since every path uses the stored
 * resolver and metadata provider.
 */
package com.galteria.bluetooth.profiles;

import android.content.ContentResolver;

import com.galteria.data.object.media.MediaControl;
import com.galteria.util.ALog;

public class AvrcpStub implements MediaControl.MediaControlCallback
{
	/**
	 * Eager singleton; the private constructor leaves the resolver and provider null until
	 * initialize supplies them.
	 */
	private static AvrcpStub CONNECTION = new AvrcpStub();
	private ContentResolver contentResolver = null;
	private MediaControl.MediaMetadataProvider metadataProvider = null;
	private boolean shouldClear = false;

	/**
	 * Get singleton instance
	 * 
	 * @return AvrcpStub
	 */
	public static AvrcpStub getInstance()
	{
		return CONNECTION;
	}

	private AvrcpStub()
	{
	}

	/**
	 * Registers this object with the provider right away, so callbacks can arrive as soon as this
	 * returns.
	 */
	public void initialize(final ContentResolver contentResolver, final MediaControl.MediaMetadataProvider provider)
	{
		this.contentResolver = contentResolver;
		metadataProvider = provider;
		metadataProvider.registerCallback(this);
	}

	/**
	 * Playing and Paused refresh the metadata first and then write a status byte that setPlayState
	 * maps back to the same state; for example, Paused passes 2, which becomes MediaState.Paused.
	 * Stopped skips the metadata refresh, and any other state changes nothing.
	 */
	@Override
	public void takeAction(MediaControl action) {
        switch (action.getMediaState()) {
            case Playing:
                onLoadMetadataCompleted();
                onPlaybackStatusChanged(action.getDuration(), action.getCurrentTime(), (byte)1);
                break;
            case Paused:
                onLoadMetadataCompleted();
                onPlaybackStatusChanged(action.getDuration(), action.getCurrentTime(), (byte)2);
                break;
            case Stopped:
                onPlaybackStatusChanged(action.getDuration(), action.getCurrentTime(), (byte)0);
                break;
        }
    }

	@Override
	public void onLoadMetadataCompleted()
	{
		ALog.d("Load metadata completed.");
		
		// The artist goes to the top text and the title to the bottom text; position and duration
		// also come from the provider.
		MediaControl control = MediaControl.mediaControl(contentResolver);
		control.setTopText( metadataProvider.getMediaArtist() );
		control.setBottomText( metadataProvider.getMediaTitle() );
		control.setDuration( metadataProvider.getMediaDuration() );
        control.setCurrentTime(metadataProvider.getCurrentPosition());
		control.save(contentResolver);
	}

	/**
	 * State 1 registers the callback again and state 0 unregisters it, clearing the stored record
	 * only when shouldClear is set; any other state is ignored.
	 */
	@Override
	public void onConnectionStateChange(int newState)
	{
		if (newState == 1)	{
			ALog.d("Device connected. Music screen visible.");
			metadataProvider.registerCallback(AvrcpStub.this);
		} else if (newState == 0)	{
			// DISCONNECTED
			ALog.d("Device disconnected or Music hub not visible. " );
			metadataProvider.unregisterCallback();
			if (shouldClear) {
				clearMetadata();
			}
		}
	}
	
	@Override
	public void onPlaybackStatusChanged(int songLength, int playbackPosition, byte playStatus)
	{
		ALog.d("onPlaybackStatusChanged %d/%d", playbackPosition, songLength);
		
		MediaControl control = MediaControl.mediaControl(contentResolver);
		ALog.d("current MediaControl: %s", control);
		control.setCurrentTime(playbackPosition);
		control.setDuration(songLength);
		setPlayState(control, playStatus);
		control.save(contentResolver);
		ALog.d("new MediaControl: %s", control);
	}

	/**
	 * Bytes outside -1..2 leave the record's existing state unchanged.
	 */
	private void setPlayState(MediaControl control, byte playStatus) {
        switch (playStatus) {
	    	case -1:
	            control.setMediaState(MediaControl.MediaState.Unknown);
	    	    break;
	        case 0:  // stopped
	            control.setMediaState(MediaControl.MediaState.Stopped);
                break;
	        case 1:  // playing
	            control.setMediaState(MediaControl.MediaState.Playing);
                break;
	        case 2:  // paused
	            control.setMediaState(MediaControl.MediaState.Paused);
                break;
        }
    }

	private void clearMetadata()
	{
		ALog.d("clearing MediaControl metadata");
		MediaControl control = MediaControl.mediaControl(contentResolver);
		control.setDuration(0);
		control.setCurrentTime(0);
		control.setTopText("");
		control.setBottomText("");
		control.save(contentResolver);
	}
}
