/*
 * Lets the user browse, play, record, replace and delete the voice recordings of one note.
 * onCreate reads the recordings, note id and selected index, and takes the host activity as
 * listener. onCreateView puts the recorder view in the details pane, and onActivityCreated fills
 * the thumbnail strip and shows the selection. selectedIndex is shared by all handlers: a value of
 * zero or more is both a list position and a card tag, and -1 means a new recording not yet saved.
 * While the fragment is resumed, a local back-pressed broadcast ends editing.
 */
package com.syrotia.android.mynotetaker.attachments;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.syrotia.android.mynotetaker.R;
import com.syrotia.android.mynotetaker.entities.NoteRecording;
import com.syrotia.android.mynotetaker.entities.NoteState;
import com.syrotia.android.mynotetaker.export.NoteManager;
import com.syrotia.android.voice.VoiceNoteRecorderView;

import java.util.Date;
import java.util.List;

public class VoiceEditorFragment extends Fragment implements VoiceNoteRecorderView.RecordingListener {

    private static final String TAG = "Note Voice Editor Frag";
    /**
     * Read from the arguments. New recordings are appended here, but deleting one only removes its
     * card and notifies the listener.
     */
    private List<NoteRecording> recordings;
    private LinearLayout detailsPane;
    private HorizontalScrollView horizontalScroll;
    private LinearLayout gallery;
    private ScrollView verticalScroll;
    private TextView idLabel;
    private TextView dateLabel;
    private VoiceEditListener listener;
    /**
     * Index of the shown recording, or -1 while a new one is being prepared.
     */
    private int selectedIndex;
    private long noteId;
    /**
     * True after a recording or playback start callback, until the next playback stop or save.
     */
    private boolean recording;
    private LayoutHelper thumbHelper;
    private VoiceNoteRecorderView recorder;
    /**
     * Target name for the next recording: the current milliseconds plus ".3gp", regenerated each
     * time a recording is shown.
     */
    private String fileName;

