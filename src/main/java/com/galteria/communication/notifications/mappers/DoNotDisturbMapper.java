/*
 * Silences every stream item while the do-not-disturb state, read through the content resolver on
 * each map call, is enabled; when it is off the builder is left as it was.
 */
package com.galteria.communication.notifications.mappers;

import android.content.ContentResolver;

import com.galteria.communication.notifications.new_notifications.StreamItemBuilder;
import com.galteria.state.DoNotDisturb;

public class DoNotDisturbMapper implements AssistantMapper {

    private ContentResolver contentResolver;

    public DoNotDisturbMapper(ContentResolver contentResolver) {
        this.contentResolver = contentResolver;
    }

    @Override
    public void map(StreamItemBuilder streamItemBuilder, Object originalObject) {

        DoNotDisturb doNotDisturb = DoNotDisturb.get(contentResolver);

        if (doNotDisturb.isEnabled()) {
            streamItemBuilder.setSilenced();
        }
    }

}
