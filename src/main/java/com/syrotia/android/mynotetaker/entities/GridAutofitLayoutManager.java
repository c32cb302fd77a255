package com.syrotia.android.mynotetaker.entities;

import android.content.Context;
import android.util.TypedValue;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Grid layout that either uses a fixed column count or fits as many columns of a given width as
 * the space allows.
 */
public class GridAutofitLayoutManager extends GridLayoutManager {
	private int columnWidth;
	// Fixed columns overrides column width 
	private int fixedColumns;
	private boolean needsRecalculation = true;

	/**
	 * @param context Required for resources/config
	 * @param cols Fixed number of columns (if below 1, use width)
	 * @param width Column width (if 0 or less, a default is used)
	 */
	public GridAutofitLayoutManager(Context context, int cols, int width) {
		// Starts with one column until a count is set or computed.
		super(context, 1);
		if (cols < 1){
			setColumnWidth(computeColumnWidth(context, width));
		}
		else{
			fixedColumns = cols;
			setSpanCount(cols);
		}
		
	}

	/* Calculate column width if column set to fixed width not fixed count */
	private int computeColumnWidth(Context context, int colWidth) {
		if (colWidth <= 0)
		    // Default column width of 80dp, based on screen density.
			return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80.0F, context.getResources().getDisplayMetrics());

		return colWidth;
	}

	@Override
	public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
		// When a fixed count is used, columnWidth stays 0 and this step is skipped.
		if ((needsRecalculation) && (columnWidth > 0)) {
		    
		    int maxCols = 0;
		    int targetViewWidth = 0;
		    int margin = 0;
		    
		    // Available space depends on the orientation, less padding
   			if (getOrientation() == VERTICAL){
   			    targetViewWidth = getWidth();
   			    margin = getPaddingRight() + getPaddingLeft();
   			} else {
   			    targetViewWidth = getHeight();
                margin = getPaddingTop() + getPaddingBottom();
   			}
			
			targetViewWidth -= margin;
			
			// At least one column, even if too small
            maxCols = Math.max(1, targetViewWidth / columnWidth);
			
			setSpanCount(maxCols);
			// Assume no change 
			needsRecalculation = false;
		}
		super.onLayoutChildren(recycler, state);
	}
	
	public void setColumnWidth(int newColumnWidth) {
		// Zero, negative or unchanged widths are ignored and trigger no relayout.
		if (newColumnWidth > 0 && newColumnWidth != columnWidth) {
			columnWidth = newColumnWidth;
			needsRecalculation = true;
		}
	}
}
