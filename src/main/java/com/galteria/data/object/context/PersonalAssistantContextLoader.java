/*
 * Loads every stored assistant context off the main thread. getUri points the loader at the
 * context table, and loadInBackground returns the full unfiltered list read through the content
 * resolver.
 */
package com.galteria.data.object.context;

import android.content.Context;
import android.net.Uri;

import com.galteria.olios.model.record.AsyncRecordLoader;
import com.galteria.olios.model.record.DatabaseRecord;
import com.galteria.util.ALog;

import java.util.List;

public class PersonalAssistantContextLoader  extends AsyncRecordLoader<List<PersonalAssistantContext>> {

    public PersonalAssistantContextLoader(Context context) {
        super(context);
    }

    @Override
    public Uri getUri() {
        DatabaseRecord.DatabaseRecordFactory databaseRecordFactory = PersonalAssistantContext.staticFactory();
        // Goes through a fresh factory instance because tableUri is an instance method; the result
        // is the bare table URI with no id segment.
        Uri uri = databaseRecordFactory.getRecordInstance().tableUri();
        return uri;
    }

    @Override
    public List<PersonalAssistantContext> loadInBackground() {
        ALog.d("PersonalAssistantCOntextLoader: Loading");
        return PersonalAssistantContext.allRecords(getContext().getContentResolver());
    }
}
