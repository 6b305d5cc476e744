/*
 * A scroll view that lays out items from a DataSource into lines of a set number of columns, with
 * a one-pixel divider under each line. reload asks the source for every item view again, offering
 * the view last shown at the same index for reuse. It makes enabled items clickable and sends
 * clicks to the Delegate. setCallbacks must be called before anything is shown, since reload does
 * nothing without a source.
 */
package com.ralnelia.gkbd.view.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

/**
 * A scrolling list of rows that the data source makes. reload asks the source again; a tap on an
 * enabled row goes to the delegate.
 */
public class TSSimpleListView extends ScrollView {

	public interface DataSource {
		int getCount(TSSimpleListView list);

		Object getItem(TSSimpleListView list, int index);

		boolean isItemEnabled(TSSimpleListView list, int index);

		/** The row at index; convertView is the row shown there before, or null. */
		View getView(TSSimpleListView list, int index, View convertView);

		int getColumnCount(TSSimpleListView list);

		int getDividerColor(TSSimpleListView list);
	}

	public interface Delegate {
		/** Called after each reload, when the rows may update themselves. */
		void refreshItems(TSSimpleListView list, int index);

		void onItemClick(TSSimpleListView list, int index);
	}

	private DataSource dataSource;
	private Delegate delegate;
	/**
	 * The single vertical child of the scroll view; lines and dividers alternate inside it.
	 */
	private LinearLayout rowsLayout;
	/**
	 * The item views by index from the last reload, offered back to the source as convertView.
	 */
	private View[] cells = new View[0];

	public TSSimpleListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		rowsLayout = new LinearLayout(context);
		rowsLayout.setOrientation(LinearLayout.VERTICAL);
		addView(rowsLayout, new ScrollView.LayoutParams(ScrollView.LayoutParams.MATCH_PARENT,
				ScrollView.LayoutParams.WRAP_CONTENT));
	}

	public void setCallbacks(DataSource dataSource, Delegate delegate) {
		this.dataSource = dataSource;
		this.delegate = delegate;
		reload();
	}

	/**
	 * Rebuilds the rows: columns side by side, a one-pixel divider under each line.
	 */
	public void reload() {
		if (dataSource == null) {
			return;
		}
		rowsLayout.removeAllViews();
		int count = dataSource.getCount(this);
		// A column count of 0 or less is treated as 1.
		int columns = Math.max(1, dataSource.getColumnCount(this));
		int divider = dataSource.getDividerColor(this);
		View[] old = cells;
		cells = new View[count];
		LinearLayout line = null;
		for (int i = 0; i < count; i++) {
			// Item i is offered the view that was at index i before, or null when the list has
			// grown past the old count.
			View cell = dataSource.getView(this, i, i < old.length ? old[i] : null);
			cells[i] = cell;
			// A line and its divider start at every multiple of columns: 5 items in 2 columns give
			// lines at items 0, 2 and 4.
			if (i % columns == 0) {
				line = new LinearLayout(getContext());
				rowsLayout.addView(line, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT));
				View rule = new View(getContext());
				rule.setBackgroundColor(divider);
				rowsLayout.addView(rule, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1));
			}
			// A null item view still takes its slot, so the items after it stay in their columns.
			if (cell == null) {
				continue;
			}
			final int index = i;
			boolean enabled = dataSource.isItemEnabled(this, i);
			// The listener keeps its own index and reads delegate only when tapped; a disabled
			// item loses any listener from an earlier reload.
			cell.setOnClickListener(!enabled ? null : new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					delegate.onItemClick(TSSimpleListView.this, index);
				}
			});
			cell.setClickable(enabled);
			// A reused view may still be inside a line from the last reload, which removeAllViews
			// detached but did not empty. addView would throw for a view that still has a parent.
			if (cell.getParent() != null) {
				((ViewGroup) cell.getParent()).removeView(cell);
			}
			// Width 0 with weight 1 makes the item views in a line share its width equally.
			line.addView(cell, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
		}
		if (delegate != null) {
			// The index passed is always 0.
			delegate.refreshItems(this, 0);
		}
	}

	/**
	 * Redraws the rows as they are.
	 */
	public void invalidateViews() {
		// Only redraws the views from the last reload; the source is not asked again.
		for (View cell : cells) {
			if (cell != null) {
				cell.invalidate();
			}
		}
	}
}
