/*
 * Drives the voice-recording screen of a stored note through its real buttons, menus and dialogs
 * under Robolectric, then checks the database rows, the files in the recordings folder and the
 * thumbnail gallery. Each test first calls openRecordings, which needs a stored note and the
 * granted audio and storage permissions before start. Recording is simulated by clicking record,
 * creating an empty file under the name the recorder chose, then clicking stop. Playback length
 * comes either from the build fingerprint or from a ShadowMediaPlayer media info provider
 * installed before recording, and the assertions depend on which is set.
 */
package com.syrotia.android.mynotetaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.syrotia.android.mynotetaker.attachments.EditNoteFragment;
import com.syrotia.android.mynotetaker.attachments.VoiceEditorFragment;
import com.syrotia.android.mynotetaker.database.NoteDao;
import com.syrotia.android.mynotetaker.entities.Note;
import com.syrotia.android.mynotetaker.entities.NoteRecording;
import com.syrotia.android.mynotetaker.export.NoteManager;
import com.syrotia.android.voice.VoiceNoteRecorderView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public class VoiceEditorTest extends AppTestBase {

    /**
     * Set by openRecordings; rows() reads recordings by its id, so every helper below assumes
     * openRecordings ran first.
     */
    private Note note;

    private void openRecordings() {
        note = storeNote("Meeting", "minutes", "Work");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        start();
        activity.openNote(note.getId());
        idle();
        // The recordings action is only reachable once the note's editor is showing, hence the
        // idle after openNote.
        clickMenu(R.id.action_recordings);
        assertTrue(screen() instanceof VoiceEditorFragment);
    }

    private VoiceNoteRecorderView recorder() {
        LinearLayout pane = activity.findViewById(R.id.recordingDetailsPane);
        // The recorder view is taken to be the last child of the details pane, so anything added
        // after it would break every helper using recorder().
        return (VoiceNoteRecorderView) pane.getChildAt(pane.getChildCount() - 1);
    }

    private void click(int buttonId) {
        View button = recorder().findViewById(buttonId);
        // Asserting enabled first makes a click on a disabled button fail loudly instead of
        // silently doing nothing.
        assertTrue(button.isEnabled());
        button.performClick();
        idle();
    }

    /** Records through the buttons; the device's part, the audio file, is written by the test. */
    private void record() throws IOException {
        click(R.id.record_button);
        // The file is created after the record click, when getRecordingFileName has a name to
        // give, and before the stop click.
        new File(NoteManager.recordingsDir, recorder().getRecordingFileName()).createNewFile();
        click(R.id.stop);
    }

    private List<NoteRecording> rows() {
        return new NoteDao(activity).getRecordings(note.getId());
    }

    private LinearLayout thumbs() {
        return activity.findViewById(R.id.recordingGalleryLayout);
    }

    private String thumbText(int position, int textId) {
        return ((TextView) thumbs().getChildAt(position).findViewById(textId)).getText().toString();
    }

    private void waitUntilPlayable() throws InterruptedException {
        // Polls at most 300 times, each sleeping 50 ms of real time and advancing the main looper
        // by 100 ms, so about 15 s real and 30 s looper time at most. It stops early once play is
        // enabled and does not fail by itself; the assertions after it do.
        for (int i = 0; i < 300 && !recorder().findViewById(R.id.play).isEnabled(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    @Test
    public void recordsPlaysAndDeletesOnAnEmulator() throws Exception {
        // With this fingerprint and no media info provider, the stored length asserted is 10
        // seconds, shown as "10s".
        ShadowBuild.setFingerprint("generic_x86/sdk_phone_x86/generic_x86:15/AP3A/1:userdebug/test-keys");
        openRecordings();
        record();
        assertEquals(1, rows().size());
        assertEquals(10, rows().get(0).getRecordingLength());
        assertEquals("#1", thumbText(0, R.id.voiceCardId));
        assertEquals("10s", thumbText(0, R.id.voiceCardDuration));

        clickMenu(R.id.action_voice_add);
        record();
        assertEquals(2, rows().size());
        // The second recording added through action_voice_add gets order 2 and thumbnail "#2".
        assertEquals(2, rows().get(1).getOrder());
        assertEquals("#2", thumbText(1, R.id.voiceCardId));

        click(R.id.play);
        assertTrue(recorder().findViewById(R.id.stop).isEnabled());
        waitUntilPlayable();
        assertTrue(recorder().findViewById(R.id.play).isEnabled());
        assertFalse(recorder().findViewById(R.id.stop).isEnabled());

        String deleted = rows().get(1).getFilename();
        clickMenu(R.id.action_voice_delete);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, rows().size());
        assertFalse(new File(NoteManager.recordingsDir, deleted).exists());
        assertEquals(1, thumbs().getChildCount());
        // After the second recording is deleted, the details pane shows the remaining recording's
        // id, "1".
        assertEquals("1", ((TextView) activity.findViewById(R.id.recordingDetailsId)).getText().toString());

        back();
        assertTrue(screen() instanceof EditNoteFragment);
    }

    @Test
    public void recordsAndPlaysThroughTheDevicesPlayer() throws Exception {
        // Every opened source reports a 3000 ms duration, which is stored as 3 seconds and shown
        // as "3s".
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        openRecordings();
        record();
        assertEquals(3, rows().get(0).getRecordingLength());
        assertEquals("3s", thumbText(0, R.id.voiceCardDuration));

        List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        ((SeekBar) recorder().findViewById(R.id.seekbar)).setProgress(20);
        assertEquals("Time: 2 / 3 seconds", ((TextView) recorder().findViewById(R.id.recordingTimeIndicator)).getText().toString());
        click(R.id.play);
        int position = players.get(0).getCurrentPosition();
        // With the seek bar set to 2 of 3 seconds, playback must start between 2000 and 2500 ms.
        assertTrue("played from " + position, position >= 2000 && position < 2500);
        click(R.id.stop);
        assertFalse(players.get(0).isPlaying());

        click(R.id.play);
        // Clicking play again leaves the first player in END and play disabled while playback
        // runs; idling 4 s, past the 3 s duration, enables play again.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
        assertFalse(recorder().findViewById(R.id.play).isEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertTrue(recorder().findViewById(R.id.play).isEnabled());
        // Played to its end, it plays again from the start.
        click(R.id.play);
        // The newest player is read because a later play uses a player created after the first
        // one.
        position = players.get(players.size() - 1).getCurrentPosition();
        assertTrue("played from " + position, position < 500);
    }

    @Test
    public void aRecordingThePlayerCannotOpenLeavesPlayAvailable() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        openRecordings();
        record();
        // The data source is the recordings folder joined with the playback file name, so setting
        // it on a player throws this IOException.
        ShadowMediaPlayer.addException(DataSource.toDataSource(NoteManager.recordingsDir + "/" + recorder().getPlaybackFileName()),
                new IOException("unreadable"));
        // As on a device, a player that was given no file refuses to prepare.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
        click(R.id.play);
        // A failed open must leave play enabled and stop disabled, so the user can try again.
        assertTrue(recorder().findViewById(R.id.play).isEnabled());
        assertFalse(recorder().findViewById(R.id.stop).isEnabled());
    }

    @Test
    public void theThumbnailAfterADeletedOneIsRenumbered() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        openRecordings();
        record();
        clickMenu(R.id.action_voice_add);
        record();
        // Selects the first thumbnail; the 200 ms idle lets the selection settle before delete
        // acts on it.
        thumbs().getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        clickMenu(R.id.action_voice_delete);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // With the first recording gone, the remaining thumbnail now reads "#1" instead of "#2".
        assertEquals("#1", thumbText(0, R.id.voiceCardId));
        thumbs().getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));

        clickMenu(R.id.action_voice_delete);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // Deleting the last recording leaves no rows and an empty gallery.
        assertTrue(rows().isEmpty());
        assertEquals(0, thumbs().getChildCount());
    }
}
