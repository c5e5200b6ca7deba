package com.galteria.communication.notifications.mappers;

import com.galteria.communication.notifications.AndroidSBNContent;
import com.galteria.communication.notifications.new_notifications.StreamItem;
import com.galteria.communication.notifications.new_notifications.StreamItemBuilder;
import com.galteria.data.object.assistant.DisplayMapperSetting;
import com.galteria.util.ALog;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

/**
 * Each field comes from the app-specific setting when that field is non-null, and otherwise from
 * the default setting.
 */
public abstract class DisplaySettingsMapper implements AssistantMapper {

    /**
     * defaultSetting is dereferenced whenever appSetting or its field is null, so it must be
     * non-null in that case.
     */
    protected void applyDisplaySettings(StreamItemBuilder builder, DisplayMapperSetting appSetting, DisplayMapperSetting defaultSetting) {
       //app specific display type
        if(appSetting != null && appSetting.getDisplayType() != null) {
            builder.setDisplayType(appSetting.getDisplayType());
        }
        //fallback display type
        else {
            builder.setDisplayType(defaultSetting.getDisplayType());
        }

       //app specific stream type
        if(appSetting != null && appSetting.getStreamType() != null) {
            builder.setStreamType(appSetting.getStreamType());
        }
        //fallback stream type
        else {
            builder.setStreamType(defaultSetting.getStreamType());
        }
    }

    protected void applyAndroidSpecificDisplaySettings(StreamItemBuilder builder, AndroidSBNContent androidSBNContent, DisplayMapperSetting appSetting, DisplayMapperSetting defaultSetting) {

        //An explicit vibration setting wins, then the Android notification's own vibration flag
        if(appSetting != null && appSetting.getVibrationType() != null) {
            builder.setVibrationType(appSetting.getVibrationType());
        }
        else if(androidSBNContent.shouldVibrate()) {
            // The notification's own vibrate flag beats the default setting but not an explicit
            // app setting.
            builder.setVibrationType(StreamItem.VibrationType.ONCE);
        }
        else {
            builder.setVibrationType(defaultSetting.getVibrationType());
        }

        //app specific overview top line
        if(appSetting != null && appSetting.getOverviewTopTextFields() != null) {
            // Each text field is a list of getter names. The first one that gives a non-empty
            // value wins.
            builder.setOverviewTopText(getValueFromMapping(appSetting.getOverviewTopTextFields(), androidSBNContent));
        }
        //fall back overview top line
        else {
            builder.setOverviewTopText(getValueFromMapping(defaultSetting.getOverviewTopTextFields(), androidSBNContent));
        }
        //app specific overview bottom line
        if(appSetting != null && appSetting.getOverviewBottomTextFields() != null) {
            builder.setOverviewBottomText(getValueFromMapping(appSetting.getOverviewBottomTextFields(), androidSBNContent));
        }
        //fall back overview bottom line
        else {
            builder.setOverviewBottomText((getValueFromMapping(defaultSetting.getOverviewBottomTextFields(), androidSBNContent)));
        }
        //app specific detail top line
        if(appSetting != null && appSetting.getDetailTopTextFields() != null) {
            builder.setDetailTitle((getValueFromMapping(appSetting.getDetailTopTextFields(), androidSBNContent)));
        }
        //fallback detail top line
        else {
            builder.setDetailTitle((getValueFromMapping(defaultSetting.getDetailTopTextFields(), androidSBNContent)));
        }
        //app specific detail bottom line
        if(appSetting != null && appSetting.getDetailBottomTextFields() != null) {
            builder.setDetailText((getValueFromMapping(appSetting.getDetailBottomTextFields(), androidSBNContent)));
        }
        //fallback detail bottom line
        else {
            builder.setDetailText((getValueFromMapping(defaultSetting.getDetailBottomTextFields(), androidSBNContent)));
        }

    }

    protected void applyIosSpecificDisplaySettings(StreamItemBuilder builder, DisplayMapperSetting appSetting, DisplayMapperSetting defaultSetting) {
        //An explicit vibration setting wins over the default
        if(appSetting != null && appSetting.getVibrationType() != null) {
            builder.setVibrationType(appSetting.getVibrationType());
        } else {
            builder.setVibrationType(defaultSetting.getVibrationType());
        }
    }

    /**
     * Returns the first non-null, non-empty value in list order, or "" when none gives one,
     * including for an empty list. For ["Title","Text"] with an empty title, this returns
     * getText().
     */
    private String getValueFromMapping(List<String> tagFields, AndroidSBNContent androidSBNContent) {
        for(int i = 0; i < tagFields.size(); i++) {
            String value = null;
            try {
                // After any exception, value stays null and the loop moves on to the next field
                // name.
                value = getFieldValue(tagFields.get(i), androidSBNContent);
            }
            catch (InvocationTargetException e) {
                //ignore and try the next field
            }
            catch (IllegalAccessException e) {
                //ignore and try the next field
            }
            catch (NoSuchMethodException e) {
                // value is always null here, because getFieldValue threw before assigning it.
                ALog.e("NoSuchMethodException in bundleForInterace. This should never happen fieldName: " + tagFields.get(i) + " fieldValue: " + value);
                e.printStackTrace();
            }
            //if we dont like the value in this field, try the next one
            if(!(value == null) && !value.isEmpty())  {
                return value;
            }
        }
        return "";
    }

    /**
     * Returns the value of the field with a name that matches fieldName in AndroidSBNContent
     *
     * @param fieldName the name of the field that we want to find
     * @return the value from the Notification that has field fieldName
     * @throws NoSuchMethodException thrown if we cannot find the method
     * @throws IllegalAccessException thrown if we cannot access the method
     * @throws InvocationTargetException thrown if we cannot invoke the method
     */
    private String getFieldValue(String fieldName, AndroidSBNContent androidSBNContent) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {

        //TODO security risk: the getter to invoke is chosen from settings data
        Method method = androidSBNContent.getClass().getMethod("get" + fieldName);
        // The name is prefixed with "get", so "Title" calls getTitle(); getMethod finds only
        // public methods, including inherited ones.
        Object result = method.invoke(androidSBNContent);
        // The getter must return a String or null; any other type throws ClassCastException, which
        // getValueFromMapping does not catch.
        return (String)result;

    }
}
