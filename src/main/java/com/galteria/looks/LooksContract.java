package com.galteria.looks;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.galteria.util.ALog;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Contract for the looks database and its tables.
 */
public final class LooksContract {

    // private constructor, can't be instantiated
    private LooksContract() {}

    /**
     * Contract for the looks table, where each row pairs a look name with one attribute and holds
     * that attribute's text size and typeface.
     */
    public static final class Looks implements BaseColumns {

        // this class cannot be instantiated
        private Looks() {}

        private static final String SCHEME = "content://";

        // The contents AUTHORITY for Looks in order to access the content provider
        public static final String AUTHORITY = "com.galteria.provider.Looks";

        public static final String SCHEDULE = "schedule";

        /**
         * These keys are the values stored in the attrName column; the helper seeds one row per
         * key for each default look.
         */
        public static final String DIGITAL_CLOCK_HHMM = "digital_clock_hh_mm";
        public static final String DIGITAL_CLOCK_SS = "digital_clock_ss";
        public static final String TIMER = "timer";
        public static final String STOPWATCH = "stopwatch";
        public static final String WEATHER = "weather";

        /**
         * Accent rows keep a color string such as "#ffc248" in the typeFace column instead of a
         * font file name.
         */
        public static final String DAY_ACCENT_COLOR = "day_accent_color";
        public static final String NIGHT_ACCENT_COLOR = "night_accent_color";

        // table name
        public static final String TABLE_NAME = "looks";

        /* The paths are used to handle the different URIs that are coming
         * in from client calls. They also help with constructing the
         * CONTENT_ID_URI_PATTERN, which allows clients to extract Looks from
         * a URI.
         */

        // The path for the URI where a single Look can be obtained.
        private static final String PATH_LOOK_ID = "/" + TABLE_NAME + "/";

        // the path to the Looks
        private static final String PATH_LOOK = "/" + TABLE_NAME;

        // string constant to the Uri base for Look content
        public static final Uri CONTENT_URI = Uri.parse(SCHEME + AUTHORITY + PATH_LOOK);

        // content URI for a single look. Appending the look ID to this URI retrieves a single look
        public static final Uri CONTENT_ID_URI_BASE = Uri.parse(SCHEME + AUTHORITY + PATH_LOOK_ID);

        // content URI pattern for a single Look. Used with UriMatcher.
        public static final Uri CONTENT_ID_URI_PATTERN =
                Uri.parse(SCHEME + AUTHORITY + PATH_LOOK_ID + "/#");

        // the MIME type of the Uri to get a single Look
        public static final String CONTENT_ITEM_TYPE =
                "vnd.android.cursor.item/vnd.olio.look";

        // the MIME type for Looks Uris
        public static final String CONTENT_TYPE =
                "vnd.android.cursor.dir/vnd.olio.look";

        // column 1 for look
        public static final String COLUMN_NAME_ATTR_NAME = "attrName";

        // column 2 for look
        public static final String COLUMN_NAME_TEXT_SIZE = "textSize";

        // colum 3 look
        public static final String COLUMN_NAME_FONT_TYPEFACE = "typeFace";

        // look id index
        public static final int LOOK_ID_PATH_POSITION = 1;


        /**
         * Many rows share one look name, one per attribute, so this column is not unique.
         */
        public static final String COLUMN_NAME_LOOK_NAME = "name";

        /** The inserts */

        // The default sort order for queries containing lookNames.
        public static final String DEFAULT_SORT_ORDER = _ID + " ASC";

        /**
         * The row goes through the content provider under CONTENT_URI; nothing here checks for an
         * existing row with the same name.
         */
        public static final void insert(final ContentResolver cr, final Look look) {
            cr.insert(CONTENT_URI, getLookContentValues(look));
            ALog.d("Inserted new looks: %s", look.getName());
        }

        /** Cursor methods to make an in memory dump of the database */

        public static final String[] getColumnsForExtraction() {
            // The order matters: contentValuesFromCursor reads columns by index 0 to 3 in exactly
            // this order.
            String[] fullDatabaseDump = {
                    COLUMN_NAME_LOOK_NAME,
                    COLUMN_NAME_ATTR_NAME,
                    COLUMN_NAME_TEXT_SIZE,
                    COLUMN_NAME_FONT_TYPEFACE
            };
            return fullDatabaseDump;
        }

