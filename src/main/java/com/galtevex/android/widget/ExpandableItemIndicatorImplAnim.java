/*
 * Animated indicator that inflates the shared indicator layout into the host view and keeps its
 * image view. It then either plays a transition drawable or sets a still arrow icon.
 */
package com.galtevex.android.widget;

import android.content.Context;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

import com.galtevex.android.R;

public class ExpandableItemIndicatorImplAnim extends ExpandableItemIndicator.ExpandableItemIndicatorImpl {

    public AppCompatImageView imageView;

    @Override
    public void init(Context context, AttributeSet attrs, int defStyleAttr, ExpandableItemIndicator view) {
        View inflated = LayoutInflater.from(context).inflate(R.layout.widget_expandable_item_indicator, view, true);
        imageView = inflated.findViewById(R.id.image_view);
    }

    @Override
    public void setExpanded(boolean expand, boolean animate) {
        if (animate) {
            // Expanding plays the more-to-less transition and collapsing plays the reverse; the
            // resource must be a drawable that implements Animatable, or the cast below throws.
            int animRes = expand ? R.drawable.ic_expand_more_to_expand_less : R.drawable.ic_expand_less_to_expand_more;
            imageView.setImageResource(animRes);
            Drawable drawable = imageView.getDrawable();
            ((Animatable) drawable).start();
        } else {
            // Without animation the end state is set directly, so expanded shows the less icon.
            int aniRes = expand ? R.drawable.ic_expand_less : R.drawable.ic_expand_more;
            imageView.setImageResource(aniRes);
        }
    }

}
