/*
 * Robolectric tests of the notes list. They cover ordering by creation date from the menu and from
 * the sort preference, the grid column count, search with plain terms and quoted phrases together
 * with a category filter, keeping the search after visiting a note, and the long-press menu's
 * delete, listen, details and share actions. storeNoteOf writes notes with fixed creation times so
 * the order is predictable. storeNoteWithAttachments adds one recording and one photo with real
 * files under NoteManager's folders. chooseContextItem picks actions by position; as these tests
 * use them, 0 is delete, 1 listen, 2 details and 3 share.
 */
package com.syrotia.android.mynotetaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.syrotia.android.mynotetaker.database.NoteDao;
import com.syrotia.android.mynotetaker.entities.Note;
import com.syrotia.android.mynotetaker.entities.NotePhoto;
import com.syrotia.android.mynotetaker.entities.NoteRecording;
import com.syrotia.android.mynotetaker.export.NoteManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class NotesListTest extends AppTestBase {

    /**
     * Sets the creation date explicitly, so ordering comes from the given epoch milliseconds and
     * not from when the note happened to be saved. For example, 1_000_000_000_000L sorts before
     * 1_500_000_000_000L.
     */
    private static Note storeNoteOf(String title, String text, String category, long created) {
        Note note = new Note();
        note.setTitle(title);
        note.setText(text);
        note.setCategory(category);
        note.setCreationDate(new Date(created));
        notes().saveNote(note);
        return note;
    }

    @Test
    public void sortsOldestOrNewestFromTheMenuStartingFromThePreference() {
        storeNoteOf("Older", "a", "Home", 1_000_000_000_000L);
        storeNoteOf("Newer", "b", "Home", 1_500_000_000_000L);
        start();
        // With no preference set, the list starts oldest first, the same order the ascending menu
        // item gives.
        assertEquals(Arrays.asList("Older", "Newer"), listedTitles());
        clickMenu(R.id.action_sortby_des);
        assertEquals(Arrays.asList("Newer", "Older"), listedTitles());
        clickMenu(R.id.action_sortby_asc);
        assertEquals(Arrays.asList("Older", "Newer"), listedTitles());

        // The last menu choice was ascending. Writing "Newest" and reloading with showNotes shows
        // that the preference decides the order on a reload. commit writes synchronously, so
        // showNotes reads the new value.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("SortOrderPreferences", "Newest").commit();
        activity.showNotes();
        idle();
        assertEquals(Arrays.asList("Newer", "Older"), listedTitles());
    }

    @Test
    public void columnsComeFromThePreferenceOrFitTheWidth() {
        start();
        RecyclerView list = activity.findViewById(R.id.notes_list);
        // 80dp columns in the 320dp wide screen.
        assertEquals(4, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());

        // The column preference is a string. An explicit "2" overrides the count worked out from
        // the screen width.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("GridLayoutPortraitCols", "2").commit();
        activity.showNotes();
        idle();
        list = activity.findViewById(R.id.notes_list);
        assertEquals(2, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
    }

    @Test
    public void searchesTermsAndPhrasesAndFiltersByCategory() {
        storeNoteOf("Milk run", "buy milk", "Home", 1_000_000_000_000L);
        storeNoteOf("Trip plan", "the red car", "Travel", 1_100_000_000_000L);
        storeNoteOf("Red bus", "car red", "Travel", 1_200_000_000_000L);
        storeNoteOf("Train", "MILK on board", "Travel", 1_300_000_000_000L);
        start();
        Toolbar toolbar = activity.findViewById(androidx.appcompat.R.id.action_bar);
        // The clear item stays hidden while no category filter is active.
        assertFalse(toolbar.getMenu().findItem(R.id.action_clear_search).isVisible());

        clickMenu(R.id.action_search);
        SearchView search = (SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView();
        // The second argument true submits the query. Worked through: "Milk run" matches milk in
        // title and body; "Trip plan" has the exact phrase "the red car"; "Train" matches "MILK",
        // so case is ignored. "Red bus" has both words but as "car red", not the phrase in order,
        // so it is left out. A note therefore needs any one term or phrase.
        search.setQuery("milk \"red car\"", true);
        idle();
        assertEquals(Arrays.asList("Milk run", "Trip plan", "Train"), listedTitles());

        toolbar.getMenu().findItem(R.id.action_search).collapseActionView();
        idle();
        // Collapsing the search view drops the search and brings back all four notes.
        assertEquals(4, listedTitles().size());

        clickMenu(R.id.action_filter_category);
        AlertDialog categories = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(categories).clickOnItem(1); // Home, Travel, Work
        idle();
        // Position 1 in the category dialog is Travel, which leaves the three Travel notes in date
        // order.
        assertEquals(Arrays.asList("Trip plan", "Red bus", "Train"), listedTitles());
        // A chosen category makes the clear item visible.
        assertTrue(toolbar.getMenu().findItem(R.id.action_clear_search).isVisible());

        clickMenu(R.id.action_search);
        search = (SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView();
        search.setQuery("milk \"red car\"", true);
        idle();
        // Search and filter combine: only Travel notes matching milk or the phrase remain, so "Red
        // bus" stays out.
        assertEquals(Arrays.asList("Trip plan", "Train"), listedTitles());

        toolbar.getMenu().findItem(R.id.action_search).collapseActionView();
        // The search is collapsed first so that, after clear removes the category filter, nothing
        // narrows the list.
        clickMenu(R.id.action_clear_search);
        assertEquals(4, listedTitles().size());
        assertFalse(toolbar.getMenu().findItem(R.id.action_clear_search).isVisible());
    }

    /**
     * Opens the search action, submits the query and waits, then returns the expanded view for
     * further checks.
     */
    private SearchView searchFor(String query) {
        clickMenu(R.id.action_search);
        SearchView search = searchField();
        search.setQuery(query, true);
        idle();
        return search;
    }

    /**
     * Asserts the search action is still expanded before returning its view, so every caller also
     * checks the search is still shown.
     */
    private SearchView searchField() {
        Toolbar toolbar = activity.findViewById(androidx.appcompat.R.id.action_bar);
        assertTrue(toolbar.getMenu().findItem(R.id.action_search).isActionViewExpanded());
        return (SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView();
    }

    @Test
    public void aSearchStaysShownAndAppliedWhenACategoryFilterIsChosen() {
        storeNoteOf("Rome hotel", "book", "Travel", 1_000_000_000_000L);
        storeNoteOf("Rome recipes", "pasta", "Home", 1_100_000_000_000L);
        storeNoteOf("Paris", "louvre", "Travel", 1_200_000_000_000L);
        start();
        searchFor("rome");
        clickMenu(R.id.action_filter_category);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // Travel
        idle();
        // After a category is chosen, the query text must still be there and still applied. "Rome
        // recipes" drops out by category and "Paris" by the search.
        assertEquals("rome", searchField().getQuery().toString());
        assertEquals(Arrays.asList("Rome hotel"), listedTitles());

        Toolbar toolbar = activity.findViewById(androidx.appcompat.R.id.action_bar);
        toolbar.getMenu().findItem(R.id.action_search).collapseActionView();
        idle();
        // Collapsing removes only the search. The Travel filter stays, so "Paris" returns but
        // "Rome recipes" does not.
        assertEquals(Arrays.asList("Rome hotel", "Paris"), listedTitles());
    }

    @Test
    public void theListComesBackFromANoteWithItsSearchAndSort() {
        storeNoteOf("Hotel Rome", "book", "Travel", 1_000_000_000_000L);
        storeNoteOf("Milk", "buy", "Home", 1_100_000_000_000L);
        storeNoteOf("Hotel Paris", "book", "Travel", 1_200_000_000_000L);
        start();
        // Sorting newest first before searching lets the return trip check both the order and the
        // query.
        clickMenu(R.id.action_sortby_des);
        searchFor("hotel");
        assertEquals(Arrays.asList("Hotel Paris", "Hotel Rome"), listedTitles());
        ((RecyclerView) activity.findViewById(R.id.notes_list)).getChildAt(0).performClick();
        idle();
        back();
        // After opening the first row ("Hotel Paris") and going back, the query text, its
        // filtering and the descending order must all survive.
        assertEquals("hotel", searchField().getQuery().toString());
        assertEquals(Arrays.asList("Hotel Paris", "Hotel Rome"), listedTitles());
    }

    /** A note with a recording and a photo whose files exist. */
    private static Note storeNoteWithAttachments() throws IOException {
        // Rows and files are made separately. mkdirs comes before createNewFile, which throws if
        // the folder is absent. These file names are what the delete, details and share tests look
        // for.
        Note note = storeNoteOf("Holiday", "pack the bags", "Travel", 1_000_000_000_000L);
        NoteManager manager = notes();
        NoteRecording recording = new NoteRecording();
        recording.setNoteId(note.getId());
        recording.setFilename("100.3gp");
        manager.saveRecording(recording);
        NotePhoto photo = new NotePhoto();
        photo.setNoteId(note.getId());
        photo.setFilename("photo100.png");
        manager.savePhoto(photo);
        new File(NoteManager.recordingsDir).mkdirs();
        new File(NoteManager.photosDir).mkdirs();
        new File(NoteManager.recordingsDir, "100.3gp").createNewFile();
        new File(NoteManager.photosDir, "photo100.png").createNewFile();
        return note;
    }

    /** Long-presses the first note and chooses the context menu item at this position. */
    private void chooseContextItem(int position) {
        // The long press must be handled, so performLongClick returns true. It opens an alert
        // dialog of actions, and the item at the given position is then clicked.
        RecyclerView list = activity.findViewById(R.id.notes_list);
        listedTitles();
        assertTrue(list.getChildAt(0).performLongClick());
        idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(position);
        idle();
    }

    @Test
    public void deleteRemovesTheNoteItsRowsAndFilesAfterConfirm() throws IOException {
        Note note = storeNoteWithAttachments();
        storeNoteOf("Other", "x", "Home", 1_100_000_000_000L);
        start();
        chooseContextItem(0);
        // Delete only asks first; the positive button confirms it.
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);

        // The other note must stay. For the deleted one, its files, its recording and photo rows
        // and the note itself must all be gone, and loadNote returns null for its id.
        assertEquals(Arrays.asList("Other"), listedTitles());
        assertEquals(1, notes().queryNotes(null, null, false).size());
        assertFalse(new File(NoteManager.recordingsDir, "100.3gp").exists());
        assertFalse(new File(NoteManager.photosDir, "photo100.png").exists());
        NoteDao rows = new NoteDao(activity);
        assertTrue(rows.getRecordings(note.getId()).isEmpty());
        assertTrue(rows.getPhotos(note.getId()).isEmpty());
        assertNull(notes().loadNote(note.getId()));
    }

    @Test
    public void listenSpeaksTheNoteOrPlaysItsRecording() throws IOException {
        storeNoteOf("Groceries", "eggs and bread", "Home", 1_000_000_000_000L);
        start();
        chooseContextItem(1);
        // A note without a recording is spoken: the TextToSpeech from getTts receives the note's
        // body.
        assertEquals("eggs and bread", shadowOf(activity.getTts()).getLastSpokenText());

        // The spoken note is replaced by one that has a recording, so the same menu position plays
        // audio instead.
        notes().deleteNote(notes().queryNotes(null, null, false).get(0).getId());
        storeNoteWithAttachments();
        String path = NoteManager.recordingsDir + "/100.3gp";
        // ShadowMediaPlayer needs media info registered for a data source before a player can use
        // it. MediaInfo(3000, 0) means 3000 ms long and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(3000, 0));
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Collects the shadow of each MediaPlayer the app creates, so the first one can be
        // inspected.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // Reloads the list so the new note is the one long-pressed.
        activity.showNotes();
        idle();
        chooseContextItem(1);
        assertEquals(DataSource.toDataSource(path), players.get(0).getDataSource());
        // STARTED shows playback actually began, not just that a source was set.
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
    }

    @Test
    public void detailsShowTitleDatesAndAttachments() throws IOException {
        storeNoteWithAttachments();
        start();
        chooseContextItem(2);
        String details = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(details, details.contains("Holiday"));
        // The creation date must appear as NoteManager.displayFormat renders it, along with both
        // attachment names.
        assertTrue(details, details.contains(NoteManager.displayFormat.format(new Date(1_000_000_000_000L))));
        assertTrue(details, details.contains("100.3gp"));
        assertTrue(details, details.contains("photo100.png"));
    }

    @Test
    public void shareSendsSubjectTextAndExistingFiles() throws IOException {
        storeNoteWithAttachments();
        // Only the photo file is removed, and its row stays. The shared stream list must hold just
        // the recording, because it includes only files that exist.
        new File(NoteManager.photosDir, "photo100.png").delete();
        start();
        chooseContextItem(3);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        // The subject is the app name, the category and the title joined with " - ".
        assertEquals("My Note Taker - Travel - Holiday", share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("pack the bags", share.getStringExtra(Intent.EXTRA_TEXT));
        ArrayList<Uri> files = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // Files go out as FileProvider uris under the authority made of the package name plus
        // ".provider".
        assertEquals(Arrays.asList(FileProvider.getUriForFile(activity, activity.getPackageName() + ".provider",
                new File(NoteManager.recordingsDir, "100.3gp"))), files);
        assertTrue((share.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Opening the stream shows the shared uri resolves to a readable file through the app's
        // own resolver.
        activity.getContentResolver().openInputStream(files.get(0)).close();
    }
}
