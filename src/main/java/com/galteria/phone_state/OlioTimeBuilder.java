/*
 * Fluent builder that wraps one OlioTime created in the constructor. Each setter writes into it
 * and build returns that same instance, so setters called after build still change it.
 */
package com.galteria.phone_state;

import java.util.Date;

/**
 * OlioTime Objects are created by this class
 */

public class OlioTimeBuilder {

    OlioTime mOlioTime;


    public OlioTimeBuilder() {
        mOlioTime = new OlioTime();
    }


    public OlioTimeBuilder setTime(Date time) {
        mOlioTime.setTime(time);
        return this;
    }


    public OlioTimeBuilder setTimeZone(String timeZone) {
        mOlioTime.setTimeZone(timeZone);
        return this;
    }


    public OlioTimeBuilder setTimeRequested(Long timeRequested) {
        mOlioTime.setTimeRequested(timeRequested);
        return this;
    }

    public OlioTime build() {
        return mOlioTime;
    }

}
