/*
 * Opens a prepackaged SQLite tide database through SQLiteAssetHelper and returns cursors over one
 * of its tables, either every row or the rows whose Date equals a given string. The column
 * constants let callers read those cursors by position: a date followed by four numbered TM/HT
 * pairs.
 */
package encryption.navtech.co.uk.istreams_kotlin_flavours;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.readystatesoftware.sqliteasset.SQLiteAssetHelper;

public class TideDatabase extends SQLiteAssetHelper {

    public static final String CHARTDATA_TABLE_NAME = "TidalHours";

    public static final int COLUMN_DATE = 0;
    public static final int COLUMN_TM1 = 1;
    public static final int COLUMN_HT1 = 2;
    public static final int COLUMN_TM2 = 3;
    public static final int COLUMN_HT2 = 4;
    public static final int COLUMN_TM3 = 5;
    public static final int COLUMN_HT3 = 6;
    public static final int COLUMN_TM4 = 7;
    public static final int COLUMN_HT4 = 8;

    private static final String DATABASE_NAME = "TidesDB1.sqlite";
    private static final int DATABASE_VERSION = 1;

    public TideDatabase(Context context) {
        // call constructor of SQLiteAssetHelper class to initialise
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    // retrieve row from database based on "Date" column matching given time string
    public Cursor getTideDataForDate(String table, String time) {
        SQLiteDatabase db = getReadableDatabase();
        // Only the date is bound as a parameter; the table name is spliced into the SQL text.
        Cursor cursor = db.rawQuery("SELECT * FROM " + table + " WHERE Date = ?", new String[]{String.valueOf(time)});
        // Returns false when no row matches, so callers must check the count before reading. The
        // caller owns the cursor and must close it.
        cursor.moveToFirst();
        return cursor;

    }

    public Cursor getArrayFromDbTable(String tableName) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM " + tableName,null);
        cursor.moveToFirst();
        return cursor;

    }
}
