/*
 * Holds one notification entry as a MessagePayload: overview and detail texts, a list of action
 * messages plus a dismiss action, and settings for vibration, display, urgency, priority and
 * expiry. Items are filled through setters, often via StreamItemBuilder, or from JSON: fromWebJSON
 * builds a fresh item from a title and a message body, and setValuesFromJSON reads an id and a
 * creation date. Parcel reading is handed to MessagePayload.unpackParcel. equals and hashCode use
 * the same set of fields, which leaves out the category and the two deprecated fields; equals also
 * includes the superclass comparison.
 */
package com.galteria.communication.notifications.new_notifications;

import android.os.Parcel;
import android.os.Parcelable;

import com.galteria.communication.messages.Message;
import com.galteria.communication.messages.MessagePayload;
import com.galteria.communication.notifications.DatabaseInsertable;
import com.galteria.communication.notifications.NotificationFilters;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.json.JSONException;
import org.json.JSONObject;

public class StreamItem extends MessagePayload implements Serializable, Parcelable, DatabaseInsertable {
    /**
     * createFromParcel lets MessagePayload.unpackParcel decide the concrete type, while newArray
     * always allocates StreamItem[], so only StreamItem instances can be stored in those arrays.
     */
    public static final Parcelable.Creator<MessagePayload> CREATOR = new Parcelable.Creator<MessagePayload>() {
        public MessagePayload createFromParcel(Parcel pc) {
            return MessagePayload.unpackParcel(pc);
        }

        public MessagePayload[] newArray(int size) {
            return new StreamItem[size];
        }
    };

    /**
     * Java serialization checks this value against the one in a stream, so changing it makes
     * streams written with 23 fail to deserialize with InvalidClassException.
     */
    private static final long serialVersionUID = 23L;

    public enum VibrationType {NONE, ONCE, REPEAT}

    public enum DisplayType {NONE, LAUNCH_NONE, LAUNCH_DETAIL, LAUNCH_OVERVIEW}

    /**
     * Boxed, so it stays null until set; equals and hashCode treat null as a value of its own.
     */
    private Long expiresAfter;

    /**
     * Starts as a random UUID string from the constructor; setValuesFromJSON replaces it with the
     * decimal text of a JSON integer.
     */
    private String mNotificationId;
    /**
     * Set when the object is constructed; getDateCreated refills it with the current time if it
     * has been set to null.
     */
    private Date mDateCreated = Calendar.getInstance().getTime();
    private VibrationType mVibrationType = VibrationType.ONCE;
    /**
     * Stays -1 until setPriority is called.
     */
    private int mPriority = -1;
    /**
     * LAUNCH_DETAIL together with the ONCE vibration default is the same pair that
     * StreamItemBuilder.setUrgent sets, though urgency defaults to NotUrgent.
     */
    private DisplayType mDisplayType = DisplayType.LAUNCH_DETAIL;
    private String mPackage;
    private NotificationFilters.Category mNotificationCategory = NotificationFilters.Category.OTHER;

    private String mOverviewTopText;
    private String mOverviewBottomText;
    private String mDetailTitle;
    private String mDetailText;

    public enum Urgency {Urgent, NotUrgent}

    private Urgency mUrgency = Urgency.NotUrgent;

    public enum StreamType {EARLIER, LATER}

    /**
     * Unlike the other enum fields this has no default and stays null until set.
     */
    private StreamType mStreamType;

    /**
     * Neither this field nor mAndroidNotificationId takes part in equals or hashCode; both appear
     * only in toString and their accessors.
     */
    @Deprecated
    private String mTag;
    @Deprecated
    private int mAndroidNotificationId;

    // action list
    private Message mDismissAction;
    /**
     * Stays null until setActions or addActionToActionList, which creates a LinkedList on first
     * use.
     */
    private List<Message> mActions;
    /**
     * Meant as an index into mActions, defaulting to 0; nothing here checks it against the list
     * size.
     */
    private int mDefaultActionIndex;

    /**
     * Every new item gets its own random UUID, so two freshly built items differ in equals even
     * when all other fields match.
     */
    public StreamItem() {
        setNotificationId(UUID.randomUUID().toString());
    }

    public String getOverviewTopText() {
        return mOverviewTopText;
    }

    public void setOverviewTopText(String overviewTopText) {
        this.mOverviewTopText = overviewTopText;
    }

    public String getOverviewBottomText() {
        return mOverviewBottomText;
    }

    public void setOverviewBottomText(String overviewBottomText) {
        this.mOverviewBottomText = overviewBottomText;
    }

    public String getDetailTitle() {
        return mDetailTitle;
    }

    public void setDetailTitle(String detailTitle) {
        this.mDetailTitle = detailTitle;
    }