        /**
         * Expects a cursor queried with getColumnsForExtraction, since columns are read by
         * position; text size is read as an int from index 2.
         */
        public static final ContentValues contentValuesFromCursor(final Cursor lookRow) {
            ContentValues values = new ContentValues();

            values.put(COLUMN_NAME_LOOK_NAME, lookRow.getString(0));
            values.put(COLUMN_NAME_ATTR_NAME, lookRow.getString(1));
            values.put(COLUMN_NAME_TEXT_SIZE, lookRow.getInt(2));
            values.put(COLUMN_NAME_FONT_TYPEFACE, lookRow.getString(3));

            return values;
        }

        /**
         * Never returns null. A null cursor gives an empty list, and a failure partway is logged
         * and returns the rows read so far.
         */
        public static List<ContentValues> contentValuesForURI(final ContentResolver contentResolver,
                                                              final Uri uri) {
            String[] columns = getColumnsForExtraction();
            Cursor lookCursor = null;
            List<ContentValues> values = new LinkedList<ContentValues>();

            try {
                lookCursor = contentResolver.query(
                        uri,
                        columns, //just the projections
                        null,
                        null,
                        null);

                if (lookCursor != null) {
                    while (lookCursor.moveToNext()) {
                        values.add(contentValuesFromCursor(lookCursor));
                    }
                }
            } catch (final Exception e) {
                ALog.e("Could not extract looks from the database. Uri %s", uri.toString());
            } finally {
                // Closing in finally releases the cursor even when reading a row throws.
                if (lookCursor != null) {
                    lookCursor.close();
                }
            }

            return values;
        }

        /**
         * Adds to the caller's map, keyed by attribute name, without clearing it first. Entries
         * under other keys stay, and on failure the map keeps what was added before the error.
         */
        public static void getValuesForLook(Map<String, ContentValues> out, final ContentResolver contentResolver,
                final Uri uri) {
            String[] columns = getColumnsForExtraction();
            Cursor lookCursor = null;

            try {
                lookCursor = contentResolver.query(
                        uri,
                        columns, //just the projections
                        null,
                        null,
                        null);

                if (lookCursor != null) {
                    while (lookCursor.moveToNext()) {
                        ContentValues content = contentValuesFromCursor(lookCursor);
                        // A repeated attribute name overwrites the earlier entry, so the last such
                        // row in cursor order wins.
                        out.put(content.getAsString(Looks.COLUMN_NAME_ATTR_NAME), content);
                    }
                }
            } catch (final Exception e) {
                ALog.e("Could not extract looks from the database. Uri %s", uri.toString());
            } finally {
                if (lookCursor != null) {
                    lookCursor.close();
                }
            }
        }

        /**
         * Returns this entire database table in a Map
         */
        public static Map<String, ContentValues> databaseDump(final ContentResolver contentResolver,
                                                              final String order) {

            String[] columns = getColumnsForExtraction();
            Cursor valuesCursor = null;
            Map<String, ContentValues> values = new HashMap<>();

            try {
                valuesCursor = contentResolver.query(
                        CONTENT_URI,
                        columns,
                        null,
                        null,
                        order);

                while (valuesCursor.moveToNext()) {
                    final ContentValues cv = contentValuesFromCursor(valuesCursor);
                    values.put(cv.getAsString(Looks.COLUMN_NAME_LOOK_NAME) + "/"
                            + cv.getAsString(Looks.COLUMN_NAME_ATTR_NAME), cv);
                }

            } catch (Exception e) {
                // The error is logged and not rethrown; the returned map holds whatever was read
                // before it.
                ALog.e("Exception in getting the database dump.", e);
            } finally {
                if (valuesCursor != null) {
                    valuesCursor.close();
                }
            }

            return values;
        }



        /**
         *  Construct an {@link ContentValues} instance with the appropriate values. These will be
         * inserted into the database.
         *
         */

        public static final ContentValues getLookContentValues(
                final Look look) {

            ContentValues lookValues = new ContentValues();
            lookValues.put(COLUMN_NAME_LOOK_NAME, look.getName());
            lookValues.put(COLUMN_NAME_TEXT_SIZE, look.getTextSize());
            lookValues.put(COLUMN_NAME_FONT_TYPEFACE, look.getBackgroundColor());

            return lookValues;
        }

        /**
         * Deletes every row with this look name, which removes all of its attributes at once. The
         * name is bound as a selection argument rather than spliced into the SQL. Failures are
         * logged and swallowed.
         */
        public static final void delete(final ContentResolver cr, final String lookName) {
            try {
                cr.delete(CONTENT_URI, COLUMN_NAME_LOOK_NAME + " = ?",
                            new String[]{lookName});
            } catch (final Exception e) {
                ALog.e("Look: %s could not be deleted.", lookName);
            }
        }

    }

