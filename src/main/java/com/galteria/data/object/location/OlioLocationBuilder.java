/*
 * The fluent setters write straight into one OlioLocation made at construction, and build returns
 * that same instance, so later setter calls still change an object already built.
 */
package com.galteria.data.object.location;

public class OlioLocationBuilder {

    OlioLocation mOlioLocation;

    public OlioLocationBuilder() {
        mOlioLocation = new OlioLocation();
    }

    public OlioLocationBuilder setLatitude(String latitude) {
        mOlioLocation.setLatitude(latitude);
        return this;
    }

    public OlioLocationBuilder setLongitude(String longitude) {
        mOlioLocation.setLongitude(longitude);
        return this;
    }

    public OlioLocation build() {
        return mOlioLocation;
    }
}
