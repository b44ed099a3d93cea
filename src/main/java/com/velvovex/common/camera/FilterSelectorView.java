/*
 * Keeps the filter list and the strip's thumbnails index-aligned. setFilters adds one square per
 * filter in list order, and setSelectedFilter relies on child i matching filters.get(i) to leave
 * the picked one opaque and dim the rest to 0.6.
 */
package com.velvovex.common.camera;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import app.common.util.BitmapUtils;
import app.filter2.Filter;

import java.util.List;

/**
 * A horizontal strip of filter thumbnails (74 dp). Picking one, by tap or by setSelectedFilter,
 * marks it and tells the listener.
 */
public class FilterSelectorView extends HorizontalScrollView {

	public interface OnFilterSelectedListener {
		void onFilterSelected(Filter filter);
	}

	public LinearLayout strip;
	public List<Filter> filters;
	public OnFilterSelectedListener listener;

	public FilterSelectorView(Context context, AttributeSet attrs) {
		super(context, attrs);
		strip = new LinearLayout(context);
		addView(strip);
	}

	/**
	 * Replaces every thumbnail and the list together, so the two stay aligned. Before the first
	 * call the strip is empty, and setSelectedFilter only calls the listener.
	 */
	public void setFilters(List<Filter> filters) {
		this.filters = filters;
		strip.removeAllViews();
		// Side and padding in pixels for every thumbnail, from 74 dp and 4 dp.
		int size = BitmapUtils.dpToPx(74.0F);
		int padding = BitmapUtils.dpToPx(4.0F);
		for (final Filter filter : filters) {
			ImageView thumb = new ImageView(getContext());
			thumb.setImageResource(filter.thumbResId);
			thumb.setPadding(padding, padding, padding, padding);
			thumb.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setSelectedFilter(filter);
				}
			});
			strip.addView(thumb, new LinearLayout.LayoutParams(size, size));
		}
	}

	public void setOnFilterSelectedListener(OnFilterSelectedListener listener) {
		this.listener = listener;
	}

	public void setSelectedFilter(Filter filter) {
		for (int i = 0; i < strip.getChildCount(); i++) {
			// Filters are compared by reference. A filter that is not in the list leaves every
			// thumbnail at 0.6, yet it still reaches the listener.
			strip.getChildAt(i).setAlpha(filters.get(i) == filter ? 1f : 0.6f);
		}
		// The listener is optional. Without one, a pick only changes the alpha values.
		if (listener != null) {
			listener.onFilterSelected(filter);
		}
	}
}
