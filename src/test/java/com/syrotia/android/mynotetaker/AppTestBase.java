/*
 * Shared setup for Robolectric tests that drive the real MainActivity. Before each test it sets
 * static singleton fields to null by reflection and empties NoteManager's folder, so receivers and
 * files from earlier tests do not carry over. Tests then call launch or start and act through
 * helpers that choose menu items, press dialog buttons or send Back, each draining the main looper
 * with idle so posted fragment commits and broadcasts finish before the assertions.
 */
package com.syrotia.android.mynotetaker;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.syrotia.android.mynotetaker.attachments.LayoutHelper;
import com.syrotia.android.mynotetaker.database.NotesDatabaseHelper;
import com.syrotia.android.mynotetaker.entities.Note;
import com.syrotia.android.mynotetaker.export.NoteManager;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app as a user does: MainActivity, with the EULA accepted through its dialog. The
 * app's singletons and its folder on external storage are cleared before each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void clearAppState() throws Exception {
        // Each named static field is set to null, so the value a singleton kept from an earlier
        // test is not the one found by this test.
        setStatic(NotesDatabaseHelper.class, "instance");
        setStatic(LayoutHelper.class, "instance");
        // Its receivers, from screens of earlier tests, would hear this test's Back.
        setStatic(LocalBroadcastManager.class, "mInstance");
        // Files saved by earlier tests under NoteManager.sdDir are removed.
        deleteTree(new File(NoteManager.sdDir));
        // NoteManager's folders are fixed when it is first loaded: keep external storage there.
        ShadowEnvironment.setExternalStorageDirectory(new File(NoteManager.sdDir).getParentFile().getParentFile().toPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /**
     * getDeclaredField finds only fields declared on that class itself, a wrong name fails with
     * NoSuchFieldException, and set takes null as its target because the field is static.
     */
    private static void setStatic(Class<?> type, String name) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    /**
     * Depth first: children go before their folder, since File.delete removes only empty
     * directories; listFiles gives null for a plain file or a missing path, which ends the
     * recursion.
     */
    protected static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        file.delete();
    }

    protected static NoteManager notes() {
        // Each call builds a new NoteManager on the test application, apart from the one the
        // activity holds.
        return new NoteManager(RuntimeEnvironment.getApplication());
    }

    /**
     * Stores the note directly through NoteManager, without going through any screen.
     */
    protected static Note storeNote(String title, String text, String category) {
        Note note = new Note();
        note.setTitle(title);
        note.setText(text);
        note.setCategory(category);
        notes().saveNote(note);
        return note;
    }

    protected static void idle() {
        // Runs the tasks queued on the main looper, such as posted fragment commits and the local
        // broadcast that back() sends.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Launches MainActivity; the EULA dialog is left for the test. */
    protected MainActivity launch() {
        // setup() takes the activity through create, start, resume and visible.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    /** Launches MainActivity and accepts the EULA through its dialog. */
    protected MainActivity start() {
        launch();
        AlertDialog eula = ShadowAlertDialog.getLatestAlertDialog();
        // Accepting leads MainActivity's onAccepted to show the notes list.
        eula.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        return activity;
    }

    protected Fragment screen() {
        return activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    protected void back() {
        // The activity's override only broadcasts, and idle delivers that to whichever screen is
        // listening.
        activity.onBackPressed();
        idle();
    }

    /** Chooses an item of the action bar's menu. */
    protected void clickMenu(int itemId) {
        // Idling first lets a screen just shown add its items to the menu before the item is
        // looked up.
        idle();
        Toolbar toolbar = activity.findViewById(androidx.appcompat.R.id.action_bar);
        // performIdentifierAction runs the item as if it were tapped, reaching
        // onOptionsItemSelected.
        toolbar.getMenu().performIdentifierAction(itemId, 0);
        idle();
    }

    protected static void clickDialogButton(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        idle();
    }

    /** The titles the notes list shows, in order. */
    protected List<String> listedTitles() {
        RecyclerView list = activity.findViewById(R.id.notes_list);
        // A fixed 480 by 4000 pixel layout makes the list bind its rows, and only rows fitting in
        // that height become children that are read.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) ((ViewGroup) list.getChildAt(i)).findViewById(R.id.noteTitle)).getText().toString());
        }
        return titles;
    }
}
