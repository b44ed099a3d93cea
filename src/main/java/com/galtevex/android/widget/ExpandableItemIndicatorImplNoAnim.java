/*
 * Static indicator that inflates the same layout as the animated one but only ever swaps plain
 * icons.
 */
package com.galtevex.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

import com.galtevex.android.R;

public class ExpandableItemIndicatorImplNoAnim extends ExpandableItemIndicator.ExpandableItemIndicatorImpl {

    public AppCompatImageView imageView;

    @Override
    public void init(Context context, AttributeSet attrs, int defStyleAttr, ExpandableItemIndicator view) {
        View inflated = LayoutInflater.from(context).inflate(R.layout.widget_expandable_item_indicator, view, true);
        imageView = inflated.findViewById(R.id.image_view);
    }

    @Override
    public void setExpanded(boolean expand, boolean animate) {
        // The animate flag is ignored: expanded shows the less icon and collapsed shows the more
        // icon, which are the animated version's end states.
        int aniRes = expand ? R.drawable.ic_expand_less : R.drawable.ic_expand_more;
        imageView.setImageResource(aniRes);
    }

}
