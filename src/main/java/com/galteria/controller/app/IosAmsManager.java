/*
 * Translates media events into AMS command actions addressed to the phone, and folds AMS
 * characteristic updates into a cached MediaControl. amsActionForEvent returns two actions for
 * CONNECT and for DISCONNECT and one for every other event; on DISCONNECT it also clears the
 * cache. saveMediaControl parses each update into the cache and then calls updateMediaControl.
 * That method saves to the content resolver only once the cache holds top text, bottom text, a
 * non-negative current time and a media state. The mFullMediaControlSaved flag is shared by these
 * paths and the clearing routine, and it makes the first complete save carry a current time of -1.
 */
package com.galteria.controller.app;

import android.content.ContentResolver;

import com.galteria.bluetooth.ble.promise.BleClient;
import com.galteria.communication.actions.IosAMSAction;
import com.galteria.communication.actions.MediaAction;
import com.galteria.communication.bluetooth.channel_messages.AMSEntityRequest;
import com.galteria.communication.notifications.Utilities;
import com.galteria.data.object.media.MediaControl;
import com.galteria.util.ALog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Manages iOS media controls of the AMS service
 *
 */
public class IosAmsManager {
	/**
	 * Each of these single-byte command IDs is parsed from a hex string, and amsActionForEvent
	 * uses one of them as the command of each action it builds.
	 */
	final static byte[] REMOTE_COMMAND_ID_PLAY_PAUSE 	= Utilities.hexStringToByteArray("02");
	final static byte[] REMOTE_COMMAND_ID_NEXT 			= Utilities.hexStringToByteArray("03");
	final static byte[] REMOTE_COMMAND_ID_PREVIOUS 		= Utilities.hexStringToByteArray("04");
	final static byte[] REMOTE_COMMAND_ID_VOLUME_UP 	= Utilities.hexStringToByteArray("05");
	final static byte[] REMOTE_COMMAND_ID_VOLUME_DOWN 	= Utilities.hexStringToByteArray("06");

    //Ios should be updating Media Control Object in-place
    private MediaControl mMediaControlCache = new MediaControl();
    /**
     * Set by the first complete save and reset by clearMediaControlCache, so the next complete
     * save after a reset again sends -1 as the current time.
     */
    private boolean mFullMediaControlSaved = false;

	public ArrayList<IosAMSAction> amsActionForEvent(MediaAction.MediaEvent event) {
		// These defaults feed the single action built after the switch. The five transport and
		// volume cases replace only the command, so all of them send this same two-byte data; an
		// event that matches no case also keeps the play/pause command.
		byte[] requestCommand = REMOTE_COMMAND_ID_PLAY_PAUSE;
		byte[] requestData = new byte[]{(byte)0x00, (byte)0x01};

		ArrayList<IosAMSAction> array = new ArrayList<>(5);

		IosAMSAction action = new IosAMSAction();

		switch (event) {
		case PLAY_PAUSE:
			requestCommand = (REMOTE_COMMAND_ID_PLAY_PAUSE);
			break;
		case NEXT:
			requestCommand = (REMOTE_COMMAND_ID_NEXT);
			break;
		case PREV:
			requestCommand = (REMOTE_COMMAND_ID_PREVIOUS);
			break;
		case VOLUME_UP:
			requestCommand = (REMOTE_COMMAND_ID_VOLUME_UP);
			break;
		case VOLUME_DOWN:
			requestCommand = (REMOTE_COMMAND_ID_VOLUME_DOWN);
			break;
		case CONNECT:
		{
			action = new IosAMSAction();
			action.setEvent(event);

			//Subscribe to transport updates (current track info for Ios phones)
			requestData = new byte[]{(byte) 0x02, (byte) 0x00, (byte) 0x02};
			// This first CONNECT action carries the default play/pause command ID, because nothing
			// on this path has changed requestCommand yet.
			action.setCommandID(requestCommand);
			action.setRequestData(requestData);
			action.setDestination("phone");
			array.add(action);

			action = new IosAMSAction();
			action.setEvent(event);
			requestCommand = (REMOTE_COMMAND_ID_PLAY_PAUSE);
			requestData = new byte[]{(byte)0x00, (byte)0x01, (byte)0x02};
			action.setCommandID(requestCommand);
			action.setRequestData(requestData);
			action.setDestination("phone");
			array.add(action);

			// CONNECT returns early with its two actions, so the shared single-action code below
			// is never reached.
			return array;
		}
		case DISCONNECT:
		{
			ALog.d("Disconnecting from AMS.");
			// Clearing resets every cached field and the full-save flag, so values from the
			// previous session cannot complete the next save.
			clearMediaControlCache();

			//Unsubscribe from updates to local state of phone
			requestData = new byte[]{(byte) 0x02};
			action = new IosAMSAction();
			action.setEvent(event);
			// Both DISCONNECT actions carry the default play/pause command and differ only in
			// their one-byte data.
			action.setCommandID(requestCommand);
			action.setRequestData(requestData);
			action.setDestination("phone");
			array.add(action);


			requestData = new byte[]{(byte) 0x00};
			action = new IosAMSAction();
			action.setEvent(event);
			action.setCommandID(requestCommand);
			action.setRequestData(requestData);
			action.setDestination("phone");
			array.add(action);
			return array;
		}
		default:
			break;
		}

		ALog.d("Current Command ID %s as an AMS Remote command", requestCommand);
		ALog.d("Current Request DATA %s as an AMS Remote command", requestData);
		action = new IosAMSAction();
		action.setEvent(event);
		action.setCommandID(requestCommand);
		action.setRequestData(requestData);
		action.setDestination("phone");
		array.add(action);

		return array;
	}

