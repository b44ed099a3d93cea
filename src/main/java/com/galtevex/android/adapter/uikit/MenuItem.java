/*
 * Holds one menu row, either a plain field with a label and optional value or a checkbox with its
 * listener; the constructor used decides which, and the adapter reads the public fields through
 * the getters.
 */
package com.galtevex.android.adapter.uikit;

import android.widget.CompoundButton;

import app.model.row.LabelledItem;

public class MenuItem implements LabelledItem {
    public enum Type {FIELD, CHECKBOX}

    public int itemId;
    public CharSequence label;
    public CharSequence value;
    public boolean enabled;
    public boolean checked;
    public Type type;
    public CompoundButton.OnCheckedChangeListener checkedListener;

    @Override
    public int getLabelResId() {
        // The constructor's itemId doubles as the label resource id; rows built from a
        // CharSequence label leave it at 0.
        return itemId;
    }

    public boolean getChecked() {
        return checked;
    }

    public CompoundButton.OnCheckedChangeListener getCheckedListener() {
        return checkedListener;
    }

    public CharSequence getLabel() {
        return label;
    }

    public Type getType() {
        return type;
    }

    public CharSequence getValue() {
        return value;
    }

    public boolean getEnabled() {
        return enabled;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public MenuItem(int itemId) {
        this.itemId = itemId;
        this.value = null;
        this.enabled = true;
        this.type = Type.FIELD;
    }

    public MenuItem(CharSequence label, boolean enabled) {
        this.label = label;
        this.value = null;
        this.enabled = enabled;
        this.type = Type.FIELD;
    }

    /**
     * Checkbox rows start with enabled false; enabled and checked are independent, and checked
     * changes only through setChecked or the field.
     */
    public MenuItem(int itemId, boolean checked, CompoundButton.OnCheckedChangeListener checkedListener) {
        this.itemId = itemId;
        this.value = null;
        this.enabled = false;
        this.checked = checked;
        this.checkedListener = checkedListener;
        this.type = Type.CHECKBOX;
    }
}
