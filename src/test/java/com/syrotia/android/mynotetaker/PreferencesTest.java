/*
 * Robolectric tests of the settings screen: the theme switch recreating the activity, exporting,
 * deleting and importing notes with attachments and categories, duplicate warnings on import, the
 * permission request before a first export, and exporting and importing preferences. openSettings
 * grants storage access, starts the app and opens NotePreferencesFragment from the menu, and click
 * presses a preference by key and waits. The import runs on its own thread, so importNotes polls
 * until its progress dialog has closed. storedTitles reads titles from storage rather than from
 * the screen.
 */
package com.syrotia.android.mynotetaker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceManager;

import com.syrotia.android.mynotetaker.database.NoteDao;
import com.syrotia.android.mynotetaker.entities.Note;
import com.syrotia.android.mynotetaker.entities.NotePhoto;
import com.syrotia.android.mynotetaker.entities.NoteRecording;
import com.syrotia.android.mynotetaker.entities.NoteRevision;
import com.syrotia.android.mynotetaker.export.CategoryHelper;
import com.syrotia.android.mynotetaker.export.NoteManager;
import com.syrotia.android.mynotetaker.fragments.NotePreferencesFragment;
import com.syrotia.android.mynotetaker.ui.NoteListFragment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PreferencesTest extends AppTestBase {

    private NotePreferencesFragment openSettings() {
        // Granted up front so export and import do not stop at a permission request.
        // aFirstExportWithoutStoragePermissionAsksForIt calls start directly to skip this.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        start();
        clickMenu(R.id.action_settings);
        return (NotePreferencesFragment) screen();
    }

    private void click(NotePreferencesFragment settings, String key) {
        settings.findPreference(key).performClick();
        idle();
    }

    /** Starts the import of notes and waits until its progress dialog closes. */
    private void importNotes(NotePreferencesFragment settings) throws InterruptedException {
        settings.findPreference("importNotes").performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog);
        // Polls at most 200 times with 50 ms sleeps, about 10 seconds, and idles the main looper
        // each time so work handed to the main thread can run. The assertion after the loop fails
        // if the dialog is still shown.
        for (int i = 0; i < 200 && progress.isShowing(); i++) {
            Thread.sleep(50);
            idle();
        }
        assertFalse(progress.isShowing());
    }

    /**
     * Titles in the order queryNotes returns them, with no filter.
     */
    private static List<String> storedTitles() {
        List<String> titles = new ArrayList<>();
        for (Note note : notes().queryNotes(null, null, false)) {
            titles.add(note.getTitle());
        }
        return titles;
    }

    @Test
    public void themeSwitchRestylesTheApp() {
        NotePreferencesFragment settings = openSettings();
        settings.findPreference("UserPreferredTheme").performClick();
        idle();
        // androidx.preference shows a list preference's choices as a DialogFragment under this
        // tag.
        DialogFragment dialog = (DialogFragment) settings.getParentFragmentManager()
                .findFragmentByTag("androidx.preference.PreferenceFragment.DIALOG");
        ListView themes = ((androidx.appcompat.app.AlertDialog) dialog.getDialog()).getListView();
        // Item 1 is the choice stored as "Light".
        themes.performItemClick(null, 1, 1);
        idle();

        MainActivity restyled = controller.get();
        // Changing the theme recreates the activity, so the controller now holds a different
        // instance.
        assertNotSame(activity, restyled);
        assertEquals("Light", PreferenceManager.getDefaultSharedPreferences(restyled).getString("UserPreferredTheme", null));
        // getThemeResId is not public API, so it is called by reflection to read the applied
        // theme.
        assertEquals(R.style.AppTheme_Light, (int) ReflectionHelpers.callInstanceMethod(restyled, "getThemeResId"));
    }

    @Test
    public void exportDeleteAndImportRestoreTheNotes() throws Exception {
        // The title holds '&' and '<' and the text a newline, so the round trip has to keep
        // characters that need escaping.
        Note cartoon = storeNote("Tom & Jerry <3", "cat\nand mouse", "Cartoons");
        NoteRevision category = new NoteRevision();
        category.setText("Cartoons");
        // getOrAdd adds "Cartoons" to the stored categories, next to the defaults.
        new CategoryHelper(RuntimeEnvironment.getApplication()).getOrAdd(category);
        // A note with null text must also survive the round trip.
        storeNote("Plain", null, "Home");
        NoteRecording recording = new NoteRecording();
        recording.setNoteId(cartoon.getId());
        recording.setFilename("rec1.3gp");
        notes().saveRecording(recording);
        new File(NoteManager.recordingsDir).mkdirs();
        try (FileWriter audio = new FileWriter(new File(NoteManager.recordingsDir, "rec1.3gp"))) {
            audio.write("audio");
        }
        // The photo gets a row but no file, and its row is still expected back after import.
        NotePhoto photo = new NotePhoto();
        photo.setNoteId(cartoon.getId());
        photo.setFilename("photo1.png");
        notes().savePhoto(photo);

        NotePreferencesFragment settings = openSettings();
        click(settings, "PrefExportScreen");
        click(settings, "exportNotes");
        assertEquals("Notes are exported", ShadowToast.getTextOfLatestToast());
        // Back leaves the export sub-screen for the root screen, whose key is "Preferences".
        back();
        assertEquals("Preferences", settings.getPreferenceScreen().getKey());

        click(settings, "deleteNotes");
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(storedTitles().isEmpty());
        // Deleting all notes also removes their recording files.
        assertFalse(new File(NoteManager.recordingsDir, "rec1.3gp").exists());
        // As on a new install: only the zip is left.
        deleteTree(new File(NoteManager.recordingsDir));
        deleteTree(new File(NoteManager.sdDir, "export"));

        click(settings, "PrefImportScreen");
        // Only export.zip is left to import from.
        importNotes(settings);
        assertEquals(Arrays.asList("Tom & Jerry <3", "Plain"), storedTitles());
        // The first argument selects the Cartoons category.
        Note restored = notes().queryNotes("Cartoons", null, false).get(0);
        assertEquals("cat\nand mouse", restored.getText());
        NoteDao rows = new NoteDao(activity);
        assertEquals("rec1.3gp", rows.getRecordings(restored.getId()).get(0).getFilename());
        assertEquals("photo1.png", rows.getPhotos(restored.getId()).get(0).getFilename());
        // The recording file is restored as well as its row.
        assertTrue(new File(NoteManager.recordingsDir, "rec1.3gp").exists());

        // The same file again: everything is a duplicate.
        importNotes(settings);
        // Four categories (Home, Travel, Work, Cartoons) and both notes count as duplicates, and
        // none is added again.
        assertEquals("Warning - 4 categories and 2 notes were not imported as they appear to be duplicates of existing notes.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(2, storedTitles().size());

        // Deleting first: the stored notes and categories are replaced by the file's.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("importDeleteFirst", true).commit();
        // "Stale" exists only in storage, so it must be gone after an import that deletes first.
        storeNote("Stale", "old", "Home");
        importNotes(settings);
        assertEquals(Arrays.asList("Tom & Jerry <3", "Plain"), storedTitles());
        // Categories come back in the file's order: the defaults, then Cartoons.
        assertEquals(Arrays.asList("Home", "Travel", "Work", "Cartoons"),
                new CategoryHelper(RuntimeEnvironment.getApplication()).getNames());

        // Leaving after an import shows the notes list again, in an activity made anew.
        back();
        back();
        activity = controller.get();
        assertTrue(screen() instanceof NoteListFragment);
        assertEquals(Arrays.asList("Tom & Jerry <3", "Plain"), listedTitles());
    }

    @Test
    public void anImportOfDuplicatesWarnsOnceThoughItsThreadRanAhead() throws Exception {
        storeNote("Plain", "text", "Home");
        NotePreferencesFragment settings = openSettings();
        click(settings, "PrefExportScreen");
        click(settings, "exportNotes");
        back();
        click(settings, "PrefImportScreen");
        // The click is made directly, without importNotes, so the test waits for the worker thread
        // itself.
        settings.findPreference("importNotes").performClick();
        // Joins each live thread whose class name ends in "ImportThread", at most 10 seconds each,
        // so the thread has finished before the main looper runs its posted work.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getClass().getName().endsWith("ImportThread")) {
                thread.join(10_000);
            }
        }
        idle();
        int warnings = 0;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && shadowOf((AlertDialog) dialog).getMessage().toString().startsWith("Warning")) {
                warnings++;
            }
        }
        // Re-importing the one exported note makes it a duplicate, and exactly one alert starting
        // with "Warning" may appear.
        assertEquals(1, warnings);
    }

    @Test
    public void deleteAllWithoutAttachmentFoldersAndAnEmptyExportRoundTrip() throws Exception {
        storeNote("Lonely", "no attachments", "Home");
        NotePreferencesFragment settings = openSettings();
        // Delete-all must work when no attachment folders exist.
        click(settings, "deleteNotes");
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(storedTitles().isEmpty());

        click(settings, "PrefExportScreen");
        click(settings, "exportNotes");
        // Exporting an empty store still writes export.zip under sdDir.
        assertTrue(new File(NoteManager.sdDir, "export.zip").exists());
        back();
        click(settings, "PrefImportScreen");
        importNotes(settings);
        // Importing that empty export adds nothing.
        assertTrue(storedTitles().isEmpty());
    }

    @Test
    public void aFirstExportWithoutStoragePermissionAsksForIt() {
        start();
        clickMenu(R.id.action_settings);
        NotePreferencesFragment settings = (NotePreferencesFragment) screen();
        click(settings, "PrefExportScreen");
        // Storage permission was never granted here, so export requests WRITE_EXTERNAL_STORAGE and
        // writes no zip.
        click(settings, "exportNotes");
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertFalse(new File(NoteManager.sdDir, "export.zip").exists());
    }

    @Test
    public void preferencesAreExportedAndImportedBack() {
        NotePreferencesFragment settings = openSettings();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        prefs.edit().putString("SortOrderPreferences", "Newest").putBoolean("importDeleteFirst", true).commit();
        click(settings, "PrefExportScreen");
        click(settings, "exportPref");
        back();
        // The values are changed after export, so the import has something to undo.
        prefs.edit().putString("SortOrderPreferences", "Oldest").putBoolean("importDeleteFirst", false).commit();

        click(settings, "PrefImportScreen");
        click(settings, "importPref");
        assertEquals("Prefs have been imported successfully", ShadowToast.getTextOfLatestToast());
        // Both the string preference and the boolean preference get their exported values back.
        assertEquals("Newest", prefs.getString("SortOrderPreferences", null));
        assertTrue(prefs.getBoolean("importDeleteFirst", false));
    }
}
