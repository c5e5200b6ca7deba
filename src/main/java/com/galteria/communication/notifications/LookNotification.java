/*
 * Message payload describing a look: its ID, its name, whether it is the current one, and web and
 * local URLs for its asset bundle and example image. Instances start empty from the implicit
 * no-argument constructor and are filled through setters, directly or through
 * LookNotificationBuilder. Equality combines the superclass result with all seven fields.
 */
package com.galteria.communication.notifications;

import android.os.Parcelable;

import com.galteria.communication.messages.MessagePayload;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class LookNotification extends MessagePayload implements Parcelable {

    private static final long serialVersionUID = 15L;

    private String mLookId;
    private String mName;
    /**
     * Boxed Boolean, so it has three states: true, false, or null when it was never set.
     */
    private Boolean mCurrent;
    private String mAssetBundleWebUrl;
    private String mAssetBundleLocalUrl;
    private String mExampleImageWebUrl;
    private String mExampleImageLocalUrl;

    public String getLookId() {
        return mLookId;
    }

    public void setLookId(String mLookId) {
        this.mLookId = mLookId;
    }

    public String getName() {
        return mName;
    }

    public void setName(String mName) {
        this.mName = mName;
    }

    public Boolean getCurrent() {
        return mCurrent;
    }

    public void setCurrent(Boolean mCurrent) {
        this.mCurrent = mCurrent;
    }

    public String getAssetBundleWebUrl() {
        return mAssetBundleWebUrl;
    }

    public void setAssetBundleWebUrl(String mAssetBundleWebUrl) {
        this.mAssetBundleWebUrl = mAssetBundleWebUrl;
    }

    public String getAssetBundleLocalUrl() {
        return mAssetBundleLocalUrl;
    }

    public void setAssetBundleLocalUrl(String mAssetBundleLocalUrl) {
        this.mAssetBundleLocalUrl = mAssetBundleLocalUrl;
    }

    public String getExampleImageWebUrl() {
        return mExampleImageWebUrl;
    }

    public void setExampleImageWebUrl(String mExampleImageWebUrl) {
        this.mExampleImageWebUrl = mExampleImageWebUrl;
    }

    public String getExampleImageLocalUrl() {
        return mExampleImageLocalUrl;
    }

    public void setExampleImageLocalUrl(String mExampleImageLocalUrl) {
        this.mExampleImageLocalUrl = mExampleImageLocalUrl;
    }

    @Override
    public boolean equals(Object other) {
        // The null check runs before the identity check; the class comparison rejects subclasses
        // and other payload types alike.
        if (other == null)
            return false;
        if (other == this)
            return true;
        if (other.getClass() != getClass())
            return false;
        LookNotification message = (LookNotification) other;
        // Reads the other object's fields through its getters; two nulls in the same field count
        // as equal.
        return new EqualsBuilder().appendSuper(super.equals(other))
                .append(mLookId, message.getLookId())
                .append(mName, message.getName())
                .append(mCurrent, message.getCurrent())
                .append(mAssetBundleWebUrl, message.getAssetBundleWebUrl())
                .append(mAssetBundleLocalUrl, message.getAssetBundleLocalUrl())
                .append(mExampleImageWebUrl, message.getExampleImageWebUrl())
                .append(mExampleImageLocalUrl, message.getExampleImageLocalUrl())
                .isEquals();
    }

    @Override
    public int hashCode() {
        // Hashes only the seven fields, without the superclass hash; equal objects still share a
        // hash because they agree on all seven. The seeds 83 and 61 are both odd, as
        // HashCodeBuilder requires.
        return new HashCodeBuilder(83, 61)
                .append(mLookId)
                .append(mName)
                .append(mCurrent)
                .append(mAssetBundleWebUrl)
                .append(mAssetBundleLocalUrl)
                .append(mExampleImageWebUrl)
                .append(mExampleImageLocalUrl)
                .toHashCode();
    }
}
