package app.photo.res;

import com.galtevex.android.R;

public final class Drawables {
    // By mode, as the editor sets them: 0 off, -1 circle, -2 band
    public static final int ic_tilt_shift_linear = R.drawable.camera_tilt_shift_none;
    public static final int ic_tilt_shift_circular = R.drawable.camera_tilt_shift_circle;
    public static final int ic_tilt_shift_none = R.drawable.camera_tilt_shift_band;
}
