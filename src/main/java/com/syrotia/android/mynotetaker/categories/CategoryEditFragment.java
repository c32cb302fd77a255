package com.syrotia.android.mynotetaker.categories;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.syrotia.android.mynotetaker.R;
import com.syrotia.android.mynotetaker.entities.NoteRevision;
import com.syrotia.android.mynotetaker.export.CategoryHelper;

/**
 * Provides the fragment for editing a category.
 */
public class CategoryEditFragment extends Fragment
{
    /**
     * Used only to load an existing category by id; saves and deletes go through the listener.
     */
    private CategoryHelper repository; // data access layer

    private CategoryEditListener listener;

    /**
     * The category being edited.
     */
    private NoteRevision category = null;

    private EditText nameInput = null;
    private String originalName;
    /**
     * A flag to capture any changes made to the content.
     */
    private boolean dirty = false;

    private Toast toast;

    /**
     * Actions that can be performed by this layout.
     */
    public interface CategoryEditListener {
        void onSave(NoteRevision category);
        void onDelete(NoteRevision category);
        void onCancel();
    }


    /**
     * Transient receiver to handle back button press (ie: return to category list)
     */
    private transient BroadcastReceiver receiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            handleBackPressed();
        }
    };

    /**
     * Persists the category, notifying the activity of the successful save.
     */
    private void saveCategory() {
        // A blank or whitespace-only name is not saved; the edit is cancelled after the toast.
        if (this.category != null && this.category.getText() != null && !this.category.getText().trim().isEmpty())
            this.listener.onSave(category);
        else {
            showToast("We're sorry.  The category can not be saved without a name");
            this.listener.onCancel();
        }
    }

    /**
     * Cancels the edit operation, returning back to the category list.
     */
    private void cancelEdit() {
        this.listener.onCancel();
    }


    /**
     * Deletes the category, notifying the user of the successful delete.
     */
    private void deleteCategory() {
        this.listener.onDelete(category);
    }


    private void showToast(String message) {
        // One toast is reused so repeated messages replace each other instead of queuing up.
        if (toast==null)
            toast = Toast.makeText(this.getContext(), message, Toast.LENGTH_SHORT);
        else
            toast.setText(message);
        toast.show();
    }


    /**
     * Confirms the user wishes to delete the category.
     */
    private void confirmDelete() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this.getActivity());
        dialog.setMessage("Are you sure you wish to delete this category?").
                setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        deleteCategory();
                    }
                }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // nothing, just go away.
            }
        });
        dialog.show();
    }

    /**
     * Registers the back button handler when started
     */
    @Override
    public void onResume() {
        super.onResume();

        //  Override back button with intent.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(this.receiver, new IntentFilter("myNoteTaker-onBackPressed"));
    }

    /**
     * Unregisters the back button handler when stopped.
     */
    @Override
    public void onPause()
    {
        //  Unregister the back button handler
        LocalBroadcastManager.getInstance(this.getActivity()).unregisterReceiver(this.receiver);
        super.onPause();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.cat_edit, container, false);
        this.nameInput = view.findViewById(R.id.cat_name);
        this.nameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // nothing
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // This runs on every keystroke and also when onActivityCreated() sets the initial text, so
                // originalName must be set before setText there.
                category.setText(nameInput.getText().toString());
                dirty = !originalName.equals(category.getText());
            }

            @Override
            public void afterTextChanged(Editable s) {
                // nothing
            }
        });

        return view;
    }

    /**
     * Handles the back button - saves a changed name, otherwise cancels the edit.
     */
    public void handleBackPressed()
    {
        // Compares with originalName, so typing and then restoring the original name cancels
        // instead of saving.
        if (this.originalName.equals(this.category.getText()))
            this.cancelEdit();
        else
            saveCategory();
    }

    /**
     * Binds the listener and the repository and enables the options menu.
     * @param savedInstanceState A saved instance of this bundle.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host activity must implement CategoryEditListener, or this cast throws
        // ClassCastException.
        this.listener = (CategoryEditListener) this.getActivity();
        this.repository = new CategoryHelper(this.getActivity());
        this.setHasOptionsMenu(true);
    }

    /**
     * Adds the delete action to the options menu for stored categories.
     * @param menu The parent menu.
     * @param inflater The inflater..
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Delete is offered only for stored categories; a new category has id 0.
        if (category.getId() > 0) {
            inflater.inflate(R.menu.cat_edit_actions, menu);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Handle option selection for this menu.
     * @param item The option selected.
     * @return true if this option is handled (ends processing)
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        switch (id)
        {
            case R.id.action_delete_cat:
                this.confirmDelete();
                return true;
            default:
                return super.onOptionsItemSelected(item);

        }
    }

    /***
     * Loads the category from either the bundle or the repository.
     * @param savedInstanceState Rehydrate from this bundle if it exists.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // Restores from "note_category", but onSaveInstanceState() saves under "note", so this branch does not match
        // what onSaveInstanceState() writes and the category is reloaded instead.
        if (savedInstanceState!=null && savedInstanceState.containsKey("note_category")) {
            this.category = (NoteRevision) savedInstanceState.get("note_category");
        } else {

            // Check for a record id.  If the id="0" then the user selected "+"
            long id = this.getArguments().getLong("_id");
            // An id of 0 or below means a new category. Its name starts as "Unknown", which is
            // shown only as a hint, so Back without typing cancels it.
            if (id > 0) {
                this.category = this.repository.getCategory(id);
                this.originalName = this.category.getText();
                this.nameInput.setText(this.originalName);
                if (this.category.getText()!=null)
                    nameInput.setSelection(Math.min(this.category.getText().length(), this.nameInput.length()));
            } else {
                this.category = new NoteRevision();
                this.category.setText("Unknown");
                this.nameInput.setHint(category.getText());
                // The hint is the original name, so any typed text counts as a change on back press.
                this.originalName = category.getText();
            }
        }
    }


    /**
     * Saves the category to the bundle for rehydration.
     *
     * @param bundle The bundle that contains the category.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        // The category must be Serializable, since it is put into the bundle with putSerializable.
        bundle.putSerializable("note", category);

        super.onSaveInstanceState(bundle);
    }
}
