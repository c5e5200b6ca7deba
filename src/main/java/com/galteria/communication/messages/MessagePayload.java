/*
 * Defines the common base for every payload carried in messages, and gives each subclass two wire
 * forms: Java serialization bytes and JSON tagged with a type name. Binary encoding is handed to
 * Utilities. The same bytes back the Android Parcelable form, which writes a length prefix and
 * then the bytes, so unpackParcel can size its buffer before reading them back. JSON goes through
 * the shared mapper from Message, and the subtype list on the class maps each "type" string to the
 * concrete class Jackson should build. The JSON encode and decode paths log failures and return
 * null rather than throw.
 */
package com.galteria.communication.messages;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonSubTypes.Type;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonTypeInfo.As;
import com.fasterxml.jackson.annotation.JsonTypeInfo.Id;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.galteria.communication.actions.AndroidAction;
import com.galteria.communication.actions.IosAction;
import com.galteria.communication.actions.PhoneCallAction;
import com.galteria.communication.actions.RemindMeLaterAction;
import com.galteria.communication.actions.WatchSettingsAction;
import com.galteria.communication.actions.WebAction;
import com.galteria.communication.messages.files.ChunkRequest;
import com.galteria.communication.messages.files.FileChunk;
import com.galteria.communication.messages.files.FileMetadata;
import com.galteria.communication.messages.files.TransferStatus;
import com.galteria.communication.messages.filters.Filter;
import com.galteria.communication.messages.filters.SelectClause;
import com.galteria.communication.messages.filters.UpdateClause;
import com.galteria.communication.messages.olio_updates.ImageUpdate;
import com.galteria.communication.messages.olio_updates.JsonFileUpdate;
import com.galteria.communication.messages.olio_updates.UiUpdate;
import com.galteria.communication.messages.olio_updates.UseSampleDataUpdate;
import com.galteria.communication.notifications.AndroidSBNContent;
import com.galteria.communication.notifications.LookNotification;
import com.galteria.communication.notifications.MusicNotification;
import com.galteria.communication.notifications.NavigationNotification;
import com.galteria.communication.notifications.Utilities;
import com.galteria.communication.notifications.new_notifications.RemoteActions.ClearDatabaseTableRemoteAction;
import com.galteria.communication.notifications.new_notifications.RemoteActions.DeleteDatabaseFilesRemoteAction;
import com.galteria.communication.notifications.new_notifications.RemoteActions.DeleteFileRemoteAction;
import com.galteria.communication.notifications.new_notifications.RemoteActions.RebootDeviceRemoteAction;
import com.galteria.communication.notifications.new_notifications.RemoteActions.RemoteActionBatch;
import com.galteria.communication.notifications.new_notifications.StreamItem;
import com.galteria.communication.requests.DeviceStatusRequest;
import com.galteria.data.object.analytics.AnalyticsPayload;
import com.galteria.data.object.assistant.ApplicationDisplayMapperSettings;
import com.galteria.data.object.assistant.AvailableCategories;
import com.galteria.data.object.assistant.CategoriesToIgnore;
import com.galteria.data.object.assistant.CategoryDisplayMapperSettings;
import com.galteria.data.object.assistant.DefaultPackagesToIgnore;
import com.galteria.data.object.assistant.DisplayMapperSettings;
import com.galteria.data.object.assistant.UserSpecifiedPackagesToIgnore;
import com.galteria.data.object.assistant.rule.AutomaticReplyRule;
import com.galteria.data.object.assistant.rule.RemindMeLaterRule;
import com.galteria.data.object.assistant.rule.SilenceNotificationsRule;
import com.galteria.data.object.context.PersonalAssistantContext;
import com.galteria.data.object.media.MediaControl;
import com.galteria.data.object.test.PingPong;
import com.galteria.data.object.unit.DeviceStatus;
import com.galteria.data.object.unit.FirmwareProfile;
import com.galteria.data.object.unit.SoftwarePackage;
import com.galteria.data.object.unit.SoftwareProfile;
import com.galteria.data.object.unit.ui.TimeSkew;
import com.galteria.data.object.unit.ui.TimeZones;
import com.galteria.data.object.unit.ui.WatchUi;
import com.galteria.data.object.unit.ui.complication.ComplicationsSettings;
import com.galteria.data.object.unit.ui.services.SortedServiceCategories;
import com.galteria.data.object.user.ActivityTimes;
import com.galteria.data.object.user.CalendarSettings;
import com.galteria.data.object.user.ContactDisplaySettings;
import com.galteria.data.object.user.FavoriteContacts;
import com.galteria.data.object.user.InstalledApps;
import com.galteria.data.object.user.Locations;
import com.galteria.data.object.user.TransportationSettings;
import com.galteria.detector.NotificationFieldMapping;
import com.galteria.detector.SBNMatcher;
import com.galteria.phone_state.CalendarComplicationData;
import com.galteria.phone_state.CalendarEvent;
import com.galteria.phone_state.NotificationComplicationData;
import com.galteria.phone_state.OlioTime;
import com.galteria.phone_state.Weather;
import com.galteria.phone_state.WeatherComplicationData;
import com.galteria.state.DoNotDisturb;
import com.galteria.state.RetailMode;
import com.galteria.state.Unit;
import com.galteria.state.User;
import com.galteria.util.ALog;

