/*
 * Numeric EditText that, once setRange and addRangeWatcher have been called, checks each text
 * change by parsing the whole text as an int. If the number exceeds maxValue, it replaces the text
 * with maxValue and shows a centered toast that names the limit. A bound of -1 turns the check
 * off, and input that does not parse is left as typed.
 */
package com.galtevex.android.views;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.Toast;

import com.galtevex.android.R;

/**
 * description:限制EdiTtext输入范围
 */
public class RegionNumberEditText extends EditText {
    /**
     * EditText限制最大值
     */
    public int maxValue;
    /**
     * EditText限制最小值
     */
    public int minValue;
    /**
     * The constructor's context, read through getHostContext for the toast and its string
     * resource.
     */
    public Context context;

    public RegionNumberEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    /**
     * 设置输入范围
     *
     * @param maxValue
     * @param minValue
     */
    public void setRange(int maxValue, int minValue) {
        // Switches to the numeric keyboard. The arguments come in max-then-min order, so
        // setRange(100, 0) sets maxValue to 100 and minValue to 0.
        setInputType(InputType.TYPE_CLASS_NUMBER);
        this.maxValue = maxValue;
        this.minValue = minValue;
    }

    /**
     * 添加监听
     */
    public void addRangeWatcher() {
        this.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (start >= 0) {
                    // A -1 in either bound disables the check. Call setRange before
                    // addRangeWatcher: both fields start at 0, not -1, so a watcher added first
                    // clamps any positive number to 0.
                    if (minValue != -1 && maxValue != -1) {
                        try {
                            // Empty text throws NumberFormatException here, so clearing the field
                            // never clamps.
                            int value = Integer.parseInt(s.toString());
                            if (value > maxValue) {
                                String maxStr = String.valueOf(maxValue);
                                // setText fires this watcher again, but the new text equals
                                // maxValue and is not greater, so the second pass does nothing.
                                // Example: with max 90, text 95 becomes 90 and the next pass sees
                                // 90 and stops.
                                RegionNumberEditText.this.setText(maxStr);
                                showToast(getHostContext(RegionNumberEditText.this),
                                        getHostContext(RegionNumberEditText.this).getResources().getString(R.string.set_degree_error_hint) + getMaxValue(RegionNumberEditText.this));
                            } else if (value < minValue) {
                                String minStr = String.valueOf(minValue);
                            }
                        } catch (NumberFormatException e) {
                            // 非数字输入时忽略
                        }
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    public static Context getHostContext(RegionNumberEditText editText) {
        return editText.context;
    }

    public static int getMaxValue(RegionNumberEditText editText) {
        return editText.maxValue;
    }

    public static int getMinValue(RegionNumberEditText editText) {
        return editText.minValue;
    }

    public void showToast(Context context, String msg) {
        Toast toast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }
}