    public String getDetailText() {
        return mDetailText;
    }

    public void setDetailText(String detailText) {
        this.mDetailText = detailText;
    }

    @Deprecated
    public String getTag() {
        return mTag;
    }

    @Deprecated
    public void setTag(String tag) {
        this.mTag = tag;
    }

    @Deprecated
    public int getAndroidNotificationId() {
        return mAndroidNotificationId;
    }

    @Deprecated
    public void setAndroidNotificationId(int androidNotificationId) {
        this.mAndroidNotificationId = androidNotificationId;
    }

    public Message getDismissAction() {
        return mDismissAction;
    }

    public void setDismissAction(Message dismissAction) {
        this.mDismissAction = dismissAction;
    }

    public List<Message> getActions() {
        return mActions;
    }

    /**
     * Keeps the caller's list reference, so later addActionToActionList calls append to that same
     * list and the caller sees them.
     */
    public void setActions(List<Message> actions) {
        this.mActions = actions;
    }


    /**
     * Creates the list lazily, so the first added action also gives getActions a non-null result;
     * duplicates are kept.
     */
    public void addActionToActionList(Message aMessage) {
        if (mActions == null) {
            mActions = new LinkedList<Message>();
        }
        mActions.add(aMessage);
    }

    public int getDefaultActionIndex() {
        return mDefaultActionIndex;
    }

    public void setDefaultActionIndex(int defaultActionIndex) {
        this.mDefaultActionIndex = defaultActionIndex;
    }

    public Urgency getUrgency() {
        return mUrgency;
    }

    public void setUrgency(Urgency urgency) {
        this.mUrgency = urgency;
    }

    public StreamType getStreamType() {
        return mStreamType;
    }

    public void setStreamType(StreamType streamType) {
        this.mStreamType = streamType;
    }

    public String getNotificationId() {
        return mNotificationId;
    }

    public void setNotificationId(String notificationId) {
        this.mNotificationId = notificationId;
    }

    public VibrationType getVibrationType() {
        return mVibrationType;
    }

    public void setVibrationType(VibrationType vibrationType) {
        this.mVibrationType = vibrationType;
    }

    public int getPriority() {
        return mPriority;
    }

    public void setPriority(int priority) {
        this.mPriority = priority;
    }

    public DisplayType getDisplayType() {
        return mDisplayType;
    }

    public void setDisplayType(DisplayType displayType) {
        this.mDisplayType = displayType;
    }

    /**
     * Never returns null: a null date is replaced by the current time on read, so this getter can
     * change the object.
     */
    public Date getDateCreated() {
        if (mDateCreated == null) {
            mDateCreated = GregorianCalendar.getInstance().getTime();
        }
        return mDateCreated;
    }

    /**
     * Accepts null; the next getDateCreated call then stores and returns the current time.
     */
    public void setDateCreated(Date dateCreated) {
        this.mDateCreated = dateCreated;
    }

    public String getPackage() {
        return mPackage;
    }

    public void setPackage(String mPackage) {
        this.mPackage = mPackage;
    }

    public void setNotificationCategory(NotificationFilters.Category aCategory) {
        mNotificationCategory = aCategory;
    }

    public NotificationFilters.Category getNotificationCategory() {
        return mNotificationCategory;
    }

    public Long getExpiresAfter() {
        return expiresAfter;
    }

    public void setExpiresAfter(Long expiresAfter) {
        this.expiresAfter = expiresAfter;
    }

    /**
     * Sets any protocol specific data into the notification from elements in a JSON object representing
     * the notification.
     *
     * @param object Object containing notification
     * @throws org.json.JSONException
     */
    protected void setValuesFromJSON(JSONObject object) throws JSONException {
        // getInt makes a missing or non-numeric notificationId throw JSONException before the date
        // is read; a value of 42 becomes the id "42".
        setNotificationId(String.valueOf(object.getInt("notificationId")));

        // No time zone is set, so the formatter uses the device default, and the quoted 'Z' is
        // only matched as a literal character.
        SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        try {
            // A missing dateCreated key throws JSONException out of this method; only a string
            // that does not match the pattern reaches the catch.
            Date dateCreated = s.parse(String.valueOf(object.getString("dateCreated")));
            setDateCreated(dateCreated);
        } catch (ParseException e) {
            e.printStackTrace();
            // The creation date becomes the current time when the JSON date cannot be parsed.
            setDateCreated(Calendar.getInstance().getTime());
        }

    }

