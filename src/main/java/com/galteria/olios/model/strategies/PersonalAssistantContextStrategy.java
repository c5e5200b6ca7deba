package com.galteria.olios.model.strategies;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.support.annotation.NonNull;

import com.galteria.data.object.context.PersonalAssistantContext;
import com.galteria.olios.model.OlioDatabaseHelper;
import com.galteria.olios.model.OlioDatabaseUtils;
import com.galteria.olios.model.record.DatabaseRecordMixins;
import com.galteria.util.ALog;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps an in-memory list of PersonalAssistantContext objects in front of the database. The list
 * is also the lock: every read or change of it happens inside synchronized on the list. A failed
 * cache step clears the whole list, so the next query reloads from the database.
 */
public class PersonalAssistantContextStrategy implements CacheStrategy {

    /**
     * Query parameter used to look a context up by name instead of by row id.
     */
    public static final String CONTEXT_NAME = "contextName";

    private final List<PersonalAssistantContext> mCachedPersonalAssistantContexts;
    private ContentResolver mContentResolver;
    private OlioDatabaseHelper mDatabaseHelper;

    public PersonalAssistantContextStrategy(ContentResolver contentResolver, OlioDatabaseHelper databaseHelper) {
        mContentResolver = contentResolver;
        mDatabaseHelper = databaseHelper;
        mCachedPersonalAssistantContexts = new ArrayList<>();
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor;
        // Filtering comes only from the URI: a row id as a second path segment, or the contextName
        // query parameter.
        CacheStrategyUtils.assertNullParameters(uri, selection, selectionArgs, this.getClass().getSimpleName());
        String contextNameParam = uri.getQueryParameter(CONTEXT_NAME);

        synchronized (mCachedPersonalAssistantContexts) {
            // If we have cached data. Check if in the cache is available the object.
            String databasePositionLastPathSegment = null;
            List<String> pathSegmentList = uri.getPathSegments();
            // Only a URI with exactly two path segments is treated as a lookup by id. For example,
            // with segments [table, "5"] the row id is "5".
            if (pathSegmentList.size() == 2) {
                databasePositionLastPathSegment = uri.getLastPathSegment();
            }
            // A cache hit returns rows built from the cached objects. An empty cache, or one with
            // no match, falls through to the database.
            if (mCachedPersonalAssistantContexts.size() > 0
                    && (contextNameParam != null || databasePositionLastPathSegment != null)) {
                ContentValues[] contentValuesArray = getContentValuesFromCache(contextNameParam, databasePositionLastPathSegment);
                if (contentValuesArray.length > 0) {
                    cursor = OlioDatabaseUtils.cursorForContentValues(
                            PersonalAssistantContext.staticColumnProjection(), contentValuesArray);
                    return cursor;
                }
            }

            // If the object was not found on the cache, load it from the database and save it to the cache
            String databaseSelection = null;
            String[] databaseSelectionParams = null;
            // Select from the database if we have a context name you want to find or the database id
            if (databasePositionLastPathSegment != null) {
                // A row id takes precedence over a context name, the same order
                // getContentValuesFromCache uses. With neither, the whole table is read.
                databaseSelection = String.format("%s = ?", "_id");
                databaseSelectionParams = new String[]{databasePositionLastPathSegment};
            } else if (contextNameParam != null) {
                databaseSelection = String.format("%s = ?", "context_name");
                databaseSelectionParams = new String[]{contextNameParam};
            }
            cursor = OlioDatabaseUtils.query(mContentResolver, uri,
                    PersonalAssistantContext.staticColumnProjection(), databaseSelection,
                    databaseSelectionParams, null, mDatabaseHelper);
            // Convert the query entire result to a personal assistant context list
            // and save the items to the cache and return the cursor.
            if (cursor != null && cursor.getCount() > 0) {
                List<PersonalAssistantContext> personalAssistantContexts =
                        DatabaseRecordMixins.recordsFromCursor(cursor,
                                PersonalAssistantContext.staticFactory());
                // Every row of the result is appended to the cache. A whole-table read replaces it.
                if (databaseSelection == null) {
                    mCachedPersonalAssistantContexts.clear();
                }
                mCachedPersonalAssistantContexts.addAll(personalAssistantContexts);
                // Reading the records moved the cursor. Rewind to before the first row so the
                // caller's first moveToNext lands on row 0.
                cursor.moveToPosition(-1);
            }
        }

        return cursor;
    }

