package com.ryan.rv_gallery;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Stand-in for GalleryRecyclerView of the rv-gallery library (com.ryan.rv_gallery), which no Maven
 * registry serves. Written from GalleryPreviewFragment's calls: a RecyclerView that moves one page
 * per swipe and starts at a given position. The library's page margins, side-page width and scaling
 * animation are not drawn, a paging swipe moves one page at any fling speed, and the caller keeps
 * auto play off (its tap listener only turns it off), so the other settings only return this view
 * for chaining.
 */
public class GalleryRecyclerView extends RecyclerView {

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    private final PagerSnapHelper snapHelper = new PagerSnapHelper();
    private int position;

    public GalleryRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GalleryRecyclerView initFlingSpeed(int speed) {
        return this;
    }

    public GalleryRecyclerView initPageParams(int pageMargin, int leftPageVisibleWidth) {
        return this;
    }

    public GalleryRecyclerView setAnimFactor(float factor) {
        return this;
    }

    public GalleryRecyclerView setAnimType(int type) {
        return this;
    }

    public GalleryRecyclerView setOnItemClickListener(OnItemClickListener listener) {
        return this;
    }

    public GalleryRecyclerView autoPlay(boolean autoPlay) {
        return this;
    }

    public GalleryRecyclerView intervalTime(int interval) {
        return this;
    }

    public GalleryRecyclerView initPosition(int position) {
        this.position = position;
        return this;
    }

    /**
     * Call once, after the layout manager, the adapter and the settings above.
     */
    public void setUp() {
        snapHelper.attachToRecyclerView(this);
        scrollToPosition(position);
    }

    /**
     * Nothing runs by itself, so there is nothing to stop.
     */
    public void release() {
    }

    /**
     * The page the list has settled on; before the first layout, the initial position.
     */
    public int getScrolledPosition() {
        View page = snapHelper.findSnapView(getLayoutManager());
        return page == null ? position : getChildAdapterPosition(page);
    }
}
