/*
 * Stores a city's weather forecast as a notification payload and reads it back as a summary. Each
 * instance is keyed by an id built from its city name: insert writes it through the notification
 * contract, and weatherDataForCity finds it again by rebuilding that id. weatherInTimeSegment
 * loads a city's record and folds the forecast entries inside a time window into one rounded
 * average temperature and one combined icon. The remaining notification fields return fixed
 * values, and unparceling goes through the shared MessagePayload code.
 */
package com.galteria.phone_state;

import android.content.ContentResolver;
import android.os.Parcel;
import android.os.Parcelable;

import com.galteria.communication.messages.MessagePayload;
import com.galteria.communication.notifications.DatabaseInsertable;
import com.galteria.communication.notifications.NotificationContract;
import com.galteria.communication.notifications.NotificationFilters;
import com.galteria.communication.notifications.new_notifications.StreamItem;
import com.galteria.util.ALog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class WeatherComplicationData extends MessagePayload implements DatabaseInsertable, Serializable {
    public static final String INTERNAL_PACKAGE_NAME = "OlioWeatherComplicationData";
    public static final String WEATHER_ID = "com.galteria.phone_state.WeatherComplicationData";
    public static final String WEATHER_CARD_NOTIFICATION_ID = "com.oliodevices.bluetooth_host.app.api.WeatherApi:CARD_NOTIFICATION_ID";
    public static final String WEATHER_CITY_ID_FORMAT = "com.galteria.phone_state.WeatherComplicationData(%s)";

    /**
     * A null or empty city maps to the shared WEATHER_ID. Otherwise the id embeds the name, e.g.
     * "Paris" gives "com.galteria.phone_state.WeatherComplicationData(Paris)".
     */
    public static String createWeatherCityNotificationId(String cityName) {
        return cityName != null && !cityName.isEmpty() ? String.format(WEATHER_CITY_ID_FORMAT, cityName) : WEATHER_ID;
    }

    /**
     * Logs the city and its derived id, then passes the payload to the notification contract;
     * weatherDataForCity later finds it under that same id.
     */
    public static void insert(ContentResolver contentResolver, WeatherComplicationData weatherData) {
        ALog.d("Weather=INSERT City='%s', Id='%s'", weatherData.cityName, weatherData.getNotificationId());
        NotificationContract.Notifications.insert(contentResolver, weatherData);
    }

    /**
     * Rebuilds the id from the city name, so a null or empty name looks up the shared WEATHER_ID
     * record; the stored payload is cast to this type.
     */
    public static WeatherComplicationData weatherDataForCity(ContentResolver contentResolver, String cityName) {
        return (WeatherComplicationData) NotificationContract.Notifications.originalNotificationForId(contentResolver, createWeatherCityNotificationId(cityName));
    }


    /**
     * Both window bounds are inclusive. A missing record gives a freshly constructed
     * SimpleWeatherData with nothing set.
     */
    public static SimpleWeatherData weatherInTimeSegment(ContentResolver contentResolver, String cityName, long startTime, long endTime) {
        SimpleWeatherData output;
        WeatherComplicationData weatherData = weatherDataForCity(contentResolver, cityName);

        if (weatherData != null) {
            HashMap<Long, Weather> weatherForecast = weatherData.getWeatherStateForecast();
            ArrayList<Long> timeStampList = new ArrayList<>(weatherForecast.keySet());
            // Ascending order lets the loop skip stamps before startTime and stop at the first one
            // after endTime; with stamps 100, 200 and 300 and a window of 150 to 250, only 200 is
            // used.
            Collections.sort(timeStampList);
            String status = "";
            float avgTemp = 0;
            int count = 0;
            for (long timeStamp : timeStampList) {
                if (timeStamp < startTime)
                    continue;
                if (timeStamp > endTime)
                    break;
                Weather weather = weatherForecast.get(timeStamp);
                avgTemp += weather.getTemperature();
                // Starts from the empty string and merges each entry's icon into the result so far
                // through SimpleWeatherData.worst.
                status = SimpleWeatherData.worst(weather.getWeatherIcon(), status);
                count++;
            }
            output = new SimpleWeatherData();
            // Temperatures are summed and then averaged: 20.4 and 21.0 give 20.7, stored as 21. An
            // empty window leaves count at 0, so 0 is stored instead of dividing.
            output.setTemperature(count != 0 ? Math.round(avgTemp / count) : 0);
            output.setWeatherIcon(status);
        } else {
            output = new SimpleWeatherData();
        }
        return output;
    }

    /**
     * Forecast keyed by timestamp; keys are compared directly against the window bounds given to
     * weatherInTimeSegment.
     */
    HashMap<Long, Weather> mWeatherStateForecast;
    String cityName;

    public HashMap<Long, Weather> getWeatherStateForecast() {
        return mWeatherStateForecast;
    }

    public void setWeatherStateForecast(HashMap<Long, Weather> weatherStateForecast) {
        mWeatherStateForecast = weatherStateForecast;
    }

    public String getCityName() {
        return cityName;
    }

    public void setCityName(String city) {
        this.cityName = city;
    }

    /**
     * Built on each call, so changing the city changes the id under which this payload is inserted
     * and looked up.
     */
    @Override
    public String getNotificationId() {
        return createWeatherCityNotificationId(cityName);
    }

    /**
     * Returns the time of the call, not a stored creation time.
     */
    @Override
    public Date getDateCreated() {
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
    public int getPriority() {
        return 0;
    }

    @Override
    public String getPackage() {
        return INTERNAL_PACKAGE_NAME;
    }

    /**
     * The exact class match means a subclass instance never equals this one; after that, the
     * parent's equality, the city name and the forecast map must all match.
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

        WeatherComplicationData notification = (WeatherComplicationData) obj;
        return new EqualsBuilder()
                .appendSuper(super.equals(obj))
                .append(cityName, notification.getCityName())
                .append(mWeatherStateForecast, notification.getWeatherStateForecast())
                .isEquals();
    }

    /**
     * HashCodeBuilder requires odd seed values; only the city and the forecast feed the hash.
     */
    @Override
    public int hashCode() {
        return new HashCodeBuilder(47, 77)
                .append(cityName)
                .append(mWeatherStateForecast)
                .toHashCode();
    }

    // Serialization and parceling
    private static final long serialVersionUID = 31L;
    /**
     * Unparceling returns whatever MessagePayload.unpackParcel reads from the parcel, while arrays
     * are typed as this class.
     */
    public static final Parcelable.Creator<MessagePayload> CREATOR = new Parcelable.Creator<MessagePayload>() {
        @Override
        public MessagePayload createFromParcel(Parcel in) {
            return MessagePayload.unpackParcel(in);
        }

        @Override
        public MessagePayload[] newArray(int size) {
            return new WeatherComplicationData[size];
        }
    };
}
