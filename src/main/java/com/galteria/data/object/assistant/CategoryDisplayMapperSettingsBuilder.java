/*
 * Fluent builder for CategoryDisplayMapperSettings that fills the inherited default setting,
 * settings map and version fields, grows the map one setting at a time and hands all three to a
 * new instance on build.
 */
package com.galteria.data.object.assistant;

import java.util.HashMap;
import java.util.Map;

public class CategoryDisplayMapperSettingsBuilder extends DisplayMapperSettingsBuilder {

    private CategoryDisplayMapperSettingsBuilder() {
    }

    public static CategoryDisplayMapperSettingsBuilder aNotificationDisplayMapperSettingsCategories() {
        return new CategoryDisplayMapperSettingsBuilder();
    }

    public CategoryDisplayMapperSettingsBuilder setDefaultSetting(DisplayMapperSetting defaultSetting) {
        this.defaultSetting = defaultSetting;
        return this;
    }

    public CategoryDisplayMapperSettingsBuilder setSettingsMap(Map<String, DisplayMapperSetting> settingsMap) {
        this.settingsMap = settingsMap;
        return this;
    }

    /**
     * The copy takes the default setting, the version number and the same map instance, so
     * addSetting on either builder changes both.
     */
    public CategoryDisplayMapperSettingsBuilder but() {
        CategoryDisplayMapperSettingsBuilder copy = aNotificationDisplayMapperSettingsCategories().setDefaultSetting(defaultSetting).setSettingsMap(settingsMap);
        // Setting the field directly keeps the copy's version equal to this builder's.
        copy.versionNumber = versionNumber;
        return copy;
    }

    public CategoryDisplayMapperSettings build() {
        CategoryDisplayMapperSettings notificationDisplayMapperSettingsCategories = new CategoryDisplayMapperSettings();
        notificationDisplayMapperSettingsCategories.setDefaultSetting(defaultSetting);
        // Passes the builder's own map instance, with no copy made here; it is null if addSetting
        // and setSettingsMap were never called.
        notificationDisplayMapperSettingsCategories.setSettingsMap(settingsMap);
        notificationDisplayMapperSettingsCategories.setVersionNumber(versionNumber);
        return notificationDisplayMapperSettingsCategories;
    }

    /**
     * Returns the base builder type, so a call chained after this one sees only the base builder's
     * methods.
     */
    public DisplayMapperSettingsBuilder addSetting(DisplayMapperSetting setting) {
        if (settingsMap == null) {
            settingsMap = new HashMap<String, DisplayMapperSetting>();
        }
        // Keys by the category's tag, so a second setting with the same tag replaces the first;
        // for example two INCOMING_CALL settings leave only the later one. A null setting or null
        // category throws NullPointerException here.
        settingsMap.put(setting.getCategory().toTag(), setting);
        return this;
    }

}
