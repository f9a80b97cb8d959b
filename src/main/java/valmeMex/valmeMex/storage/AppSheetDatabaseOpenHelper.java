/*
 * Creates the SQLite database that records which files are cached for which template. There is a
 * single table, created on first open. Any version change drops the table and rebuilds it empty.
 */
package valmeMex.valmeMex.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's database; OfflineCache keeps one row per cached URL and template in
 * CachedFilesForTemplate. FileName and MimeType stay null until the download succeeds.
 */
public class AppSheetDatabaseOpenHelper extends SQLiteOpenHelper
{
    private static final String DATABASE_NAME = "appsheet.db";
    /**
     * Raising this runs onUpgrade on existing installs, which discards all cached-file rows.
     */
    private static final int DATABASE_VERSION = 1;

    public AppSheetDatabaseOpenHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Id is AUTOINCREMENT, so ids of deleted rows are never reused; no UNIQUE constraint stops
        // duplicate Url and TemplateId pairs.
        db.execSQL("CREATE TABLE CachedFilesForTemplate ("
                + "Id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "TemplateId TEXT, "
                + "Url TEXT, "
                + "MimeType TEXT, "
                + "FileName TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Dropping instead of migrating means cached files lose their rows and must be downloaded
        // again.
        db.execSQL("DROP TABLE IF EXISTS CachedFilesForTemplate");
        onCreate(db);
    }
}