    @NonNull
    private ContentValues[] getContentValuesFromCache(String contextNameParam, String databasePositionLastPathSegment) {
        List<ContentValues> contentValuesList = new ArrayList<>();

        for (PersonalAssistantContext personalAssistantContext : mCachedPersonalAssistantContexts) {
            if (databasePositionLastPathSegment != null) {
                if (databasePositionLastPathSegment
                        .equals(String.valueOf(personalAssistantContext.getDatabaseId()))) {
                    addPersonalAssistantContextToContentValuesList(personalAssistantContext,
                            contentValuesList);
                }
            } else if (contextNameParam != null) {
                if (contextNameParam.equals(personalAssistantContext.getContextName())) {
                    addPersonalAssistantContextToContentValuesList(personalAssistantContext,
                            contentValuesList);
                }
            } else {
                addPersonalAssistantContextToContentValuesList(personalAssistantContext,
                        contentValuesList);
            }
        }

        return contentValuesList.toArray(new ContentValues[contentValuesList.size()]);
    }

    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        synchronized (mCachedPersonalAssistantContexts) {
            // The database insert runs first, so the cache only records a row id that the database
            // returned.
            Uri insertResultUri =
                    OlioDatabaseUtils.insert(mContentResolver, uri, initialValues, mDatabaseHelper);

            Cursor cursor = null;
            try {
                // The last segment of the result URI must be a number. A null URI or a non-numeric
                // segment throws and clears the cache below.
                int insertedRowId =
                        Integer.parseInt(insertResultUri.getLastPathSegment());

                // The new object is built from the inserted values through a one-row cursor, not
                // re-read from the database. The values do not hold the generated id, hence
                // setDatabaseId below.
                cursor = OlioDatabaseUtils.cursorForContentValues(
                        PersonalAssistantContext.staticColumnProjection(),
                        new ContentValues[]{initialValues});

                // Cache operation - Setting the correct database id to the object.
                PersonalAssistantContext newPersonalAssistantContext =
                        personalAssistantContextFromCursor(cursor);
                newPersonalAssistantContext.setDatabaseId(insertedRowId);
                for (int i = 0; i < mCachedPersonalAssistantContexts.size(); i++) {
                    PersonalAssistantContext cachedPersonalAssistantContext =
                            mCachedPersonalAssistantContexts.get(i);
                    // At most one entry with the same id is dropped. The new object is always
                    // appended at the end.
                    if (cachedPersonalAssistantContext.getDatabaseId() == insertedRowId) {
                        // If an asset with the same database id is already in the cache.
                        // Remove it from the cache because we are going to add it again.
                        mCachedPersonalAssistantContexts.remove(cachedPersonalAssistantContext);
                        break;
                    }
                }
                mCachedPersonalAssistantContexts.add(newPersonalAssistantContext);
            } catch (Exception exception) {
                // If there was an error putting the asset to the cache. Clean all the cache.
                ALog.e("Error inserting item in the cache. Uri(%s) - Insert result uri(%s) - Error: %s",
                        uri, insertResultUri, exception);
                // Any failure here, including a null from personalAssistantContextFromCursor,
                // empties the cache. This keeps stale or partial entries from being served.
                mCachedPersonalAssistantContexts.clear();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return insertResultUri;
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Only a URI ending in a numeric row id is supported.
        CacheStrategyUtils.assertNullParameters(uri, selection, selectionArgs, this.getClass().getSimpleName());
        synchronized (mCachedPersonalAssistantContexts) {
            Cursor cursor = null;
            try {
                int insertedRowId =
                        Integer.parseInt(uri.getLastPathSegment());

                ContentValues mergedValues = new ContentValues();
                for (PersonalAssistantContext cachedContext : mCachedPersonalAssistantContexts) {
                    if (cachedContext.getDatabaseId() == insertedRowId) {
                        mergedValues.putAll(DatabaseRecordMixins.valuesForRecord(cachedContext));
                    }
                }
                mergedValues.putAll(values);

                cursor = OlioDatabaseUtils.cursorForContentValues(
                        PersonalAssistantContext.staticColumnProjection(),
                        new ContentValues[]{mergedValues});

                // Cache operation - Setting the correct database id to the object.
                PersonalAssistantContext personalAssistantContext =
                        personalAssistantContextFromCursor(cursor);
                personalAssistantContext.setDatabaseId(insertedRowId);
                // The updated object replaces a cached entry at the same index. If the id is not
                // cached, nothing is added.
                for (int i = 0; i < mCachedPersonalAssistantContexts.size(); i++) {
                    PersonalAssistantContext cachedPersonalAssistantContext =
                            mCachedPersonalAssistantContexts.get(i);
                    if (cachedPersonalAssistantContext.getDatabaseId() == insertedRowId) {
                        // If the updated asset is on the cache. Remove the current value.
                        mCachedPersonalAssistantContexts.remove(cachedPersonalAssistantContext);
                        // Add in the same position the updated asset.
                        mCachedPersonalAssistantContexts.add(i, personalAssistantContext);
                        break;
                    }
                }
            } catch (Exception exception) {
                // If there was an error putting the asset to the cache. Clean all the cache.
                ALog.e("Error updating item in the cache. Uri(%s) - Error: %s", uri, exception);
                mCachedPersonalAssistantContexts.clear();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        // The database update runs after the cache step and outside the lock. It runs even when
        // the cache step failed and cleared the list.
        return OlioDatabaseUtils.update(mContentResolver, uri, values, null, null, mDatabaseHelper);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        CacheStrategyUtils.assertNullParameters(uri, selection, selectionArgs, this.getClass().getSimpleName());
        synchronized (mCachedPersonalAssistantContexts) {
            try {
                // Only a non-numeric last segment is handled here. A missing id clears the cache.
                int deletedRowId = Integer.parseInt(uri.getLastPathSegment());
                for (int i = 0; i < mCachedPersonalAssistantContexts.size(); i++) {
                    PersonalAssistantContext personalAssistantContext =
                            mCachedPersonalAssistantContexts.get(i);
                    if (deletedRowId == personalAssistantContext.getDatabaseId()) {
                        // If the asset is on the cache. Remove the asset.
                        mCachedPersonalAssistantContexts.remove(i);
                        break;
                    }
                }
            } catch (NumberFormatException exception) {
                // If there was an error with the provided database id.
                // Clean all the cache.
                ALog.e("Error deleting item in the cache. Uri(%s) - Error: %s", uri, exception);
                mCachedPersonalAssistantContexts.clear();
            }

            // The database delete runs whether or not the id was cached.
            return OlioDatabaseUtils.delete(mContentResolver, uri, null, null, mDatabaseHelper);
        }
    }

    @Override
    public void clearCache() {
        synchronized (mCachedPersonalAssistantContexts) {
            mCachedPersonalAssistantContexts.clear();
        }
    }

    private void addPersonalAssistantContextToContentValuesList(
            PersonalAssistantContext personalAssistantContext, List<ContentValues> contentValuesList) {
        ContentValues contentValues = DatabaseRecordMixins.valuesForRecord(personalAssistantContext);
        // The row id is added so cursors built from the cache carry "_id" like rows read from the
        // database.
        contentValues.put("_id", Integer.valueOf(personalAssistantContext.getDatabaseId()));
        contentValuesList.add(contentValues);
    }

    /**
     * @param cursor Cursor to convert it to an {@link PersonalAssistantContext}
     * @return A {@link PersonalAssistantContext} if we found at least one {@link PersonalAssistantContext}
     * inside the {@link Cursor} or NULL if we didn't find any.
     */
    private PersonalAssistantContext personalAssistantContextFromCursor(Cursor cursor) {
        // Only the first record is used. An empty or null cursor gives null, which callers hit at
        // setDatabaseId.
        if (cursor != null && cursor.getCount() > 0) {
            List<PersonalAssistantContext> personalAssistantContexts =
                    DatabaseRecordMixins.recordsFromCursor(cursor,
                            PersonalAssistantContext.staticFactory());
            if (personalAssistantContexts != null && personalAssistantContexts.size() > 0) {
                return personalAssistantContexts.get(0);
            }
        }
        return null;
    }

}