    /**
     * Contract for the current look table, whose name column is UNIQUE in the schema.
     */
    public static final class CurrentLook implements BaseColumns {

        // this class cannot be instantiated
        private CurrentLook() {}

        private static final String SCHEME = "content://";

        // The contents AUTHORITY for CurrentLook in order to access the content provider
        public static final String AUTHORITY = "com.galteria.provider.CurrentLook";

        // table name
        public static final String TABLE_NAME = "currentlook";

        /* The paths are used to handle the different URIs that are coming
         * in from client calls. They also help with constructing the
         * CONTENT_ID_URI_PATTERN, which allows clients to extract an item
         * from a URI.
         */

        // The path for the URI where a single CurrentLook can be obtained.
        private static final String PATH_LOOK_ID = "/" + TABLE_NAME + "/";

        // the path to the CurrentLook
        private static final String PATH_LOOK = "/" + TABLE_NAME;

        // string constant to the Uri base for CurrentLook content
        public static final Uri CONTENT_URI = Uri.parse(SCHEME + AUTHORITY + PATH_LOOK);

        // content URI for a single currentlook. Appending the entry ID to this URI retrieves a single entry
        public static final Uri CONTENT_ID_URI_BASE = Uri.parse(SCHEME + AUTHORITY + PATH_LOOK_ID);

        // content URI pattern for a single CurrentLook. Used with UriMatcher.
        public static final Uri CONTENT_ID_URI_PATTERN =
                Uri.parse(SCHEME + AUTHORITY + PATH_LOOK_ID + "/#");

        // the MIME type of the Uri to get a single CurrentLook
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.olio.currentlook";

        // the MIME type for CurrentLook Uris
        public static final String CONTENT_TYPE =
                "vnd.android.cursor.dir/vnd.olio.currentlook";

        // column 1 for currentlook
        public static final String COLUMN_NAME_NAME = "name";

        // column 2 for a type: AUTO MANUAL
        public static final String COLUMN_NAME_MODE = "mode";

        // the format needed for paint the look
        public static final String COLUMN_NAME_FORMAT = "format";

        // currentlook id index
        public static final int CURRENTLOOK_ID_PATH_POSITION = 1;

        // The default sort order for queries, by id in ascending order.
        public static final String DEFAULT_SORT_ORDER = _ID + " ASC";


        /** The inserts */

        public static final void insert(final ContentResolver cr, final String currentLookName,
                                        final String currentMode, final String currentFormat) {
            cr.insert(CONTENT_URI, getCurrentLookContentValues(
                    currentLookName, currentMode, currentFormat));
            ALog.d("Inserted new looks: %s (mode %s)", currentLookName, currentMode);
        }

        /** Cursor methods to make an in memory dump of the database */

        public static final String[] getColumnsForExtraction() {
            // The order matters: contentValuesFromCursor reads indexes 0 to 2 in exactly this
            // order.
            String[] fullDatabaseDump = {
                    COLUMN_NAME_NAME,
                    COLUMN_NAME_MODE,
                    COLUMN_NAME_FORMAT
            };
            return fullDatabaseDump;
        }

        /**
         * Expects a cursor queried with getColumnsForExtraction, since values are read by
         * position.
         */
        public static final ContentValues contentValuesFromCursor(final Cursor currentLookRow) {
            ContentValues values = new ContentValues();
            values.put(COLUMN_NAME_NAME, currentLookRow.getString(0));
            values.put(COLUMN_NAME_MODE, currentLookRow.getString(1));
            values.put(COLUMN_NAME_FORMAT,  currentLookRow.getString(2));

            return values;
        }

        /**
         * Never returns null. A null cursor gives an empty list, and a failure returns the rows
         * read so far.
         */
        public static List<ContentValues> contentValuesForURI(final ContentResolver contentResolver,
                                                              final Uri uri) {
            String[] columns = getColumnsForExtraction();
            Cursor lookCursor = null;
            List<ContentValues> values = new LinkedList<ContentValues>();

            try {
                lookCursor = contentResolver.query(
                        uri,
                        columns, //just the projections
                        null,
                        null,
                        null);

                if (lookCursor != null) {
                    while (lookCursor.moveToNext()) {
                        values.add(contentValuesFromCursor(lookCursor));
                    }
                }
            } catch (final Exception e) {
                ALog.e("Could not extract looks from the database. Uri %s", uri.toString());
            } finally {
                if (lookCursor != null) {
                    lookCursor.close();
                }
            }

            return values;
        }

