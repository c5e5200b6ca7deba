/*
 * Implements CacheStrategy without any cache: each query, insert, update and delete is forwarded
 * unchanged to the matching OlioDatabaseUtils call, together with the content resolver and
 * database helper fixed at construction.
 */
package com.galteria.olios.model.strategies;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.galteria.olios.model.OlioDatabaseHelper;
import com.galteria.olios.model.OlioDatabaseUtils;

public class DatabaseStrategy implements CacheStrategy {

    /**
     * Both fields are set only by the constructor and passed to every forwarded call.
     */
    private ContentResolver mContentResolver;
    private OlioDatabaseHelper mDatabaseHelper;

    public DatabaseStrategy(ContentResolver contentResolver, OlioDatabaseHelper databaseHelper) {
        mContentResolver = contentResolver;
        mDatabaseHelper = databaseHelper;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Selection, arguments and sort order reach the database as given; unlike
        // PersonalAssistantContextStrategy, no null check rejects a selection here.
        return OlioDatabaseUtils.query(mContentResolver, uri, projection, selection,
                selectionArgs, sortOrder, mDatabaseHelper);
    }

    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        return OlioDatabaseUtils.insert(mContentResolver, uri, initialValues, mDatabaseHelper);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // The returned count is whatever the database update reports, with no cache to keep in
        // step.
        return OlioDatabaseUtils.update(mContentResolver, uri, values, selection, selectionArgs, mDatabaseHelper);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return OlioDatabaseUtils.delete(mContentResolver, uri, selection, selectionArgs, mDatabaseHelper);
    }

    @Override
    public void clearCache() {
        // Unnecessary to override - No cache on the database strategy.
    }

}
