/*
 * Builds a CalendarSettings from a list set through the chained setCalendars. build() hands that
 * same list reference to the new object, and if setCalendars was never called, the result has a
 * null identifier list. but() starts a new builder sharing the current list.
 */
package com.galteria.data.object.user;

import java.util.List;

public class CalendarSettingsBuilder {
    private List<String> calendars;

    private CalendarSettingsBuilder() {
    }

    public static CalendarSettingsBuilder aCalendarSettings() {
        return new CalendarSettingsBuilder();
    }

    public CalendarSettingsBuilder setCalendars(List<String> calendars) {
        this.calendars = calendars;
        return this;
    }

    public CalendarSettingsBuilder but() {
        return aCalendarSettings().setCalendars(calendars);
    }

    public CalendarSettings build() {
        CalendarSettings calendarSettings = new CalendarSettings();
        calendarSettings.setCalendarIdentifiers(calendars);
        return calendarSettings;
    }
}
