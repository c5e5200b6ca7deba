/*
 * Fills one WeatherComplicationData that is created when the builder is constructed; build returns
 * that same instance, so setters called after build still change it.
 */
package com.galteria.phone_state;

import java.util.HashMap;

public class WeatherComplicationDataBuilder {
    WeatherComplicationData mWeatherComplicationData;

    public WeatherComplicationDataBuilder() {
        mWeatherComplicationData = new WeatherComplicationData();
    }

    public WeatherComplicationDataBuilder setCityName(String city) {
        mWeatherComplicationData.setCityName(city);
        return this;
    }

    public WeatherComplicationDataBuilder setWeatherStateForecast(HashMap<Long, Weather> stateForecast) {
        mWeatherComplicationData.setWeatherStateForecast(stateForecast);
        return this;
    }

    public WeatherComplicationData build() {
        return mWeatherComplicationData;
    }
}
