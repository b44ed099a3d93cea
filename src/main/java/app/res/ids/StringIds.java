package app.res.ids;

import com.galtevex.android.R;

public final class StringIds {
    public static final int appName = R.string.app_name;
}