import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * Each name here is the value written to and read from the "type" property, so it is part of the
 * wire format shared with whatever decodes these messages. Several names differ from their class,
 * for example "DoubleSidedCardNotification" builds a StreamItem and "FirmwareUpdate" builds a
 * FirmwareProfile. Renaming a class therefore leaves the wire name unchanged, but editing a name
 * here breaks decoding of JSON that still uses the old one. A new subclass must be listed here,
 * with a unique name, before its JSON can be decoded as a MessagePayload.
 */
@JsonSubTypes({@Type(name = "DoubleSidedCardNotification", value = StreamItem.class),
        @Type(name = "MusicNotification", value = MusicNotification.class),
        @Type(name = "AndroidSBNContent", value = AndroidSBNContent.class),
        @Type(name = "NavigationNotification", value = NavigationNotification.class),
        @Type(name = "MediaControl", value = MediaControl.class),
        @Type(name = "AndroidAction", value = AndroidAction.class),
        @Type(name = "WebAction", value = WebAction.class),
        @Type(name = "LookNotification", value = LookNotification.class),
        @Type(name = "IosAction", value = IosAction.class),
        @Type(name = "FileMetadata", value = FileMetadata.class),
        @Type(name = "FileChunk", value = FileChunk.class),
        @Type(name = "ChunkRequest", value = ChunkRequest.class),
        @Type(name = "Filter", value = Filter.class),
        @Type(name = "SelectClause", value = SelectClause.class),
        @Type(name = "UpdateClause", value = UpdateClause.class),
        @Type(name = "NotificationFieldMapping", value = NotificationFieldMapping.class),
        @Type(name = "SBNMatcher", value = SBNMatcher.class),
        @Type(name = "NotificationComplicationData", value = NotificationComplicationData.class),
        @Type(name = "User", value = User.class),
        @Type(name = "WeatherComplicationData", value = WeatherComplicationData.class),
        @Type(name = "Weather", value = Weather.class),
        @Type(name = "OlioTime", value = OlioTime.class),
        @Type(name = "CalendarComplicationData", value = CalendarComplicationData.class),
        @Type(name = "UiUpdate", value = UiUpdate.class),
        @Type(name = "ImageUpdate", value = ImageUpdate.class),
        @Type(name = "JsonFileUpdate", value = JsonFileUpdate.class),
        @Type(name = "CalendarEvent", value = CalendarEvent.class),
        @Type(name = "SoftwarePackage", value = SoftwarePackage.class),
        @Type(name = "SoftwareProfile", value = SoftwareProfile.class),
        @Type(name = "FirmwareUpdate", value = FirmwareProfile.class),
        @Type(name = "TransferStatus", value = TransferStatus.class),
        @Type(name = "PersonalAssistantContext", value = PersonalAssistantContext.class),
        @Type(name = "WatchUi", value = WatchUi.class),
        @Type(name = "UserSpecifiedPackagesToIgnore", value = UserSpecifiedPackagesToIgnore.class),
        @Type(name = "NotificationDisplayMapperSettings", value = DisplayMapperSettings.class),
        @Type(name = "DefaultPackagesToIgnore", value = DefaultPackagesToIgnore.class),
        @Type(name = "CategoriesToIgnore", value = CategoriesToIgnore.class),
        @Type(name = "TransportationSettings", value = TransportationSettings.class),
        @Type(name = "FavoriteContacts", value = FavoriteContacts.class),
        @Type(name = "ComplicationsSettings", value = ComplicationsSettings.class),
        @Type(name = "TimeZones", value = TimeZones.class),
        @Type(name = "TimeSkew", value = TimeSkew.class),
        @Type(name = "AvailableCategories", value = AvailableCategories.class),
        @Type(name = "InstalledApps", value = InstalledApps.class),
        @Type(name = "Locations", value = Locations.class),
        @Type(name = "ActivityTimes", value = ActivityTimes.class),
        @Type(name = "CalendarSettings", value = CalendarSettings.class),
        @Type(name = "ContactDisplaySettings", value = ContactDisplaySettings.class),
        @Type(name = "DeviceStatus", value = DeviceStatus.class),
        @Type(name = "AutomaticReplyRule", value = AutomaticReplyRule.class),
        @Type(name = "RemindMeLaterRule", value = RemindMeLaterRule.class),
        @Type(name = "SilenceNotificationsRule", value = SilenceNotificationsRule.class),
        @Type(name = "CategoryDisplayMapperSettings", value = CategoryDisplayMapperSettings.class),
        @Type(name = "ApplicationDisplayMapperSettings", value = ApplicationDisplayMapperSettings.class),
        @Type(name = "Unit", value = Unit.class),
        @Type(name = "ClearDatabaseTableRemoteAction", value = ClearDatabaseTableRemoteAction.class),
        @Type(name = "DeleteDatabaseFilesRemoteAction", value = DeleteDatabaseFilesRemoteAction.class),
        @Type(name = "DeleteFileRemoteAction", value = DeleteFileRemoteAction.class),
        @Type(name = "RebootDeviceRemoteAction", value = RebootDeviceRemoteAction.class),
        @Type(name = "WatchSettingsAction", value = WatchSettingsAction.class),
        @Type(name = "RemoteActionBatch", value = RemoteActionBatch.class),
        @Type(name = "Analytics", value = AnalyticsPayload.class),
        @Type(name = "PingPong", value = PingPong.class),
        @Type(name = "DoNotDisturb", value = DoNotDisturb.class),
        @Type(name = "RetailMode", value = RetailMode.class),
        @Type(name = "SortedServiceCategories", value = SortedServiceCategories.class),
        @Type(name = "DeviceStatusRequest", value = DeviceStatusRequest.class),
        @Type(name = "RemindMeLaterAction", value = RemindMeLaterAction.class),
        @Type(name = "PhoneCallAction", value = PhoneCallAction.class),
        @Type(name = "UseSampleDataUpdate", value = UseSampleDataUpdate.class)
})
@JsonTypeInfo(use = Id.NAME, include = As.PROPERTY, property = "type")
public abstract class MessagePayload implements Serializable, Parcelable {
    // Java serialization checks this value for every serializable class in a payload's hierarchy.
    // Changing it makes bytes produced with the old value fail to decode, including bytes passed
    // through a Parcel.
    private static final long serialVersionUID = 35L;

