/*
 * Maps each filter shader, tilt-shift blur shader and filter texture to its generated resource id
 * as a compile-time int. Several pairs of names hold the same id, such as c and d, f and g, or the
 * two cool, softlight and warm fields, so a camera pass and a still pass that read either name
 * load one source. The shader fields are raw ids and the textures are drawable ids. Nothing here
 * reads a source or decodes an image.
 */
package app.res.ids;

import com.galtevex.android.R;

/**
 * GLSL sources of the filters and the tilt-shift blur (raw resources), and the textures some
 * filters read from here. A filter's camera and still passes share one source where they sample
 * alike.
 */
public final class GlShaderRes {
    public static final int D = R.raw.cam_fragment;
    public static final int E = R.raw.desire4_fragment;
    public static final int F = R.raw.vacay_fragment;
    public static final int c = R.raw.cozy_fragment;
    public static final int d = R.raw.cozy_fragment;
    public static final int f = R.raw.desire_fragment;
    public static final int g = R.raw.desire_fragment;
    public static final int coolCameraFragmentShader = R.raw.cool_fragment;
    public static final int coolFragmentShader = R.raw.cool_fragment;
    /**
     * The desire camera and still passes differ here (desire3_camera against desire2), while the
     * two desire5 names below share one source.
     */
    public static final int desireCameraFragmentShader = R.raw.desire3_camera_fragment;
    public static final int desireFragmentShader = R.raw.desire2_fragment;
    public static final int desire_camera_fragment = R.raw.desire5_fragment;
    public static final int desire_fragment = R.raw.desire5_fragment;
    public static final int desireLiteFragmentShader = R.raw.desire_lite_fragment;
    public static final int inkFragmentShader = R.raw.ink_fragment;
    public static final int outdoorFragmentShader = R.raw.outdoor_fragment;
    public static final int softFragmentShader = R.raw.soft_fragment;
    public static final int softlightCameraFragmentShader = R.raw.softlight_fragment;
    public static final int softlightFragmentShader = R.raw.softlight_fragment;
    public static final int vintage_fragment = R.raw.vintage_fragment;
    public static final int warm_camera_fragment = R.raw.warm_fragment;
    public static final int warm_fragment = R.raw.warm_fragment;
    /**
     * The one vertex source in this class; the four blur fields after it are fragment sources
     * only.
     */
    public static final int blurVertex = R.raw.blur_vertex;
    public static final int circleBlurFragment = R.raw.blur_circle_fragment;
    public static final int ellipticBlurFragment = R.raw.blur_elliptic_fragment;
    public static final int kernelBlurFragment = R.raw.blur_kernel_fragment;
    public static final int visibilityBlurFragment = R.raw.blur_visibility_fragment;
    /**
     * Drawable ids rather than raw ones: from here on the fields name images, not GLSL text.
     */
    public static final int coolFirstTexture = R.drawable.filter_cool_map1;
    public static final int desireTexture2 = R.drawable.filter_desire3_map2;
    public static final int desire_texture_3 = R.drawable.filter_desire5_map2;
    public static final int desire_texture_5 = R.drawable.filter_desire5_map4;
    public static final int e = R.drawable.filter_cozy_map5;
    public static final int r = R.drawable.filter_desire_map1;
    public static final int softlightSmoke = R.drawable.filter_softlight_smoke;
    public static final int softlightTexture2 = R.drawable.filter_softlight_map2;
    public static final int t = R.drawable.filter_cozy_map1;
    public static final int warm_texture_2 = R.drawable.filter_warm_map1;
}
