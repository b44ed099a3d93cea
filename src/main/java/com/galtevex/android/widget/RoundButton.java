/*
 * A single-line, centered text view whose background is a GradientDrawable subclass built from
 * styled attributes: a corner radius or circular mode, a stroke, and a fill that follows view
 * state. When the fill colors are not stateful and the darken factor is above 0.0001, a darker
 * pressed color is derived from the base color. The drawable keeps its tint list and current
 * color, so a state change repaints only on a real color change.
 */
package com.galtevex.android.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatTextView;

import app.res.styleable.ResourceStyleables;

public final class RoundButton extends AppCompatTextView {

    public static class RoundButtonDrawable extends GradientDrawable {

        public ColorStateList    tint;
        public int                currentColor;
        public boolean circular = false;

        public RoundButtonDrawable(boolean circular) {
            this.circular = circular;
        }

        public void setTint(ColorStateList tint) {
            this.tint = tint;
            setColor(tint.getDefaultColor());
        }

        @Override
        public boolean isStateful() {
            // Reports stateful when the tint varies by state, so the framework delivers state
            // changes to onStateChange.
            return super.isStateful() || (tint != null && tint.isStateful());
        }

        @Override
        public void onBoundsChange(Rect bounds) {
            super.onBoundsChange(bounds);

            // Circular mode sets the radius to half the shorter side, so bounds of 200 by 80 give
            // a radius of 40.
            if (circular) {
                RectF rectF = new RectF(getBounds());
                float minimum;
                if (rectF.height() > rectF.width()) {
                    minimum = rectF.width();
                } else {
                    minimum = rectF.height();
                }
                setCornerRadius(minimum / 2);
            }
        }

        @Override
        public boolean onStateChange(int[] stateSet) {
            if (tint != null) {
                // Falls back to 0, which is transparent, when no entry matches the state. True is
                // returned only on a real change, so the drawable is redrawn only then.
                int color = tint.getColorForState(stateSet, 0);
                if (currentColor != color) {
                    setColor(color);
                    return true;
                }
            }
            return false;
        }

        @Override
        public void setColor(int color) {
            currentColor = color;
            super.setColor(color);
        }

    }


    public RoundButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        TypedArray a = context.obtainStyledAttributes(attrs, ResourceStyleables.attrIds127);
        float darkenFactor = a.getFloat(1, 0.8f);
        // getLayoutDimension yields -1 for match_parent, which selects circular mode below.
        int radius = a.getLayoutDimension(0, 0);
        ColorStateList colors_bg = a.getColorStateList(2);
        int strokeColor = a.getColor(3, 0);
        int strokeLeftWidth = a.getDimensionPixelSize(6, 0);
        int strokeTopWidth = a.getDimensionPixelSize(5, 0);
        int strokeRightWidth = a.getDimensionPixelSize(4, 0);

        a.recycle();

        setSingleLine(true);
        setGravity(Gravity.CENTER);

        RoundButtonDrawable drawable = new RoundButtonDrawable(radius == -1); // Make it circular
        drawable.setCornerRadius(radius == -1 ? 0.0f : radius);
        // GradientDrawable.setStroke takes width, color, dash width and dash gap, so the third and
        // fourth arguments set the dash pattern.
        drawable.setStroke(strokeLeftWidth, strokeColor, strokeTopWidth, strokeRightWidth);

        if (colors_bg == null) {
            // With no background attribute the fill is transparent. With the default factor of
            // 0.8, the pressed color then becomes a darkened translucent grey through darken.
            colors_bg = ColorStateList.valueOf(0);
        }

        if (colors_bg.isStateful()) {
            drawable.setTint(colors_bg);
        } else {
            if (darkenFactor > 0.0001f) {
                ColorStateList cl = createColorStateList(colors_bg.getDefaultColor(), darkenFactor);
                drawable.setTint(cl);
            } else {
                drawable.setColor(colors_bg.getDefaultColor());
            }
        }

        setBackground(drawable);
    }

    public ColorStateList createColorStateList(int baseColor, float factor) {
        final int darker = darken(baseColor, factor);
        final int[][] states = new int[2][];
        final int[] colors = new int[2];
        int i = 0;
        // The pressed entry must come before the empty state set, because ColorStateList uses the
        // first matching entry and an empty set matches every state.
        states[i] = new int[] {android.R.attr.state_pressed};
        colors[i] = darker;
        ++i;
        states[i] = new int[] {};
        colors[i] = baseColor;
        return new ColorStateList(states, colors);
    }

    public int darken(int color, float factor) {
        // Fully transparent colors are replaced by a translucent grey.
        if (color >> 24 == 0) {
            color = 0x22808080;
        }

        float[] hsl = new float[3];
        Color.colorToHSV(color, hsl);
        // Only the value component is scaled, keeping hue, saturation and alpha, so a value of 0.9
        // with factor 0.8 becomes 0.72.
        hsl[2] *= factor;
        return Color.HSVToColor(color >> 24, hsl);
    }

}
