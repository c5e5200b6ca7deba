package com.galteria.communication.notifications.mappers;

import android.content.ContentResolver;

import com.galteria.communication.notifications.AndroidSBNContent;
import com.galteria.communication.notifications.new_notifications.StreamItem;
import com.galteria.communication.notifications.new_notifications.StreamItemBuilder;
import com.galteria.data.object.assistant.CategoryDisplayMapperSettings;
import com.galteria.data.object.assistant.DisplayMapperSetting;
import com.galteria.data.object.assistant.DisplayMapperSettings;

/**
 * Applies settings keyed by the category already on the builder, with the category default as
 * fallback. Android content also gets text fields; any other source gets only vibration.
 */
public class DisplaySettingsCategoriesMapper extends DisplaySettingsMapper {

    private ContentResolver contentResolver;

    public DisplaySettingsCategoriesMapper(ContentResolver contentResolver) {
        this.contentResolver = contentResolver;
    }

    //NEED TO set up a content observer to check for changes in Default Mappings
    @Override
    public void map(StreamItemBuilder streamItemBuilder, Object originalObject) {

        DisplayMapperSettings displayMapperSettings = CategoryDisplayMapperSettings.get(contentResolver);

        //These settings are exact settings for this notification's category
        StreamItem si = streamItemBuilder.build();
        // The category must already be set on the builder, since toTag is called on it.
        DisplayMapperSetting displayMapperSettingForThisApp = displayMapperSettings.getSettingsMap().get(si.getNotificationCategory().toTag());
        //Fall Back Settings are default settings for all categories
        DisplayMapperSetting defaultDisplayMapperSettingsForAndroid = displayMapperSettings.getDefaultSetting();

        //apply generic settings
        this.applyDisplaySettings(streamItemBuilder, displayMapperSettingForThisApp, defaultDisplayMapperSettingsForAndroid);

        if(originalObject instanceof AndroidSBNContent) {
            //apply settings specific to Android
            applyAndroidSpecificDisplaySettings(streamItemBuilder, (AndroidSBNContent)originalObject, displayMapperSettingForThisApp, defaultDisplayMapperSettingsForAndroid);
        } else {
            // Every non-Android source, such as ANCS, takes this path.
            applyIosSpecificDisplaySettings(streamItemBuilder, displayMapperSettingForThisApp, defaultDisplayMapperSettingsForAndroid);
        }
    }
}
