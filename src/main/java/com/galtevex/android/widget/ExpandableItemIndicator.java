/*
 * Shows an expand or collapse arrow inside a frame. At construction it picks an animated or a
 * static implementation and lets that implementation inflate the icon into this view. Every later
 * setExpanded call is forwarded to that implementation.
 */
package com.galtevex.android.widget;

import android.content.Context;
import android.os.Build;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.widget.FrameLayout;

public class ExpandableItemIndicator extends FrameLayout {

    public ExpandableItemIndicatorImpl impl;

    public ExpandableItemIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public void init(Context context, AttributeSet attrs, int defStyleAttr) {
        if (supportsAnimation(context, attrs, defStyleAttr)) {
            impl = new ExpandableItemIndicatorImplAnim();
        } else {
            impl = new ExpandableItemIndicatorImplNoAnim();
        }

        impl.init(context, attrs, defStyleAttr, this);
    }

    public void setExpanded(boolean expand, boolean animate) {
        impl.setExpanded(expand, animate);
    }

    public boolean supportsAnimation(Context context, AttributeSet attrs, int defStyleAttr) {
        // Its arguments are ignored, and only the platform level decides, so API 16 and above get
        // the animated version.
        return Build.VERSION.SDK_INT >= 16;
    }

    @Override
    public void dispatchRestoreInstanceState(SparseArray<Parcelable> container) {
        // Only this frame's own state is frozen and thawed, and child views such as the icon carry
        // nothing across a restore, so the arrow shows whatever setExpanded sets next.
        super.dispatchThawSelfOnly(container);
    }

    @Override
    public void dispatchSaveInstanceState(SparseArray<Parcelable> container) {
        super.dispatchFreezeSelfOnly(container);
    }

    public static abstract class ExpandableItemIndicatorImpl {
        public abstract void init(Context context, AttributeSet attrs, int defStyleAttr, ExpandableItemIndicator view);

        public abstract void setExpanded(boolean expand, boolean animate);
    }

}
