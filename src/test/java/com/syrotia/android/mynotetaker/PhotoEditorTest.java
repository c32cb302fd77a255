/*
 * Robolectric tests of the photo editor, reached from a note's menu, with native graphics so real
 * PNG files are encoded and decoded. Before each test, openPhotosOfANote stores a note with two
 * photos, ordered 1 and 2 and coloured red and blue, then opens the editor on them. highlighted
 * reads the selected thumbnail from its card colour, swipe sends a down, move, up gesture to the
 * large photo, and answerCamera answers a camera request by writing a green PNG through the uri
 * the app supplied. Results are checked against the thumbnail strip, the NoteDao rows and the
 * files in NoteManager.photosDir.
 */
package com.syrotia.android.mynotetaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.syrotia.android.mynotetaker.attachments.EditNoteFragment;
import com.syrotia.android.mynotetaker.attachments.EditNotePhotoFragment;
import com.syrotia.android.mynotetaker.database.NoteDao;
import com.syrotia.android.mynotetaker.entities.Note;
import com.syrotia.android.mynotetaker.entities.NotePhoto;
import com.syrotia.android.mynotetaker.export.NoteManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;
import java.util.List;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoEditorTest extends AppTestBase {

    /**
     * Set fresh before each test and read by rows().
     */
    private Note note;

    /**
     * Fills a 40 by 30 bitmap with one colour and writes it as PNG; the quality value has no
     * effect on PNG. The try-with-resources closes the given stream, including ones opened through
     * a ContentResolver.
     */
    private static void writePng(OutputStream out, int colour) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(colour);
        try (out) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** The uri the app hands out for a file: its FileProvider's, readable through the app. */
    private Uri providerUri(File file) throws IOException {
        Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".provider", file);
        // Opening the uri once makes this fail early if the provider cannot resolve or read the
        // file. The returned uri is then compared with the ones the app put in its intents.
        activity.getContentResolver().openInputStream(uri).close();
        return uri;
    }

    /** A note with two photos, shown in the photo editor through the note editor's menu. */
    @Before
    public void openPhotosOfANote() throws IOException {
        note = storeNote("Garden", "beds", "Home");
        // FileOutputStream does not create folders, so photosDir must exist first.
        new File(NoteManager.photosDir).mkdirs();
        for (int i = 1; i <= 2; i++) {
            NotePhoto photo = new NotePhoto();
            photo.setNoteId(note.getId());
            photo.setFilename("photo" + i + ".png");
            // Explicit orders 1 and 2, so an added photo is expected to get 3.
            photo.setOrder(i);
            notes().savePhoto(photo);
            writePng(new FileOutputStream(new File(NoteManager.photosDir, photo.getFilename())), i == 1 ? Color.RED : Color.BLUE);
        }
        // Granted before start so the editor's camera actions go straight to the camera.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        start();
        activity.openNote(note.getId());
        idle();
        clickMenu(R.id.action_photos);
        assertTrue(screen() instanceof EditNotePhotoFragment);
    }

    private LinearLayout strip() {
        return activity.findViewById(R.id.imageGalleryLayout);
    }

    /** The position of the highlighted thumbnail. */
    private int highlighted() {
        // Compares each card's background with the accent colour. The inner assertion fails if a
        // second card is also highlighted. Returns -1 when none is.
        int accent = ContextCompat.getColor(activity, R.color.accentColor);
        int found = -1;
        for (int i = 0; i < strip().getChildCount(); i++) {
            if (((CardView) strip().getChildAt(i)).getCardBackgroundColor().getDefaultColor() == accent) {
                assertEquals(-1, found);
                found = i;
            }
        }
        return found;
    }

    /**
     * All three events share one down time, and the move goes to the midpoint at a fixed y of 100.
     * As the tests use it, swipe(300, 50) moves left and shows the next photo, wrapping from the
     * last back to the first. swipe(50, 300) goes back one. A 2-pixel move such as swipe(100, 102)
     * counts as a tap.
     */
    private void swipe(float fromX, float toX) {
        View photo = activity.findViewById(R.id.photoView);
        long down = SystemClock.uptimeMillis();
        photo.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, fromX, 100, 0));
        photo.dispatchTouchEvent(MotionEvent.obtain(down, down + 10, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 100, 0));
        photo.dispatchTouchEvent(MotionEvent.obtain(down, down + 20, MotionEvent.ACTION_UP, toX, 100, 0));
        idle();
    }

    private String answerCamera() throws IOException {
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.intent.getAction());
        Uri output = request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The request must grant write access to the output uri. The test then writes the green
        // image through that uri, as a camera app would.
        assertTrue((request.intent.getFlags() & Intent.FLAG_GRANT_WRITE_URI_PERMISSION) != 0);
        writePng(activity.getContentResolver().openOutputStream(output), Color.GREEN);
        // The output uri must be the FileProvider uri of a file in photosDir named by its last
        // segment. That name is returned.
        assertEquals(providerUri(new File(NoteManager.photosDir, output.getLastPathSegment())), output);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
        idle();
        return output.getLastPathSegment();
    }

    /**
     * Uses a new NoteDao on each call, so rows show storage after the latest action. Tests index
     * the rows by position, and the added photo is expected at index 2.
     */
    private List<NotePhoto> rows() {
        return new NoteDao(activity).getPhotos(note.getId());
    }

    @Test
    public void showsThumbnailsAndMovesBetweenPhotos() throws IOException {
        assertEquals(2, strip().getChildCount());
        assertEquals(0, highlighted());
        // Opening the editor writes a thumbnail with the same name under photosDir/thumb.
        assertTrue(new File(NoteManager.photosDir + "/thumb/photo1.png").exists());

        // With two photos, moving left from 0 gives 1, moving left again wraps to 0, and moving
        // right from 0 wraps back to 1.
        swipe(300, 50);
        assertEquals(1, highlighted());
        swipe(300, 50);
        assertEquals(0, highlighted());
        swipe(50, 300);
        assertEquals(1, highlighted());

        strip().getChildAt(0).findViewById(R.id.photoCardImage).performClick();
        // The main looper is advanced 500 ms after the thumbnail click before the highlight is
        // checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(0, highlighted());

        // A near-zero swipe acts as a tap and opens the shown photo in a viewer: an ACTION_VIEW
        // intent with the provider uri, a read grant and type image/png.
        swipe(100, 102);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(providerUri(new File(NoteManager.photosDir, "photo1.png")), view.getData());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals("image/png", view.getType());

        // Back from the photo editor returns to the note editor.
        back();
        assertTrue(screen() instanceof EditNoteFragment);
    }

    @Test
    public void addsAPhotoWithTheNextOrderNumber() throws IOException {
        clickMenu(R.id.action_photo_add);
        String name = answerCamera();
        // The new photo is appended and becomes the highlighted one, and its order is one more
        // than the highest existing order.
        assertEquals(3, strip().getChildCount());
        assertEquals(2, highlighted());
        NotePhoto added = rows().get(2);
        assertEquals(name, added.getFilename());
        assertEquals(3, added.getOrder());
    }

    @Test
    public void retakeReplacesTheFileOfTheShownPhoto() throws IOException {
        // Retake acts on the shown photo, index 0 right after opening.
        clickMenu(R.id.action_photo_retake);
        String name = answerCamera();
        assertEquals(name, rows().get(0).getFilename());
        assertEquals(2, rows().size());
        // The row keeps its place and the count stays 2, but it now names the new file, and the
        // old file is deleted.
        assertFalse(new File(NoteManager.photosDir, "photo1.png").exists());
    }

    @Test
    public void deleteRemovesRowFileAndThumbnailAfterConfirm() {
        // Moves to the second photo so that it is the one deleted.
        swipe(300, 50);
        clickMenu(R.id.action_photo_delete);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, rows().size());
        assertEquals("photo1.png", rows().get(0).getFilename());
        assertFalse(new File(NoteManager.photosDir, "photo2.png").exists());
        // One thumbnail is left, and the remaining first photo is highlighted.
        assertEquals(1, strip().getChildCount());
        assertEquals(0, highlighted());
    }

    @Test
    public void theThumbnailAfterADeletedOneStillMatchesItsPhoto() {
        clickMenu(R.id.action_photo_delete);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // After the first photo is deleted, the former second photo is at index 0, and clicking
        // its thumbnail must select position 0.
        strip().getChildAt(0).findViewById(R.id.photoCardImage).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(0, highlighted());

        clickMenu(R.id.action_photo_delete);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(rows().isEmpty());
        assertEquals(0, strip().getChildCount());
        // With nothing left, the swipe only has to complete without throwing.
        swipe(300, 50); // with no photo left there is none to move to
    }

    @Test
    public void aPausedEditorShowsItsPhotoAgainWhenResumed() {
        // Pausing and resuming must not leave a recycled bitmap in the large photo view.
        controller.pause().resume();
        ImageView photo = activity.findViewById(R.id.photoView);
        assertFalse(((BitmapDrawable) photo.getDrawable()).getBitmap().isRecycled());
    }

    @Test
    public void aPhotoTakenWhileTheEditorWasMadeAgainIsAdded() throws IOException {
        clickMenu(R.id.action_photo_add);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        Uri output = request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        writePng(activity.getContentResolver().openOutputStream(output), Color.GREEN);
        // The image is written before the activity is recreated. The shared activity field is then
        // pointed at the new instance, which receives the result through callOnActivityResult with
        // the original request code.
        controller.recreate();
        activity = controller.get();
        shadowOf(activity).callOnActivityResult(request.requestCode, Activity.RESULT_OK, null);
        idle();
        // The photo taken before the recreation still becomes the third row.
        assertEquals(3, rows().size());
        assertEquals(output.getLastPathSegment(), rows().get(2).getFilename());
    }
}
