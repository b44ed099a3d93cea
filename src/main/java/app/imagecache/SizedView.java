/*
 * An ImageLoader that records a target width and height; the constructor sets both to one square
 * size.
 */
package app.imagecache;

import android.content.Context;

public class SizedView extends ImageLoader {
	
	public int width;
	public int height;
	
	public SizedView(Context context, int size) {
		super(context);
		setSquareSize(size);
	}
	
	public void setSquareSize(int size) {
		setSize(size, size);
	}

	public void setSize(int w, int h) {
		width = w;
		height = h;
	}	
}
