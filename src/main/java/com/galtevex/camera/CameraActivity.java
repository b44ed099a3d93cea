/*
 * Camera screen that, once a filtered picture is saved, brings the saved file into the current
 * SecureVault on a background task and then closes with a slide-out animation. onFilterSaved turns
 * off touch, may first play the filter-panel hide animation, and then either finishes at once when
 * MediaFileManager.lastSavedPath is empty or starts CameraLoadTask. The task uses cameraType to
 * choose between importImage and getImageByName, deletes the source file after a successful vault
 * call, and for cameraType 2 sends the resulting file path back as the activity result. onPause
 * and onResume keep paused2 current so the task can drop its work while the screen is not in
 * front, and onStop always finishes the activity.
 */
package com.galtevex.camera;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Process;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.Toast;
import android.widget.ToggleButton;

import app.image.CacheManager;
import app.vault.SecureImage;
import app.vault.SecureVault;
import app.vault.VaultManager;
import app.safebox.storage.FileSecureImage;
import app.base.BaseApplication;
import app.camera.CameraActivityBase;
import app.common.util.MediaFileManager;
import app.common.util.StringUtil;

import com.galtevex.android.R;
import com.galtevex.camera.image.glcrop.CropImageGlActivity;
import com.galtevex.media.storage.SecureSpaceException;
import com.velvovex.common.image.cache.ImageType.PiImageType;

import java.lang.ref.WeakReference;

/**
 * 拍照界面
 */
@SuppressLint("NewApi")
public class CameraActivity extends CameraActivityBase
{

    public String tag = CameraActivity.class.getSimpleName();
    /**
     * Set in onPause and cleared in onResume; CameraLoadTask reads it to skip the import and the
     * closing UI while the screen is paused.
     */
    public boolean paused2 = false;
    /**
     * While false, dispatchTouchEvent swallows every touch; it is set true in onCreate and false
     * as soon as a filter save starts, so no input reaches the screen during the exit sequence.
     */
    public boolean touchEnabled;
    public ToggleButton filterToggle2;
    public View filtersView, bottomView, titleBar;
    /**
     * True while CameraLoadTask runs; set in onPreExecute and cleared just before the exit
     * animation.
     */
    public boolean loading = false;
    /**
     * Vault that receives the picture; CameraLoadTask looks it up from the cache's current vault
     * only while this is null, so later runs reuse it.
     */
    public SecureVault camera2 = null;
    /**
     * From the camera_type extra, default 1: 1 imports lastSavedPath into the vault, any other
     * value looks it up by name, and 2 also returns the resulting file path to the caller.
     */
    public int cameraType = -1;
    /**
     * From the picture_type extra, default 0, and passed back unchanged in the result bundle.
     */
    public int pictureType = -1;

