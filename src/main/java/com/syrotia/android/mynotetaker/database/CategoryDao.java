/*
 * Stores categories in the cats table, using NoteRevision objects to carry each row's id, name
 * (held in getText) and date strings written and parsed through BaseDao's shared UTC format.
 * Writes go through ContentValues, and reads go through cursors that loadCategory maps into
 * NoteRevision objects, so every lookup depends on the columns listed in
 * NotesDatabaseHelper.catsColumns. Name lookup lowers both sides, while categoryExists compares
 * with plain = instead.
 */
package com.syrotia.android.mynotetaker.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.syrotia.android.mynotetaker.entities.NoteRevision;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class CategoryDao extends BaseDao {

    public CategoryDao(Context context) {
        super(context);
    }



    /**
     * Dates are added only when set, so a null date leaves that column out of the insert. Returns
     * the new row id, or -1 when SQLite reports an error.
     */
    public long insertCategory(NoteRevision cat) {

        ContentValues values = new ContentValues();
        values.put("note_category", cat.getText());

        if (cat.getCreationDate() != null) {
            values.put("creation_date", dateFormat.format(cat.getCreationDate()));
        }

        if (cat.getLastModDate() != null) {
            values.put("last_mod_date", dateFormat.format(cat.getLastModDate()));
        }

        return database.insert("cats", null, values);
    }

    public NoteRevision getCategoryByName(String catName) {
        NoteRevision cat = null;

        // the stored name is lowered in the query, so the argument is lowered too
        String[] selection = new String[]{catName.toLowerCase(Locale.ROOT)};


        final boolean distinct = true;
        Cursor catCursor= database.query(distinct, "cats", NotesDatabaseHelper.catsColumns, "LOWER(note_category) = ?", selection, null, null, null, null);
        if (catCursor != null) {
            // Only the first matching row is loaded, and null comes back when none matches.
            if (catCursor.moveToFirst()) {
                cat = new NoteRevision();
                loadCategory(catCursor, cat);
            }
            catCursor.close();
        }

        return cat;
    }


    /**
     * Reads the cursor's current row, and the caller positions and closes it. A date that fails to
     * parse is printed and skipped; since creation_date is parsed first, a bad creation date also
     * leaves the last-mod date unset, while id and name stay loaded.
     */
    public final void loadCategory(Cursor cursor, NoteRevision category) {
        category.setId(cursor.getLong(cursor.getColumnIndexOrThrow("_id")));
        category.setText(cursor.getString(cursor.getColumnIndexOrThrow("note_category")));

        try {
            category.setCreationDate(dateFormat.parse(cursor.getString(cursor.getColumnIndexOrThrow("creation_date"))));
            category.setLastModDate(dateFormat.parse(cursor.getString(cursor.getColumnIndexOrThrow("last_mod_date"))));
        } catch (IllegalArgumentException | ParseException e) {
            e.printStackTrace();
        }
    }

    public boolean deleteCategory(long catId) {
        // Returns true when at least one row with this id was removed.
        return  database.delete("cats", "_id" + "=" + catId, null) > 0;
    }

    /**
     * Returns null when no row has the id.
     */
    public NoteRevision getCategoryById(long catId) {

        NoteRevision category = null;
        final boolean distinct = true;
        Cursor catCursor = database.query(distinct, "cats", NotesDatabaseHelper.catsColumns, "_id" + "=" + catId, null, null, null, null, null);

        if (catCursor != null) {
            if (catCursor.moveToFirst()) {
                category = new NoteRevision();
                loadCategory(catCursor, category);
            }

            catCursor.close();
        }

        return category;
    }

    public boolean deleteAllCategories() {
        // A null where clause removes every row, and the result is false for a table that was
        // already empty.
        return  database.delete("cats", null, null) > 0;
    }

    /**
     * Unlike getCategoryByName, neither side is lowered here, so the result follows the column's
     * own comparison of the exact text.
     */
    public boolean categoryExists(NoteRevision cat) {

        boolean exists = false;

        String sql = ""
                +  "select "
                + "1"
                + " from " + "cats"
                + " where " + "note_category" + " = ?";


        String[] params = new String[1];
        params[0] = cat.getText();

        Cursor pt = database.rawQuery(sql, params);

        if (pt.getCount() > 0)
            exists = true;

        pt.close();

        return exists;

    }

    /**
     * No order by is given, so rows come back in SQLite's order, and an empty table gives an empty
     * list.
     */
    public List<NoteRevision> getAllCategories() {

        List<NoteRevision> categories = new ArrayList<>();

        Cursor catCursor = database.query("cats", NotesDatabaseHelper.catsColumns, null, null, null, null, null);

        if (catCursor.moveToFirst()) {
            while (!catCursor.isAfterLast()) {
                NoteRevision cat = new NoteRevision();
                loadCategory(catCursor, cat);
                categories.add(cat);
                catCursor.moveToNext();
            }
        }
        catCursor.close();

        return categories;
    }

    public boolean updateCategory(NoteRevision category) {

        ContentValues values = new ContentValues();
        values.put("note_category", category.getText());
        // last_mod_date is always the current UTC time rather than the entity's value, and
        // creation_date keeps its stored value.
        values.put("last_mod_date", dateFormat.format(new GregorianCalendar(TimeZone.getTimeZone("UTC")).getTime()));

        return database.update("cats", values, "_id" + "=" + category.getId(), null) > 0;
    }




}
