/*
 * Shows the stored notes as a grid and routes user actions to the host activity and to a
 * NoteManager. The host must implement NoteListActions; onCreate casts it and takes its
 * TextToSpeech, and the search text and category filter are read from it on every reload. The list
 * is rebuilt with a new adapter on each onStart and after each sort change or delete. Long-press
 * menu choices load the note by id and delete, speak, describe or share it. Back presses arrive as
 * a local broadcast that is listened for only between onResume and onPause.
 */
package com.syrotia.android.mynotetaker.ui;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView.AdapterContextMenuInfo;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.syrotia.android.mynotetaker.R;
import com.syrotia.android.mynotetaker.entities.GridAutofitLayoutManager;
import com.syrotia.android.mynotetaker.entities.Note;
import com.syrotia.android.mynotetaker.export.NoteManager;

import java.util.List;

public class NoteListFragment extends Fragment {

	/**
	 * The host activity, set in onCreate; navigation, queries and the TextToSpeech all come
	 * through it, so it must be set before any of them is used.
	 */
	private NoteListActions listener;
	private TextToSpeech tts;
	private NoteManager noteStore;
	private Context context;
	/**
	 * Holds "Oldest" or "Newest"; reloadNotes checks only for "Newest", so any other value sorts
	 * oldest first.
	 */
	private String sortOrder;
	
	// Set when the context menu is shown, so only one selection is handled
	private boolean awaitingContextAction;
	
	private RecyclerView notesList;
    
	// Fragment initialized
	
    public NoteListFragment() {
        super();
        Log.v("Note List Fragment", "Note list fragment constructor");
        
        // Without this, onCreateOptionsMenu would not be called for this fragment.
        setHasOptionsMenu(true);
    }

    // Handle back button being pressed
    private void handleBackPressed(){
        listener.navigateBack();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.v("Note List Fragment", "Resuming fragment");
        // Registered here and removed in onPause, so only a resumed fragment reacts to the
        // broadcast; the action string must match exactly what the activity sends.
        LocalBroadcastManager.getInstance(context)
                .registerReceiver(backPressReceiver,
                        new IntentFilter("myNoteTaker-onBackPressed"));
    }

    @Override
    public void onPause() {
        Log.v("Note List Fragment", "Pausing fragment");
        LocalBroadcastManager.getInstance(context)
                .unregisterReceiver(backPressReceiver);
        super.onPause();
    }

