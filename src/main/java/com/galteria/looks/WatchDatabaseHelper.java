/*
 * Builds and opens the SQLite database named "watch" for the looks content. It creates the looks
 * and currentlook tables from the column names in LooksContract, then fills them with default
 * rows. When the version stored on the device is lower than DATABASE_VERSION, onUpgrade drops both
 * tables and rebuilds and reseeds them, so all stored data is lost. getData runs any SQL text
 * directly against the writable database. It hands back a pair of cursors, one holding the result
 * rows and one holding a status message.
 */
package com.galteria.looks;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.galteria.util.ALog;

import java.util.ArrayList;

/**
 * Helper methods to work with the database.
 */
public class WatchDatabaseHelper extends SQLiteOpenHelper {
    /**
     * SQLiteOpenHelper compares this number with the version stored on the device. If the stored
     * version is lower, onUpgrade runs, which wipes and reseeds both tables. Any change to the
     * CREATE strings or the seed rows reaches existing installs only if this number is raised.
     */
    private static final int DATABASE_VERSION = 29; //database version number. when changing the database it must be iterate.
    private static final String DATABASE_NAME = "watch"; //database name

    // use LooksContract class to refer the fields.

    /**
     * Creates the different tables with the schema from the LooksContract classes.
     */

    private static final String CREATE_TABLE_LOOKS = "CREATE TABLE " + LooksContract.Looks.TABLE_NAME
            + " (" + LooksContract.Looks._ID + " INTEGER PRIMARY KEY,"
            + LooksContract.Looks.COLUMN_NAME_LOOK_NAME + " TEXT,"
            + LooksContract.Looks.COLUMN_NAME_ATTR_NAME + " TEXT,"
            + LooksContract.Looks.COLUMN_NAME_TEXT_SIZE + " INTEGER,"
            + LooksContract.Looks.COLUMN_NAME_FONT_TYPEFACE  + " TEXT);";

    /**
     * The name column is UNIQUE, so the CONFLICT_REPLACE insert in initializeCurrentLooksTable
     * overwrites any existing row with the same name instead of adding a second one.
     */
    private static final String CREATE_TABLE_CURRENTLOOK = "CREATE TABLE " + LooksContract.CurrentLook.TABLE_NAME
            + " (" + LooksContract.CurrentLook._ID + " INTEGER PRIMARY KEY,"
            + LooksContract.CurrentLook.COLUMN_NAME_NAME + " TEXT UNIQUE,"
            + LooksContract.CurrentLook.COLUMN_NAME_MODE + " TEXT,"
            + LooksContract.CurrentLook.COLUMN_NAME_FORMAT + " TEXT);";


    /*
        Default look values
     */
    private final static String THEME_M1 = "M1";
    private final static String THEME_STEEL = "Model1_Steel";
    private final static String THEME_BLACK = "Model1_Black";
    private final static String THEME_GOLD =  "Model1_Gold";

    /**
     * The night and day accent constants are written into the typeface column of the accent rows
     * seeded below, not into a separate color column.
     */
    private final static String NIGHT_ACCENT_GOLD = "#80fffc";
    private final static String NIGHT_ACCENT_BLACK = "#e8321f";
    private final static String NIGHT_ACCENT_STEEL = "#257cb7";

    private final static String DAY_ACCENT_GOLD = "#ffc248";
    private final static String DAY_ACCENT_BLACK = "#ef923f";
    private final static String DAY_ACCENT_STEEL = "#4dc463";

