/*
 * Contract for anything that supplies a title string.
 */
package com.galtevex.android.widget;

public interface NavigationBar {

    String getTitle();

}
