/*
 * Shows a themed dialog during voice recording that switches between a volume panel and a tip
 * panel. show() must run first, because it inflates the layout and binds the four views the other
 * methods use. showRecording, showTooShort, showCancel and setVolumeLevel each do nothing unless
 * the dialog is showing. Each state method makes one panel visible and hides the other, then sets
 * that panel's drawable and text.
 */
package app.audio;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galtevex.android.R;

public class VoiceDialog {
  public Context context;
  //录音时显示Dialog
  public Dialog dialog;
  public TextView volumeText, tipText;
  public RelativeLayout volumeBackground, tipBackground;

  public VoiceDialog(Context context) {
    this.context = context;
  }

  public void dismiss() {
    if (volumeText != null) {
      volumeText.setText(null);
    }
    // The dialog is nulled only when it was showing; the next show() always builds a fresh one.
    if (dialog != null && dialog.isShowing()) {
      dialog.dismiss();
      dialog = null;
    }
  }

  public TextView getVolumeText() {
    return volumeText;
  }

  /**
   * 正在录音
   */
  public void showRecording() {
    if (dialog != null && dialog.isShowing()) {
      volumeBackground.setVisibility(View.VISIBLE);
      volumeText.setVisibility(View.VISIBLE);
      tipBackground.setVisibility(View.GONE);
      tipText.setVisibility(View.GONE);

      volumeBackground.setBackground(context.getResources().getDrawable(R.drawable.yuyin_voice_1));
      volumeText.setText(R.string.up_for_cancel);
    }
  }

  public void show() {
    dialog = new Dialog(context, R.style.Theme_audioDialog);
    View view = LayoutInflater.from(context).inflate(R.layout.dialog_manager, null);
    dialog.setContentView(view);
    volumeBackground = view.findViewById(R.id.dm_rl_bg);
    volumeText = view.findViewById(R.id.dm_tv_txt);
    tipBackground = view.findViewById(R.id.dm_rl_bg2);
    tipText = view.findViewById(R.id.dm_tv_txt2);
    dialog.show();
  }

  /**
   * 显示时间过短的提示
   */
  public void showTooShort() {
    if (dialog != null && dialog.isShowing()) {
      tipBackground.setVisibility(View.VISIBLE);
      tipText.setVisibility(View.VISIBLE);
      volumeBackground.setVisibility(View.GONE);
      volumeText.setVisibility(View.GONE);

      tipBackground.setBackground(context.getResources().getDrawable(R.drawable.yuyin_gantanhao));
      tipText.setText(R.string.time_too_short);
    }
  }

  /**
   * 更新话筒音量级别
   */
  public void setVolumeLevel(int level) {
    // Levels 1 to 5 are kept and anything else becomes 5; for example, 0 or 7 gives 5, while 3
    // looks up the drawable named yuyin_voice_3 by name.
    if (level <= 0 || level >= 6) level = 5;
    if (dialog != null && dialog.isShowing()) {
      int resId = context.getResources().getIdentifier("yuyin_voice_" + level, "drawable", context.getPackageName());
      volumeBackground.setBackgroundResource(resId);
    }
  }

  /**
   * 显示滑动取消
   */
  public void showCancel() {
    if (dialog != null && dialog.isShowing()) {
      volumeBackground.setVisibility(View.GONE);
      volumeText.setVisibility(View.GONE);
      tipBackground.setVisibility(View.VISIBLE);
      tipText.setVisibility(View.VISIBLE);

      tipBackground.setBackground(context.getResources().getDrawable(R.drawable.yuyin_cancel));
      tipText.setText(R.string.want_to_cancle);
      // The red text background is applied only in the cancel state.
      tipText.setBackgroundColor(context.getResources().getColor(R.color.colorRedBg));
    }
  }

}
