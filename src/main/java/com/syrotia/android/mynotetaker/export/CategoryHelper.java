/*
 * Manages note categories, which are stored as NoteRevision rows through CategoryDao, and asks
 * NoteManager whether any notes use a category before deleting it. Lookups by id or name, listing
 * and updates go straight to the DAO, while getOrAdd and removeIfUnused pair a lookup with a
 * write. Constructing it, like constructing any DateFormats subclass, sets the shared dateFormat
 * to UTC.
 */
package com.syrotia.android.mynotetaker.export;

import android.content.Context;
import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import com.syrotia.android.mynotetaker.database.CategoryDao;
import com.syrotia.android.mynotetaker.entities.Note;
import com.syrotia.android.mynotetaker.entities.NoteRevision;

public class CategoryHelper extends DateFormats implements Serializable {

    /**
     * Transient, so it is left out of the serialized form; only the constructor sets it.
     */
    private transient CategoryDao categoryDb;
    private NoteManager noteManager;

    public CategoryHelper(Context context) {
        Log.d("Helper", "Cat helper created");
        this.categoryDb = new CategoryDao(context);
        this.noteManager = new NoteManager(context);
    }

    /**
     * A category counts as in use when querying notes by its text returns at least one note.
     */
    private boolean hasNotes(NoteRevision category) {
        List<Note> notes = noteManager.queryNotes(category.getText(), null, true);
        return !notes.isEmpty();
    }

    public NoteRevision getCategory(long id) {
        return categoryDb.getCategoryById(id);
    }

    /**
     * Matches on name only. When a stored category has the same text, that stored object is
     * returned and the argument is dropped; otherwise the argument is inserted and given the new
     * row id.
     */
    public NoteRevision getOrAdd(NoteRevision category) {
        NoteRevision inStoreCategory = getByName(category.getText());
        if (inStoreCategory == null) {
            long categoryId = categoryDb.insertCategory(category);
            category.setId(categoryId);
        } else {
            category = inStoreCategory;
        }
        return category;
    }

    public NoteRevision getByName(String name) {
        return categoryDb.getCategoryByName(name);
    }

    public List<NoteRevision> getAll() {
        return categoryDb.getAllCategories();
    }

    public ArrayList<String> getNames() {
        List<NoteRevision> categories = categoryDb.getAllCategories();
        ArrayList<String> categoryStrings = new ArrayList<>();
        for (NoteRevision category : categories) {
            categoryStrings.add(category.getText());
        }
        return categoryStrings;
    }

    public void update(NoteRevision category) {
        categoryDb.updateCategory(category);
    }

    /**
     * Returns true when the category was deleted or no category has that id. Returns false when
     * notes still use it, and then it stays stored.
     */
    public boolean removeIfUnused(long categoryId) {
        boolean status = false;
        NoteRevision category = getCategory(categoryId);
        if(category != null) {
            if(!hasNotes(category)) {
                categoryDb.deleteCategory(categoryId);
                status = true;
            }
        } else {
            status = true;
        }
        return status;
    }

    public boolean removeAll() {
        return categoryDb.deleteAllCategories();
    }

    public boolean exists(NoteRevision category) {
        return categoryDb.categoryExists(category);
    }
}
