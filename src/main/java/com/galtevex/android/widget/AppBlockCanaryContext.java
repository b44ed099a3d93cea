/*
 * Declares an empty public class with no fields or methods.
 */
package com.galtevex.android.widget;

public class AppBlockCanaryContext {
}
