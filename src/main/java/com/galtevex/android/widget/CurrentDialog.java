/*
 * Declares an empty public class with no members of its own.
 */
package com.galtevex.android.widget;

public class CurrentDialog {
}
