/*
 * Creates the settings database, a single table of name/value text pairs. The UNIQUE constraint on
 * the name with ON CONFLICT REPLACE makes an insert with an existing name overwrite the earlier
 * value.
 */
package com.calnerel.myex.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SettingsDatabaseHelper extends SQLiteOpenHelper {

    static final String DB_NAME = "settings";

    /**
     * Raising this makes onUpgrade drop and recreate the table, losing all stored values.
     */
    static final int VERSION = 3;

    public SettingsDatabaseHelper(Context context) {
        super(context, DB_NAME, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        // Example: inserting st_name "account" with st_val "a", then again with "b", leaves one
        // row holding "b" under a new _id.
        final String creationQuery = "CREATE TABLE " + SettingsTable.TABLE + " (" + SettingsTable.COLIMN_ID
                + " INTEGER PRIMARY KEY AUTOINCREMENT," + SettingsTable.COLIMN_NAME
                + " TEXT, " + SettingsTable.COLIMN_VALUE
                + " TEXT, " + " UNIQUE (" + SettingsTable.COLIMN_NAME
                + ") ON CONFLICT REPLACE)";
        db.execSQL(creationQuery);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + SettingsTable.TABLE);
        onCreate(db);
    }
    
    public static class SettingsTable {

        public static final String TABLE = "person";

        // id для локальной базы
        public static final String COLIMN_ID = "_id";

        public static final String COLIMN_NAME = "st_name";

        public static final String COLIMN_VALUE = "st_val";
        
        public static final String ACCOUNT = "account";

   }

}
