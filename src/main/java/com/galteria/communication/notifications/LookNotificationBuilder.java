/*
 * Fluent builder that fills one LookNotification through chained setters and hands it out on
 * build.
 */
package com.galteria.communication.notifications;

public class LookNotificationBuilder {

    /**
     * Created once in the constructor and never replaced, so every build call returns this same
     * instance, and setters called after build still change an object already returned.
     */
    private LookNotification mLookNotification;

    public LookNotificationBuilder() {
        mLookNotification = new LookNotification();
    }

    /**
     * Each setter returns this builder so calls can be chained; passing null stores null in the
     * field.
     */
    public LookNotificationBuilder setLookId(String lookId) {
        mLookNotification.setLookId(lookId);
        return this;
    }

    public LookNotificationBuilder setName(String name) {
        mLookNotification.setName(name);
        return this;
    }

    public LookNotificationBuilder setCurrent(Boolean current) {
        mLookNotification.setCurrent(current);
        return this;
    }

    public LookNotificationBuilder setAssetBundleWebUrl(String assetBundleWebUrl) {
        mLookNotification.setAssetBundleWebUrl(assetBundleWebUrl);
        return this;
    }

    public LookNotificationBuilder setAssetBundleLocalUrl(String assetBundleLocalUrl) {
        mLookNotification.setAssetBundleLocalUrl(assetBundleLocalUrl);
        return this;
    }

    public LookNotificationBuilder setExampleImageWebUrl(String exampleImageWebUrl) {
        mLookNotification.setExampleImageWebUrl(exampleImageWebUrl);
        return this;
    }

    public LookNotificationBuilder setExampleImageLocalUrl(String exampleImageLocalUrl) {
        mLookNotification.setExampleImageLocalUrl(exampleImageLocalUrl);
        return this;
    }

    public LookNotification build() {
        return mLookNotification;
    }
}
