/*
 * Opens the app's SQLite database through one shared instance, at version 8. The name comes from
 * the application, with "My Notes Helper" as the fallback. On creation it builds the notes, cats,
 * photos and recordings tables and adds three default categories; onUpgrade migrates older schemas
 * step by step. The constructor also copies the file at getDatabasePath("My Notes Helper") into
 * the app's external files folder and then copies that file back; any IOException there is only
 * printed. The static arrays give the column names of each table.
 */
package com.syrotia.android.mynotetaker.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaScannerConnection;
import android.util.Log;

import com.syrotia.android.common.SqliteHelperBase;
import com.syrotia.android.mynotetaker.MyNoteTakerApplication;
import com.syrotia.android.mynotetaker.export.NoteManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Handles manipulation of the existing notes database, and creation, opening, and upgrading
 */
public class NotesDatabaseHelper extends SqliteHelperBase {

    /**
     * Column names of the notes table; the per-table arrays below use the same names as the create
     * statements.
     */
    protected static final String[] notesColumns = {
            "_id", "noteTitle",
            "noteText", "note_category", "notePriority", "note_recorded_filename", "note_photo_filename", "creation_date", "last_mod_date"};
    protected static final String[] catsColumns = {
            "_id", "note_category", "creation_date", "last_mod_date"};
    protected static final String[] photosColumns = {
            "_id", "orderNum", "noteId", "note_photo_filename", "creation_date", "last_mod_date"};
    protected static final String []recordingsColumns = {
            "_id", "orderNum", "noteId", "note_recorded_filename", "recording_length", "creation_date", "last_mod_date"
    };
    /**
     * Run in array order by onCreate, one statement per table.
     */
    protected static final String[] createTableStatements = {
            "create table notes (_id integer primary key autoincrement, "
                    + "notePriority integer not null, "
                    + "noteTitle text not null, noteText text null,"
                    + " note_category text not null, "
                    + "note_recorded_filename text null, "
                    + "creation_date DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP, "
                    + "last_mod_date DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP, "
                    + "note_photo_filename text null);",
            "create table cats (_id integer primary key autoincrement, "
                    + "note_category text not null, "
                    + "creation_date DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,"
                    + " last_mod_date DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP);",
            "create table photos (_id integer primary key autoincrement, "
                    + "orderNum integer not null, noteId integer not null, "
                    + "note_photo_filename text null, "
                    + "creation_date DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,"
                    + " last_mod_date DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP);",

            "create table recordings (_id integer primary key autoincrement, "
                    + "orderNum integer not null, noteId integer not null, "
                    + "note_recorded_filename text null, "
                    + "recording_length integer not null, "
                    + "creation_date DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,"
                    + " last_mod_date DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP);"
            };

    /**
     * Static so the name chosen during construction can be checked for "TestDB" in the
     * constructor.
     */
    private static String databaseName;
    /**
     * Created on the first getInstance call and reused after that.
     */
    private static NotesDatabaseHelper instance;

