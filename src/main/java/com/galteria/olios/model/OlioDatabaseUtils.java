/*
 * Routes content-provider style query, insert, update and delete calls to the table each URI
 * names. A static initializer builds one UriMatcher per table in DataContract.getDatabaseTables(),
 * matching authority "com.galteria.olios.model.Data" with path "<table>" or "<table>/<number>".
 * Each operation scans those matchers, acts on the matched table through the OlioDatabaseHelper,
 * and notifies ContentResolver observers with an "operation" query parameter added. It skips the
 * notice only when the URI carries shouldNotify=NO. cursorForContentValues builds an in-memory
 * cursor from value sets.
 */
package com.galteria.olios.model;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import com.galteria.olios.model.record.DatabaseRecord;
import com.galteria.olios.model.record.DatabaseRecordMixins;
import com.galteria.util.ALog;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class OlioDatabaseUtils {

	/**
	 * UriMatcher.match codes: REQUEST for a whole-table path, REQUEST_ID for a single-row path
	 * ending in a number.
	 */
	private static final int REQUEST = 1;
	private static final int REQUEST_ID = 2;

    private static final int REQUEST_ID_PATH_POSITION = 1;
    /**
     * HashMap iteration order is unspecified; each operation acts on the first matcher that
     * recognizes the URI.
     */
    private static final Map<UriMatcher, DatabaseRecord.DatabaseRecordFactory> uriMatchers = new HashMap<UriMatcher, DatabaseRecord.DatabaseRecordFactory>();

	static {   // static class initializer 			 
		for (DatabaseRecord.DatabaseRecordFactory factory : DataContract.getDatabaseTables()) {
	    	
	        UriMatcher tempUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

		    tempUriMatcher.addURI("com.galteria.olios.model.Data", factory.getRecordInstance().tableName(), REQUEST);
		    // "#" accepts only a numeric segment, so the id spliced into WHERE clauses below is
		    // always digits.
		    tempUriMatcher.addURI("com.galteria.olios.model.Data", factory.getRecordInstance().tableName() + "/#", REQUEST_ID);
		    uriMatchers.put(tempUriMatcher, factory);
	    }
	}

	public static Cursor query(ContentResolver contentResolver, Uri uri, String[] projection, String selection, 
			String[] selectionArgs, String sortOrder, OlioDatabaseHelper olioDatabaseHelper) {
		
		for (UriMatcher matcher : uriMatchers.keySet()) {
	        int matches = matcher.match(uri);
			
	        if (matches != UriMatcher.NO_MATCH) {
	            SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
	            DatabaseRecord.DatabaseRecordFactory factory = uriMatchers.get(matcher);
	            DatabaseRecord record = factory.getRecordInstance();
			
		        qb.setTables(record.tableName());
		    
		        switch (matches) {
			        case REQUEST_ID:
	                    String indexColumn = record.indexColumn();
					    // SQLiteQueryBuilder ANDs this appended clause with the caller's
					    // selection.
					    qb.appendWhere(indexColumn + "=" + uri.getPathSegments().get(REQUEST_ID_PATH_POSITION));
					    break;
			        default:
	                    break;
	            }
		    
		        SQLiteDatabase db = olioDatabaseHelper.getReadableDatabase();
		        // A null sort order takes the table's default order.
		        Cursor cursor = qb.query(db, projection, selection, selectionArgs, null, null,
		                sortOrder != null ? sortOrder : record.defaultOrderBy());
		        // Cursors watch the request URI, so a notifyChange on that URI from update or
		        // delete signals them to refresh.
		        cursor.setNotificationUri(contentResolver, uri);
		        return cursor;
	        }
 
		}
		
		throw new IllegalArgumentException("Unknown URI " + uri);	

	}

	public static Uri insert(ContentResolver contentResolver, Uri uri, ContentValues initialValues, OlioDatabaseHelper olioDatabaseHelper) {
        ALog.d("insert called for uri: " + uri.toString());

		UriMatcher matched = null;		
		for (UriMatcher matcher : uriMatchers.keySet()) {	
			// Only whole-table URIs are accepted; inserting at "<table>/7" falls through to the
			// exception.
			if (matcher.match(uri) == REQUEST) {
		        matched = matcher;
		        break;
			}
		} 
		
		if (matched == null) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

        String shouldNotifyQueryParameter = uri.getQueryParameter("shouldNotify");
        boolean shouldNotify = true;
        // Any value other than exactly "NO", including no parameter at all, leaves notification
        // on.
        if (Objects.equals(shouldNotifyQueryParameter, "NO")){
            shouldNotify = false;
        }

        final ContentValues values;
        if (initialValues != null) {
            // Timestamps go into a copy, so the caller's ContentValues is not modified.
            values = new ContentValues(initialValues);
        } 
        else {
            values = new ContentValues();
        }

        // One timestamp feeds both fields, so a new row gets equal date_created and date_modified
        // unless the caller supplied them.
        Long now = Long.valueOf(System.currentTimeMillis());

        // Make sure that the fields are all set
        if (values.containsKey("date_created") == false
                || (values.containsKey("date_created") && values.getAsLong("date_created") == null)
                        ) {
            // A missing or null value is filled in; an explicit value from the caller is kept.
            values.put("date_created", now);
        }

        if (values.containsKey("date_modified") == false
                || (values.containsKey("date_modified") && values.getAsLong("date_modified") == null)
                        ) {
            values.put("date_modified", now);
        }

        SQLiteDatabase db = olioDatabaseHelper.getWritableDatabase();
        DatabaseRecord.DatabaseRecordFactory factory = uriMatchers.get(matched);

        // insertWithOnConflict returns -1 on failure, and CONFLICT_ABORT makes a constraint
        // violation fail the insert.
        long rowId = db.insertWithOnConflict(factory.getRecordInstance().tableName(), null, values, SQLiteDatabase.CONFLICT_ABORT);
        if (rowId > 0) {
        	// The result URI is built from the table's base URI plus the new id, e.g.
        	// .../ancs_notifications/12, not from the request URI.
        	Uri noticeUri = ContentUris.withAppendedId(DatabaseRecordMixins.baseUriForTable(factory), rowId);
            String typeName = uri.getQueryParameter("typeName");
            if (typeName != null){
                Uri.Builder uriBuilder = noticeUri.buildUpon();
                noticeUri = uriBuilder.appendQueryParameter("typeName", typeName).build();
            }
            if (shouldNotify) {
                // noticeUri is reassigned, so the returned URI also carries operation=inserted
                // whenever a notice was sent.
                noticeUri = noticeUri.buildUpon().appendQueryParameter("operation", "inserted").build();
                contentResolver.notifyChange(noticeUri, null);
            }

            ALog.d("Record inserted: %s", noticeUri.toString());
            return noticeUri;
        }
     
        // Reached when rowId is not positive.
        throw new SQLException("Failed to insert row into " + uri);	        
	}

	public static int update(ContentResolver contentResolver, Uri uri, ContentValues values, String selection, 
	String[] selectionArgs, OlioDatabaseHelper olioDatabaseHelper) {
        ALog.d("update called for uri: " + uri.toString());

        SQLiteDatabase db = olioDatabaseHelper.getWritableDatabase();
        int count;
        String shouldNotifyQueryParameter = uri.getQueryParameter("shouldNotify");
        boolean shouldNotify = true;
        if (Objects.equals(shouldNotifyQueryParameter, "NO")){
            shouldNotify = false;
        }

        ALog.d("shouldNotify query param = %s", (shouldNotify ? "YES" : "NO"));
        
		Long now = Long.valueOf(System.currentTimeMillis());
		
		// Make sure that the fields are all set
        if (values.containsKey("date_modified") == false
                || (values.containsKey("date_modified") && values.getAsLong("date_modified") == null)
                        ) {
            values.put("date_modified", now);
        }
		
		for (UriMatcher matcher : uriMatchers.keySet()) {
	        int matches = matcher.match(uri);
	        ALog.d("matches = %d", matches);
			
	        if (matches != UriMatcher.NO_MATCH) {
			    DatabaseRecord.DatabaseRecordFactory factory = uriMatchers.get(matcher);
			    DatabaseRecord record = factory.getRecordInstance();
			    ALog.d("found a record");
			
			    switch (matches) {
		            case REQUEST:
			            // With a null selection, SQLiteDatabase.update changes every row of the
			            // table.
			            count = db.update(record.tableName(), values, selection, selectionArgs);
			            break;
			        case REQUEST_ID:
	                    String indexColumn = record.indexColumn();
	                    // If indexColumn is "_id", a URI ending in /7 with selection "read=?"
	                    // gives "_id=7 AND (read=?)"; the parentheses keep an OR inside the
	                    // selection from escaping the id test.
	                    String where = indexColumn + "=" + uri.getPathSegments().get(REQUEST_ID_PATH_POSITION);
	                    if (selection != null) {
	                    	where = where + " AND (" + selection + ")";
	                    }
			            count = db.update(record.tableName(), values, where, selectionArgs);
			            break;
				    default:
				        throw new IllegalArgumentException("Unknown URI " + uri);
			    } 

                ALog.d("count: %d\tshouldNotify: %s", count, (shouldNotify ? "true" : "false"));

                if (shouldNotify) {
                    // The notice goes to the request URI plus operation=updated and is sent even
                    // when count is 0.
                    contentResolver.notifyChange(uri.buildUpon().appendQueryParameter("operation", "updated").build(), null);
                }

			    return count;
	        }
	    }
	    
	    throw new IllegalArgumentException("Unknown URI " + uri);	
	}


	public static int delete(ContentResolver contentResolver, Uri uri, String selection,
		String[] selectionArgs, OlioDatabaseHelper olioDatabaseHelper) {
        ALog.d("delete called for uri: " + uri.toString());
        // Starts false, but only an exact "NO" keeps it false, which gives the same rule as insert
        // and update.
        boolean shouldNotify = false;
		SQLiteDatabase db = olioDatabaseHelper.getWritableDatabase();
		int count = 0;

        String shouldNotifyQueryParameter = uri.getQueryParameter("shouldNotify");

        if (!Objects.equals(shouldNotifyQueryParameter, "NO")){
            shouldNotify = true;
        }
		
		for (UriMatcher matcher : uriMatchers.keySet()) {
	        int matches = matcher.match(uri);
			
	        if (matches != UriMatcher.NO_MATCH) {
			    DatabaseRecord.DatabaseRecordFactory factory = uriMatchers.get(matcher);
			    DatabaseRecord record = factory.getRecordInstance();
			
			    switch (matches) {
		            case REQUEST:
			            // With a null selection, SQLiteDatabase.delete removes every row of the
			            // table.
			            count = db.delete(record.tableName(), selection, selectionArgs);
			            break;
			        case REQUEST_ID:
                        String indexColumn = record.indexColumn();
                        String where = indexColumn + "=" + uri.getPathSegments().get(REQUEST_ID_PATH_POSITION);
                        if (selection != null) {
                            where = where + " AND (" + selection + ")";
                        }
			            count = db.delete(record.tableName(), where, selectionArgs);
			            break;
				    default:
				        throw new IllegalArgumentException("Unknown URI " + uri);
			    } 

                if (shouldNotify) {
                    // Sent whether or not any row was deleted.
                    contentResolver.notifyChange(uri.buildUpon().appendQueryParameter("operation", "deleted").build(), null);
                }

			    return count;
	        }
	    }
	    
	    throw new IllegalArgumentException("Unknown URI " + uri);	
	}

	/**
	 * Each ContentValues becomes one row, with cells in the order of columns; a key absent from a
	 * value set yields null in that cell. cvs must be non-null.
	 */
	public static Cursor cursorForContentValues(String[] columns, ContentValues[] cvs) {
		MatrixCursor cursor;
		if (cvs.length > 0) {
			cursor = new MatrixCursor(columns, cvs.length);
			for (ContentValues value : cvs) {
				Object[] newCols = new Object[columns.length]; 
				int newColLen = 0;
				for (String col : columns) {
					newCols[newColLen] = value.get(col);
					newColLen++;
				}	
				cursor.addRow(newCols);
			}
			// Positions the cursor before the first row, so the caller's first moveToNext lands on
			// row 0.
			cursor.moveToPosition(-1);
		} else {
			// Empty input gives a cursor with one empty-named column and no rows, not the
			// requested columns.
			cursor = new MatrixCursor(new String[]{""});
		}
		return cursor;
	}	

}
