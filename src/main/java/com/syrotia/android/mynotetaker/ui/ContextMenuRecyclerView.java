/*
 * Supplies the menu info that onContextItemSelected reads for a RecyclerView:
 * showContextMenuForChild records the long-pressed row's adapter position and item id before the
 * menu is built, and getContextMenuInfo hands that record back.
 */
package com.syrotia.android.mynotetaker.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView.AdapterContextMenuInfo;

import androidx.recyclerview.widget.RecyclerView;

/**
 * RecyclerView whose context menu carries an AdapterContextMenuInfo for the long-pressed row,
 * with the adapter's item id as its id.
 */
public class ContextMenuRecyclerView extends RecyclerView {

    private AdapterContextMenuInfo contextMenuInfo;

    public ContextMenuRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected ContextMenu.ContextMenuInfo getContextMenuInfo() {
        return contextMenuInfo;
    }

    @Override
    public boolean showContextMenuForChild(View originalView) {
        int position = getChildAdapterPosition(originalView);
        // A view no longer bound to an adapter position gets no menu, and false reports that none
        // was shown.
        if (position == NO_POSITION) {
            return false;
        }
        // The id is whatever the adapter reports; an adapter that does not override getItemId
        // gives RecyclerView.NO_ID.
        contextMenuInfo = new AdapterContextMenuInfo(originalView, position, getAdapter().getItemId(position));
        return super.showContextMenuForChild(originalView);
    }
}