    // constructor
    public WatchDatabaseHelper(final Context context) {
        // Passing a null cursor factory makes queries on this database return the default cursor
        // type.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    // Called when the database is created for the first time

    @Override
    public void onCreate(final SQLiteDatabase db) {
        // The tables must exist before the initialize methods insert into them, so the two CREATE
        // statements run first.
        db.execSQL(CREATE_TABLE_LOOKS);
        db.execSQL(CREATE_TABLE_CURRENTLOOK);

        // initialize rows in the database
        initializeLooksTable(db);
        initializeCurrentLooksTable(db);
    }

    // initialize the Looks table
    private void initializeLooksTable(final SQLiteDatabase db) {
        // A single ContentValues object is reused for every row. Each insert keeps whatever the
        // earlier puts left behind unless a later put changes it. For example, the THEME_STEEL
        // DIGITAL_CLOCK_SS, TIMER and STOPWATCH rows get no put for size or typeface, so they
        // inherit size 33 and the regular typeface. In total this method inserts 24 rows: 6 per
        // theme for THEME_STEEL, THEME_BLACK and THEME_GOLD, plus 2 accent rows for each of the
        // three themes.
        ContentValues values = new ContentValues();

        values.put(LooksContract.Looks.COLUMN_NAME_LOOK_NAME, THEME_STEEL);
        values.put(LooksContract.Looks.COLUMN_NAME_ATTR_NAME,
                LooksContract.Looks.DIGITAL_CLOCK_HHMM);
        values.put(LooksContract.Looks.COLUMN_NAME_TEXT_SIZE, 33);
        values.put(LooksContract.Looks.COLUMN_NAME_FONT_TYPEFACE, "Olio-Regular.ttf");
        // The looks table has no unique column apart from _ID, and _ID is never put here. Each
        // insert therefore adds a new row, and CONFLICT_REPLACE never finds a row to replace.
        db.insertWithOnConflict(LooksContract.Looks.TABLE_NAME,
                null, values, SQLiteDatabase.CONFLICT_REPLACE);

        values.put(LooksContract.Looks.COLUMN_NAME_ATTR_NAME,
                LooksContract.Looks.DIGITAL_CLOCK_SS);
        db.insertWithOnConflict(LooksContract.Looks.TABLE_NAME,
                null, values, SQLiteDatabase.CONFLICT_REPLACE);

        values.put(LooksContract.Looks.COLUMN_NAME_ATTR_NAME,
                LooksContract.Looks.TIMER);
        db.insertWithOnConflict(LooksContract.Looks.TABLE_NAME,
                null, values, SQLiteDatabase.CONFLICT_REPLACE);

        values.put(LooksContract.Looks.COLUMN_NAME_ATTR_NAME,
                LooksContract.Looks.STOPWATCH);
        db.insertWithOnConflict(LooksContract.Looks.TABLE_NAME,
                null, values, SQLiteDatabase.CONFLICT_REPLACE);

        values.put(LooksContract.Looks.COLUMN_NAME_ATTR_NAME,
                LooksContract.Looks.WEATHER);
        // WEATHER changes only the size, to 14, so it keeps the regular typeface. SCHEDULE then
        // sets size 12 and switches to the bold typeface.
        values.put(LooksContract.Looks.COLUMN_NAME_TEXT_SIZE, 14);
        db.insertWithOnConflict(LooksContract.Looks.TABLE_NAME,
                null, values, SQLiteDatabase.CONFLICT_REPLACE);

        values.put(LooksContract.Looks.COLUMN_NAME_ATTR_NAME,
                LooksContract.Looks.SCHEDULE);
        values.put(LooksContract.Looks.COLUMN_NAME_TEXT_SIZE, 12);
        values.put(LooksContract.Looks.COLUMN_NAME_FONT_TYPEFACE, "Olio-Bold.ttf");
        db.insertWithOnConflict(LooksContract.Looks.TABLE_NAME,
                null, values, SQLiteDatabase.CONFLICT_REPLACE);

        // THEME_BLACK overrides the name, size 46 and bold typeface. Its WEATHER and SCHEDULE rows
        // change only the size, so they stay bold.
        values.put(LooksContract.Looks.COLUMN_NAME_LOOK_NAME, THEME_BLACK);
        values.put(LooksContract.Looks.COLUMN_NAME_ATTR_NAME,
                LooksContract.Looks.DIGITAL_CLOCK_HHMM);
        values.put(LooksContract.Looks.COLUMN_NAME_TEXT_SIZE, 46);
        values.put(LooksContract.Looks.COLUMN_NAME_FONT_TYPEFACE, "Olio-Bold.ttf");
        db.insertWithOnConflict(LooksContract.Looks.TABLE_NAME,
                null, values, SQLiteDatabase.CONFLICT_REPLACE);

        values.put(LooksContract.Looks.COLUMN_NAME_ATTR_NAME,
                LooksContract.Looks.DIGITAL_CLOCK_SS);
        db.insertWithOnConflict(LooksContract.Looks.TABLE_NAME,
                null, values, SQLiteDatabase.CONFLICT_REPLACE);

        values.put(LooksContract.Looks.COLUMN_NAME_ATTR_NAME,
                LooksContract.Looks.TIMER);
        db.insertWithOnConflict(LooksContract.Looks.TABLE_NAME,
                null, values, SQLiteDatabase.CONFLICT_REPLACE);

        values.put(LooksContract.Looks.COLUMN_NAME_ATTR_NAME,
                LooksContract.Looks.STOPWATCH);
        db.insertWithOnConflict(LooksContract.Looks.TABLE_NAME,
                null, values, SQLiteDatabase.CONFLICT_REPLACE);

        values.put(LooksContract.Looks.COLUMN_NAME_ATTR_NAME,
                LooksContract.Looks.WEATHER);
        values.put(LooksContract.Looks.COLUMN_NAME_TEXT_SIZE, 14);
        db.insertWithOnConflict(LooksContract.Looks.TABLE_NAME,
                null, values, SQLiteDatabase.CONFLICT_REPLACE);


        values.put(LooksContract.Looks.COLUMN_NAME_ATTR_NAME,
                LooksContract.Looks.SCHEDULE);
        values.put(LooksContract.Looks.COLUMN_NAME_TEXT_SIZE, 12);
        db.insertWithOnConflict(LooksContract.Looks.TABLE_NAME,
                null, values, SQLiteDatabase.CONFLICT_REPLACE);

        // for the rest of the look attributes

        values.put(LooksContract.Looks.COLUMN_NAME_LOOK_NAME, THEME_BLACK);
        // The accent rows put no size, so they carry over size 12 from the SCHEDULE row just
        // before them. Their typeface column holds the accent color string instead of a font file.
        values.put(LooksContract.Looks.COLUMN_NAME_ATTR_NAME,
                LooksContract.Looks.NIGHT_ACCENT_COLOR);
        values.put(LooksContract.Looks.COLUMN_NAME_FONT_TYPEFACE, NIGHT_ACCENT_BLACK);
        db.insertWithOnConflict(LooksContract.Looks.TABLE_NAME,
                null, values, SQLiteDatabase.CONFLICT_REPLACE);

        values.put(LooksContract.Looks.COLUMN_NAME_ATTR_NAME,
                LooksContract.Looks.DAY_ACCENT_COLOR);
        values.put(LooksContract.Looks.COLUMN_NAME_FONT_TYPEFACE, DAY_ACCENT_BLACK);
        db.insertWithOnConflict(LooksContract.Looks.TABLE_NAME,
                null, values, SQLiteDatabase.CONFLICT_REPLACE);


        values.put(LooksContract.Looks.COLUMN_NAME_LOOK_NAME, THEME_STEEL);
        values.put(LooksContract.Looks.COLUMN_NAME_ATTR_NAME,
                LooksContract.Looks.NIGHT_ACCENT_COLOR);
        values.put(LooksContract.Looks.COLUMN_NAME_FONT_TYPEFACE, NIGHT_ACCENT_STEEL);
        db.insertWithOnConflict(LooksContract.Looks.TABLE_NAME,
                null, values, SQLiteDatabase.CONFLICT_REPLACE);

        values.put(LooksContract.Looks.COLUMN_NAME_ATTR_NAME,
                LooksContract.Looks.DAY_ACCENT_COLOR);
        values.put(LooksContract.Looks.COLUMN_NAME_FONT_TYPEFACE, DAY_ACCENT_STEEL);
        db.insertWithOnConflict(LooksContract.Looks.TABLE_NAME,
                null, values, SQLiteDatabase.CONFLICT_REPLACE);

        // THEME_GOLD resets size 33 and the regular typeface, replacing the bold values and the
        // accent string left over from the THEME_STEEL accent rows.
        values.put(LooksContract.Looks.COLUMN_NAME_LOOK_NAME, THEME_GOLD);
        values.put(LooksContract.Looks.COLUMN_NAME_ATTR_NAME,
                LooksContract.Looks.DIGITAL_CLOCK_HHMM);
        values.put(LooksContract.Looks.COLUMN_NAME_TEXT_SIZE, 33);
        values.put(LooksContract.Looks.COLUMN_NAME_FONT_TYPEFACE,
                "Olio-Regular.ttf");
        db.insertWithOnConflict(LooksContract.Looks.TABLE_NAME,
                null, values, SQLiteDatabase.CONFLICT_REPLACE);

        values.put(LooksContract.Looks.COLUMN_NAME_ATTR_NAME,
                LooksContract.Looks.DIGITAL_CLOCK_SS);
        db.insertWithOnConflict(LooksContract.Looks.TABLE_NAME,
                null, values, SQLiteDatabase.CONFLICT_REPLACE);

        values.put(LooksContract.Looks.COLUMN_NAME_ATTR_NAME,
                LooksContract.Looks.TIMER);
        db.insertWithOnConflict(LooksContract.Looks.TABLE_NAME,
                null, values, SQLiteDatabase.CONFLICT_REPLACE);

        values.put(LooksContract.Looks.COLUMN_NAME_ATTR_NAME,
                LooksContract.Looks.STOPWATCH);
        db.insertWithOnConflict(LooksContract.Looks.TABLE_NAME,
                null, values, SQLiteDatabase.CONFLICT_REPLACE);

        values.put(LooksContract.Looks.COLUMN_NAME_ATTR_NAME,
                LooksContract.Looks.WEATHER);
        values.put(LooksContract.Looks.COLUMN_NAME_TEXT_SIZE, 14);
        // The regular typeface is set again here, so the gold SCHEDULE row that follows keeps it
        // rather than the bold one.
        values.put(LooksContract.Looks.COLUMN_NAME_FONT_TYPEFACE,
                "Olio-Regular.ttf");
        db.insertWithOnConflict(LooksContract.Looks.TABLE_NAME,
                null, values, SQLiteDatabase.CONFLICT_REPLACE);


        values.put(LooksContract.Looks.COLUMN_NAME_ATTR_NAME,
                LooksContract.Looks.SCHEDULE);
        values.put(LooksContract.Looks.COLUMN_NAME_TEXT_SIZE, 12);
        db.insertWithOnConflict(LooksContract.Looks.TABLE_NAME,
                null, values, SQLiteDatabase.CONFLICT_REPLACE);


        values.put(LooksContract.Looks.COLUMN_NAME_LOOK_NAME, THEME_GOLD);
        values.put(LooksContract.Looks.COLUMN_NAME_ATTR_NAME,
                LooksContract.Looks.NIGHT_ACCENT_COLOR);
        values.put(LooksContract.Looks.COLUMN_NAME_FONT_TYPEFACE, NIGHT_ACCENT_GOLD);
        db.insertWithOnConflict(LooksContract.Looks.TABLE_NAME,
                null, values, SQLiteDatabase.CONFLICT_REPLACE);

        values.put(LooksContract.Looks.COLUMN_NAME_ATTR_NAME,
                LooksContract.Looks.DAY_ACCENT_COLOR);
        values.put(LooksContract.Looks.COLUMN_NAME_FONT_TYPEFACE, DAY_ACCENT_GOLD);
        db.insertWithOnConflict(LooksContract.Looks.TABLE_NAME,
                null, values, SQLiteDatabase.CONFLICT_REPLACE);

    }
    // initialize the current looks table
    private void initializeCurrentLooksTable(final SQLiteDatabase db) {
        // The starting current look is THEME_STEEL, with mode "Auto" and format "ANALOG". The
        // values are built by the same helper that LooksContract.CurrentLook.insert uses.
        final ContentValues values = LooksContract.CurrentLook
                .getCurrentLookContentValues(THEME_STEEL,
                        "Auto",
                    "ANALOG");
        // The second argument is the null-column hack, which is only used when values is empty.
        // Because name is UNIQUE, a repeat run replaces the THEME_STEEL row rather than failing.
        db.insertWithOnConflict(LooksContract.CurrentLook.TABLE_NAME,
                LooksContract.CurrentLook.COLUMN_NAME_NAME,
                values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    // when the looks database needs to be upgraded the older tables
    // are dropped and then created fresh.
    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        // Runs for every upgrade, whatever the old version was, and keeps no old rows.
        ALog.w("Upgrading database from version " + oldVersion + " to "
                + newVersion + ", which will destroy all old data");

        // drop older tables
        db.execSQL("DROP TABLE IF EXISTS " + LooksContract.Looks.TABLE_NAME);
        // Both tables are dropped before onCreate so that its CREATE TABLE statements do not fail
        // on tables that already exist.
        db.execSQL("DROP TABLE IF EXISTS " + LooksContract.CurrentLook.TABLE_NAME);

        // create new tables
        onCreate(db);
    }

    // Runs a raw query for direct access to the database
    public ArrayList<Cursor> getData(String Query){
        //get writable database
        SQLiteDatabase sqlDB = this.getWritableDatabase();
        // This is the only column of the status cursor at index 1. Callers must read the status by
        // this exact name.
        String[] columns = new String[] { "mesage" };
        //an array list of cursor to save two cursors one has results from the query
        //other cursor stores error message if any errors are triggered
        ArrayList<Cursor> cursors = new ArrayList<Cursor>(2);
        MatrixCursor statusCursor= new MatrixCursor(columns);
        // ArrayList.set throws unless the index is already below the size, so both slots are
        // filled with null first. Slot 0 is for the query result and slot 1 is for the status.
        cursors.add(null);
        cursors.add(null);


        try{
            //execute the query results will be save in Cursor c
            Cursor c = sqlDB.rawQuery(Query, null);


            //add value to cursor2
            statusCursor.addRow(new Object[] { "Success" });

            cursors.set(1,statusCursor);
            // getCount runs the query. A result with no rows leaves slot 0 null, so callers must
            // check it for null before reading.
            if (null != c && c.getCount() > 0) {


                cursors.set(0,c);
                // The returned cursor is left on its first row and is not closed. The caller takes
                // it over and must close it.
                c.moveToFirst();

                return cursors ;
            }
            // An empty result cursor is closed here because it is never handed to the caller.
            if (null != c) {
                c.close();
            }
            return cursors;
        } catch(SQLException sqlEx){
            // android.database.SQLException is a RuntimeException, so it has to be caught before
            // the general Exception handler for this branch to be reached. Both branches put the
            // message into the status cursor and leave slot 0 null.
            Log.d("printing exception", sqlEx.getMessage());
            //if any exceptions are triggered save the error message to cursor an return the arraylist
            statusCursor.addRow(new Object[] { ""+sqlEx.getMessage() });
            cursors.set(1,statusCursor);
            return cursors;
        } catch(Exception ex){

            // Catches any other failure, such as the database failing to open. This handler writes
            // the same status row format as the SQLException handler.
            Log.d("printing exception", ex.getMessage());

            //if any exceptions are triggered save the error message to cursor an return the arraylist
            statusCursor.addRow(new Object[] { ""+ex.getMessage() });
            cursors.set(1,statusCursor);
            return cursors;
        }


    }
}
