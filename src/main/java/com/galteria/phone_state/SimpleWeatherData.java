/*
 * Holds a temperature and a weather icon key, and maps that key to a pair of image file names for
 * the device. The key is kept to one of the entries in a static table. The field starts as the
 * disconnected key and setWeatherIcon replaces unknown keys with it, so getIconOn and getIconOff
 * always find an entry. A second static table ranks the keys so that worst can pick the more
 * severe of two conditions.
 */
package com.galteria.phone_state;

import android.util.ArrayMap;

import java.util.HashMap;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * This is a Weather Model Class to hold only the data is
 * currently sent from phone to the device.
 */

public class SimpleWeatherData {

    /**
     * Shared by all instances and filled once in the static block below. Index 0 of each array is
     * the on image and index 1 is the off image.
     */
    private static HashMap<String, String[]> mWeatherIconMap = new HashMap<>();

    private static final String WEATHER_DISCONNECTED = "weather-disconnected";
    private static final String CLEAR_DAY = "clear-day";
    private static final String CLEAR_NIGHT = "clear-night";
    private static final String RAIN = "rain";
    private static final String LIGHTNING = "lightning";
    private static final String SNOW = "snow";
    private static final String SLEET = "sleet";
    private static final String WIND = "wind";
    private static final String CLOUDY = "cloudy";
    private static final String CLOUDY_NIGHT = "cloudy-night";
    private static final String PARTLY_CLOUDY_DAY = "partly-cloudy-day";
    private static final String PARTLY_CLOUDY_NIGHT = "partly-cloudy-night";
    private static final String FOG = "fog";


    private int mTemperature;
    /**
     * Starts as a valid key so the icon lookups work before any setter call.
     */
    private String mWeatherIcon = WEATHER_DISCONNECTED;



    /**
     * List of icons that are sent from the phone, separated into two options
     * one for on the first pass and one for the fade out second pass on the
     * device.
     */
    static {
        mWeatherIconMap.put(WEATHER_DISCONNECTED,           new String[]{"weather_icon_disconnected_on.png",      "weather_icon_disconnected_off.png"});
        mWeatherIconMap.put(CLEAR_DAY,          new String[]{"weather_icon_sun_on.png",               "weather_icon_sun_off.png"});
        mWeatherIconMap.put(CLEAR_NIGHT,           new String[]{"weather_icon_moon_on.png",              "weather_icon_moon_off.png"});
        mWeatherIconMap.put(RAIN,                 new String[]{"weather_icon_rain_on.png",              "weather_icon_rain_off.png"});
        mWeatherIconMap.put(LIGHTNING,            new String[]{"weather_icon_lightning_on.png",         "weather_icon_lightning_off.png"});
        mWeatherIconMap.put(SNOW,                 new String[]{"weather_icon_snow_on.png",              "weather_icon_snow_off.png"});
        mWeatherIconMap.put(SLEET,                new String[]{"weather_icon_sleet_on.png",             "weather_icon_sleet_off.png"});
        mWeatherIconMap.put(WIND,                 new String[]{"weather_icon_wind_on.png",              "weather_icon_wind_off.png"});
        mWeatherIconMap.put(FOG,                  new String[]{"weather_icon_fog_on.png",               "weather_icon_fog_off.png"});
        mWeatherIconMap.put(CLOUDY,               new String[]{"weather_icon_cloud_on.png",             "weather_icon_cloud_off.png"});
        // The cloudy and cloudy-night keys share the same images.
        mWeatherIconMap.put(CLOUDY_NIGHT,         new String[]{"weather_icon_cloud_on.png",             "weather_icon_cloud_off.png"});
        mWeatherIconMap.put(PARTLY_CLOUDY_DAY,    new String[]{"weather_icon_sun_cloud_on.png",         "weather_icon_sun_cloud_off.png"});
        mWeatherIconMap.put(PARTLY_CLOUDY_NIGHT,  new String[]{"weather_icon_moon_cloud_on.png",        "weather_icon_moon_cloud_off.png"});
    }



