/*
 * Creates and versions the SQLite database personDB that PersonContentProvider reads and writes,
 * and defines the table and column-name constants that both classes share. Every table has an
 * autoincrement _id, a deleted column for soft deletes, and a UNIQUE constraint with ON CONFLICT
 * REPLACE, so an insert that repeats the listed columns replaces the older row instead of failing.
 * Raising VERSION makes onUpgrade drop all four tables and rebuild them through onCreate,
 * discarding stored rows.
 */
package com.calnerel.myex.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class PersonDatabaseHelper extends SQLiteOpenHelper {

    /**
     * This is the file name handed to SQLiteOpenHelper; changing it opens a different, empty
     * database instead of the existing one.
     */
    static final String DB_NAME = "personDB";

    /**
     * Raising this runs onUpgrade on existing installs, which drops every table. Lowering it below
     * an installed version hits SQLiteOpenHelper's default onDowngrade, which throws.
     */
    static final int VERSION = 19;

    public PersonDatabaseHelper(Context context) {
        super(context, DB_NAME, null, VERSION);
    }

    /**
     * Runs when personDB does not exist yet, and again from onUpgrade after the tables are
     * dropped.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
              // The deleted column has no default, so an insert that omits it stores NULL. The
              // provider's "deleted = ?" filter with "0" never matches NULL, so callers must put
              // deleted = 0 for a row to appear in plain person queries.
              final String creationQuery = "CREATE TABLE " + PersonTable.TABLE 
                      + " (" 
                          + PersonTable.COLUN_MAIN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                          + PersonTable.COLUN_PERSON_ID_HASH + " TEXT,"
                          + PersonTable.COLUN_ACCOUNT_ID + " INTEGER, "
                          + PersonTable.COLUN_NAME+ " TEXT, "
                          + PersonTable.COLUN_NAME_NORMALIZED + " TEXT, "
                          + PersonTable.COLUN_SNAME + " TEXT, "
                          + PersonTable.COLUN_CITY + " TEXT, "
                          + PersonTable.COLUN_COMMENT + " TEXT, "
                          + PersonTable.COLUN_MEET_FROM + " INTEGER, " 
                          + PersonTable.COLUN_MEET_TO + " INTEGER, " 
                          + PersonTable.COLUN_BIRTH_DATE + " INTEGER, " 
                          + PersonTable.COLUN_BIRTH_DATE_ONLY_YEAR + " INTEGER, "
                          + PersonTable.COLUN_AT_THE_MOMENT + " INTEGER, "
                          + PersonTable.COLUN_MAIN_IMG_ID + " INTEGER, "
                          + PersonTable.COLUN_MAIN_IMG + " TEXT, "
                          + PersonTable.COLUN_DATE_ADD + " INTEGER, "
                          + PersonTable.COLUN_DATE_UPDATE + " INTEGER, "
                          + PersonTable.COLUN_SOCIAL_FB + " TEXT, "
                          + PersonTable.COLUN_SOCIAL_VK + " TEXT, "
                          + PersonTable.COLUN_SOCIAL_TW + " TEXT, "
                          + PersonTable.COLUN_SOCIAL_INST + " TEXT, "
                          + PersonTable.COLUN_DELETED + " INTEGER, "
                      + " UNIQUE (" 
                          + PersonTable.COLUN_PERSON_ID_HASH + " , " 
                          + PersonTable.COLUN_NAME + " , " 
                          + PersonTable.COLUN_SNAME + " , " 
                          + PersonTable.COLUN_CITY 
                      + ") ON CONFLICT REPLACE)";
               // The UNIQUE set is person_id_hash, name, sname and city: inserting "h1", "Ann",
               // "Lee", "Kyiv" twice leaves one row with a new _id. SQLite treats NULLs as
               // distinct in UNIQUE, so rows with any of these four columns NULL never replace
               // each other.
               db.execSQL(creationQuery);
               
               // (person_id_hash, image_path) is unique: re-adding the same path for the same
               // person replaces the earlier row, and any column not supplied, deleted included,
               // becomes NULL in the new row.
               final String creationPhotosQuery = "CREATE TABLE " + PhotoTable.TABLE 
                       + " (" 
                           + PhotoTable.COLUN_PHOTO_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                           + PhotoTable.COLUN_PERSON_ID_HASH + " TEXT, "
                           + PhotoTable.COLUN_IMAGE_PATH + " TEXT, "
                           + PhotoTable.COLUN_IS_MAIN + " TEXT, "
                           + PhotoTable.COLUN_DATE_ADD + " INTEGER, "
                           + PhotoTable.COLUN_DATE_UPDATE + " INTEGER, "
                           + PhotoTable.COLUN_DELETED + " INTEGER , " 
                       + " UNIQUE (" 
                           + PhotoTable.COLUN_PERSON_ID_HASH + " , " 
                           + PhotoTable.COLUN_IMAGE_PATH
                       + ") ON CONFLICT REPLACE)";
                db.execSQL(creationPhotosQuery);
                
                // No URI of PersonContentProvider reaches this table; it is created and dropped
                // alongside the others, and link_path is unique per person_id_hash.
                final String creationSocialQuery = "CREATE TABLE " + SocialTable.TABLE 
                        + " (" 
                            + SocialTable.COLUN_SOCIAL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                            + SocialTable.COLUN_PERSON_ID_HASH + " TEXT, "
                            + SocialTable.COLUN_LINIK + " TEXT, "
                            + SocialTable.COLUN_DELETED + " INTEGER, " 
                        + " UNIQUE (" 
                            + SocialTable.COLUN_PERSON_ID_HASH + " , " 
                            + SocialTable.COLUN_LINIK
                        + ") ON CONFLICT REPLACE)";
                 db.execSQL(creationSocialQuery);
                 
                 // (person_id_hash, diary_title, diary_date) is unique, so two entries for one
                 // person with the same title and date collapse into the later insert.
                 final String creationDiaryQuery = "CREATE TABLE " + DiaryTable.TABLE 
                         + " (" 
                         + DiaryTable.COLUN_DIARY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                         + DiaryTable.COLUN_PERSON_ID_HASH + " TEXT, "
                         + DiaryTable.COLUN_TITLE + " TEXT, "
                         + DiaryTable.COLUN_TEXT + " TEXT, "
                         + DiaryTable.COLUN_DATE + " INTEGER, "
                         + DiaryTable.COLUN_DATE_ADD + " INTEGER, "
                         + DiaryTable.COLUN_DATE_UPDATE + " INTEGER, "
                         + DiaryTable.COLUN_DELETED + " INTEGER, " 
                         + " UNIQUE (" 
                         + DiaryTable.COLUN_PERSON_ID_HASH + " , " 
                         + DiaryTable.COLUN_TITLE + " , " 
                         + DiaryTable.COLUN_DATE
                         + ") ON CONFLICT REPLACE)";
                         db.execSQL(creationDiaryQuery);
    }

    /**
     * Drops all four tables before recreating them; "IF EXISTS" lets the drop succeed even when a
     * table is absent.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + PersonTable.TABLE);
        db.execSQL("DROP TABLE IF EXISTS " + PhotoTable.TABLE);
        db.execSQL("DROP TABLE IF EXISTS " + SocialTable.TABLE);
        db.execSQL("DROP TABLE IF EXISTS " + DiaryTable.TABLE);
        onCreate(db);
    }
    
    /**
     * These constants serve both the CREATE TABLE text here and the provider's selections.
     * Renaming one changes the column only in databases built afterwards, so VERSION must rise for
     * existing installs to match.
     */
    public static class PersonTable {

        public static final String TABLE = "person"; 

        // id для локальной базы
        public static final String COLUN_MAIN_ID = "_id"; 

        /**
         * The provider's single-person URIs address rows by this value, and photo and diary rows
         * link back to a person through their own person_id_hash columns.
         */
        public static final String COLUN_PERSON_ID_HASH = "person_id_hash";
        		
        public static final String COLUN_ACCOUNT_ID = "accountId"; 

        public static final String COLUN_NAME = "name";

        public static final String COLUN_NAME_NORMALIZED = "name_normalized";

        public static final String COLUN_SNAME = "sname";                       

        // Например : г.Киев
        public static final String COLUN_CITY = "city";                  
        // коментарий 
        public static final String COLUN_COMMENT = "comment";
        
       // Знакомство с
        public static final String COLUN_MEET_FROM = "meet_form";
        
        // Знакомство по
        public static final String COLUN_MEET_TO = "meet_to";
        
        // Число рождения
        public static final String COLUN_BIRTH_DATE = "birth_date";
        
        // Число рождения не указано
        public static final String COLUN_BIRTH_DATE_ONLY_YEAR = "birth_date_only_year";
        
        // в данный момент
        public static final String COLUN_AT_THE_MOMENT = "at_the_moment";
        
        // Main Img Id
        public static final String COLUN_MAIN_IMG_ID= "main_img_id";
        
        // Main Img
        public static final String COLUN_MAIN_IMG= "main_img";
        
        // дата добавления person
        public static final String COLUN_DATE_ADD = "person_date_add";
        
        // дата обновления person
        public static final String COLUN_DATE_UPDATE = "person_date_update";
        
        public static final String COLUN_SOCIAL_FB = "social_fb";
        public static final String COLUN_SOCIAL_VK = "social_vk";
        public static final String COLUN_SOCIAL_TW = "social_tw";
        public static final String COLUN_SOCIAL_INST = "social_inst";
        
        /**
        * 1 удалено
        * 0 не удалено
        * **/
        public static final String COLUN_DELETED = "deleted";
    }
    
    /**
     * image_path is the only link from a row to its file; PersonContentProvider reads it to remove
     * files before marking or deleting photo rows.
     */
    public static class PhotoTable {

        public static final String TABLE = "photos"; 

        // id для локальной базы
        public static final String COLUN_PHOTO_ID = "_id";
        
        // id Person Hash
        public static final String COLUN_PERSON_ID_HASH = "person_id_hash";  
        
        // image_path
        public static final String COLUN_IMAGE_PATH = "image_path";
        
        // is_main
        public static final String COLUN_IS_MAIN = "is_main";
        
        // дата добавления photo
        public static final String COLUN_DATE_ADD = "photo_date_add";
        
        // дата обновления photo
        public static final String COLUN_DATE_UPDATE = "photo_date_update";
        
        /**
        * 1 удалено
        * 0 не удалено
        * **/
        public static final String COLUN_DELETED = "deleted";
    }
    
    /**
     * Kept only in the schema; nothing in PersonContentProvider queries or writes it.
     */
    public static class SocialTable {

        public static final String TABLE = "social"; 

        // id для локальной базы
        public static final String COLUN_SOCIAL_ID = "_id";
        
     // id Person Hash
        public static final String COLUN_PERSON_ID_HASH = "person_id_hash";
        
        public static final String COLUN_LINIK = "link_path";
        
        /**
        * 1 удалено
        * 0 не удалено
        * **/
        public static final String COLUN_DELETED = "deleted";
    }
    
    /**
     * Entries belong to a person through person_id_hash; deleting that person through the
     * provider's single-person URI removes the matching diary rows physically.
     */
    public static class DiaryTable {

        public static final String TABLE = "diary"; 

        // id для локальной базы
        public static final String COLUN_DIARY_ID = "_id";
        
        // id Person Hash
        public static final String COLUN_PERSON_ID_HASH = "person_id_hash";
        
        public static final String COLUN_TITLE = "diary_title";
        
        public static final String COLUN_TEXT = "diary_text";
        
        /**
         * Stored as INTEGER and part of the UNIQUE key with person_id_hash and diary_title.
         */
        public static final String COLUN_DATE = "diary_date";
        
        // дата добавления Diary
        public static final String COLUN_DATE_ADD = "diary_date_add";
        
        // дата обновления Diary
        public static final String COLUN_DATE_UPDATE = "diary_date_update";
        
        /**
        * 1 удалено
        * 0 не удалено
        * **/
        public static final String COLUN_DELETED = "deleted";
    }
    
   

}
