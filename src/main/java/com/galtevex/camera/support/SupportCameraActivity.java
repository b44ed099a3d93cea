package com.galtevex.camera.support;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.Toast;
import android.widget.ToggleButton;

import app.base.BaseApplication;
import app.camera2.CameraBaseActivity;
import app.common.util.MediaFileManager;
import app.common.util.StringUtil;
import app.image.CacheManager;
import app.vault.SecureVault;
import app.vault.VaultManager;

import com.galtevex.android.R;
import com.galtevex.camera.image.glcrop.CropImageGlActivity;
import com.galtevex.media.storage.SecureSpaceException;
import com.velvovex.common.image.cache.ImageType.PiImageType;

import java.io.File;

/**
 * Camera screen that, once a photo is saved, hides the filter panel if it is shown, imports the
 * file into the current vault and slides its bars out before finishing.
 */
public class SupportCameraActivity extends CameraBaseActivity
{
  private ToggleButton filterToggle4;
  private boolean filtersEnabled;
  private View filtersView;
  private boolean loading = false;
  private View titleBar;
  private View bottomLayout;
  private String logTag = "SupportCameraActivity";
  private boolean paused = false;
  private boolean importEndedWhilePaused = false;
  private Object pausedImportResult = null;

  private SecureVault imageHelper = null;

  /**
   * Imports the file at MediaFileManager.lastSavedPath into the current vault off the UI thread,
   * then closes the screen, once resumed if the activity has been paused, unless the import failed.
   */
  private class PhotoLoadTask extends AsyncTask<Void, Object, Object>
  {
    private boolean loadFailed;

    @Override
    protected Object doInBackground(Void... params)
    {
      android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_LOWEST);

      Object result = null;

      // The vault is looked up once and kept; a failed cache lookup ends the task with its error,
      // and without a current vault it ends with a null result. Either way nothing is imported.
      if (imageHelper == null)
      {
        VaultManager space;
        try
        {
          space = CacheManager.getInstance().getCache();
        }
        catch (SecureSpaceException e)
        {
          return e;
        }
        imageHelper = space.getCurrentVault();

        if (imageHelper == null) return null;
      }

      // A pause before this point skips both the import and the file deletion; the task runs
      // again once the screen is back.
      if (!paused && !loadFailed)
      {
        try
        {
          imageHelper.importImage(SupportCameraActivity.this, Uri.parse(MediaFileManager.lastSavedPath), null, false);
          // Only reached when the import succeeded, so a failed import keeps the saved file.
          MediaFileManager.deleteFileByPath(MediaFileManager.lastSavedPath);
        }
        catch (SecureSpaceException e)
        {
          result = e;
          loadFailed = true;
        }
      }
      return result;
    }

    @Override
    protected void onPostExecute(Object result)
    {
      if (imageHelper != null)
      {
        imageHelper.clearAll();
      }

      // While paused the screen stays open and loading stays true until onResume.
      if (paused)
      {
        importEndedWhilePaused = true;
        pausedImportResult = result;
        return;
      }
      onImportFinished(result);
    }

    @Override
    protected void onPreExecute()
    {
      loading = true;
      loadFailed = false;
    }