    /**
     * Registered only between onResume and onPause, so back presses are handled only while the
     * fragment is in front.
     */
    private transient BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            notifyBackPressed();
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "Resuming fragment");

        // Get a handle on the local broadcast manager
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getActivity());

        // Register the receiver(s)
        localBroadcastManager.registerReceiver(receiver,
                new IntentFilter("myNoteTaker-onBackPressed"));
    }

    @Override
    public void onPause() {
        Log.d(TAG, "Pausing fragment");

        // Stops any playback or recording so neither continues while the fragment is paused.
        if (null != recorder) {
            recorder.stopPlayback();
            recorder.stopRecording();
        }

        // Get a handle on the local broadcast manager
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getActivity());

        // Deregister the receiver(s)
        localBroadcastManager.unregisterReceiver(receiver);

        Log.d(TAG, "Pausing fragment");
        super.onPause();
    }

    @Override
    public void onDestroy() {

        // Depends on onCreateView having created recorder.
        recorder.unregisterStorageReceiver();

        Log.d(TAG, "Destroying fragment");
        super.onDestroy();
    }

    /**
     * Creates the views for the fragment.
     *
     * @param inflater The LayoutInflater used to inflate the fragment's layouts
     * @param container The root view group for the fragment's views
     * @param savedInstanceState previously saved state
     *
     * @return the main view for the fragment
     */
    @Override
    public View onCreateView(LayoutInflater inflater, 
                             ViewGroup container, Bundle savedInstanceState) {

        Log.v(TAG, "Creating views for fragment");
        View v = inflater.inflate(R.layout.voice_view, container, false);

        detailsPane = v.findViewById(R.id.recordingDetailsPane);
        gallery = v.findViewById(R.id.recordingGalleryLayout);

        String recordingFileName = null;

        // The recorder starts with the first recording as its playback file, or none when the list
        // is empty.
        if (!recordings.isEmpty()) {
            recordingFileName = recordings.get(0).getFilename();
        }

        idLabel = v.findViewById(R.id.recordingDetailsId);
        dateLabel = v.findViewById(R.id.recordingDetailsDate);

        recorder = new VoiceNoteRecorderView(getActivity(), NoteManager.recordingsDir, fileName, recordingFileName);
        recorder.setLayoutParams(new ViewGroup.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // Routes the recorder's start, stop and save events to the callbacks in this fragment.
        recorder.setOnMediaRecorderListener(this);

        detailsPane.addView(recorder);


        horizontalScroll = v.findViewById(R.id.horizontalScroll);
        verticalScroll = v.findViewById(R.id.verticalScroll);

        // Enables onCreateOptionsMenu so the delete and add actions appear.
        setHasOptionsMenu(true);

        return v;
    }

    @Override
    public void onCancel() {
    }

    /**
     * Receives the length of the finished recording. If a recording is selected, that entry takes
     * the new file name, length and date, and its card's duration is updated. With -1, a new entry
     * is appended, selected and given a card. Either way the activity receives the entry and the
     * date label shows the current time.
     */
    @Override
    public void onRecordingSaved(int length) {

        Log.d(TAG, "Recording has stopped with a length of " + length);

        recording = false;
        Date now = new Date();

        Log.d("Date", "Current Date is : " + now);

        NoteRecording recording;
        if (selectedIndex >= 0) {
            Log.d(TAG, "Replacing a recording");
            recording = recordings.get(selectedIndex);
            recording.setFilename(fileName);
            recording.setRecordingLength(length);
            recording.setLastModDate(now);
            updateDuration(selectedIndex, length);
        } else {
            recording = new NoteRecording();
            recording.setCreationDate(now);
            recording.setLastModDate(now);
            recording.setNoteId(noteId);

            recording.setRecordingLength(length);
            recording.setState(NoteState.NEW);
            recording.setFilename(fileName);

            Log.d(TAG, "Adding a new recording to the end");

            // Orders continue from the last entry: if its order is 3 the new one gets 4, and an
            // empty list starts at 1.
            int newNumber = 1;
            if (!recordings.isEmpty()) {
                newNumber += recordings.get(recordings.size() - 1).getOrder();
            }

            recording.setOrder(newNumber);
            // The new index equals the old size, so the entry lands at the end and its card's tag
            // matches its list position.
            selectedIndex = recordings.size();
            recordings.add(selectedIndex, recording);

            // showRecording highlights the new card and gives fileName a fresh value for any
            // further recording.
            addThumbnail(recording, selectedIndex);
            showRecording(selectedIndex);
        }

        listener.onRecordingSaved(recording);

        dateLabel.setText(NoteManager.displayFormat.format(now));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Bundle args = getArguments();

        try {
            // The host activity must implement VoiceEditListener; otherwise a ClassCastException
            // naming the activity is thrown.
            listener = (VoiceEditListener) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(getActivity().toString()
                    + " must implement VoiceEditListener");
        }

        // args is used without a null check, so the "recordings", "NoteId" and "Index" arguments
        // are required.
        recordings = args.getParcelableArrayList("recordings");
        noteId = args.getLong("NoteId");

        // An Index of -1 opens the editor ready for a new recording.
        selectedIndex = args.getInt("Index");

        thumbHelper = LayoutHelper.getInstance(getActivity());

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // inflate the Edit voice action menu
        inflater.inflate(R.menu.edit_voice_actions, menu);

        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * A callback executed when an key is selected from the action bar menu.
     *
     * @param item The menu item that was selected
     *
     * @return false to allow normal menu processing to proceed, true to consume it here
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Update the local activity and activity fragment based on the menu selection
        switch (item.getItemId()) {

            case R.id.action_voice_delete:
                confirmDelete();
                break;

            // Switches to the new-recording state: no playback file, with recording going to a
            // freshly generated name.
            case R.id.action_voice_add:
                generateFileName();
                showRecording(-1);
                break;

            default:
                Log.w("My Note Taker", "in onOptionsItemSelected, no match for item in VoiceEditorFragment: " + item);
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Log.v(TAG, "Starting fragment");
        // Filled before the selection is shown, so highlightThumb can find the selected card.
        populateGallery();

        // Show the selected recording initially
        showRecording(selectedIndex);
    }

    /**
     * Called from the back-pressed broadcast. listener is assigned in onCreate, so the null check
     * only matters before that.
     */
    public void notifyBackPressed() {
        // Notify the listener that back was pressed
        if (listener != null) {
            listener.onVoiceEditDone();
        }
    }

    // Define the listener for the Note
    public interface VoiceEditListener {
        void onVoiceEditDone();
        void onRecordingSaved(NoteRecording recording);
        void onRecordingDeleted(NoteRecording recording);
    }

    /**
     * Each card's tag is its list index. Tapping a different card fades the details pane out over
     * 50 ms, switches to that recording, then fades back in. Below Jelly Bean the tap does
     * nothing.
     */
    private View.OnClickListener thumbClickListener = new View.OnClickListener () {

        @Override
        public void onClick(View v) {

            final int position = (Integer) v.getTag();

            // Currently selected recording, do nothing
            if (selectedIndex == position) {
                return;
            }

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                detailsPane.animate().setDuration(50).alpha(0.0f).withEndAction(new Runnable() {
                    @Override
                    public void run() {

                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                            showRecording(position);

                            detailsPane.animate().setDuration(50).alpha(1.0f);
                        }
                    }
                });
            }
        }
    };

    private View.OnClickListener newRecordingListener = new View.OnClickListener () {

        @Override
        public void onClick(View v) {

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                detailsPane.animate().setDuration(50).alpha(0.0f).withEndAction(new Runnable() {
                    @Override
                    public void run() {

                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                            showRecording(-1);
                            detailsPane.animate().setDuration(50).alpha(1.0f);
                        }
                    }
                });
            }
        }
    };

    /**
     * Positive button of the delete confirmation dialog.
     */
    private DialogInterface.OnClickListener confirmDeleteListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            deleteRecording();
        }
    };

    // Handle the user pressing cancel
    private DialogInterface.OnClickListener cancelDeleteListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // User cancelled the dialog
        }
    };

    private View.OnClickListener deleteClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            confirmDelete();
        }
    };

    /**
     * Only offered when a saved recording is selected. With -1 (a new, unsaved recording) no
     * dialog appears.
     */
    private void confirmDelete() {
        if (selectedIndex >= 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage("Are you sure you wish to remove this recording?")
                    .setPositiveButton("Yes", confirmDeleteListener)
                    .setNegativeButton("Cancel", cancelDeleteListener);

            // Create and show the AlertDialog
            builder.show();
        }
    }

    /**
     * Cards are 64dp wide, fill the strip's height and have 8dp on each side. The tag holds the
     * list index, which the click handler and the tag lookups below rely on.
     */
    private void addThumbnail(NoteRecording recording, int index) {

        CardView thumb = thumbHelper.createVoiceThumb(gallery, recording, index);
        thumb.setTag(index);
        thumb.setOnClickListener(thumbClickListener);

        LinearLayout.LayoutParams p =
                new LinearLayout.LayoutParams(
                        thumbHelper.dpToPx(64.0f),
                        LinearLayout.LayoutParams.MATCH_PARENT);

        p.setMargins(thumbHelper.dpToPx(8.0f), 0, thumbHelper.dpToPx(8.0f), 0);

        gallery.addView(thumb, p);

        // Null-checked because findViewById returns null when the layout has no such view. Each
        // add scrolls both views back to the start.
        if (horizontalScroll != null) {
            horizontalScroll.fullScroll(HorizontalScrollView.FOCUS_LEFT);
        }

        if (verticalScroll != null) {
            verticalScroll.fullScroll(View.FOCUS_UP);
        }
    }

    /**
     * Removes at most one child: the first CardView whose tag equals index. The thumbs after it
     * move down one place, so their tags and numbers are lowered by one.
     */
    private void removeThumbnail(int index) {

        for (int i = 0; i < gallery.getChildCount(); i++) {
            View thumb = gallery.getChildAt(i);

            // Cards are matched by tag rather than child position.
            if (thumb instanceof CardView && Integer.valueOf(index).equals(thumb.getTag())) {
                gallery.removeViewAt(i);
                for (int j = i; j < gallery.getChildCount(); j++) {
                    View next = gallery.getChildAt(j);
                    int number = (Integer) next.getTag();
                    next.setTag(number - 1);
                    ((TextView) next.findViewById(R.id.voiceCardId)).setText(getString(R.string.id_with_sign, number));
                }

                // After a removal, the strip scrolls to its left end and the vertical view to its
                // bottom.
                if (horizontalScroll != null) {
                    horizontalScroll.fullScroll(HorizontalScrollView.FOCUS_LEFT);
                }

                if (verticalScroll != null) {
                    verticalScroll.fullScroll(View.FOCUS_DOWN);
                }

                break;
            }
        }
    }

    /**
     * Finds the card by its tag and sets its label to the length in seconds, such as "12s".
     */
    private void updateDuration(int index, int length) {

        Log.d(TAG, "Updating the recording icon");

        for (int i = 0; i < gallery.getChildCount(); i++) {
            View thumb = gallery.getChildAt(i);

            if (Integer.valueOf(index).equals(thumb.getTag())) {
                TextView duration = thumb.findViewById(R.id.voiceCardDuration);
                duration.setText(length + "s");

                break;
            }
        }
    }

    /**
     * Remove all thumbs from the scrollable list and then add them back one at a time
     */
    private void populateGallery() {

        // Clearing first keeps tags equal to list indices, 0 to size - 1, because each card is
        // tagged with its loop position.
        gallery.removeAllViews();

        Log.v(TAG, "Populating the image strip");
        int i = 0;
        for (NoteRecording recording : recordings) {
            addThumbnail(recording, i);
            i++;
        }
    }

    /**
     * Reports the selected entry to the listener and removes its card; the recordings list itself
     * is not changed here.
     */
    private void deleteRecording() {

        Log.d(TAG, "Marking the recording to be deleted");
        NoteRecording recording = recordings.get(selectedIndex);

        listener.onRecordingDeleted(recording);
        removeThumbnail(selectedIndex);

        // Step selection back if the last recording was deleted off the end
        if (selectedIndex == recordings.size()) {
            selectedIndex--;
        }

        // The check above compares with the list's current size, so it only fires when no entry
        // remains at selectedIndex. If the index drops to -1, the pane switches to the
        // new-recording state.
        showRecording(selectedIndex);
    }

    /**
     * Uses the current time in milliseconds, so calls made in different milliseconds get different
     * names.
     */
    private void generateFileName() {
        fileName = System.currentTimeMillis() + ".3gp";
    }

    @Override
    public void onRecordingStarted() {
        recording = true;
    }

    @Override
    public void onPlaybackStopped() {
        recording = false;
    }

    @Override
    public void onPlaybackStarted() {
        recording = true;
    }

    /**
     * Treats the indices as child positions. getChildAt returns null for -1 or any position past
     * the end, so moving to or from a new recording recolours only one card. The old card gets the
     * dark background and the new one the accent colour.
     */
    private void highlightThumb(int oldIndex, int newIndex) {

        Log.d(TAG, "Swapping " + oldIndex + " for " + newIndex);
        CardView oldThumb = (CardView) gallery.getChildAt(oldIndex);
        CardView newThumb = (CardView) gallery.getChildAt(newIndex);

        if (oldThumb != null) {
            int backgroundColour = thumbHelper.getColor(R.color.darkBackground);
            Log.d(TAG, "Old is :" + backgroundColour);
            oldThumb.setCardBackgroundColor(backgroundColour);
        }

        if (newThumb != null) {
            int highlightColour = thumbHelper.getColor(R.color.accentColor);
            Log.d(TAG, "New is :" + highlightColour);
            newThumb.setCardBackgroundColor(highlightColour);
        }
    }

    /**
     * Shows the recording associated with the specified index.
     *
     * This function does not actually show the recording, it just updates the text fields
     * and sets up the underlying Voice recording widget.
     *
     * @param index the index of the recording to show
     */
    private void showRecording(int index) {

        Log.d(TAG, "Showing recording " + index);
        // A fresh name on every switch means a new or replacement recording goes to a new file
        // rather than the one being played.
        generateFileName();

        // This must run before selectedIndex is overwritten, because the old value tells which
        // card to unhighlight.
        highlightThumb(selectedIndex, index);
        selectedIndex = index;

        if (index >= 0) {
            NoteRecording recording = recordings.get(index);

            recorder.setPlaybackFileName(recording.getFilename());
            Log.d(TAG, "Recording file name is : " + recording.getFilename());
            dateLabel.setText(NoteManager.displayFormat.format(recording.getLastModDate()));
            // Shown numbers start at 1, matching the card labels.
            idLabel.setText(index + 1 + "");
        } else {
            Log.d(TAG, "Showing a new recording");
            // With -1 the pane shows placeholders and has no playback file.
            recorder.setPlaybackFileName(null);
            dateLabel.setText("n/a");
            idLabel.setText(" NEW");
        }

        // Set after the branch, so both cases record to the name just generated.
        // updateButtonStates then refreshes the recorder's controls.
        recorder.setRecordingFileName(fileName);
        recorder.updateButtonStates();
    }
}
