/*
 * Empty interface with no methods, so implementing it adds no obligations.
 */
package com.galtevex.android.widget.imagezoom.utils;

public interface IDisposable {
}
