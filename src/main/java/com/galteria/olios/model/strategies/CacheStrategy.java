package com.galteria.olios.model.strategies;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

/**
 * Strategy to implement different cache strategies.
 */
public interface CacheStrategy {

    /**
     * Query data from the device. (Cache or/and database)
     *
     * @param uri           The URI to query. This may end in an asset id to
     *                      retrieve an asset with a given id.
     * @param projection    An array of columns names to return for each instance.
     * @param selection     An String selection string that filter retrieved columns.
     * @param selectionArgs Arguments that are applied to the 'selection' String.
     * @param sortOrder     SortBy column.
     * @return A Cursor referencing the values matching the URI and query.
     */
    Cursor query(Uri uri, String[] projection, String selection,
                 String selectionArgs[], String sortOrder);

    /**
     * Insert data from the device. (Cache or/and database)
     *
     * @param uri           The URI to insert. This may end in an asset id to
     *                      retrieve an asset with a given id.
     * @param initialValues A ContentValues object containing data to be inserted.
     * @return A Uri with the inserted record.
     */
    Uri insert(Uri uri, ContentValues initialValues);

    /**
     * Update data from the device. (Cache or/and database)
     *
     * @param uri           The URI to update. This may end in an asset id to
     *                      retrieve an asset with a given id.
     * @param values        A ContentValues object containing data to be updated.
     * @param selection     An String selection string that filter updated columns.
     * @param selectionArgs Arguments that are applied to the 'selection' String.
     * @return An int number with total of rows updated.
     */
    int update(Uri uri, ContentValues values, String selection, String[] selectionArgs);

    /**
     * Delete data from the device. (Cache or/and database)
     *
     * @param uri           The URI to delete. This may end in an asset id to
     *                      retrieve an asset with a given id.
     * @param selection     An String selection string that filter deleted columns.
     * @param selectionArgs Arguments that are applied to the 'selection' String.
     * @return An int number with total of rows deleted.
     */
    int delete(Uri uri, String selection, String[] selectionArgs);

    /**
     * Delete all data from the device cache.
     */
    void clearCache();
}
