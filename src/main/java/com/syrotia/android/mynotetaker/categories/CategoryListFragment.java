package com.syrotia.android.mynotetaker.categories;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.syrotia.android.mynotetaker.R;
import com.syrotia.android.mynotetaker.entities.GridAutofitLayoutManager;
import com.syrotia.android.mynotetaker.entities.NoteRevision;
import com.syrotia.android.mynotetaker.export.CategoryHelper;

import java.util.List;

/**
 * Listing of categories in a RecyclerView
 */

public class CategoryListFragment extends Fragment
{
    /**
     * Host activity callbacks, set in onCreate() by casting the activity.
     */
    private CategoryListListener listener;
    private CategoryHelper repository; // data access layer
    private RecyclerView recyclerView;

    /**
     * Row taps pass the record id, not the position, on to the activity.
     */
    CategoryAdapter.CategoryItemClickListener itemClickListener = new CategoryAdapter.CategoryItemClickListener() {
        @Override
        public void onItemClick(View view, int position, long id) {
            Log.d("Category List Fragment", "Selecting category: " + id );
            selectCategory(id);
        }

    };

    /**
     * Interface to access the category list.
     */
    public interface CategoryListListener {
        void onCategorySelected(long categoryId);  // edit category
        void onLeaveCategories();
    }

    /**
     * Transient receiver to handle the back button press.
     */
    private transient BroadcastReceiver receiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            handleBackPressed();
        }
    };

    /**
     * Selects the category record from the repository.
     * @param categoryId The id to select.
     */
    private void selectCategory(long categoryId) {
        // Pass to Edit Category screen
        this.listener.onCategorySelected(categoryId);
    }

    /**
     * Handles the back button by notifying the listener.
     */
    private void handleBackPressed()
    {
        this.listener.onLeaveCategories();
    }

    /**
     * Registers the back button handler when started
     */
    @Override
    public void onResume() {
        super.onResume();

        // Register to receive Intents with actions named "myNoteTaker-onBackPressed".
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(this.receiver,
                new IntentFilter("myNoteTaker-onBackPressed"));
    }

    /**
     * Unregisters the back button handler when stopped.
     */
    @Override
    public void onPause()
    {
        // Unregister the back button handler.
        LocalBroadcastManager.getInstance(this.getActivity()).unregisterReceiver(this.receiver);
        super.onPause();
    }

    /**
     * Inflates the view, registering the "add" button.
     *
     * @param inflater The layout inflater associated with the application context.
     * @param container The container to host this document.
     * @param savedInstanceState A bundle containing the saved instance (if it exists).
     * @return The layout instance.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.cat_list, container, false);
        recyclerView = layout.findViewById(R.id.cat_list);
        FloatingActionButton createButton = layout.findViewById(R.id.fab_create_cat);

        if (createButton  != null) {
            createButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // An id of 0 tells the edit screen to create a new category.
                    selectCategory(0L);
                }

            });
        }

        GridAutofitLayoutManager layoutManager =
                new GridAutofitLayoutManager(this.getActivity(), 1, 0);
        recyclerView.setLayoutManager(layoutManager);

        return layout;
    }


    /**
     * Load the list of categories into the adapter for the listing feature.
     */
    public void loadCategories() {
        // getAll() runs twice here, once for the log and once for the list, and the two results
        // can differ if the data changes in between.
        Log.v("Category List Fragment", "Found " + repository.getAll().size() + " categories." );
        List<NoteRevision> categories  = this.repository.getAll();
        // A new adapter is built on every resume, so any edits made on the edit screen show when
        // the user comes back.
        CategoryAdapter adapter = new CategoryAdapter(this.getActivity(), categories);
        adapter.setOnItemClickListener(itemClickListener);
        recyclerView.setAdapter(adapter);
    }


    /**
     * Binds the listener and the repository and enables the options menu.
     * @param savedInstanceState An optional saved instance state.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The host activity must implement CategoryListListener, or this cast throws
        // ClassCastException.
        this.listener = (CategoryListListener) this.getActivity();
        this.repository = new CategoryHelper(this.getActivity());
        this.setHasOptionsMenu(true);
    }

    /**
     * Loads the category listing when resumed.
     */
    @Override
    public void onStart() {
        super.onStart();
        // Reloaded on every resume rather than once in onCreate, so the list picks up saves and
        // deletes made elsewhere.
        this.loadCategories();
    }
}
