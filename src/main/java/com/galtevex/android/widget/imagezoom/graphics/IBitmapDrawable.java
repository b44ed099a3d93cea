/*
 * Empty marker interface with no methods; FastBitmapDrawable implements it.
 */
package com.galtevex.android.widget.imagezoom.graphics;

public interface IBitmapDrawable {
}
