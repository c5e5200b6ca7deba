/*
 * Keeps one weather card on the watch in step with forecast updates. weatherUpdateReceived stores
 * every update, but only updates without a city name drive the card. createNotification sorts the
 * forecast entries by timestamp key and takes the first entry later than now. It sends a
 * create-or-update message with that entry's state and temperature, or a delete when the forecast
 * is empty or wholly in the past.
 */
package com.galteria.controller.complication;

import android.content.Context;

import com.galteria.communication.messages.Message;
import com.galteria.communication.messages.MessageBuilder;
import com.galteria.communication.notifications.NotificationFilters;
import com.galteria.communication.notifications.new_notifications.StreamItem;
import com.galteria.communication.notifications.new_notifications.StreamItemBuilder;
import com.galteria.phone_state.Weather;
import com.galteria.phone_state.WeatherComplicationData;
import com.galteria.server.RequestManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Map;
import java.util.Objects;

public class WeatherComplicationUpdater {

    public void weatherUpdateReceived(Context context, WeatherComplicationData weatherComplicationData) {
        // Every update is stored, with or without a city name; the city name only decides whether
        // the card is refreshed.
        WeatherComplicationData.insert(context.getContentResolver(), weatherComplicationData);

        //If there is no city name, this is an auto-complication weather update.
        if (weatherComplicationData.getCityName() == null || Objects.equals(weatherComplicationData.getCityName(), "")) {
            createNotification(context, weatherComplicationData);
        }
    }

    private void createNotification(Context context, WeatherComplicationData weatherComplicationData) {
        // The entry set is copied into a list so it can be sorted. Keys are compared with
        // currentTimeMillis below, so they are treated as epoch milliseconds.
        ArrayList<Map.Entry<Long, Weather>> forecast = new ArrayList<>(weatherComplicationData.getWeatherStateForecast().entrySet());

        if (forecast.size() == 0) {
            sendDelete(context);
            return;
        }

        // Sorts entries by ascending timestamp, so the scan below lands on the earliest entry
        // after now.
        Collections.sort(forecast, new Comparator<Map.Entry<Long, Weather>>() {
            @Override
            public int compare(Map.Entry<Long, Weather> lhs, Map.Entry<Long, Weather> rhs) {
                return (int)(lhs.getKey() - rhs.getKey());
            }
        });

        int eventIndex = 0;
        final long now = System.currentTimeMillis();

        // For example, keys of 08:00, 11:00 and 14:00 at 09:00 stop the scan at index 1, so the
        // 11:00 entry is shown.
        for (Map.Entry<Long, Weather> event : forecast) {
            if (event.getKey() > now) {
                break;
            }
            eventIndex++;
        }

        // If every forecast time is at or before now, the index reaches the size and the card is
        // deleted.
        if (eventIndex < forecast.size()) {
            Map.Entry<Long, Weather> weatherEntry = forecast.get(eventIndex);
            Weather weatherDetail = weatherEntry.getValue();
            sendNotification(context, weatherEntry.getKey(), weatherDetail);
        } else {
            sendDelete(context);
        }
    }

    /**
     * The entry's timestamp becomes the card's date created. The temperature is formatted with %d
     * and a Fahrenheit sign, so getTemperature must give an integral value or String.format throws
     * IllegalFormatConversionException.
     */
    private void sendNotification(Context context, long timestamp, Weather weatherDetail) {
        Message notificationMessage = new MessageBuilder().setDestination("watch").setAction(Message.Action.CREATE_OR_UPDATE).setPayload(
                new StreamItemBuilder()
                        .setNotificationId("com.oliodevices.bluetooth_host.app.api.WeatherApi:CARD_NOTIFICATION_ID")
                        .setNotificationCategory(NotificationFilters.Category.WEATHER)
                        .setPackageName("OlioWeatherComplicationData")
                        .setStreamType(StreamItem.StreamType.LATER)
                        .setDisplayType(StreamItem.DisplayType.LAUNCH_NONE)
                        .setUrgency(StreamItem.Urgency.NotUrgent)
                        .setOverviewTopText(weatherDetail.getWeatherState())
                        .setDateCreated(new Date(timestamp))
                        .setOverviewBottomText(String.format("%d\u2109", weatherDetail.getTemperature()))
                        .setDetailTitle("")
                        .setDetailText("")
                        .build()
        ).build();
        RequestManager.enqueueRequest(context, notificationMessage);
    }

    private void sendDelete(Context context) {
        // The delete names the card by the same notification id and package name as the create
        // message.
        Message notificationMessage = new MessageBuilder().setDestination("watch").setAction(Message.Action.DELETE).setPayload(
                new StreamItemBuilder()
                        .setNotificationId("com.oliodevices.bluetooth_host.app.api.WeatherApi:CARD_NOTIFICATION_ID")
                        .setPackageName("OlioWeatherComplicationData")
                        .setNotificationCategory(NotificationFilters.Category.LATER)
                        .setStreamType(StreamItem.StreamType.LATER)
                        .build()
        ).build();
        RequestManager.enqueueRequest(context, notificationMessage);
    }
}
