/*
 * Fluent builder around one Weather created in the constructor. Each setter forwards to the
 * matching Weather setter and returns the builder for chaining.
 */
package com.galteria.phone_state;

import java.util.HashMap;

/**
 * Weather model and its sub models are all created from this builder class.
 */

public class WeatherBuilder {

    Weather mWeather;


    public WeatherBuilder() {
        mWeather = new Weather();
    }


    public WeatherBuilder setTemperature(int temp) {
        mWeather.setTemperature(temp);
        return this;
    }

    public WeatherBuilder setCityName(String city) {
        mWeather.setCityName(city);
        return this;
    }


    public WeatherBuilder setWeatherIcon(String icon) {
        mWeather.setWeatherIcon(icon);
        return this;
    }


    public WeatherBuilder setWeatherState(String state) {
        mWeather.setWeatherState(state);
        return this;
    }


    public WeatherBuilder setTemperatureStateForecast(HashMap<Integer, Integer> temperatureState) {
        mWeather.setTemperatureStateForecast(temperatureState);
        return this;
    }


    public WeatherBuilder setWeatherStateForecast(HashMap<Long, Weather> weatherState) {
        mWeather.setWeatherStateForecast(weatherState);
        return this;
    }


    /**
     * Returns the same wrapped instance on every call. Setters used after build keep changing the
     * Weather already handed out, and any maps passed in are shared with it.
     */
    public Weather build() {
        return mWeather;
    }

}
