/*
 * Fluent builder for ComplicationSettings, where each setter stores its value and returns the
 * builder. Each call to build copies the stored values into a new instance, leaving unset fields
 * null and false.
 */
package com.galteria.data.object.unit.ui.complication;

public class ComplicationSettingsBuilder {
    private String complicationId;
    private boolean enabled;

    private ComplicationSettingsBuilder() {
    }

    public static ComplicationSettingsBuilder aComplicationSettings() {
        return new ComplicationSettingsBuilder();
    }

    public ComplicationSettingsBuilder setComplicationId(String complicationId) {
        this.complicationId = complicationId;
        return this;
    }

    public ComplicationSettingsBuilder setEnabled(boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    /**
     * Starts a separate builder with the same values, so a variant can be set on the copy without
     * changing this builder.
     */
    public ComplicationSettingsBuilder but() {
        return aComplicationSettings().setComplicationId(this.complicationId).setEnabled(this.enabled);
    }

    public ComplicationSettings build() {
        ComplicationSettings complicationSettings = new ComplicationSettings();
        complicationSettings.setComplicationId(this.complicationId);
        complicationSettings.setEnabled(this.enabled);
        return complicationSettings;
    }
}
