/*
 * Applies received filter rules to notifications by turning each filter into an SQL UPDATE over
 * notification rows. Filter messages add, replace or remove entries in an ordered in-memory list,
 * matched by identifier. A single notification is run through a local `notifications` table:
 * insert one row, apply every filter's update in list order, read the row back, then empty the
 * table. The same list can also be applied through a ContentResolver to a whole content URI, which
 * runs each time a filter is deleted. Each filter's select clauses become a parameterised WHERE
 * string, and its update clauses become ContentValues keyed by column name.
 */
package com.galteria.old.filter;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;

import com.galteria.communication.messages.Message;
import com.galteria.communication.messages.filters.Filter;
import com.galteria.communication.messages.filters.SelectClause;
import com.galteria.communication.messages.filters.UpdateClause;
import com.galteria.communication.notifications.NotificationContract;
import com.galteria.communication.notifications.new_notifications.StreamItem;
import com.galteria.message.NotificationDatabaseHelper;
import com.galteria.util.ALog;

import java.util.LinkedList;
import java.util.List;

/**
 * The FilterManager keeps track of and applies different filters
 */
public class FilterManager {
    /**
     * Supplies the ContentResolver used by applyFiltersToDatabase.
     */
    Context mContext;

    private NotificationDatabaseHelper mDatabaseHelper;
    /**
     * Opened once in the constructor and reused by every applyFiltersToNotification call.
     */
    private SQLiteDatabase mDatabase;
    /**
     * Target URI that is re-filtered whenever a DELETE message removes a filter.
     */
    private Uri mUri;

    /**
     * Filters in arrival order; later filters run after earlier ones, so their updates win on
     * shared columns. The field is package-private and the tests read it directly.
     */
    List<Filter> filters;

    public FilterManager(Context context, Uri uri) {
        filters = new LinkedList<>();
        mContext = context;
        mDatabaseHelper = new NotificationDatabaseHelper(mContext);
        // Opening the writable database here lets each per-notification call skip the open step.
        mDatabase = mDatabaseHelper.getWritableDatabase();
        mUri = uri;
    }

    /**
     * Matches by identifier rather than by object identity, so a new Filter with an existing
     * identifier is treated as the same filter. Returns the first matching index, or -1 when none
     * matches.
     */
    private int findFilter(Filter filterToFind) {
        int index;
        for(index = 0; index < filters.size(); ++index) {
            if(filters.get(index).getIdentifier().equals(filterToFind.getIdentifier())) {
                return index;
            }
        }
        return -1;
    }

    /**
     * A filter was received - add it to our list
     * @param message - filter message to decode
     */
    public void filterReceived(Message message) {
        // Payloads that are not Filters are ignored, as are actions other than CREATE_OR_UPDATE
        // and DELETE.
        if(message.getPayload() instanceof Filter) {
            Filter newFilter = (Filter)message.getPayload();
            if(message.getAction() == Message.Action.CREATE_OR_UPDATE) {
                int index = findFilter(newFilter);
                if(index != -1) {
                    // Replacing in place keeps the filter's position and therefore its order of
                    // application.
                    filters.set(index, newFilter);
                } else {
                    filters.add(newFilter);
                }
            } else if(message.getAction() == Message.Action.DELETE) {
                int index = findFilter(newFilter);
                if(index != -1) {
                    filters.remove(index);
                }
                // Runs even when no filter with this identifier was found.
                applyFiltersToDatabase(mUri);
            }
        }
    }

    /**
     * Apply all the stored filters to this notification
     * We return the filtered notification once its converted to a ContentValues
     * @param notification - notification to apply filter to
     * @return ContentValues with post-filtered values
     */
    public ContentValues applyFiltersToNotification(StreamItem notification) {
        ContentValues notificationValues = NotificationContract.Notifications.getNotificationContentValues(notification);
        //First put it in a temporary database
        long rowID = mDatabase.insert("notifications", null, notificationValues);
        // An insert failure is only logged, and the filters still run.
        if(rowID < 0) {
            ALog.e("Error inserting in the temporary FilterManager Database: " + rowID);
        }
        //Then apply the filters
        for(Filter curFilter : filters) {
            WhereValues whereValues = whereValuesForSelectFields(curFilter.getSelectClauses());
            // Only rows that match the filter's WHERE clause change. For example, a notification
            // whose package does not match filter2 keeps its priority.
            mDatabase.update("notifications",
                    contentValuesForUpdateValues(curFilter.getUpdateClauses()),
                    whereValues.whereClause, whereValues.whereArgs);
        }
        Cursor c = null;
        try {
            c = mDatabase.query("notifications",
                    NotificationContract.Notifications.ALL_COLUMNS, null, null, null, null, null);
            if(c.moveToFirst()) {
                ContentValues filteredValues = NotificationContract.Notifications.contentValuesFromCursor(c);
                // Clears the table so the next notification is again the only row present.
                mDatabase.delete("notifications", null, null);
                return filteredValues;
            } else {
                ALog.e("Error getting the temporary notification out of the FilterManager Database");
                return null;
            }
        } catch(SQLiteException e) {
            ALog.e("SQL Error in querying the temp database when applying filters");
            return null;
        } finally {
            if(null != c) {
                c.close();
            }
        }

    }