    @Override
    protected void onProgressUpdate(Object... values)
    {
    }
  };

  private void onImportFinished(Object result)
  {
    loading = false;
    if (result instanceof SecureSpaceException)
    {
      Toast.makeText(this, "导入失败", Toast.LENGTH_SHORT).show();
      filtersEnabled = true;
      return;
    }
    // A run that skipped the import while paused leaves the saved file, so the import runs now.
    if (result == null && imageHelper != null && new File(MediaFileManager.lastSavedPath).exists())
    {
      new PhotoLoadTask().execute();
      return;
    }
    animateOutAndFinish();
  }

  private void animateOutAndFinish()
  {
    // Slides the title bar up and the bottom bar down by their own heights; fillAfter keeps them
    // off screen until finish.
    TranslateAnimation anim1 = new TranslateAnimation(0, 0, 0, -titleBar.getHeight());

    TranslateAnimation anim2 = new TranslateAnimation(0, 0, 0, bottomLayout.getHeight());

    anim1.setFillAfter(true);
    anim2.setFillAfter(true);

    // Only the bottom bar's animation finishes the activity; both run 300 ms, so neither is cut
    // short.
    anim2.setAnimationListener(new Animation.AnimationListener()
    {
      @Override
      public void onAnimationEnd(Animation animation)
      {
        finish();
        // Zero resources suppress the default exit transition after the slide-out.
        overridePendingTransition(0, 0);
      }

      @Override
      public void onAnimationRepeat(Animation animation)
      {
      }

      @Override
      public void onAnimationStart(Animation animation)
      {
      }
    });
    anim1.setDuration(300);
    anim2.setDuration(300);

    titleBar.startAnimation(anim1);
    bottomLayout.startAnimation(anim2);
  }

  private void hideFilters(long photoID, final int exifOrientation)
  {
    Animation filtersAnimation = AnimationUtils.loadAnimation(this, R.anim.camera_filters_hide);

    filtersAnimation.setAnimationListener(new Animation.AnimationListener()
    {

      @Override
      public void onAnimationEnd(Animation animation)
      {
        filtersView.setVisibility(View.GONE);
        // Same outcome as the unchecked-toggle path in onPhotoSaved: no saved path means nothing
        // to import.
        if (StringUtil.isEmpty(MediaFileManager.lastSavedPath))
        {
          finish();
        }
        else
        {
          new PhotoLoadTask().execute();
        }
      }

      @Override
      public void onAnimationRepeat(Animation animation)
      {
      }

      @Override
      public void onAnimationStart(Animation animation)
      {
      }
    });

    // Cancels any animation still running on the panel so this one starts from its current state.
    filtersView.clearAnimation();
    filtersView.startAnimation(filtersAnimation);
  }

  @Override
  public boolean dispatchTouchEvent(MotionEvent ev)
  {
    // Once a photo is saved every touch is consumed here, blocking input while the panel hides and
    // the import runs; a failed import enables input again.
    if (!filtersEnabled) return true;
    return super.dispatchTouchEvent(ev);
  }

  @Override
  protected Class<?> getResultActivityClass()
  {
    return CropImageGlActivity.class;
  }

  @Override
  protected PiImageType getImageType()
  {
    if (StringUtil.equals(getIntent().getAction(), "com.pi.common.intent.action.editAvatar"))
    {
      return PiImageType.AVATAR;
    }
    else
      return PiImageType.PICAMERA;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    filtersEnabled = true;
    filterToggle4 = findViewById(R.id.tbtn_filter);
    filtersView = findViewById(R.id.sv_filters);
    bottomLayout = findViewById(R.id.ll_bottom);
    titleBar = findViewById(R.id.rl_title_bar);
  }

  @Override
  protected void onPause()
  {
    super.onPause();
    paused = true;
    if (BaseApplication.getCameraManager().isShowing())
    {
      BaseApplication.getCameraManager().dismiss();
    }
  }

  @Override
  public void onResume()
  {
    super.onResume();
    paused = false;
    if (importEndedWhilePaused)
    {
      importEndedWhilePaused = false;
      onImportFinished(pausedImportResult);
      pausedImportResult = null;
    }
  }

  @Override
  protected Dialog createDialog(String filterText)
  {
    ProgressDialog dialog = new ProgressDialog(this);
    dialog.setMessage(filterText);
    return dialog;
  }

  @Override
  public void onPhotoSaved(long totalTime, final int exifOrientation)
  {
    // Set before the import starts so dispatchTouchEvent drops touches unless the import fails.
    filtersEnabled = false;
    if (filterToggle4.isChecked())
    {
      hideFilters(totalTime, exifOrientation);
    }
    else
    {
      if (StringUtil.isEmpty(MediaFileManager.lastSavedPath))
      {
        finish();
      }
      else
      {
        new PhotoLoadTask().execute();
      }
    }
  }

  @Override
  public Boolean isImageSaveEnabled()
  {
    // Saving is decided by the base class only for avatar edits or the comment-photo action; any
    // other action never saves.
    if (getImageType().equals(PiImageType.AVATAR) || StringUtil.equals(getIntent().getAction(), "com.pi.common.intent.action.commentAddPhoto"))
      return super.isImageSaveEnabled();
    return false;
  }
}
