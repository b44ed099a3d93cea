package app.filter2;

/**
 * Base of the live and still-image filters. onRender draws a render target's texture to the
 * screen (camera preview); onApply draws the input bound on texture unit 1 into a render target.
 */
public abstract class Filter {

	/** Thumbnail drawable shown by the filter selector. */
	public int thumbResId;
	/** Frame drawable blended over the picture when the border is on; 0 for none. */
	public int textureId;

	public abstract void onRender(int texture, int width, int height);

	public abstract void onApply(GlUtil.RenderTarget target, int texture);

	public abstract void release();

	public abstract int getFilterIndex();

	public void drawBorder() {
		if (textureId != 0) {
			GlUtil.drawBorder(textureId);
		}
	}
}
