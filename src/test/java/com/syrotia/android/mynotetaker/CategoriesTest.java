/*
 * Tests the category screens through the UI: adding and renaming, refusing blank names, and
 * deleting only a category no note uses. A fresh database lists Home, Travel and Work, and each
 * test reaches the category list through the notes list's menu. Leaving the editor with Back saves
 * it, which the tests check by reading names off the laid-out list.
 */
package com.syrotia.android.mynotetaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.syrotia.android.mynotetaker.categories.CategoryEditFragment;
import com.syrotia.android.mynotetaker.categories.CategoryListFragment;
import com.syrotia.android.mynotetaker.export.CategoryHelper;
import com.syrotia.android.mynotetaker.ui.NoteListFragment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CategoriesTest extends AppTestBase {

    /**
     * start accepts the EULA, so the notes list and its menu are showing when the categories item
     * is chosen.
     */
    private void openCategories() {
        start();
        clickMenu(R.id.action_categories);
        assertTrue(screen() instanceof CategoryListFragment);
    }

    private RecyclerView list() {
        RecyclerView list = activity.findViewById(R.id.cat_list);
        // Measuring and laying out at 480 by 2000 pixels makes the list create its row views so
        // they can be read and clicked.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        return list;
    }

    private List<String> listedNames() {
        List<String> names = new ArrayList<>();
        RecyclerView list = list();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.cat_name)).getText().toString());
        }
        return names;
    }

    private void edit(int position) {
        // Example: in a fresh database edit(1) opens Travel.
        list().getChildAt(position).performClick();
        idle();
        assertTrue(screen() instanceof CategoryEditFragment);
    }

    /**
     * The editor's name field has the same id cat_name as the list rows; with the editor now in
     * place of the list, findViewById reaches the editor's field.
     */
    private void typeName(String name) {
        ((EditText) activity.findViewById(R.id.cat_name)).setText(name);
    }

    @Test
    public void createsAndRenamesCategories() {
        openCategories();
        assertEquals(Arrays.asList("Home", "Travel", "Work"), listedNames());
        activity.findViewById(R.id.fab_create_cat).performClick();
        idle();
        typeName("Garden");
        // The new category is listed at the end, not in name order.
        back();
        assertEquals(Arrays.asList("Home", "Travel", "Work", "Garden"), listedNames());

        edit(1);
        assertEquals("Travel", ((EditText) activity.findViewById(R.id.cat_name)).getText().toString());
        typeName("Trips");
        back();
        // The renamed category keeps Travel's place in the list.
        assertEquals(Arrays.asList("Home", "Trips", "Work", "Garden"), listedNames());

        back();
        assertTrue(screen() instanceof NoteListFragment);
    }

    @Test
    public void blankNameIsNotSaved() {
        openCategories();
        // A new category left untyped is not saved.
        activity.findViewById(R.id.fab_create_cat).performClick();
        idle();
        back();
        assertEquals(Arrays.asList("Home", "Travel", "Work"), listedNames());

        edit(0);
        // A name of spaces only is refused too: Back shows the toast, returns to the list and
        // keeps the old name.
        typeName("  ");
        back();
        assertEquals("We're sorry.  The category can not be saved without a name", ShadowToast.getTextOfLatestToast());
        assertTrue(screen() instanceof CategoryListFragment);
        assertEquals(Arrays.asList("Home", "Travel", "Work"), listedNames());
    }

    @Test
    public void deletesOnlyAnUnusedCategory() {
        // The stored note uses Travel, so the first delete is refused.
        storeNote("Passport", "renew", "Travel");
        openCategories();
        edit(1);
        clickMenu(R.id.action_delete_cat);
        // Confirms the delete through the dialog's positive button.
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("The category is still used by notes, so it was kept", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("Home", "Travel", "Work"), listedNames());

        // Position 2 is Work, which no note uses, so it goes both from the screen and from the
        // database.
        edit(2);
        clickMenu(R.id.action_delete_cat);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("Home", "Travel"), listedNames());
        assertEquals(Arrays.asList("Home", "Travel"), new CategoryHelper(RuntimeEnvironment.getApplication()).getNames());
        // An id that is gone counts as removed.
        assertTrue(new CategoryHelper(RuntimeEnvironment.getApplication()).removeIfUnused(3));
    }
}
