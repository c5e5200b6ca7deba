/*
 * Collects MediaControl field values in a builder made only through aMediaControl. build copies
 * them into a new MediaControl each time, so one builder can produce several independent objects.
 * Fields left unset keep the builder's own defaults: null text, zero time, zero duration and
 * Unknown state. These replace MediaControl's empty-string and -1 defaults because build always
 * sets every field.
 */
package com.galteria.data.object.media;

public class MediaControlBuilder {

    private String topText;
    private String bottomText;
    private int duration;
    private int currentTime;
    private MediaControl.MediaState mediaState = MediaControl.MediaState.Unknown;

    private MediaControlBuilder() {
    }

    public static MediaControlBuilder aMediaControl() {
        return new MediaControlBuilder();
    }

    public MediaControlBuilder setTopText(String text) {
        this.topText = text;
        return this;
    }

    public MediaControlBuilder setBottomText(String text) {
        this.bottomText = text;
        return this;
    }

    public MediaControlBuilder setCurrentTime(int time) {
        this.currentTime = time;
        return this;
    }

    public MediaControlBuilder setDuration(int duration) {
        this.duration = duration;
        return this;
    }

    public MediaControlBuilder setMediaState(MediaControl.MediaState mediaState) {
        this.mediaState = mediaState;
        return this;
    }

    /**
     * Returns a new builder holding the same values, so base.but().setTopText("x").build() changes
     * only the copy and leaves base as it was.
     */
    public MediaControlBuilder but() {
        return aMediaControl().setTopText(topText).setBottomText(bottomText).setCurrentTime(currentTime).setDuration(duration).setMediaState(mediaState);
    }

    /**
     * Every field is assigned, so a null text held here overrides MediaControl's empty-string
     * default.
     */
    public MediaControl build() {
        MediaControl mediaControl = new MediaControl();
        mediaControl.setTopText(topText);
        mediaControl.setBottomText(bottomText);
        mediaControl.setMediaState(mediaState);
        mediaControl.setCurrentTime(currentTime);
        mediaControl.setDuration(duration);
        return mediaControl;
    }
}