    public int getTemperature() {
        return mTemperature;
    }

    public void setTemperature(int mTemperature) {
        this.mTemperature = mTemperature;
    }

    public String getWeatherIcon() {
        // Falls back to the disconnected key when the stored key is not in the table.
        if(mWeatherIcon != null && !mWeatherIcon.equals("") && mWeatherIconMap.containsKey(mWeatherIcon)) {
            return mWeatherIcon;
        }
        return WEATHER_DISCONNECTED;
    }

    public void setWeatherIcon(String mWeatherIcon) {
        // Unknown or null input is not rejected but stored as the disconnected key; for example,
        // passing hail yields weather-disconnected.
        if(mWeatherIconMap.containsKey(mWeatherIcon)) {
            this.mWeatherIcon = mWeatherIcon;

        } else {
            this.mWeatherIcon = WEATHER_DISCONNECTED;
        }
    }


    /**
     * Because the field only ever holds a table key, the lookup never returns null here.
     */
    public String getIconOn() {
        return mWeatherIconMap.get(mWeatherIcon)[0];
    }


    public String getIconOff() {
        return mWeatherIconMap.get(mWeatherIcon)[1];
    }


    @Override
    public boolean equals(Object obj) {
        boolean result = false;
        if (obj != null) {
            if (obj == this) {
                result = true;
            } else if (obj.getClass() == getClass()) {

                SimpleWeatherData other = (SimpleWeatherData) obj;

                // Compares the temperature and the icon key. The other side's key goes through its
                // getter, which returns the same stored key.
                EqualsBuilder eb = new EqualsBuilder()
                        .append(mTemperature, other.getTemperature())
                        .append(mWeatherIcon, other.getWeatherIcon());


                result = eb.isEquals();
            }
        }
        return result;
    }


    @Override
    public int hashCode() {
        return new HashCodeBuilder()
                .append(mTemperature)
                .append(getWeatherIcon())
                .toHashCode();
    }


    /**
     * Lower rank wins in worst. The disconnected key has rank 0, so it beats every condition, and
     * the empty-string key has Integer.MAX_VALUE, so any ranked key beats it.
     */
    static private final ArrayMap<String, Integer> sWorstinessOrder = new ArrayMap<>();
    static {
        sWorstinessOrder.put(WEATHER_DISCONNECTED, 0);
        sWorstinessOrder.put(SNOW, 1);
        sWorstinessOrder.put(SLEET, 1);
        sWorstinessOrder.put(RAIN, 2);
        sWorstinessOrder.put(LIGHTNING, 2);
        sWorstinessOrder.put(FOG, 2);
        sWorstinessOrder.put(WIND, 3);
        sWorstinessOrder.put(CLOUDY, 4);
        sWorstinessOrder.put(CLOUDY_NIGHT, 4);
        sWorstinessOrder.put(PARTLY_CLOUDY_DAY, 5);
        sWorstinessOrder.put(PARTLY_CLOUDY_NIGHT, 5);
        sWorstinessOrder.put(CLEAR_DAY, 6);
        sWorstinessOrder.put(CLEAR_NIGHT, 6);
        sWorstinessOrder.put("", Integer.MAX_VALUE);
    }


    /**
     * Get the more extreme weather (snow is worse than rain)
     * @param iconA first weather-icon
     * @param iconB second weather-icon
     * @return the more extreme weather-icon
     */
    public static String worst(String iconA, String iconB) {
        // The lower rank is returned and ties go to iconB. For example, worst("rain", "snow")
        // compares 2 >= 1 and returns snow, and worst("snow", "sleet") returns sleet. Both
        // arguments must be keys of the rank table, since a missing key yields null and unboxing
        // it throws NullPointerException.
        return sWorstinessOrder.get(iconA) >= sWorstinessOrder.get(iconB) ? iconB : iconA;
    }

}
