package app.res.styleable;

import com.galtevex.android.R;

/**
 * Styleable arrays read by index. RoundButton's attrs, in the order it reads them: 0 corner radius,
 * 1 darken factor, 2 background colour, 3 stroke colour, 4 dash gap, 5 dash width, 6 stroke width.
 */
public final class ResourceStyleables {
    public static final int[] attrIds127 = R.styleable.RoundButton;
}
