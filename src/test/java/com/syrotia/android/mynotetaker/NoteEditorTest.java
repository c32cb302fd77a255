/*
 * Robolectric tests that drive the note editor through its real views and menus: creating a note
 * from the add button, editing a stored note, the new-category dialog, keeping a category name
 * that is no longer listed, and taking a photo with and without the storage permission. Each test
 * calls start() before touching views and lets queued main-thread work run after a UI action,
 * through idle() or settle(), before it looks anything up. Results are checked on screen and also
 * in storage, through notes().queryNotes and NoteDao. A camera request is answered by
 * answerCamera, which makes the requested file itself and replays RESULT_OK.
 */
package com.syrotia.android.mynotetaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.fragment.app.DialogFragment;

import com.syrotia.android.mynotetaker.attachments.EditNoteFragment;
import com.syrotia.android.mynotetaker.database.NoteDao;
import com.syrotia.android.mynotetaker.entities.Note;
import com.syrotia.android.mynotetaker.entities.NotePhoto;
import com.syrotia.android.mynotetaker.entities.NoteRevision;
import com.syrotia.android.mynotetaker.export.CategoryHelper;
import com.syrotia.android.mynotetaker.export.NoteManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

public class NoteEditorTest extends AppTestBase {

    /**
     * Advances the main looper by 100 ms of virtual time and runs every task due by then, so work
     * posted by a spinner selection or a dialog button has happened before the next lookup or
     * assertion.
     */
    private void settle() {
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private void type(int viewId, String text) {
        ((EditText) activity.findViewById(viewId)).setText(text);
    }

    private Spinner categories() {
        return activity.findViewById(R.id.catSpinner);
    }

    /**
     * Choosing the spinner's last entry is what opens the dialog fragment tagged "NewCategory".
     * The settle in between lets the selection callback and the showing of the dialog run before
     * the fragment lookup. Callers get the dialog's view to fill in the name and press its
     * buttons.
     */
    private View newCategoryDialog() {
        categories().setSelection(categories().getCount() - 1);
        settle();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("NewCategory");
        return dialog.getView();
    }

    @Test
    public void createsANoteFromTheAddButtonWithANewCategory() {
        start();
        activity.findViewById(R.id.fab_create).performClick();
        idle();
        // The add button must replace the list with the editor fragment.
        assertTrue(screen() instanceof EditNoteFragment);
        type(R.id.editTitle, "Roses");
        type(R.id.editBody, "prune in March");
        View dialog = newCategoryDialog();
        ((EditText) dialog.findViewById(R.id.new_cat_name)).setText("Garden");
        dialog.findViewById(R.id.saveNewCatBtn).performClick();
        settle();
        // Saving in the dialog must also select the new category in the spinner, not only store
        // it.
        assertEquals("Garden", categories().getSelectedItem());

        // No save button is pressed: leaving with back is what stores the note, and both the list
        // and the stored row are checked after it.
        back();
        assertEquals(Arrays.asList("Roses"), listedTitles());
        Note stored = notes().queryNotes(null, null, false).get(0);
        assertEquals("prune in March", stored.getText());
        assertEquals("Garden", stored.getCategory());
    }

    @Test
    public void editsAStoredNoteAndTitlesAnUntitledOneWithTheTime() {
        storeNote("Plan", "draft", "Work");
        start();
        listedTitles();
        ((androidx.recyclerview.widget.RecyclerView) activity.findViewById(R.id.notes_list)).getChildAt(0).performClick();
        idle();
        assertEquals("draft", ((EditText) activity.findViewById(R.id.editBody)).getText().toString());
        assertEquals("Work", categories().getSelectedItem());
        type(R.id.editBody, "final");
        // A blank title makes the editor choose one when leaving. The pattern below expects a
        // four-digit year, two-digit month and day separated by slashes, then hours, minutes and
        // seconds separated by colons.
        type(R.id.editTitle, "");
        back();

        List<Note> stored = notes().queryNotes(null, null, false);
        // Exactly one row shows that the edit updated the opened note instead of adding a second
        // one.
        assertEquals(1, stored.size());
        assertEquals("final", stored.get(0).getText());
        // The produced title is the assertion message, so a failure prints what was stored.
        assertTrue(stored.get(0).getTitle(), stored.get(0).getTitle().matches("\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        assertEquals(1, listedTitles().size());
    }

    @Test
    public void newCategoryDialogWarnsOfADuplicateAndCancelKeepsTheChoice() {
        start();
        activity.openNote(-1);
        idle();
        // Position 1 is "Travel" among the default categories; it is picked first so the cancel at
        // the end can be checked against it.
        categories().setSelection(1);
        settle();
        View dialog = newCategoryDialog();
        View warning = dialog.findViewById(R.id.duplicateInd);
        ((EditText) dialog.findViewById(R.id.new_cat_name)).setText("work");
        assertEquals(View.VISIBLE, warning.getVisibility());
        ((EditText) dialog.findViewById(R.id.new_cat_name)).setText("Workshop");
        assertEquals(View.INVISIBLE, warning.getVisibility());
        // Cancel must put back the earlier choice instead of leaving the spinner on the last entry
        // that opened the dialog.
        dialog.findViewById(R.id.cancelNewCatBtn).performClick();
        settle();
        assertEquals("Travel", categories().getSelectedItem());
    }

    @Test
    public void aNoteKeepsACategoryNameThatIsNoLongerListed() {
        storeNote("Passport", "renew", "Travel");
        // Renames the stored category "Travel" to "Trips" through CategoryHelper, while the note
        // keeps the string "Travel".
        CategoryHelper categories = new CategoryHelper(RuntimeEnvironment.getApplication());
        NoteRevision travel = categories.getByName("Travel");
        travel.setText("Trips");
        categories.update(travel);
        start();
        activity.openNote(notes().queryNotes(null, null, false).get(0).getId());
        idle();
        // The editor must still show the unlisted "Travel", and leaving it must not swap in
        // another listed category.
        assertEquals("Travel", categories().getSelectedItem());
        back();
        assertEquals("Travel", notes().queryNotes(null, null, false).get(0).getCategory());
    }

    /** Plays the camera: writes a file where it was asked to and returns RESULT_OK. */
    private String answerCamera() throws IOException {
        // The app starts the camera for a result; the shadow holds that request, and no camera app
        // runs.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.intent.getAction());
        Uri output = request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The app chooses the file name and passes it in the EXTRA_OUTPUT uri. createNewFile must
        // return true, so the app must not have made the file already.
        String name = output.getLastPathSegment();
        assertTrue(new File(NoteManager.photosDir, name).createNewFile());
        // RESULT_OK is sent with no data intent, because the image goes to the EXTRA_OUTPUT
        // location rather than into the result.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
        idle();
        return name;
    }

    @Test
    public void takesAPhotoIntoANewNote() throws IOException {
        // The permission is granted before start so the menu action goes straight to the camera,
        // without the explanation dialog covered by the next test.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        start();
        activity.openNote(-1);
        idle();
        type(R.id.editTitle, "Fence");
        clickMenu(R.id.action_take_photo);
        String name = answerCamera();

        // Taking a photo in a note never saved or left still stores the note. Its first photo gets
        // order 1.
        Note note = notes().queryNotes(null, null, false).get(0);
        List<NotePhoto> photos = new NoteDao(activity).getPhotos(note.getId());
        assertEquals(1, photos.size());
        assertEquals(name, photos.get(0).getFilename());
        assertEquals(1, photos.get(0).getOrder());
    }

    @Test
    public void askedStoragePermissionRunsTheActionOnceGranted() throws IOException {
        start();
        activity.openNote(-1);
        idle();
        clickMenu(R.id.action_take_photo);
        // Without the permission, the action first shows an explanation mentioning "Write Storage"
        // and starts no camera.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("Write Storage"));
        assertEquals(null, shadowOf(activity).getNextStartedActivityForResult());
        // The positive button leads to the platform permission request checked below.
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);

        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertNotNull(asked);
        assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE), Arrays.asList(asked.requestedPermissions));
        // Robolectric does not answer a permission request itself, so the grant is recorded on the
        // application and then onRequestPermissionsResult is called by hand with the request's own
        // code.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        idle();
        // No second menu click: the photo action asked for earlier runs once the grant arrives, so
        // a camera request is already waiting.
        answerCamera();
        assertEquals(1, notes().loadNote(notes().queryNotes(null, null, false).get(0).getId()).getPhotos().size());
    }
}