    // Receives back button presses forwarded by the activity
    private transient BroadcastReceiver backPressReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.v("Note List Fragment", "Notified back button was pressed");
            handleBackPressed();
        }
    };

    // On a note has been selected
    NoteAdapter.OnNoteClickListener noteClickListener = new NoteAdapter.OnNoteClickListener() {

        @Override
        public void onItemClick(View v, int position, long itemId) {
            Log.d("Note List Fragment", "Selecting note: " + itemId);
            // itemId is the note's database id, taken from the row that was tapped.
            listener.openNote(itemId);
        }
    };
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
    
        Log.v("Note List Fragment", "Creating views");
        
        View fragView = inflater.inflate(R.layout.list_notes, container, false);
        
        notesList = fragView.findViewById(R.id.notes_list);
        
        FloatingActionButton fab = fragView.findViewById(R.id.fab_create);
        if (fab != null) {
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Passes -1 instead of an existing note id to request a new note.
                    listener.openNote(-1);
                }
            });
        }
        
        // Show context menu on long press
        Log.v("Note List Fragment", "Registering context menus");
        // Rows make themselves long-clickable in NoteViewHolder, and this registration turns a
        // long press into onCreateContextMenu below.
        registerForContextMenu(notesList);
        
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

        int columns = 0;
        // Separate column preferences are kept for landscape and portrait, picked by the current
        // orientation.
        String columnsPreference = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ?  
                "GridLayoutLandscapeCols": "GridLayoutPortraitCols";
        
        try {
            // The preference is stored as a string. A missing, non-numeric or zero value leaves
            // columns at 0, so GridAutofitLayoutManager fits columns of 80dp into the width
            // instead. For example, a 1080px-wide list at density 3 has 240px columns and gets 4
            // of them, while "3" fixes the grid at exactly 3 columns.
            columns = Integer.parseInt(preferences.getString(columnsPreference,  "0"));
        } catch(NumberFormatException e) {
            // Do nothing;
        }
        
        GridAutofitLayoutManager layoutManager = new GridAutofitLayoutManager(getActivity(), columns, 0);
        notesList.setLayoutManager(layoutManager);
        
        return fragView;
    }
    
    protected String getSearchText(){
        return listener.getSearchQuery();
    }
    
    protected String getCategoryFilter(){
        return listener.getCategoryQuery();
    }
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.v("Note List Fragment", "Fragment being created");
        
        // Kept as the context for preferences, dialogs, the adapter and the broadcast manager.
        context = getActivity();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        
        // Used until the user picks a sort option; the options menu changes only this field, not
        // the stored preference.
        sortOrder = preferences.getString("SortOrderPreferences", "Oldest");

        try {
            // The host activity is the listener.
            listener = (NoteListActions) context;
        } catch (ClassCastException e) {
            // Rethrown with a message naming the activity that does not implement NoteListActions.
            throw new ClassCastException(context.toString()
                    + " must implement NoteListActions");
        }
        
        // Fetched once here and reused by every Listen choice in the context menu.
        tts = listener.getTts();
        noteStore = new NoteManager(context);       
    }
    
    /* Handle creation of action bar */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	    Log.v("Note List Fragment", "Creating option items");
	    
	    inflater.inflate(R.menu.list_notes_actions, menu);
	    
        // Only offer clearing the filter when a category filter is applied
	    boolean showClearCategoryQuery = ((getCategoryFilter() != null && !getCategoryFilter().isEmpty()));
        
	    MenuItem clearCategoryItem = menu.findItem(R.id.action_clear_search);
	    // The list_notes_actions menu must contain action_clear_search, or findItem returns null
	    // here.
	    clearCategoryItem.setVisible(showClearCategoryQuery);
	    
        super.onCreateOptionsMenu(menu, inflater);
	}
	
	/* Handle clicking of option menu items */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    Log.v("Note List Fragment", "Option was selected : " + item.getItemId());
	    
	    switch (item.getItemId()){
	        // Each sort choice stores the order and rebuilds the adapter so the new order shows at
	        // once.
	        case R.id.action_sortby_asc: sortOrder = "Oldest";
	            reloadNotes();
	            return true;
	        case R.id.action_sortby_des: sortOrder = "Newest";
	            reloadNotes();
	            return true;
	    }
	    
	    return super.onOptionsItemSelected(item);
	}
	
	public void reloadNotes(){
	    Log.v("Note List Fragment", "Requesting data for ("+ getSearchText() + ", " + getCategoryFilter() + ")");
		// Passes the category, the search text and a newest-first flag.
		List<Note> notes = noteStore.queryNotes(getCategoryFilter(), getSearchText(), "Newest".equals(sortOrder));
		Log.v("Note List Fragment", "Found " + notes.size() + " matching notes.");
		// A new adapter on each reload, with preview length 14, so a title longer than 14 trimmed
		// characters is shown as 12 characters plus "...".
		NoteAdapter adapter = new NoteAdapter(context, notes, 14);
		
		adapter.setClickListener(noteClickListener);
		
		notesList.setAdapter(adapter);
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
	    Log.v("Note List Fragment", "Adding context menu items");
	    // Arms the guard checked in onContextItemSelected, so only the selection that follows this
	    // menu is acted on.
	    awaitingContextAction=true;
		super.onCreateContextMenu(menu, v, menuInfo);
		
	    // Ids 2 to 5 are the cases handled in onContextItemSelected; changing one here needs the
	    // matching change there.
	    menu.add(Menu.NONE, 2, Menu.NONE, R.string.menu_delete);
	    menu.add(Menu.NONE, 3, Menu.NONE, R.string.listen_to_note);
	    menu.add(Menu.NONE, 4, Menu.NONE, R.string.details);
	    menu.add(Menu.NONE, 5, Menu.NONE, R.string.share_note);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
        Log.v("Note List Fragment", "Context item was selected : " + item.getItemId());
	    
	    // A selection without a freshly shown menu is passed over by returning false; the flag is
	    // then cleared, so a repeat call does nothing.
	    if (!awaitingContextAction){
	        return false;
	    }
	    awaitingContextAction=false;
	    
		AdapterContextMenuInfo info;
		
		switch(item.getItemId()){
		case 2: Log.v("Note List Fragment", "Delete requested from context");
			// Nothing is deleted until the user confirms; Cancel just closes the dialog.
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setMessage("Are you sure you wish to delete this note?")
				   .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
				       public void onClick(DialogInterface dialog, int id) {
				    	   // Delete note
				           AdapterContextMenuInfo info = (AdapterContextMenuInfo) item.getMenuInfo();
				           // Deletes by the id from the menu info, then rebuilds the list so the
				           // row disappears.
				           noteStore.deleteNote(info.id);
				    	   reloadNotes(); // Refresh the note list
				       }
				   })
				   .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				       public void onClick(DialogInterface dialog, int id) {
				           // Do nothing
				       }
				   });
			builder.show();
			break;
		case 3:
			Log.v("Note List Fragment", "Listen requested from context");
            // Speak Notes
			info = (AdapterContextMenuInfo) item.getMenuInfo();
            // Reloads the full note by id before speaking it with the host's TextToSpeech.
            Note note = noteStore.loadNote(info.id);
            noteStore.speakNote(note, tts);
			return false;
		case 4: Log.v("Note List Fragment", "Details requested from context");
			info = (AdapterContextMenuInfo) item.getMenuInfo();
            note = noteStore.loadNote(info.id);
            // The details text is shown in a dialog whose only button closes it.
            String details = noteStore.noteDetails(note);
			
			builder = new AlertDialog.Builder(context);
			builder.setMessage(details)
				   .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				       public void onClick(DialogInterface dialog, int id) {
				           // Do nothing
				       }
				   });
			builder.show();
			break;
		case 5:
		    Log.v("Note List Fragment", "Share requested from context");
            info = (AdapterContextMenuInfo) item.getMenuInfo();
			note = noteStore.loadNote(info.id);
			// Sharing needs the activity, which is passed rather than the stored context field.
			noteStore.shareNote(note, getActivity());
			return false;
		default:
			// Ids other than 2 to 5 go to the default handling.
			return super.onContextItemSelected(item);
		}
		
		return false;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
        // Reloading on every start refreshes the list with the host's current search and category
        // after returning from another screen.
        reloadNotes();
	}

	/* Just for the activity, nothing for the note manager */
    public interface NoteListActions {
        /* Alert activity Note has been selected */
        public void openNote(long noteId);
        
        /**
         * Read once in onCreate and used to speak notes from the context menu.
         */
        TextToSpeech getTts();

        /**
         * Asked for on every reload, so the host's current search text always applies.
         */
        String getSearchQuery();
        
        /**
         * Asked for on every reload and whenever the options menu is built; null or empty means no
         * category filter.
         */
        String getCategoryQuery();
        

        /**
         * Called when the back-press broadcast arrives while the fragment is resumed.
         */
        void navigateBack();
    }
	
}
