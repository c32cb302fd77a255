/*
 * Hosts every screen of the app in android.R.id.content, swapping one fragment for another, and
 * implements the screens' listener interfaces so the screens navigate and store data through it
 * rather than through each other. onCreate applies the theme from preferences before
 * super.onCreate, creates a TextToSpeech engine that it hands out through getTts, and shows the
 * notes list only when the EULA check passes; otherwise onAccepted shows it later. The text search
 * and the category filter are fields here that the list reads back through getSearchQuery and
 * getCategoryQuery, and every change to them is followed by reloadNotes. Screens opened with a
 * back-stack entry are left by popBackStack, while the other screens are swapped in without one.
 */
package com.syrotia.android.mynotetaker;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;

import com.syrotia.android.mynotetaker.attachments.EditNoteFragment;
import com.syrotia.android.mynotetaker.attachments.EditNotePhotoFragment;
import com.syrotia.android.mynotetaker.attachments.VoiceEditorFragment;
import com.syrotia.android.mynotetaker.categories.CategoryEditFragment;
import com.syrotia.android.mynotetaker.categories.CategoryListFragment;
import com.syrotia.android.mynotetaker.entities.NotePhoto;
import com.syrotia.android.mynotetaker.entities.NoteRecording;
import com.syrotia.android.mynotetaker.entities.NoteRevision;
import com.syrotia.android.mynotetaker.export.CategoryHelper;
import com.syrotia.android.mynotetaker.export.NoteManager;
import com.syrotia.android.mynotetaker.fragments.NotePreferencesFragment;
import com.syrotia.android.mynotetaker.ui.NoteListFragment;

import java.util.ArrayList;

/**
 * The app's one activity: shows each screen as a fragment, once the EULA is accepted, and turns
 * Back into the local "myNoteTaker-onBackPressed" broadcast that the screens act on.
 */
