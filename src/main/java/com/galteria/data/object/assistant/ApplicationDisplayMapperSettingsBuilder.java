/*
 * Builds ApplicationDisplayMapperSettings from a settings map keyed by application name, a default
 * setting and a version number. The setters override those of the parent builder with this
 * builder's own return type, so chained calls keep access to but and to the narrower build.
 * addSetting fills the map one setting at a time and creates the map when none has been set.
 */
package com.galteria.data.object.assistant;

import java.util.HashMap;
import java.util.Map;

public class ApplicationDisplayMapperSettingsBuilder extends DisplayMapperSettingsBuilder
{
    private ApplicationDisplayMapperSettingsBuilder()
    {

    }

    public static ApplicationDisplayMapperSettingsBuilder aNotificationDisplayMapperSettingsPackages()
    {
        return new ApplicationDisplayMapperSettingsBuilder();
    }

    /**
     * Returning this subtype keeps a chain such as setSettingsMap(...).build() typed as
     * ApplicationDisplayMapperSettings.
     */
    @Override
    public ApplicationDisplayMapperSettingsBuilder setSettingsMap(Map<String, DisplayMapperSetting> settingsMap)
    {
        this.settingsMap = settingsMap;
        return this;
    }

    @Override
    public ApplicationDisplayMapperSettingsBuilder setDefaultSetting(DisplayMapperSetting defaultSetting)
    {
        this.defaultSetting = defaultSetting;
        return this;
    }


    public ApplicationDisplayMapperSettingsBuilder but()
    {
        // The copy takes the version number and shares the same map reference, so addSetting on
        // either builder changes both.
        ApplicationDisplayMapperSettingsBuilder copy = aNotificationDisplayMapperSettingsPackages().setSettingsMap(settingsMap).setDefaultSetting(defaultSetting);
        copy.versionNumber = versionNumber;
        return copy;
    }

    @Override
    public ApplicationDisplayMapperSettings build()
    {
        // The map is handed over by reference, so addSetting calls after build also change the
        // built object's map.
        ApplicationDisplayMapperSettings displayMapperSettings = new ApplicationDisplayMapperSettings();
        displayMapperSettings.setSettingsMap(settingsMap);
        displayMapperSettings.setDefaultSetting(defaultSetting);
        displayMapperSettings.setVersionNumber(versionNumber);
        return displayMapperSettings;
    }

    /**
     * Keys each setting by its application name, so a second setting with the same name replaces
     * the first. For example, adding two settings that are both named "mail" leaves one entry,
     * holding the second setting.
     */
    @Override
    public DisplayMapperSettingsBuilder addSetting(DisplayMapperSetting setting)
    {
        if (settingsMap == null)
        {
            settingsMap = new HashMap<>();
        }
        settingsMap.put(setting.getApplicationName(), setting);
        return this;
    }
}
