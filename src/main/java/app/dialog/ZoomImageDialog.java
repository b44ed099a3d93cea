/*
 * Shows one bitmap full screen in a system alert window, zooming it out of a source rectangle on
 * screen. sourceRect must be set before show, and the image comes from setImage or setResultFile.
 * show places the image view over the rectangle, scales it so its shorter side becomes half the
 * screen width, moves it to the centre over 500 ms, and dismisses after five seconds. The shared
 * instance is built at class load from the application context, after the screen size fields, and
 * dismiss always clears the image.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.File;

import app.base.BaseApplication;
import app.common.util.BitmapUtils;
import app.res.ids.LayoutIds2;
import app.res.ids.ResIds;
import app.res.ids.StringIds2;

public class ZoomImageDialog extends Dialog {

    public Bitmap bitmap;
    public Rect sourceRect;
    public Window w;
    public Context context;
    public WindowManager.LayoutParams wl;
    public FrameLayout.LayoutParams lay;
    public ImageView imageView;
    public FrameLayout rootLayout;
    public AnimationSet animationSet;
    public float translateX;
    public float translateY;
    public float scale;
    public boolean animationFinished = false;
    public boolean animationStarted = false;
    public boolean animate = true;
    public Runnable pendingAction = null;
    public Runnable autoDismiss = null;

    public static final int screenWidth = BitmapUtils.getScreenWidth();
    public static final int screenHeight = BaseApplication.context.getResources().getDisplayMetrics().heightPixels;
    public static final int halfWidth = screenWidth/2;

    public static ZoomImageDialog instance = new ZoomImageDialog(BaseApplication.context);

    public static ZoomImageDialog getInstance() {
        return instance;
    }



    public ZoomImageDialog(Context context) {
        super(context, StringIds2.stringFirst);
        // Not cancelable, so Back does not close it; it ends only through dismiss or the
        // five-second timer.
        this.setCancelable(false);

        this.context = context;

        w = this.getWindow();
        wl = w.getAttributes();
        w.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // TYPE_SYSTEM_ALERT lets the dialog appear without an activity, using the application
        // context that the shared instance is built from.
        wl.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        wl.windowAnimations = StringIds2.stringFirst;
        w.setAttributes(wl);

        this.setContentView(LayoutIds2.zoomImageDialog);
        imageView = findViewById(ResIds.zoomImageView);
        lay = (FrameLayout.LayoutParams)imageView.getLayoutParams();

        rootLayout = findViewById(ResIds.zoomRootLayout);
        // The root fills the whole display in pixels, so margins copied from sourceRect are
        // measured from the display's top-left corner.
        rootLayout.getLayoutParams().height = context.getResources().getDisplayMetrics().heightPixels;
        rootLayout.getLayoutParams().width = context.getResources().getDisplayMetrics().widthPixels;
    }

    public void clearImage() {
        this.bitmap = null;
        imageView.setImageBitmap(null);
    }

    @Override
    public void dismiss() {
        // The image is dropped before the showing check, so even a hidden dialog releases its
        // bitmap reference.
        clearImage();
        if (!this.isShowing())
            return;
        try
        {
            super.dismiss();
        }
        catch (Exception ex)
        {
        }
    }

    public final void prepareAnimation()
    {
        animationSet = new AnimationSet(true);

        int w = sourceRect.right - sourceRect.left;
        int h = sourceRect.bottom - sourceRect.top;
        int min = Math.min(w, h);

        // Worked example on a 1080 by 1920 screen: a rect from (100,300) to (300,500) has min 200,
        // so scale is 540/200 = 2.7. The resulting 540-pixel image is centred with translateX =
        // (1080-540)/2-100 = 170 and translateY = (1920-540)/2-300 = 390.
        scale = halfWidth / (float)min;

        // pivot near the top-left corner; the translation below centres the scaled image
        Animation zoomAnimation =
                new ScaleAnimation(1.0f, scale, 1.0f, scale, 0.5f, 0.5f);

        translateX = (screenWidth - w*scale)/2 - sourceRect.left;
        translateY = (screenHeight - h*scale)/2  - sourceRect.top;

        TranslateAnimation translateAnimation = new TranslateAnimation(0, translateX, 0, translateY);

        animationSet.addAnimation(zoomAnimation);
        animationSet.addAnimation(translateAnimation);
        animationSet.setDuration(500);
        // Keeps the zoomed, centred pose after the 500 ms run instead of snapping back.
        animationSet.setFillAfter(true);
        animationSet.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // These flags track the run; show resets both, and skipping the animation sets
                // both to true.
                animationFinished = false;
                animationStarted = true;
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                animationFinished = true;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    public void setImage(Bitmap bitmap) {
        // A null or recycled bitmap is ignored, and the previous image stays.
        if (bitmap == null || bitmap.isRecycled())
            return;
        this.bitmap = bitmap;
        this.imageView.setImageBitmap(bitmap);
    }

    public void setResultFile(File file) {
        // A file that fails to decode yields null and so leaves the image unchanged.
        setImage(BitmapFactory.decodeFile(file.getAbsolutePath()));
    }

    public void setSourceRect(Rect r) {
        this.sourceRect = r;
    }

    public void setAnimate(boolean animate) {
        this.animate = animate;
    }

    @Override
    public void show() {
        // Places the image view exactly over sourceRect; sourceRect must be set first, or this
        // throws.
        lay.leftMargin = sourceRect.left;
        lay.topMargin = sourceRect.top;
        lay.width = sourceRect.right - sourceRect.left;
        lay.height = sourceRect.bottom - sourceRect.top;

        animationFinished = false;
        animationStarted = false;
        pendingAction = null;

        super.show();

        if (animate) {
            prepareAnimation();
            imageView.startAnimation(animationSet);
        }else {
            animationFinished = true;
            animationStarted = true;
        }

        // Cancels the timer from an earlier show before posting a new one, so each show gets a
        // full five seconds.
        rootLayout.removeCallbacks(autoDismiss);
        autoDismiss = new Runnable() {
            @Override
            public void run() {
                dismiss();
            }
        };
        rootLayout.postDelayed(autoDismiss, 5000);
    }
}
