/*
 * Carries one phone notification as a message payload made of plain properties set through
 * setters. equals, hashCode and toString each cover all fourteen fields. equals also includes the
 * MessagePayload equals, which hashCode leaves out; this keeps equal objects hashing alike, since
 * equal objects always share their own fields. The CREATOR rebuilds an instance from a Parcel
 * through the inherited unpackParcel helper.
 */
package com.galteria.communication.notifications;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.galteria.communication.messages.MessagePayload;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;

/**
 * What an Android phone sends for one status bar notification. The mappers turn it into a
 * StreamItem; the display settings name the text getters (Title, TitleBig, Text) by reflection.
 */
public class AndroidSBNContent extends MessagePayload implements Serializable {

    /**
     * Changing this value makes previously serialized instances fail to deserialize.
     */
    private static final long serialVersionUID = 21L;

    private String mPackageName;
    private Date mDate;
    private String mCategory;
    private String mTag;
    private int mId;
    private String mKey;
    private String mUniqueSBNId;
    /**
     * The setter stores the caller's list and the getter hands back that same list. An edit made
     * on either side changes this payload, and with it equals and hashCode.
     */
    private List<String> mActionTitles;
    private boolean mVibrate;
    private int mPhoneSDKVersion;
    private boolean mGroupNotification;

    private String mTitle;
    private String mTitleBig;
    private String mText;

    public AndroidSBNContent() {
    }

    public String getPackageName() {
        return mPackageName;
    }

    public void setPackageName(String packageName) {
        mPackageName = packageName;
    }

    /**
     * The same Date object that was set is returned, so changing it afterwards also changes this
     * payload.
     */
    public Date getDate() {
        return mDate;
    }

    public void setDate(Date date) {
        mDate = date;
    }

    public String getCategory() {
        return mCategory;
    }

    public void setCategory(String category) {
        mCategory = category;
    }

    public String getTag() {
        return mTag;
    }

    public void setTag(String tag) {
        mTag = tag;
    }

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        mId = id;
    }

    public String getKey() {
        return mKey;
    }

    public void setKey(String key) {
        mKey = key;
    }

    public String getUniqueSBNId() {
        return mUniqueSBNId;
    }

    public void setUniqueSBNId(String uniqueSBNId) {
        mUniqueSBNId = uniqueSBNId;
    }

    public List<String> getActionTitles() {
        return mActionTitles;
    }

    public void setActionTitles(List<String> actionTitles) {
        mActionTitles = actionTitles;
    }

    /**
     * The should prefix is not a getter name Jackson recognizes on its own, so this annotation is
     * what exposes the flag in JSON as vibrate, the same name setVibrate maps to.
     */
    @JsonProperty("vibrate")
    public boolean shouldVibrate() {
        return mVibrate;
    }

    public void setVibrate(boolean vibrate) {
        mVibrate = vibrate;
    }

    public int getPhoneSDKVersion() {
        return mPhoneSDKVersion;
    }

    public void setPhoneSDKVersion(int phoneSDKVersion) {
        mPhoneSDKVersion = phoneSDKVersion;
    }

    public boolean isGroupNotification() {
        return mGroupNotification;
    }

    public void setGroupNotification(boolean groupNotification) {
        mGroupNotification = groupNotification;
    }

    /**
     * getTitle, getTitleBig and getText are looked up by name, so renaming any of them breaks that
     * lookup without a compile error.
     */
    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getTitleBig() {
        return mTitleBig;
    }

    public void setTitleBig(String titleBig) {
        mTitleBig = titleBig;
    }

    public String getText() {
        return mText;
    }

    public void setText(String text) {
        mText = text;
    }

    @Override
    public boolean equals(Object other) {
        if (other == null)
            return false;
        if (other == this)
            return true;
        if (other.getClass() != getClass())
            return false;
        AndroidSBNContent rhs = (AndroidSBNContent) other;
        // appendSuper makes the MessagePayload part count as well. Date and the action list
        // compare through their own equals, so an empty list differs from null, and two lists with
        // the same titles in a different order differ too.
        return new EqualsBuilder().appendSuper(super.equals(other))
                .append(mPackageName, rhs.getPackageName())
                .append(mDate, rhs.getDate())
                .append(mCategory, rhs.getCategory())
                .append(mTag, rhs.getTag())
                .append(mId, rhs.getId())
                .append(mKey, rhs.getKey())
                .append(mUniqueSBNId, rhs.getUniqueSBNId())
                .append(mActionTitles, rhs.getActionTitles())
                .append(mVibrate, rhs.shouldVibrate())
                .append(mPhoneSDKVersion, rhs.getPhoneSDKVersion())
                .append(mGroupNotification, rhs.isGroupNotification())
                .append(mTitle, rhs.getTitle())
                .append(mTitleBig, rhs.getTitleBig())
                .append(mText, rhs.getText())
                .isEquals();
    }

    @Override
    public int hashCode() {
        // Both seeds are odd, as HashCodeBuilder requires. Adding a field to equals without adding
        // it here still keeps the contract, but leaves more collisions.
        return new HashCodeBuilder(75, 23)
                .append(mPackageName)
                .append(mDate)
                .append(mCategory)
                .append(mTag)
                .append(mId)
                .append(mKey)
                .append(mUniqueSBNId)
                .append(mActionTitles)
                .append(mVibrate)
                .append(mPhoneSDKVersion)
                .append(mGroupNotification)
                .append(mTitle)
                .append(mTitleBig)
                .append(mText)
                .toHashCode();
    }

    @Override
    public String toString() {
        // Prints every field by name, including the title and text, so any logged instance shows
        // the notification content.
        return new ToStringBuilder(this)
                .append("PackageName", mPackageName)
                .append("Date", mDate)
                .append("Category", mCategory)
                .append("Tag", mTag)
                .append("Id", mId)
                .append("Key", mKey)
                .append("UniqueSBNId", mUniqueSBNId)
                .append("ActionTitles", mActionTitles)
                .append("Vibrate", mVibrate)
                .append("PhoneSDKVersion", mPhoneSDKVersion)
                .append("GroupNotification", mGroupNotification)
                .append("Title", mTitle)
                .append("TitleBig", mTitleBig)
                .append("Text", mText)
                .toString();
    }

    /**
     * Android finds this static field by its name when it unparcels. It is typed to MessagePayload
     * to match the return type of unpackParcel.
     */
    public static final Parcelable.Creator<MessagePayload> CREATOR
            = new Parcelable.Creator<MessagePayload>() {
        public MessagePayload createFromParcel(Parcel in) {
            return unpackParcel(in);
        }

        public MessagePayload[] newArray(int size) {
            // The array is created with the concrete type, so storing any other MessagePayload
            // subclass in it throws ArrayStoreException.
            return new AndroidSBNContent[size];
        }
    };
}