    /**
     * Apply our filters to this database
     * @param filterUri - the URI of the content we should filter
     */
    public void applyFiltersToDatabase(Uri filterUri) {
        // Rows are processed in two passes. First each stored `data` blob is decoded and inserted
        // again through NotificationContract. Then every filter runs as an UPDATE against the same
        // URI.
        ContentResolver contentResolver = mContext.getContentResolver();
        Cursor cursor = contentResolver.query(filterUri, new String[]{ "data" }, null, null, null);
        while(cursor.moveToNext()) {
            byte[] notificationByte = cursor.getBlob(cursor.getColumnIndex("data"));
            try {
                StreamItem currentNotification = (StreamItem) StreamItem.decode(notificationByte);
                NotificationContract.Notifications.insert(contentResolver, currentNotification);
            } catch(ClassCastException e) {
                ALog.e("Database object could not be cast as a notification.", e);
            }
        }
        cursor.close();

        for(Filter currentFilter : filters) {
            WhereValues whereValues = whereValuesForSelectFields(currentFilter.getSelectClauses());
            contentResolver.update(filterUri, contentValuesForUpdateValues(currentFilter.getUpdateClauses()),
                    whereValues.whereClause, whereValues.whereArgs);
        }
    }

    /**
     * Stores String and Integer values and silently drops values of any other type. Returns the
     * same instance it was given.
     */
    private ContentValues putObject(ContentValues contentValues, String key, Object value) {
        if(value instanceof String) {
            contentValues.put(key, (String)value);
        } else if(value instanceof Integer) {
            contentValues.put(key, (Integer) value);
        }
        return contentValues;
    }

    /**
     * The returned names are the column keys that callers read back, such as `vibrationType` and
     * `priority`. An unmapped enum value throws and aborts the whole apply call.
     */
    private String columnNameForUpdateField(Filter.UpdateField field) {
        switch(field) {
            case VIBRATION_TYPE:
                return "vibrationType";
            case PRIORITY:
                return "priority";
            case DISPLAY_TYPE:
                return "displayType";
            default:
                throw new RuntimeException("Passed a Filter.UpdateField that doesn't have a column name");
        }
    }

    /**
     * Each value is stringified first. For example, filter2's updates become priority "1" and
     * vibrationType set to REPEAT.toString().
     */
    private ContentValues contentValuesForUpdateValues(List<UpdateClause> updateClauses) {
        ContentValues returnValues = new ContentValues();
        for(UpdateClause clause : updateClauses) {
            putObject(returnValues, columnNameForUpdateField(clause.getField()), clause.getValue().toString());
        }
        return returnValues;
    }

    /**
     * CLASS, CATEGORY and PACKAGE map to the `type`, `functionality` and `package` columns.
     */
    private String columnNameForSelectField(Filter.SelectField field) {
        switch(field) {
            case CLASS:
                return "type";
            case CATEGORY:
                return "functionality";
            case PACKAGE:
                return "package";
            default:
                throw new RuntimeException("Passed a Filter.SelectField that doesn't have a column name");
        }
    }

    private String operatorStringForOperation(Filter.FilterOperation operation) {
        switch(operation) {
            case EQUALS:
                return "=";
            case GTE:
                return ">=";
            case GT:
                return ">";
            case LTE:
                return "<=";
            case LT:
                return "<";
            // REGEX is sent to SQLite as a LIKE comparison.
            case REGEX: //TODO: regex
                return "like";
            default:
                throw new RuntimeException("Passed a filter operator String that doesn't have a mapping");
        }
    }

    /**
     * Pairs a WHERE string with its arguments. The order of whereArgs matches the order of the ?
     * placeholders.
     */
    private class WhereValues {
        public String whereClause;
        public String[] whereArgs;
        private WhereValues(String clause, String[] args) {
            whereClause = clause;
            whereArgs = args;
        }
    }

    /**
     * Joins one "column op ?" term per clause with AND, collecting the values as string arguments.
     * For example, CATEGORY EQUALS x plus PACKAGE EQUALS y gives "functionality = ? AND package =
     * ?" with args [x, y].
     */
    private WhereValues whereValuesForSelectFields(List<SelectClause> selectClauses) {
        StringBuilder whereBuilder = new StringBuilder();
        List<String> whereArgs = new LinkedList<String>();
        for(SelectClause currentClause : selectClauses) {
            // Adds AND only between terms, so the first clause has no leading joiner.
            if(whereBuilder.length() != 0) {
                whereBuilder.append(" AND ");
            }
            whereBuilder.append(columnNameForSelectField(currentClause.getField()));
            whereBuilder.append(" ");
            whereBuilder.append(operatorStringForOperation(currentClause.getOperation()));
            whereBuilder.append(" ?");
            whereArgs.add(currentClause.getValue().toString());
        }
        return new WhereValues(whereBuilder.toString(), whereArgs.toArray(new String[whereArgs.size()]));
    }

}