    /**
     * Slides the title bar up and the bottom bar down by their own heights over 300 ms; fillAfter
     * keeps them off screen, and finish runs from the bottom animation's end callback so the
     * activity closes only after the bars have gone.
     */
    public final void animateOutAndFinish()
    {

        TranslateAnimation topAnim = new TranslateAnimation(0, 0, 0, -titleBar.getHeight());
        TranslateAnimation bottomAnim = new TranslateAnimation(0, 0, 0, bottomView.getHeight());
        topAnim.setFillAfter(true);
        bottomAnim.setFillAfter(true);
        bottomAnim.setAnimationListener(new Animation.AnimationListener()
        {

            public void onAnimationStart(Animation animation)
            {
            }

            public void onAnimationRepeat(Animation animation)
            {
            }

            public void onAnimationEnd(Animation animation)
            {
                finish();
                // Passing 0, 0 turns off the window transition, since the bars have already
                // animated out.
                overridePendingTransition(0, 0);
            }
        });
        topAnim.setDuration(300);
        bottomAnim.setDuration(300);
        titleBar.startAnimation(topAnim);
        bottomView.startAnimation(bottomAnim);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev)
    {
        // Returning true consumes the event without dispatching it, which blocks all input while
        // touchEnabled is false.
        if (!touchEnabled)
        {
            return true;
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public Class<?> getGalleryActivityClass()
    {
        return CropImageGlActivity.class;
    }

    @Override
    public PiImageType getPiType()
    {
        // AVATAR only when the launching action is the editAvatar action; any other action gives
        // PICAMERA.
        if (StringUtil.equals(getIntent().getAction(), "com.pi.common.intent.action.editAvatar"))
        {
            return PiImageType.AVATAR;
        }
        else
        {
            return PiImageType.PICAMERA;
        }
    }

    @Override
    public Dialog createDialog(String text)
    {
        ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage(text);
        return dialog;
    }

    /**
     * 应用滤镜后界面动画
     *
     * @param filterIndex
     */
    public final void animateFiltersHide(final long picId, final int filterIndex)
    {
        Animation anim = AnimationUtils.loadAnimation(this, R.anim.camera_filters_hide);
        anim.setAnimationListener(new Animation.AnimationListener()
        {

            public void onAnimationStart(Animation animation)
            {
            }

            public void onAnimationRepeat(Animation animation)
            {
            }

            public void onAnimationEnd(Animation animation)
            {
                filtersView.setVisibility(View.GONE);
                if (StringUtil.isEmpty(MediaFileManager.lastSavedPath))
                {
                    finish();
                }
                else
                {
                    new CameraLoadTask(CameraActivity.this).execute();
                }
            }
        });
        // Stops any animation still running on the panel before the hide animation starts.
        filtersView.clearAnimation();
        filtersView.startAnimation(anim);
    }

    @Override
    public void onFilterSaved(long picId, int filterIndex)
    {
        // 应用滤镜
        touchEnabled = false;
        // Touch is turned off first; when the filter toggle is checked the panel hide animation
        // runs before the same empty-path check that animateFiltersHide makes.
        if (filterToggle2.isChecked())
        {
            animateFiltersHide(picId, filterIndex);
        }
        else
        {
            // 首先判断保存路径是否有值
            if (StringUtil.isEmpty(MediaFileManager.lastSavedPath))
            {
                finish();
            }
            else
            {
                new CameraLoadTask(CameraActivity.this).execute();
            }
        }

    }

    /**
     * Static, holding the activity through a WeakReference so the task does not keep it alive;
     * each step re-reads the reference and stops if it is gone. The result is a SecureImage, a
     * SecureSpaceException or null.
     */
    public static class CameraLoadTask extends AsyncTask<Void, Object, Object>
    {

        public WeakReference<Context> activityRef;
        /**
         * Reset in onPreExecute and set when the vault call throws; while set, the source file is
         * not deleted.
         */
        public boolean failed;

        public CameraLoadTask(Context context)
        {
            activityRef = new WeakReference<Context>(context);
        }

        @Override
        public void onPreExecute()
        {
            CameraActivity activity = (CameraActivity) activityRef.get();
            if (activity != null)
            {
                activity.loading = true;
            }
            failed = false;
        }

        @Override
        public Object doInBackground(Void... params)
        {

            // Lowest priority keeps the import from competing with the UI thread.
            Process.setThreadPriority(Process.THREAD_PRIORITY_LOWEST);
            final CameraActivity activity = (CameraActivity) activityRef.get();

            if (activity == null)
            {
                return null;
            }

            if (activity.camera2 == null)
            {
                VaultManager cache = null;
                try
                {
                    CacheManager.getInstance();
                    cache = CacheManager.getCache();
                }
                catch (SecureSpaceException e)
                {
                    // A cache failure becomes the result, so onPostExecute shows the failure toast
                    // unless the screen is paused.
                    return e;
                }
                activity.camera2 = cache.getCurrentVault();
                // 判断当前存储空间是否为空
                if (activity.camera2 == null)
                {
                    // Toast 只能在主线程显示
                    activity.runOnUiThread(new Runnable()
                    {
                        public void run()
                        {
                            Toast.makeText(activity, "空的存储空间", Toast.LENGTH_SHORT).show();
                        }
                    });
                    // With a null result onPostExecute sets no activity result and just animates
                    // out.
                    return null;
                }

            }

            // Stops before touching the file if the screen was paused while the task was starting.
            if (activity.paused2 || failed)
            {
                return null;
            }
            Object result = null;

            try
            {
                SecureImage image = null;
                // Example: camera_type 1 imports the file at lastSavedPath, parsed as a Uri;
                // camera_type 2 fetches the vault image named by that same path.
                if (activity.cameraType == 1)
                {
                    // 导入到存储空间
                    image = activity.camera2.importImage(activity, Uri.parse(MediaFileManager.lastSavedPath), null, false);

                }
                else
                {
                    image = activity.camera2.getImageByName(MediaFileManager.lastSavedPath);
                }
                result = image;
            }
            catch (SecureSpaceException e)
            {
                // 异常捕获
                result = e;
                failed = true;
            }
            // 删除该路径的文件
            if (!failed)
            {
                // Runs only after a successful vault call, so a failed import leaves the original
                // file in place.
                MediaFileManager.deleteFileByPath(MediaFileManager.lastSavedPath);
            }
            return result;
        }

        @Override
        public void onProgressUpdate(Object... values)
        {
        }

        @Override
        public void onPostExecute(Object result)
        {
            CameraActivity activity = (CameraActivity) activityRef.get();

            if (activity == null)
            {
                return;
            }
            if (activity.camera2 != null)
            {
                // clearAll is called whenever a vault is set, before the paused check, so it runs
                // even when the rest of this method is skipped.
                activity.camera2.clearAll();
            }
            if (activity.paused2)
            {
                // While paused the result is dropped and loading stays true; onStop finishes the
                // screen instead.
                return;
            }

            if (result instanceof SecureSpaceException)
            {
                Toast.makeText(activity, "导入失败", Toast.LENGTH_SHORT).show();
            }

            // Only camera_type 2 returns the file: the camerabundle extra holds camera_result, the
            // absolute path read after casting the image to FileSecureImage, and picture_type.
            if ((result instanceof SecureImage) && activity.cameraType == 2)
            {
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putString("camera_result", ((FileSecureImage) result).getFile().getAbsolutePath());
                bundle.putInt("picture_type", activity.pictureType);
                intent.putExtra("camerabundle", bundle);
                activity.setResult(Activity.RESULT_OK, intent);
            }

            // Reached after both success and failure, so the screen animates out even after the
            // failure toast.
            activity.loading = false;
            activity.animateOutAndFinish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        touchEnabled = true;
        filterToggle2 = findViewById(R.id.tbtn_filter);
        filtersView = findViewById(R.id.sv_filters);
        bottomView = findViewById(R.id.ll_bottom);
        titleBar = findViewById(R.id.rl_title_bar);
        // Without these extras the screen imports (type 1) and reports picture_type 0.
        cameraType = getIntent().getIntExtra("camera_type", 1);
        pictureType = getIntent().getIntExtra("picture_type", 0);
    }

    @Override
    public void onPause()
    {

        super.onPause();
        paused2 = true;
        // Besides marking the screen paused for CameraLoadTask, dismisses whatever
        // BaseApplication's camera manager is showing.
        if (BaseApplication.getCameraManager().isShowing())
        {
            BaseApplication.getCameraManager().dismiss();
        }
    }

    @Override
    public void onResume()
    {

        super.onResume();
        paused2 = false;
    }

    @Override
    public void onStop()
    {

        super.onStop();
        // Finishing on stop means the screen is not kept in the back stack once it is hidden.
        finish();
    }

    @Override
    public Boolean isSaveEnabled()
    {
        // Defers to the base class only for avatar editing or the commentAddPhoto action; every
        // other launch reports saving as off.
        if (getPiType().ordinal() == PiImageType.AVATAR.ordinal()
                || StringUtil.equals(getIntent().getAction(), "com.pi.common.intent.action.commentAddPhoto"))
        {// 为头像编辑
            return super.isSaveEnabled();
        }
        return false;
    }

}
