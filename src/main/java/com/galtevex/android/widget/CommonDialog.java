/*
 * Two-button confirmation dialog with an optional title, an optional message and a single-button
 * mode. The builder-style setters only store values. onCreate inflates common_dialog_layout, finds
 * the views, applies the stored values and binds the buttons; show then applies the values again
 * and sizes the window to 90% of the screen width. Button clicks only forward to clickListener,
 * and nothing here dismisses the dialog.
 */
package com.galtevex.android.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.galtevex.android.R;

/**
 * 通用Dialog
 */
public class CommonDialog extends Dialog {
    public Button positiveButton, negativeButton; //两个按钮
    public TextView titleView; //标题
    public TextView messageView;
    public OnClickBottomListener clickListener; //点击事件
    public String title;
    public String message;
    public String positiveText;
    public String negativeText;
    public View dividerView;
    public Context context;
    public int dialogStyle = -1;

    public boolean singleButton = false;

    public CommonDialog(Context context) {
        super(context, R.style.CustomDialog);
        this.context = context;
    }

    /**
     * 按钮点击事件的接口
     */
    public interface OnClickBottomListener {
        void onPositiveClick();

        void onNegativeClick();
    }

    public final void findViews() {
        negativeButton = findViewById(R.id.negtive);
        positiveButton = findViewById(R.id.positive);
        titleView = findViewById(R.id.title);
        messageView = findViewById(R.id.message);
        dividerView = findViewById(R.id.column_line);
    }

    public final void bindListeners() {
        // With a null clickListener both buttons do nothing and the dialog stays open.
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickListener != null) {
                    clickListener.onPositiveClick();
                }
            }
        });
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickListener != null) {
                    clickListener.onNegativeClick();
                }
            }
        });
    }

    public final void refreshViews() {
        //动态设置标题、确定按钮、取消按钮
        if (!TextUtils.isEmpty(title)) {
            // A non-empty title is shown; an empty or null one hides the view with GONE.
            titleView.setText(title);
            titleView.setVisibility(View.VISIBLE);
        } else {
            titleView.setVisibility(View.GONE);
        }

        // An empty message leaves whatever text the layout already has.
        if (!TextUtils.isEmpty(message)) {
            messageView.setText(message);
        }

        // Empty button labels fall back to the ok and cancel string resources.
        if (!TextUtils.isEmpty(positiveText)) {
            positiveButton.setText(positiveText);
        } else {
            positiveButton.setText(context.getString(R.string.ok));
        }

        if (!TextUtils.isEmpty(negativeText)) {
            negativeButton.setText(negativeText);
        } else {
            negativeButton.setText(context.getString(R.string.cancel));
        }

        // Single-button mode hides the negative button and the divider between the buttons.
        if (singleButton) {
            dividerView.setVisibility(View.GONE);
            negativeButton.setVisibility(View.GONE);
        } else {
            negativeButton.setVisibility(View.VISIBLE);
            dividerView.setVisibility(View.VISIBLE);
        }

    }

    public CommonDialog setDialogStyle(int dialogStyle) {
        this.dialogStyle = dialogStyle;
        return this;
    }

    public CommonDialog setMessageText(String message) {
        this.message = message;
        return this;
    }

    /**
     * Replaces any earlier listener; passing null makes the buttons inert.
     */
    public CommonDialog setClickListener(OnClickBottomListener listener) {
        this.clickListener = listener;
        return this;
    }

    public CommonDialog setSingleButton(boolean singleButton) {
        this.singleButton = singleButton;
        return this;
    }

    public CommonDialog setTitleText(String title) {
        this.title = title;
        return this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.common_dialog_layout);
        // Outside taps do not cancel, while back still can, since setCancelable is left at its
        // default.
        this.setCanceledOnTouchOutside(false);
        // findViews must run before refreshViews and bindListeners, which use the found views.
        findViews();
        refreshViews();
        bindListeners();
    }


    @Override
    public void show() {
        // super.show runs onCreate on the first show, so the views exist before refreshViews here.
        // Values set between shows appear on the next show.
        super.show();
        refreshViews();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        Display display = windowManager.getDefaultDisplay();
        display.getMetrics(displayMetrics);
        // Example: a screen 1080 px wide gives a 972 px window, and the height wraps the content.
        int width = (int) (displayMetrics.widthPixels * 0.9);
        getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

}