    /**
     * Convert a JSON object to a stream item object.
     * This is used for deserialization from the brand messaging API.
     *
     * @param jsonObject a Brand Message as a JSON Object
     * @return a stream item representing this body message
     */
    public static StreamItem fromWebJSON(JSONObject jsonObject) throws JSONException {
        // Both getString calls throw JSONException if title or message_body is missing, before any
        // field of the new item is set.
        StreamItem si = new StreamItem();

        // Pull the body message title.
        String bodyTitle = jsonObject.getString("title");

        // Pull the message body as the description.
        String bodyDescription = jsonObject.getString("message_body");

        // Create a date (stream item overview date)
        si.setDateCreated(Calendar.getInstance().getTime());

        // Generate a notification ID for our internal needs.
        si.setNotificationId(UUID.randomUUID().toString());

        // The body detail text is the body message.
        si.setDetailText(bodyDescription);

        // The detail title will be the body title.
        si.setDetailTitle(bodyTitle);

        // The overview title will also be the body title.
        si.setOverviewTopText(bodyTitle);

        // Finally generate the overview bottom text from the date.
        SimpleDateFormat isoFormat = new SimpleDateFormat("EEE\nMMMMM\ndd");
        // Formats the date that was just stored, so the bottom text shows the creation date as
        // three newline-separated parts: day name, month and day of month, in the default locale.
        si.setOverviewBottomText(isoFormat.format(si.getDateCreated()));

        return si;
    }

    /**
     * The exact class check means a subclass instance never equals a StreamItem. Calling
     * rhs.getDateCreated() can replace a null date on the other object.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (obj == this) {
            return true;
        }
        if (obj.getClass() != getClass()) {
            return false;
        }

        StreamItem rhs = (StreamItem) obj;
        return new EqualsBuilder()
                .appendSuper(super.equals(obj))
                .append(mOverviewTopText, rhs.getOverviewTopText())
                .append(mOverviewBottomText, rhs.getOverviewBottomText())
                .append(mDetailTitle, rhs.getDetailTitle())
                .append(mDetailText, rhs.getDetailText())
                .append(mDismissAction, rhs.getDismissAction())
                .append(mDefaultActionIndex, rhs.getDefaultActionIndex())
                .append(mActions, rhs.getActions())
                .append(mUrgency, rhs.getUrgency())
                .append(mNotificationId, rhs.getNotificationId())
                .append(mDateCreated, rhs.getDateCreated())
                .append(mVibrationType, rhs.getVibrationType())
                .append(mPriority, rhs.getPriority())
                .append(mDisplayType, rhs.getDisplayType())
                .append(mPackage, rhs.getPackage())
                .append(mStreamType, rhs.getStreamType())
                .append(expiresAfter, rhs.getExpiresAfter())
                .isEquals();
    }

    @Override
    public int hashCode() {
        // HashCodeBuilder needs two odd non-zero numbers, which 15 and 29 are. The fields hashed
        // are the ones equals compares; superclass state is not hashed.
        return new HashCodeBuilder(15, 29)
                .append(mNotificationId)
                .append(mDateCreated)
                .append(mVibrationType)
                .append(mPriority)
                .append(mDisplayType)
                .append(mPackage)
                .append(mOverviewTopText)
                .append(mOverviewBottomText)
                .append(mDetailTitle)
                .append(mDetailText)
                .append(mDismissAction)
                .append(mDefaultActionIndex)
                .append(mActions)
                .append(mUrgency)
                .append(mStreamType)
                .append(expiresAfter)
                .toHashCode();
    }

    /**
     * Unlike equals, this also prints the category and both deprecated fields, followed by the
     * superclass text.
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("StreamItem{");
        sb.append("expiresAfter=").append(expiresAfter);
        sb.append(", mNotificationId='").append(mNotificationId).append('\'');
        sb.append(", mDateCreated=").append(mDateCreated);
        sb.append(", mVibrationType=").append(mVibrationType);
        sb.append(", mPriority=").append(mPriority);
        sb.append(", mDisplayType=").append(mDisplayType);
        sb.append(", mPackage='").append(mPackage).append('\'');
        sb.append(", mNotificationCategory=").append(mNotificationCategory);
        sb.append(", mOverviewTopText='").append(mOverviewTopText).append('\'');
        sb.append(", mOverviewBottomText='").append(mOverviewBottomText).append('\'');
        sb.append(", mDetailTitle='").append(mDetailTitle).append('\'');
        sb.append(", mDetailText='").append(mDetailText).append('\'');
        sb.append(", mUrgency=").append(mUrgency);
        sb.append(", mStreamType=").append(mStreamType);
        sb.append(", mTag='").append(mTag).append('\'');
        sb.append(", mAndroidNotificationId=").append(mAndroidNotificationId);
        sb.append(", mDismissAction=").append(mDismissAction);
        sb.append(", mActions=").append(mActions);
        sb.append(", mDefaultActionIndex=").append(mDefaultActionIndex);
        sb.append('}');
        sb.append(' ').append(super.toString());
        return sb.toString();
    }
}
