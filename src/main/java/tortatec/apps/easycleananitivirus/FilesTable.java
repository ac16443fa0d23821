/*
 * Defines the SQLite schema for one table of file paths, with the integer primary key from
 * BaseColumns._ID and a text path column. MySqliteHelper runs CREATE_TABLE when the database is
 * first created.
 */
package tortatec.apps.easycleananitivirus;

import android.provider.BaseColumns;

public class FilesTable {
    public static final String TABLE_NAME = "filesTable";
    public static final String CREATE_TABLE = "CREATE TABLE " + FilesTable.TABLE_NAME + " ("
            + FilesColumns._ID + " INTEGER PRIMARY KEY,"
            + FilesColumns.COLUMN_FILE_PATH + " TEXT" +
            " )";


    public static abstract class FilesColumns implements BaseColumns {
        public static final String COLUMN_FILE_PATH = "file_path";
    }
}