    private NotesDatabaseHelper(Context context) {
        // The database name is worked out in a static method because super must be the first
        // statement; version 8 is the target of the onUpgrade steps.
        super(context, getDatabaseName(context), 8);

        // The test database file is deleted before anything else, so tests start fresh.
        if ("TestDB".equals(NotesDatabaseHelper.databaseName)) {
            deleteTestDatabase(context);
        }

        // The backup runs first and the restore reads back the file it just wrote. If the database
        // file does not exist yet, the backup's FileInputStream throws FileNotFoundException,
        // which is an IOException, so the restore is skipped.
        try {
            backupToSdCard(context);
            restoreFromSdCard(context);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Synchronized so that two threads cannot build two helpers; on later calls the context
     * argument is ignored.
     */
    public static synchronized NotesDatabaseHelper getInstance(Context context) {
        if (instance == null) {
            instance = new NotesDatabaseHelper(context);
        }

        return instance;
    }

    /**
     * Falls back to "My Notes Helper" when the application gives no name.
     */
    private static String getDatabaseName(Context context) {
        NotesDatabaseHelper.databaseName = MyNoteTakerApplication.getDatabaseName();
        if (NotesDatabaseHelper.databaseName == null) {
            NotesDatabaseHelper.databaseName = "My Notes Helper";
        }
        Log.e("NotesDbAdapter", "Using database : " + NotesDatabaseHelper.databaseName);
        return NotesDatabaseHelper.databaseName;
    }

    private void deleteTestDatabase(Context context) {
        // Logs whether the test file was deleted.
        Log.d("NotesDbAdapter", context.getDatabasePath(NotesDatabaseHelper.databaseName).delete() ? "Test db was removed" : "Failed -- Test db was not removed");
    }

    /**
     * Always writes to "My Notes Helper", whatever databaseName is.
     */
    private void restoreFromSdCard(Context context) throws IOException {
        Log.d("Backup", "Copying from SD");
        // Read back from the backup just written, in the app's own folder
        File sdDir = context.getExternalFilesDir(null);

        File source = new File(new File(sdDir, "examplesoft"), "helper8");
        File dest = context.getDatabasePath("My Notes Helper");
        InputStream is = new FileInputStream(source);
        OutputStream os = new FileOutputStream(dest);
        byte[] buffer = new byte[1024];
        int length;
        // read returns -1 at end of file, which ends the loop; data is copied in 1024-byte chunks.
        while ((length = is.read(buffer)) > 0) {
            os.write(buffer, 0, length);
        }
        os.flush();
        os.close();
        is.close();
    }

    /**
     * Creates the backup folder if needed and copies the database file there.
     */
    private void backupToSdCard(Context context) throws IOException {
        Log.d("Backup", "Copying to SD");
        File sdDir = context.getExternalFilesDir(null);
        File backupDir = new File(sdDir, "examplesoft");
        backupDir.mkdirs();
        File dest = new File(backupDir, "helper8");
        File source = context.getDatabasePath("My Notes Helper");
        InputStream is = new FileInputStream(source);
        OutputStream os = new FileOutputStream(dest);

        Log.d("Backup", "Copying to SD : File is : " + dest.getAbsolutePath());

        byte[] buffer = new byte[1024];
        int length;
        while ((length = is.read(buffer)) > 0) {
            os.write(buffer, 0, length);
        }
        os.flush();
        os.close();
        is.close();

        // Asks the media scanner to index the new file so it shows up to other apps.
        MediaScannerConnection.scanFile(context, new String[] {dest.getAbsolutePath()}, null, null);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The tables are created first so the category inserts below have a table to go into.
        for (String tableSql : NotesDatabaseHelper.createTableStatements) {
            db.execSQL(tableSql);
        }

        // Insert some default categories.
        db.execSQL("insert into cats values (1, 'Home', CURRENT_TIMESTAMP, CURRENT_TIMESTAMP)");
        // Fixed ids 1 to 3; the same three rows are added by the version-3 upgrade step.
        db.execSQL("insert into cats values (2, 'Travel', CURRENT_TIMESTAMP, CURRENT_TIMESTAMP)");
        db.execSQL("insert into cats values (3, 'Work', CURRENT_TIMESTAMP, CURRENT_TIMESTAMP)");
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only logs; the schema is left unchanged on a downgrade.
        Log.d("NotesDbAdapter", "Downgrading from " + oldVersion + " to " + newVersion);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The steps run in a chain, each checking oldVersion and then raising it, so one call can
        // run several. For example, going from 1 to 8: step 1 raises it to 2, step 2 to 3, step 3
        // to 7, and the version-7 step then adds the recordings and photos tables.
        Log.d("NotesDbAdapter", "Upgrading from " + oldVersion + " to " + newVersion);

        // Recreates notes without the date or photo columns, dropping its rows.
        if (newVersion == 1) {
            db.execSQL("DROP TABLE notes;");
            db.execSQL("create table notes (_id integer primary key autoincrement, " +
                    "notePriority integer not null, " +
                    "noteTitle text not null, " +
                    "noteText text null, " +
                    "note_category text not null, " +
                    "note_recorded_filename text null" +
                    ");");
        }
        // The table is rebuilt through a temporary copy because SQLite's ALTER TABLE ADD COLUMN
        // does not accept a CURRENT_TIMESTAMP default.
        if (oldVersion == 1 && newVersion > 1) {

            db.beginTransaction();

            //Step 1: Create a temporary staging table
            String TEMP_TABLE_NAME = "noteBackup";
            String existingColumns = "_id,notePriority,noteTitle,noteText,note_category,note_recorded_filename";
            String createBackupTableStr = "CREATE TEMPORARY TABLE " + TEMP_TABLE_NAME + "("
                    + existingColumns
                    + ");";
            db.execSQL(createBackupTableStr);

            //Step 2: Move existing notes to new staging table
            String copyTableStr = "INSERT INTO " + TEMP_TABLE_NAME + " SELECT "
                    + existingColumns
                    + " FROM notes;";
            db.execSQL(copyTableStr);

            //Step 3: Drop existing notes table
            String dropExistingTableStr = "DROP TABLE notes;";
            db.execSQL(dropExistingTableStr);

            //Step 4: Create new notes table
            String createNoteSchemaStr = "create table notes (_id integer primary key autoincrement, "
                    + "notePriority integer not null, "
                    + "noteTitle text not null, "
                    + "noteText text null, "
                    + "note_category text not null, "
                    + "note_recorded_filename text null, "
                    + "creation_date DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP, "
                    + "last_mod_date DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP);";
            db.execSQL(createNoteSchemaStr);

            //Step 5: Move backup to notes, but only move the columns that exist.
            String insertWithNewStr = "INSERT INTO notes SELECT "
                    + existingColumns
                    + ","
                    + "current_timestamp,"
                    + "current_timestamp"
                    + " FROM " + TEMP_TABLE_NAME + ";";
            db.execSQL(insertWithNewStr);

            //Step 6: Drop backup table
            String dropBackupTableStr = "DROP TABLE " + TEMP_TABLE_NAME + ";";
            db.execSQL(dropBackupTableStr);

            // Commits all six steps together.
            db.setTransactionSuccessful();
            db.endTransaction();

            oldVersion++;

        }
        if (oldVersion == 2 && newVersion > 2) {
            // A nullable column with no default can be added in place.
            String addPhotoColStr = "ALTER TABLE notes ADD COLUMN note_photo_filename TEXT NULL";
            db.execSQL(addPhotoColStr);
            oldVersion++;
        }
        // Removes the "<baseDir>/recordings/" prefix from stored names; for example,
        // "<baseDir>/recordings/a.3gp" becomes "a.3gp".
        if (oldVersion == 3 && newVersion > 3) {
            //Store recording file names relative to the recordings folder
            String updateStatement = "update notes"
                    + " set note_recorded_filename = REPLACE(note_recorded_filename,"
                    + "\"" + NoteManager.baseDir + "/recordings/\",\"\")";
            db.execSQL(updateStatement);

            //Create categories table
            db.execSQL("create table cats (_id integer primary key autoincrement, "
                    + "note_category text not null, creation_date DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,"
                    + " last_mod_date DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP);");

            // Insert some default categories into categories table
            db.execSQL("insert into cats values (1, 'Home', CURRENT_TIMESTAMP, CURRENT_TIMESTAMP)");
            db.execSQL("insert into cats values (2, 'Travel', CURRENT_TIMESTAMP, CURRENT_TIMESTAMP)");
            db.execSQL("insert into cats values (3, 'Work', CURRENT_TIMESTAMP, CURRENT_TIMESTAMP)");
            // Jumps straight to 7, so the version-7 step runs next.
            oldVersion = 7;
        }
        if(oldVersion == 7 && newVersion > 7) {
            Log.d("NotesDbAdapter", "Creating new recording table");
            db.execSQL("create table recordings (_id integer primary key autoincrement, "
                    + "orderNum integer not null, noteId integer not null, "
                    + "note_recorded_filename text null, "
                    + "recording_length integer not null, "
                    + "creation_date DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,"
                    + " last_mod_date DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP);");

            // Each note's recording becomes one row with order 1 and length -1; the null _id is
            // filled in by autoincrement. The old notes columns are kept.
            db.execSQL("insert into recordings select null, 1, _id, note_recorded_filename, -1, CURRENT_TIMESTAMP, CURRENT_TIMESTAMP from notes where note_recorded_filename is not null");

            Log.d("NotesDbAdapter", "Creating new photo table");
            db.execSQL("create table photos (_id integer primary key autoincrement, "
                    + "orderNum integer not null, noteId integer not null, "
                    + "note_photo_filename text null, "
                    + "creation_date DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,"
                    + " last_mod_date DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP);");

            // Each note's photo becomes one row with order 1, in the same way as the recordings.
            db.execSQL("insert into photos select null, 1, _id, note_photo_filename, CURRENT_TIMESTAMP, CURRENT_TIMESTAMP from notes where note_photo_filename is not null");

        }
    }
}
