/*
 * Photo edit screen built on TiltShiftActivity that, once an edit is saved, either returns the
 * picture id and filter index to the caller or closes with the same panel-hide and bar slide-out
 * sequence as CameraActivity. The launching action decides the mode: the editAvatar action yields
 * the AVATAR image type, and AVATAR or the commentAddPhoto action selects the return path and lets
 * getTrueFlag defer to the base class. touchEnabled is cleared when the exit sequence starts, so
 * dispatchTouchEvent drops input until finish.
 */
package com.galtevex.camera.image.glcrop;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.ToggleButton;

import photo.tiltshift.ui.TiltShiftActivity;
import app.common.util.StringUtil;

import com.galtevex.android.R;
import com.velvovex.common.image.cache.ImageType.PiImageType;

public class CropImageGlActivity extends TiltShiftActivity
{

    public boolean touchEnabled;
    public ToggleButton filterToggle3;
    public View filtersView, bottomView, titleBar;

    /**
     * Static accessor for filtersView, used from the hide animation's listener.
     */
    public static View getFiltersView(CropImageGlActivity activity)
    {
        return activity.filtersView;
    }

    @Override
    public PiImageType getImageType()
    {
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
    public Dialog createProgressDialog(String text)
    {
        ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage(text);
        return dialog;
    }

    @Override
    public void onEditSaved(final long picId, final int filterIndex)
    {

        // Example: launched with editAvatar, picId and filterIndex go back as pic_pass_value and
        // filter_id_pass_value with RESULT_OK; with any other action except commentAddPhoto, no
        // result is set and the screen animates out.
        if (getImageType().ordinal() == PiImageType.AVATAR.ordinal()
                || StringUtil.equals(getIntent().getAction(), "com.pi.common.intent.action.commentAddPhoto"))
        {// 返回
            Intent intent = new Intent();
            intent.putExtra("pic_pass_value", picId);
            intent.putExtra("filter_id_pass_value", filterIndex);
            setResult(RESULT_OK, intent);
            finish();
            // Replaces the default window transition for this return path with two custom
            // animations.
            overridePendingTransition(R.anim.camera_to_share_in, R.anim.slide_out_bottom);
        }
        else
        {
            touchEnabled = false;
            // When the filter toggle is checked, the panel hide animation runs first and
            // animateOutAndFinish starts from its end callback.
            if (filterToggle3.isChecked())
            {
                animateFiltersHide(picId, filterIndex);
            }
            else
            {
                animateOutAndFinish(picId, filterIndex);
            }
        }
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

                getFiltersView(CropImageGlActivity.this).setVisibility(View.GONE);
                animateOutAndFinish(picId, filterIndex);
            }
        });

        // Stops any animation still running on the panel before the hide animation starts.
        filtersView.clearAnimation();
        filtersView.startAnimation(anim);
    }

    /**
     * Slides the title bar up and the bottom bar down by their own heights over 300 ms; fillAfter
     * keeps them hidden, and finish runs only when the bottom animation ends.
     */
    public final void animateOutAndFinish(final long picId, final int filterIndex)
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
        // Consumes every event while the exit sequence runs, so no input reaches the editor.
        if (!touchEnabled)
        {
            return true;
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public Boolean getTrueFlag()
    {
        // Defers to the base class only for avatar editing or the commentAddPhoto action; every
        // other launch returns false.
        if (getImageType().ordinal() == PiImageType.AVATAR.ordinal()
                || StringUtil.equals(getIntent().getAction(), "com.pi.common.intent.action.commentAddPhoto"))
        {// 为头像编辑
            return super.getTrueFlag();
        }
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // touchEnabled starts true, and the views are found by the same ids that CameraActivity
        // uses.
        touchEnabled = true;
        filterToggle3 = findViewById(R.id.tbtn_filter);
        filtersView = findViewById(R.id.sv_filters);
        bottomView = findViewById(R.id.ll_bottom);
        titleBar = findViewById(R.id.rl_title_bar);
    }
}