    /**
     * Takes a MessagePayload and encodes it into a byte array.
     *
     * @param notification MessagePayload to encode.
     * @return byte array of encoded MessagePayload.
     */
    protected static byte[] encodeWithSerialization(MessagePayload notification) {
        // Protected and static so subclasses can reuse the shared encoder. Any payload written
        // this way must be read back with decode, which uses the matching Utilities routine.
        return Utilities.encodeWithSerialization(notification);
    }

    /**
     * Encodes our instance.
     *
     * @return byte array of encoded MessagePayload.
     */
    public byte[] encodeWithSerialization() {
        // Encodes the runtime subclass, not just the base fields, because the static overload
        // receives the full object.
        return encodeWithSerialization(this);
    }

    /**
     * Decodes a given byte array.
     *
     * @param bytes byte array that was previously encoded.
     * @return new MessagePayload.
     */
    public static MessagePayload decode(final byte[] bytes) {
        // The cast assumes the bytes came from encodeWithSerialization. Bytes that decode to some
        // other serializable type fail here with a ClassCastException instead of returning null.
        return (MessagePayload) Utilities.decode(bytes);
    }

    /**
     * Decodes a given json string.
     *
     * @param json json string that was encoded.
     * @return MessagePayload.
     */
    public static MessagePayload jsonDecode(final String json) {
        // Starts as null so that any IOException from Jackson, such as malformed text or a "type"
        // value not listed in the subtype table, leaves the method returning null, and callers
        // must check for it.
        MessagePayload message = null;
        try {
            // Asking for the abstract base type makes Jackson read the "type" property first and
            // pick the concrete class from the subtype table. JSON without that property cannot be
            // mapped to a concrete payload and ends in the catch below.
            message = Message.objectMapper().readValue(json, MessagePayload.class);
        } catch (IOException e) {
            ALog.e("Error decoding message JSON", e);
        }
        return message;
    }

