/*
 * Checks the EULA gate at start: the notes list appears only once the dialog is accepted,
 * acceptance holds across a second launch, and refusing or cancelling the dialog finishes the
 * activity without adding any screen.
 */
package com.syrotia.android.mynotetaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.syrotia.android.mynotetaker.ui.NoteListFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

public class EulaStartTest extends AppTestBase {

    @Test
    public void acceptShowsTheNotesAndIsRemembered() {
        storeNote("Shopping", "milk", "Home");
        storeNote("Flights", "book", "Travel");
        launch();
        AlertDialog eula = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(eula.isShowing());
        assertNull(screen());

        eula.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(screen() instanceof NoteListFragment);
        // Both notes stored before launch are listed, Shopping first.
        assertEquals(Arrays.asList("Shopping", "Flights"), listedTitles());

        controller.pause().stop().destroy();
        launch();
        // No new dialog is made on the second launch: the latest is still the first one, and the
        // list shows at once.
        assertSame(eula, ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(screen() instanceof NoteListFragment);
    }

    @Test
    public void refuseClosesTheApp() {
        launch();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        // Refusing finishes the activity before any screen is added.
        assertTrue(activity.isFinishing());
        assertNull(screen());
    }

    @Test
    public void backOnTheDialogClosesTheApp() {
        launch();
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        idle();
        assertTrue(activity.isFinishing());
        // Cancelling does not record acceptance in the "eula" preferences, so the dialog would
        // show again on the next launch.
        assertFalse(activity.getSharedPreferences("eula", 0).getBoolean("eula.accepted", false));
    }
}
