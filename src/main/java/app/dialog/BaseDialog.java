/*
 * Dialog base that installs a dimmed, wrap-content frame layout and sends subclass content into
 * its inner frame instead of replacing the window content. show and dismiss swallow any framework
 * exception.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import app.res.ids.LayoutIds2;
import app.res.ids.ResIds;
import app.res.ids.StringIds2;

public class BaseDialog extends Dialog {

    public LayoutInflater inflater;
    public FrameLayout contentFrame;
    public Window w;

    public BaseDialog(Context context) {
        super(context, StringIds2.stringSecond);

        this.setCanceledOnTouchOutside(true);

        w = this.getWindow();

        w.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        w.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        w.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        w.getAttributes().dimAmount = 0.5f;

        // The super call installs the base layout; calling this class's override here would add
        // views into a frame that is still null.
        super.setContentView(LayoutIds2.baseDialog);
        contentFrame = findViewById(ResIds.dialogContent);
        inflater = LayoutInflater.from(getContext());
    }


    @Override
    public void dismiss() {
        try
        {
            super.dismiss();

        }
        catch (Exception ex)
        {

        }
    }

    /**
     * Inflates into contentFrame at full size, so it needs the constructor to have finished. The
     * one-argument setContentView(View) is not overridden and still replaces the whole base
     * layout.
     */
    @Override
    public void setContentView(int resId) {
        View v = inflater.inflate(resId, null);
        contentFrame.addView(v, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        contentFrame.addView(view, params);
    }

    @Override
    public void show() {
        try {
            super.show();
        }catch (Exception ex)
        {

        }
    }
}