        /**
         * Returns this entire database table in a Map
         */
        public static Map<String, ContentValues> databaseDump(
                final ContentResolver contentResolver,
                final String order) {

            String[] columns = getColumnsForExtraction();
            Cursor valuesCursor = null;
            Map<String, ContentValues> values = new HashMap<String, ContentValues>();

            try {
                valuesCursor = contentResolver.query(
                        CONTENT_URI,
                        columns,
                        null,
                        null,
                        order);

                while (valuesCursor.moveToNext()) {
                    final ContentValues cv = contentValuesFromCursor(valuesCursor);
                    values.put(cv.getAsString(CurrentLook.COLUMN_NAME_NAME), cv);
                    values.put(cv.getAsString(CurrentLook.COLUMN_NAME_MODE), cv);
                    values.put(cv.getAsString(CurrentLook.COLUMN_NAME_FORMAT), cv);
                }

            } catch (Exception e) {
                ALog.e("Exception in getting the database dump.", e);

            } finally {
                if (valuesCursor != null) {
                    valuesCursor.close();
                }
            }

            return values;
        }

        /**
         *  Construct an {@link ContentValues} instance with the appropriate values. These will be
         * inserted into the database.
         */
        public static final ContentValues getCurrentLookContentValues(final String currentLookName,
                                                                      final String currentMode,
                                                                      final String currentFormat) {
            ContentValues lookValues = new ContentValues();
            lookValues.put(CurrentLook.COLUMN_NAME_NAME, currentLookName);
            lookValues.put(CurrentLook.COLUMN_NAME_MODE, currentMode);
            lookValues.put(CurrentLook.COLUMN_NAME_FORMAT, currentFormat);
            return lookValues;
        }

        /**
         * Returns an empty string when the table has no rows. The query call has no limit
         * parameter, so LIMIT 1 is appended to the sort order. With rows "Model1_Steel" and
         * "Model1_Black", the name that sorts first, "Model1_Black", is returned.
         */
        public static final String getCurrentLookName(final ContentResolver cr) {
            String currentLook = "";
            final Cursor cursor = cr.query(CurrentLook.CONTENT_URI,
                    new String[]{CurrentLook.COLUMN_NAME_NAME},
                    null,null,CurrentLook.COLUMN_NAME_NAME + " LIMIT 1");
            if (cursor.moveToNext()) {
                currentLook = cursor.getString(cursor.getColumnIndex(CurrentLook.COLUMN_NAME_NAME));
            }
            cursor.close();
            return currentLook;
        }

        /**
         * Returns an empty string when the table has no rows; with several rows, the value that
         * sorts first by mode is returned.
         */
        public static final String getCurrentMode(final ContentResolver cr) {
            String currentMode = "";
            final Cursor cursor = cr.query(CurrentLook.CONTENT_URI,
                    new String[]{CurrentLook.COLUMN_NAME_MODE},
                    null, null, CurrentLook.COLUMN_NAME_MODE + " LIMIT 1");
            if (cursor.moveToNext()) {
                currentMode = cursor.getString(cursor.getColumnIndex(CurrentLook.COLUMN_NAME_MODE));
            }
            cursor.close();
            return currentMode;
        }

        /**
         * Returns an empty string when the table has no rows; with several rows, the value that
         * sorts first by format is returned.
         */
        public static final String getCurrentFormat(final ContentResolver cr) {
            String currentFormat = "";
            final Cursor cursor = cr.query(CurrentLook.CONTENT_URI,
                    new String[]{CurrentLook.COLUMN_NAME_FORMAT},
                    null,null,CurrentLook.COLUMN_NAME_FORMAT + " LIMIT 1");
            if (cursor.moveToNext()) {
                currentFormat = cursor.getString(cursor.getColumnIndex(CurrentLook.COLUMN_NAME_FORMAT));
            }
            cursor.close();
            return currentFormat;
        }

        /**
         * Deletes the row with this name; failures are logged and swallowed.
         */
        public static final void delete(final ContentResolver cr, final String currentLookName) {
            try {
                cr.delete(CONTENT_URI, COLUMN_NAME_NAME + " = ?",
                        new String[]{currentLookName});
            } catch (final Exception e) {
                ALog.e("Current Look: %s could not be deleted.", currentLookName);
            }
        }
    }

}