public class MainActivity extends AppCompatActivity implements EulaHelper.EulaAcceptListener,
        NoteListFragment.NoteListActions, CategoryListFragment.CategoryListListener,
        CategoryEditFragment.CategoryEditListener, EditNotePhotoFragment.EditNotePhotoListener,
        VoiceEditorFragment.VoiceEditListener, NotePreferencesFragment.ImportExportListener,
        PreferenceFragmentCompat.OnPreferenceStartScreenCallback {

    private TextToSpeech tts;
    private NoteManager noteManager;
    private String searchQuery;
    private String categoryQuery;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setTheme has to run before super.onCreate so the views built from then on use it; any
        // stored value other than "Light", the "Dark" default included, gives the dark theme.
        String theme = PreferenceManager.getDefaultSharedPreferences(this).getString("UserPreferredTheme", "Dark");
        setTheme("Light".equals(theme) ? R.style.AppTheme_Light : R.style.AppTheme_Dark);
        super.onCreate(savedInstanceState);
        // The init listener ignores the status; the engine is created here and released in
        // onDestroy.
        tts = new TextToSpeech(this, status -> { });
        noteManager = new NoteManager(this);
        // With a saved state the fragment manager brings back the screen that was showing, so a
        // new list is added only on a first start; when checkEula returns false the list waits for
        // onAccepted.
        if (EulaHelper.checkEula(this) && savedInstanceState == null) {
            showNotes();
        }
    }

    @Override
    protected void onDestroy() {
        tts.shutdown();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is not called, so Back neither pops a fragment nor finishes the
        // activity on its own; the screen whose receiver hears the broadcast decides, and with no
        // receiver registered Back does nothing.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("myNoteTaker-onBackPressed"));
    }

    private void show(Fragment fragment) {
        // No back-stack entry is added, so a screen replaced this way cannot be reached again with
        // popBackStack.
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
    }

    /** A screen whose one argument names the record it opens. */
    private static Fragment opening(Fragment fragment, String idKey, long id) {
        // Example: opening(new EditNoteFragment(), "NoteId", 5) gives the editor the arguments
        // {NoteId=5}, which it reads in onCreateView.
        Bundle args = new Bundle();
        args.putLong(idKey, id);
        fragment.setArguments(args);
        return fragment;
    }

    public void showNotes() {
        // Back from a note shows the list as it was left, with its sort.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
        } else {
            show(new NoteListFragment());
        }
    }

    private Fragment currentScreen() {
        return getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    @Override
    public void onAccepted() {
        showNotes();
    }

    // Notes list

    @Override
    public void openNote(long noteId) {
        // The entry added here is what showNotes, onEditFinished and onVoiceEditDone pop to get
        // back to this same list fragment.
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content,
                opening(new EditNoteFragment(), "NoteId", noteId)).addToBackStack(null).commit();
    }

    @Override
    public TextToSpeech getTts() {
        return tts;
    }

    @Override
    public String getSearchQuery() {
        return searchQuery;
    }

    @Override
    public String getCategoryQuery() {
        return categoryQuery;
    }

    @Override
    public void navigateBack() {
        // Ends the whole activity rather than going back one screen.
        finish();
    }

    /**
     * Precondition: the notes list must be the current screen, since whatever fills the content
     * area is cast to NoteListFragment.
     */
    private void reloadNotes() {
        ((NoteListFragment) currentScreen()).reloadNotes();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // findItem gives null when the current menu has no search item, and then no search
        // listeners are set.
        MenuItem searchItem = menu.findItem(R.id.action_search);
        if (searchItem != null) {
            if (searchQuery != null) {
                // A rebuilt menu shows again the search that filters the list.
                searchItem.expandActionView();
                ((SearchView) searchItem.getActionView()).setQuery(searchQuery, false);
            }
            ((SearchView) searchItem.getActionView()).setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    // Only a submitted query filters the list; returning false lets the SearchView
                    // carry out its default action as well.
                    searchQuery = query;
                    reloadNotes();
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    // Typing alone does not filter.
                    return false;
                }
            });
            searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
                @Override
                public boolean onMenuItemActionExpand(MenuItem item) {
                    return true;
                }

                @Override
                public boolean onMenuItemActionCollapse(MenuItem item) {
                    // Collapsing the search view clears the text filter; returning true, as on
                    // expand, lets the change go ahead.
                    searchQuery = null;
                    reloadNotes();
                    return true;
                }
            });
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_filter_category:
                // The names are read from the database each time the item is chosen, and which in
                // onClick is an index into this same array.
                final String[] names = new CategoryHelper(this).getNames().toArray(new String[0]);
                new AlertDialog.Builder(this).setTitle(R.string.filter_category)
                        .setItems(names, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                categoryQuery = names[which];
                                // invalidateOptionsMenu makes the menu be rebuilt, so
                                // onPrepareOptionsMenu runs again.
                                invalidateOptionsMenu();
                                reloadNotes();
                            }
                        }).show();
                return true;
            case R.id.action_clear_search:
                // Clears only the category filter; the text search is cleared by collapsing the
                // search view.
                categoryQuery = null;
                invalidateOptionsMenu();
                reloadNotes();
                return true;
            case R.id.action_categories:
                show(new CategoryListFragment());
                return true;
            case R.id.action_settings:
                show(new NotePreferencesFragment());
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    // Categories

    @Override
    public void onCategorySelected(long categoryId) {
        // Category editors take their id under "_id", unlike the "NoteId" key of the note editor.
        show(opening(new CategoryEditFragment(), "_id", categoryId));
    }

    @Override
    public void onLeaveCategories() {
        showNotes();
    }

    @Override
    public void onSave(NoteRevision category) {
        CategoryHelper categories = new CategoryHelper(this);
        // An id above 0 marks a stored category that is updated; any other id goes through
        // getOrAdd.
        if (category.getId() > 0) {
            categories.update(category);
        } else {
            categories.getOrAdd(category);
        }
        // The list is made anew rather than popped, because onCategorySelected opened the editor
        // without a back-stack entry.
        show(new CategoryListFragment());
    }

    @Override
    public void onDelete(NoteRevision category) {
        // removeIfUnused returns false while notes still use the category; CategoriesTest shows an
        // id that no longer exists also returns true.
        if (!new CategoryHelper(this).removeIfUnused(category.getId())) {
            Toast.makeText(this, "The category is still used by notes, so it was kept", Toast.LENGTH_SHORT).show();
        }
        show(new CategoryListFragment());
    }

    @Override
    public void onCancel() {
        show(new CategoryListFragment());
    }

    // Photos and recordings of the note being edited

    @Override
    public void onPhotoSave(NotePhoto photo) {
        // The photo screen showing now was opened by EditNoteFragment with the note's id under
        // "NoteId", so the photo is tied to that note; this has to run while that screen is
        // current.
        photo.setNoteId(currentScreen().getArguments().getLong("NoteId"));
        noteManager.savePhoto(photo);
    }

    @Override
    public void onPhotoDelete(NotePhoto photo) {
        noteManager.deletePhoto(photo);
    }

    @Override
    public void onPhotoRetake(NotePhoto photo) {
        // Unlike onPhotoDelete, this calls deletePhotoFile rather than deletePhoto.
        noteManager.deletePhotoFile(photo);
    }

    @Override
    public void onEditFinished() {
        // Pops the entry EditNoteFragment added on opening its photos, so the note editor comes
        // back and reloads the note in onCreateView.
        getSupportFragmentManager().popBackStack();
    }

    @Override
    public void onRecordingSaved(NoteRecording recording) {
        noteManager.saveRecording(recording);
    }

    @Override
    public void onRecordingDeleted(NoteRecording recording) {
        noteManager.deleteRecording(recording);
        // The list the editor shows is the one handed to it in its arguments.
        ArrayList<NoteRecording> recordings = currentScreen().getArguments().getParcelableArrayList("recordings");
        // remove matches by NoteRecording.equals, so the list loses the entry equal to the deleted
        // recording.
        recordings.remove(recording);
    }

    @Override
    public void onVoiceEditDone() {
        getSupportFragmentManager().popBackStack();
    }

    // Preferences

    @Override
    public void onThemeChanged() {
        // Recreating runs onCreate again, which reads the newly chosen theme.
        restyle();
    }

    @Override
    public void onLeave(boolean needsRestart) {
        // The list is shown first, so with a restart the recreated activity restores the list from
        // its saved state rather than the settings.
        showNotes();
        if (needsRestart) {
            restyle();
        }
    }

    private void restyle() {
        // Posted, so the chosen theme is saved before the activity is made again.
        getWindow().getDecorView().post(this::recreate);
    }

    @Override
    public boolean onPreferenceStartScreen(PreferenceFragmentCompat caller, PreferenceScreen screen) {
        // A nested preference screen replaces the caller's screen in place, with no new fragment
        // or back-stack entry; returning true marks the request handled.
        caller.setPreferenceScreen(screen);
        return true;
    }
}