    /**
     * Updates the Media Control cache with new entries if they appear in the AMS characteristic.
     */
	public void saveMediaControl(BleClient.CharacteristicChange remote, ContentResolver resolver) {
        // Entity and attribute IDs choose which cached field the value updates. Combinations that
        // are not listed leave the cache unchanged, but updateMediaControl is still called.
        AMSEntityRequest amsRequest = new AMSEntityRequest(remote.bytes);
        String playingValue = amsRequest.getValue();
        ALog.d("AMSRequest %s", amsRequest.toString());
        ALog.d("Updating Media Control with value: %s", playingValue);
        if (amsRequest.getEntityID() == 0) { //Player update
            switch (amsRequest.getAttributeID()) {
                case 1: //Playback state
                {
                    // The value is split on commas, with the whitespace around them trimmed. Field
                    // 0 is the state and field 2 is the progress, so a value with fewer than three
                    // fields throws IndexOutOfBoundsException.
                    List<String> playbackValues = Arrays.asList(amsRequest.getValue().split("\\s*,\\s*"));
                    String playingState = playbackValues.get(0);
                    ALog.d("Playing State: %s", playingState);
                    // State 1 maps to Playing and 0 to Paused; any other integer leaves the cached
                    // state as it was, and a non-integer throws NumberFormatException.
                    if (Integer.parseInt(playingState) == 1) {
                        mMediaControlCache.setMediaState(MediaControl.MediaState.Playing);
                    } else if (Integer.parseInt(playingState) == 0) {
                        mMediaControlCache.setMediaState(MediaControl.MediaState.Paused);
                    }

                    String playingProgress = playbackValues.get(2);
                    // Progress is scaled by 1000 and rounded, for example "12.3456" becomes 12346.
                    mMediaControlCache.setCurrentTime(Math.round(Float.parseFloat(playingProgress) * 1000));
                    ALog.d("Playing Progress: %s", playingProgress);
                }
                    break;
                case 2: //Volume
                    int volume = (int) (Float.parseFloat(playingValue) * 10);
                    ALog.d("Current iOS phone volume is: %s", volume);
                    break;
                default:
                    break;
            }
        } else if (amsRequest.getEntityID() == 2) {
            switch (amsRequest.getAttributeID()) {
                case 0: //Artist
                    ALog.d("Setting top text value to: %s",playingValue);
                    mMediaControlCache.setTopText(playingValue);
                    break;
                case 2: //Title
                    ALog.d("Setting bottom text value to: %s", playingValue);
                    mMediaControlCache.setBottomText(playingValue);
                    break;
                case 3: //Duration
                    ALog.d("Setting track duration to value: %s", playingValue);
                    // Duration uses the same scaling, for example "215.5" becomes 215500.
                    mMediaControlCache.setDuration(Math.round(Float.parseFloat(playingValue)*1000));
                    break;
                default:
                    break;
            }
        }

        updateMediaControl(resolver, mMediaControlCache);
	}

    private void clearMediaControlCache() {
        //clear duration before a new track
        mMediaControlCache.setDuration(0);
        // Null and -1 are the values updateMediaControl treats as missing, so these fields must
        // all be filled again before anything is saved; duration is not part of that check.
        mMediaControlCache.setTopText(null);
        mMediaControlCache.setBottomText(null);
        mMediaControlCache.setCurrentTime(-1);
        mMediaControlCache.setMediaState(null);
        mFullMediaControlSaved = false;
    }

    private void updateMediaControl(ContentResolver resolver, MediaControl updatedValues) {
        ALog.d("Updating mediaControl: %s", updatedValues.toString());

        //Only update if all of the fields are present. Otherwise skip and keep updating the cache object
        if (updatedValues.getBottomText() != null &&
                updatedValues.getTopText() != null &&
                updatedValues.getCurrentTime() >= 0 &&
                updatedValues.getMediaState() != null) {

            MediaControl mediaControl = MediaControl.mediaControl(resolver);

            // Duration is copied even when it is 0, because the completeness check above ignores
            // it.
            mediaControl.setDuration(updatedValues.getDuration());

            mediaControl.setTopText(updatedValues.getTopText());
            mediaControl.setBottomText(updatedValues.getBottomText());
            //Differ sending current time until the first message is sent has a value of -1
            //after -1 is sent subsequent messages are sent as is (Play, seek, etc)
            if (!mFullMediaControlSaved) {
                // The first complete save after construction or clearing sends -1 instead of the
                // cached time; later saves send the cached time as it is.
                mediaControl.setCurrentTime(-1);
                mFullMediaControlSaved = true;
            }
            else {
                mediaControl.setCurrentTime(updatedValues.getCurrentTime());
            }
            mediaControl.setMediaState(updatedValues.getMediaState());
            mediaControl.save(resolver);
        }
    }

}
