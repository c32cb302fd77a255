/*
 * Checks the app's SQLite helper at its current version 8: a fresh database's tables and default
 * categories, upgrades from hand-built older schemas, and the backup made when an existing
 * database is opened. Old databases are written straight to the helper's file name with
 * setVersion, so the next getInstance call sees an older version and upgrades it. reopen must run
 * before each hand-built file so the helper does not keep the previous file open.
 */
package com.syrotia.android.mynotetaker.database;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import com.syrotia.android.mynotetaker.AppTestBase;
import com.syrotia.android.mynotetaker.entities.Note;
import com.syrotia.android.mynotetaker.export.CategoryHelper;
import com.syrotia.android.mynotetaker.export.NoteManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.List;

public class NotesDatabaseHelperTest extends AppTestBase {

    private final Context context = RuntimeEnvironment.getApplication();

    /** Closes the app's database helper and lets the next use open it anew. */
    private void reopen() throws Exception {
        NotesDatabaseHelper.getInstance(context).close();
        clearAppState();
    }

    private static final String NOTES_V1 = "create table notes (_id integer primary key autoincrement, "
            + "notePriority integer not null, noteTitle text not null, noteText text null, "
            + "note_category text not null, note_recorded_filename text null";
    private static final String DATES = ", creation_date DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP, "
            + "last_mod_date DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP";

    /** A database of the given version, in the schema its upgrade step expects, with one note. */
    private void oldDatabase(int version) {
        // The same database name the app's helper uses, so the helper opens this file.
        File file = context.getDatabasePath("My Notes Helper");
        file.getParentFile().mkdirs();
        // Deleting first makes each version in a loop start from an empty file.
        file.delete();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        // Version 1 gets only the base columns, 2 adds the two date columns, 3 and above add the
        // photo column. For version 2 this is NOTES_V1 + DATES + ")", the paren closing NOTES_V1's
        // open list.
        db.execSQL(NOTES_V1 + (version >= 2 ? DATES : "") + (version >= 3 ? ", note_photo_filename text null" : "") + ")");
        // Before version 7 the recording column holds a full path under the recordings folder;
        // from 7 it holds the bare name. Either way the upgraded note must report "rec.3gp".
        String recording = version < 7 ? NoteManager.baseDir + "/recordings/rec.3gp" : "rec.3gp";
        if (version >= 3) {
            db.execSQL("insert into notes (notePriority, noteTitle, noteText, note_category, note_recorded_filename, note_photo_filename)"
                    + " values (0, 'Old note', 'kept', 'Home', ?, 'pic.png')", new Object[] {recording});
        } else {
            db.execSQL("insert into notes (notePriority, noteTitle, noteText, note_category, note_recorded_filename)"
                    + " values (0, 'Old note', 'kept', 'Home', ?)", new Object[] {recording});
        }
        // Only version 7 gets a cats table, filled with the same three categories a new database
        // has.
        if (version == 7) {
            db.execSQL("create table cats (_id integer primary key autoincrement, note_category text not null"
                    + DATES + ")");
            db.execSQL("insert into cats (note_category) values ('Home'), ('Travel'), ('Work')");
        }
        db.setVersion(version);
        db.close();
    }

    @Test
    public void aNewDatabaseHasItsTablesAndDefaultCategories() {
        SQLiteDatabase db = NotesDatabaseHelper.getInstance(context).getWritableDatabase();
        assertEquals(8, db.getVersion());
        for (String table : new String[] {"notes", "cats", "photos", "recordings"}) {
            // rawQuery throws on a missing table, so a first row here shows the table exists.
            Cursor cursor = db.rawQuery("select count(*) from " + table, null);
            assertTrue(table, cursor.moveToFirst());
            cursor.close();
        }
        assertEquals(Arrays.asList("Home", "Travel", "Work"), new CategoryHelper(context).getNames());
    }

    @Test
    public void olderVersionsAreUpgradedWithTheirNotesAndAttachments() throws Exception {
        for (int version : new int[] {1, 2, 3, 7}) {
            reopen();
            oldDatabase(version);
            assertEquals(8, NotesDatabaseHelper.getInstance(context).getWritableDatabase().getVersion());
            List<Note> notes = notes().queryNotes(null, null, false);
            assertEquals("version " + version, 1, notes.size());
            Note note = notes().loadNote(notes.get(0).getId());
            assertEquals("Old note", note.getTitle());
            assertEquals("kept", note.getText());
            assertEquals("version " + version, "rec.3gp", note.getRecordings().get(0).getFilename());
            // Versions 1 and 2 have no photo column, so only 3 and 7 carry pic.png across as one
            // photo.
            assertEquals(version >= 3 ? 1 : 0, note.getPhotos().size());
            assertEquals(Arrays.asList("Home", "Travel", "Work"), new CategoryHelper(context).getNames());
        }
    }

    @Test
    public void anExistingDatabaseIsBackedUpInTheAppsFolderAndNoOtherFileReplacesIt() throws Exception {
        storeNote("On the phone", "x", "Home");
        reopen();
        File database = context.getDatabasePath("My Notes Helper");
        File stranger = new File(Environment.getExternalStorageDirectory(), "My Notes Helper");
        // Puts a copy under the same file name in external storage and changes its title there, so
        // a wrong replacement would show as "From the card".
        Files.copy(database.toPath(), stranger.toPath(), StandardCopyOption.REPLACE_EXISTING);
        SQLiteDatabase copy = SQLiteDatabase.openDatabase(stranger.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        copy.execSQL("update notes set noteTitle = 'From the card'");
        copy.close();

        notes(); // opens the database through the app's helper
        File backup = new File(context.getExternalFilesDir(null), "examplesoft/helper8");
        // The backup under examplesoft/helper8 in the app's external files folder must match the
        // app's database byte for byte.
        assertArrayEquals(Files.readAllBytes(database.toPath()), Files.readAllBytes(backup.toPath()));
        assertEquals("On the phone", notes().queryNotes(null, null, false).get(0).getTitle());
    }
}