    // Mirror of jsonDecode: the mapper adds the "type" property from the subtype table, so the
    // output can be decoded back to the same concrete class. It returns null if the object cannot
    // be written.
    public String jsonEncode() {
        String payload = null;
        try {
            // Uses the same shared mapper as jsonDecode, so settings on that mapper apply the same
            // way in both directions.
            payload = Message.objectMapper().writeValueAsString(this);
        } catch (JsonProcessingException e) {
            ALog.e("Error Decoding Notification JSON", e);
        }
        return payload;
    }

    /**
     * Writes this MessagePayload to a parcel
     *
     * @param parcel parcel to be written to
     * @param flags  additional flags about how the object should be written
     */
    @Override
    public void writeToParcel(final Parcel parcel, final int flags) {
        // The Parcel form reuses Java serialization rather than field-by-field writes, so any
        // subclass stays parcelable as long as it is serializable.
        final byte[] encodedNotification = encodeWithSerialization(this);
        // The explicit length must come before the array because unpackParcel has to allocate the
        // buffer before it reads. The two methods must keep the same order: first the int, then
        // the array.
        parcel.writeInt(encodedNotification.length);
        // Parcel.writeByteArray records its own length as well. For a 10-byte payload the parcel
        // holds 10, then 10 again, then the bytes.
        parcel.writeByteArray(encodedNotification);
    }

    /**
     * Unused.  Always returns 0.
     *
     * @return int representing the nature of this MessagePayload.
     */
    @Override
    public int describeContents() {
        // Zero is the Parcelable value meaning the parcel holds no file descriptors. That holds
        // here because only an int and a byte array are written.
        return 0;
    }

    /**
     * Unpacks a MessagePayload from a parcel
     *
     * @param parcel parcel containing a MessagePayload
     * @return MessagePayload contained in a parcel
     */
    public static MessagePayload unpackParcel(final Parcel parcel) {
        // Reads the length prefix written by writeToParcel, so the parcel must be positioned at
        // the start of a payload written that way.
        final int numBytes = parcel.readInt();
        // Parcel.readByteArray checks that the stored length equals the buffer length and throws
        // if they differ. The buffer must therefore be sized exactly from the prefix: 10 read here
        // gives a 10-byte array.
        final byte[] notificationBytes = new byte[numBytes];
        parcel.readByteArray(notificationBytes);

        // Decoding uses the serialization path, so the same ClassCastException rule as decode
        // applies.
        return decode(notificationBytes);
    }

    /**
     * Checks to see if this MessagePayload is equal to the passed object.
     *
     * @param obj object we wish to compare with.
     * @return boolean if this MessagePayload and the passed object are logically equivalent.
     */
    @Override
    public boolean equals(final Object obj) {
        // Starts false so that null and objects of a different class fall through to unequal.
        boolean retVal = false;
        if (obj != null) {
            // Identity is checked first and short-circuits the builder.
            if (obj == this) {
                retVal = true;
            } else if (obj.getClass() == getClass()) {
                retVal = new EqualsBuilder().isEquals();
            }
        }
        return retVal;
    }

    /**
     * Generates a hash!
     *
     * @return hash of this item.
     */
    @Override
    public int hashCode() {
        // HashCodeBuilder requires both seeds to be odd and throws IllegalArgumentException
        // otherwise. 33 and 67 both meet that rule, so take care if you change them.
        return new HashCodeBuilder(33, 67).toHashCode();
    }

}
