package com.ryan.rv_gallery;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Stand-in for GalleryRecyclerView of the rv-gallery library (com.ryan.rv_gallery), which no Maven
 * registry serves. Written from GalleryPreviewFragment's calls: a RecyclerView that moves one page
 * per swipe, starts at a given position, reports taps on its items and can advance by itself. The
 * library's page margins, side-page width and scaling animation are not drawn, so initPageParams,
 * setAnimFactor and setAnimType only return this view for chaining; initFlingSpeed does the same,
 * since a paging swipe moves one page at any speed.
 */
public class GalleryRecyclerView extends RecyclerView {

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    private final PagerSnapHelper snapHelper = new PagerSnapHelper();
    private OnItemClickListener listener;
    private boolean autoPlay;
    private int interval;
    private int position;
    private final Runnable playNext = new Runnable() {
        @Override
        public void run() {
            smoothScrollToPosition((getScrolledPosition() + 1) % getAdapter().getItemCount());
            postDelayed(this, interval);
        }
    };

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
        this.listener = listener;
        addOnChildAttachStateChangeListener(new OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(View view) {
                view.setOnClickListener(v -> GalleryRecyclerView.this.listener.onItemClick(v, getChildAdapterPosition(v)));
            }

            @Override
            public void onChildViewDetachedFromWindow(View view) {
            }
        });
        return this;
    }

    /**
     * Turning it off also stops a running play.
     */
    public GalleryRecyclerView autoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
        if (!autoPlay) removeCallbacks(playNext);
        return this;
    }

    public GalleryRecyclerView intervalTime(int interval) {
        this.interval = interval;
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
        if (autoPlay) postDelayed(playNext, interval);
    }

    public void release() {
        removeCallbacks(playNext);
    }

    /**
     * The page the list has settled on; before the first layout, the initial position.
     */
    public int getScrolledPosition() {
        View page = snapHelper.findSnapView(getLayoutManager());
        return page == null ? position : getChildAdapterPosition(page);
    }
}
