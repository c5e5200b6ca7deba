package com.galteria.bluetooth.message_handlers;

import android.content.Context;

import com.galteria.communication.messages.Message;
import com.galteria.communication.messages.handlers.MessageHandler;
import com.galteria.controller.complication.WeatherComplicationUpdater;
import com.galteria.phone_state.WeatherComplicationData;

/**
 * Hands weather data from the phone to the weather complication updater.
 */
public class WeatherComplicationDataHandler implements MessageHandler {

    private final WeatherComplicationUpdater mWeatherComplicationUpdater = new WeatherComplicationUpdater();

    @Override
    public boolean canHandle(Message message) {
        return message.getPayload() instanceof WeatherComplicationData;
    }

    @Override
    public void handle(Context context, Message message) {
        mWeatherComplicationUpdater.weatherUpdateReceived(context, (WeatherComplicationData) message.getPayload());
    }

    @Override
    public void register() {
// right now there is no register functionality to test
    }

    @Override
    public void unregister() {
// right now there is no unregister functionality to test
    }
}
