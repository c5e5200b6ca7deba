/*
 * Abstract base for builders that produce DisplayMapperSettings. It holds the default setting, the
 * keyed settings map and a version number, and leaves adding single settings and the final build
 * to subclasses. Setters return this base type, so a chain called on a subclass loses the subclass
 * type.
 */
package com.galteria.data.object.assistant;

import java.util.Map;

public abstract class DisplayMapperSettingsBuilder {
    protected DisplayMapperSetting defaultSetting;
    protected Map<String, DisplayMapperSetting> settingsMap;
    protected int versionNumber;

    protected DisplayMapperSettingsBuilder() {}

    public DisplayMapperSettingsBuilder setDefaultSetting(DisplayMapperSetting defaultSetting) {
        this.defaultSetting = defaultSetting;
        return this;
    }

    public DisplayMapperSettingsBuilder setSettingsMap(Map<String, DisplayMapperSetting> settingsMap) {
        this.settingsMap = settingsMap;
        return this;
    }

    public DisplayMapperSettingsBuilder setVersionNumber(int versionNumber) {
        this.versionNumber = versionNumber;
        return this;
    }

    /**
     * Subclasses decide how one setting enters settingsMap, including what a duplicate does.
     */
    public abstract DisplayMapperSettingsBuilder addSetting(DisplayMapperSetting setting);

    public abstract DisplayMapperSettings build();
}
