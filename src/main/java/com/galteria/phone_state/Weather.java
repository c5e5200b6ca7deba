/*
 * Payload describing current weather for a city, parcelled through MessagePayload.unpackParcel and
 * storable as a notification record. Besides the current reading, it holds a temperature forecast
 * keyed by integer and a nested forecast of Weather objects keyed by long. WeatherBuilder fills
 * the package-visible fields through the plain setters, which store the given maps by reference.
 * Equality and hashing use the state text, the temperature and both forecast maps, but ignore the
 * city name and the icon.
 */
package com.galteria.phone_state;

import android.os.Parcel;
import android.os.Parcelable;

import com.galteria.communication.messages.MessagePayload;
import com.galteria.communication.notifications.DatabaseInsertable;
import com.galteria.communication.notifications.NotificationFilters;
import com.galteria.communication.notifications.new_notifications.StreamItem;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * This is a Weather Model Class to hold the data sent from phone to
 * the device.
 */

public class Weather extends MessagePayload implements DatabaseInsertable, Serializable {

    public static final Parcelable.Creator<MessagePayload> CREATOR = new Parcelable.Creator<MessagePayload>() {
        @Override
        public MessagePayload createFromParcel(Parcel pc) {
            return MessagePayload.unpackParcel(pc);
        }

        @Override
        public MessagePayload[] newArray(int size) {
            return new Weather[size];
        }
    };

    private static final long serialVersionUID = 29;


    String cityName;
    String mWeatherIcon;
    String mWeatherState;
    int mTemperature;
    /**
     * Both forecast maps stay null until set. The nested Weather values make equality recursive,
     * since HashMap equality calls Weather.equals on each value.
     */
    HashMap<Integer, Integer> mTemperatureStateForecast;
    HashMap<Long, Weather> mWeatherStateForecast;


    public String getCityName() {
        return cityName;
    }

    public void setCityName(String cityName) {
        this.cityName = cityName;
    }

    /**
     * Holds whatever string is given; unlike SimpleWeatherData, nothing here checks it against a
     * table of known icons.
     */
    public String getWeatherIcon() {
        return mWeatherIcon;
    }


    public void setWeatherIcon(String weatherIcon) {
        this.mWeatherIcon = weatherIcon;
    }


    public String getWeatherState() {
        return mWeatherState;
    }


    public void setWeatherState(String mWeatherState) {
        this.mWeatherState = mWeatherState;
    }


    public int getTemperature() {
        return mTemperature;
    }


    public void setTemperature(int temperature) {
        this.mTemperature = temperature;
    }


    public HashMap<Integer, Integer> getTemperatureStateForecast() {
        return mTemperatureStateForecast;
    }


    public void setTemperatureStateForecast(HashMap<Integer, Integer> temperatureState) {
        this.mTemperatureStateForecast = temperatureState;
    }


    public HashMap<Long, Weather> getWeatherStateForecast() {
        return mWeatherStateForecast;
    }

    /**
     * Stores the caller's map itself, so later changes to that map show through this object.
     */
    public void setWeatherStateForecast(HashMap<Long, Weather> weatherState) {
        this.mWeatherStateForecast = weatherState;
    }


    /**
     * All instances share this class-name id, and getPackage below likewise returns one fixed
     * string.
     */
    @Override
    public String getNotificationId() {
        return Weather.class.getName();
    }


    @Override
    public Date getDateCreated() {
        // Reports the current time at each call rather than a stored value.
        return new Date();
    }


    @Override
    public NotificationFilters.Category getNotificationCategory() {
        return null;
    }


    @Override
    public StreamItem.VibrationType getVibrationType() {
        return null;
    }


    @Override
    public StreamItem.DisplayType getDisplayType() {
        return null;
    }


    @Override
    public String getPackage() {
        return "OlioWeather";
    }


    @Override
    public int getPriority() {
        return 0;
    }


    @Override
    public boolean equals(Object obj) {
        boolean result = false;
        if (obj != null) {
            if (obj == this) {
                result = true;
            } else if (obj.getClass() == getClass()) {

                Weather other = (Weather) obj;

                // City name and icon are left out, so two readings that differ only in those
                // compare equal when the superclass state matches.
                EqualsBuilder eb = new EqualsBuilder()
                        .appendSuper(super.equals(obj))
                        .append(mWeatherState, other.getWeatherState())
                        .append(mTemperature, other.getTemperature())
                        .append(mWeatherStateForecast, other.getWeatherStateForecast())
                        .append(mTemperatureStateForecast, other.getTemperatureStateForecast());


                result = eb.isEquals();
            }
        }
        return result;
    }


    @Override
    public int hashCode() {
        // Hashes the same four fields that equals compares, leaving out the superclass state; a
        // null forecast map is appended as null and does not throw.
        return new HashCodeBuilder(33, 71).
                append(mTemperature).
                append(mWeatherState).
                append(mTemperatureStateForecast).
                append(mWeatherStateForecast).
                toHashCode();
    }
}
