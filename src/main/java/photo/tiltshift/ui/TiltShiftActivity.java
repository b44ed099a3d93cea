/*
 * An abstract activity that loads one image, lets the user rotate it and pick a square crop, then
 * either saves the crop directly or moves it into a GL filter view with tilt-shift blur modes and
 * saves the filtered result. The image path runs from sourcePath through loadSourceBitmap and
 * rotateBitmap into workBitmap, then into photoView, where a HighlightView crop square is built
 * off the UI thread. cropSelection then copies that square into cropBitmap, which becomes the
 * filterView source. The mode field tracks normal versus filter editing and changes only when a
 * flip animation ends. Saves report back through WHAT_ codes to a UI handler that hands the result
 * to the camera manager, while subclasses supply the dialog, image type and post-save hook.
 */
package photo.tiltshift.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.ToggleButton;

import app.base.BaseApplication;
import app.animation2.FlipAnimation;
import app.shutter.BlurEffect;
import app.camera2.FilterGLSurfaceView;
import app.filter2.Filter;
import app.filter2.FilterList;
import app.filter2.GlUtil;
import app.filter2.NormalFilter;
import app.imagecache.CacheManager;
import app.handler.MessageRunnable;
import app.common.util.BitmapUtils;
import app.common.util.ExecutorManager;
import app.common.util.MediaFileManager;
import app.common.util.StringUtil;
import app.photo.res.Anims;
import app.photo.res.Drawables;
import app.photo.res.Ids;
import app.photo.res.Layouts;
import app.photo.res.Strings;

import com.velvovex.common.camera.FilterSelectorView;
import com.velvovex.common.camera.TiltShiftModeView;
import com.velvovex.common.image.cache.ImageType;
import com.velvovex.common.image.glcrop.HighlightView;
import com.velvovex.common.util.CommonSetting;

import java.io.File;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public abstract class TiltShiftActivity extends Activity {
	/**
	 * Negative message codes handled by the two save handlers in applyEdits; SaveTask sends them
	 * in the order PRE_SAVING, then SAVED or ERROR.
	 */
	public static final int WHAT_PRE_SAVING = -1001;
	public static final int WHAT_SAVED = -1002;
	public static final int WHAT_ERROR = -1003;

	/**
	 * Called once, near the end of onCreate, with the loading string; the dialog is shown on
	 * WHAT_PRE_SAVING and dismissed on WHAT_SAVED or WHAT_ERROR.
	 */
	public abstract Dialog createProgressDialog(String loading);

	/**
	 * Called on the UI thread after a successful save; filterIndex is 0 for crop-only saves and
	 * the GL filter's index in filter mode.
	 */
	public abstract void onEditSaved(long startTime, int filterIndex);

	/**
	 * Sets the maximum decode and crop size through CommonSetting and the format of the result
	 * file name.
	 */
	public abstract ImageType.PiImageType getImageType();

	/**
	 * Absolute path of the image to edit, taken from a SEND intent's stream or from the intent
	 * data; onCreate finishes the activity if it stays empty.
	 */
	public String sourcePath;
	public PhotoCropView photoView;

	public FilterGLSurfaceView filterView;

	public FilterSelectorView filterSelector;
	public Dialog progressDialog;

	public FrameLayout rootLayout;
	public FrameLayout overlayLayout;
	public FrameLayout filterPanelLayout;

	public FrameLayout filterToggleLayout;
	public ToggleButton filterToggle;
	public FrameLayout tiltShiftToggleLayout;
	public ToggleButton borderToggle;

	public ImageButton tiltShiftToggle;

	public TiltShiftModeView tiltShiftView;
	public FrameLayout modePanelLayout;

	public HighlightView cropHighlight;

	public View.OnClickListener tiltShiftToggleClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// When opening, the mode picker is aligned with the toggle's left edge; the cast
			// requires tiltShiftView to sit in a RelativeLayout.
			if (tiltShiftView.getVisibility() != View.VISIBLE) {
				RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) (tiltShiftView
						.getLayoutParams());
				layoutParams.leftMargin = v.getLeft();
				tiltShiftView.setVisibility(View.VISIBLE);
			} else {
				tiltShiftView.setVisibility(View.GONE);
			}
		}
	};

	public TiltShiftModeView.ModeListener tiltShiftModeListener = new TiltShiftModeView.ModeListener() {

		@Override
		public void onModeSelected(int mode) {
			// Picking the mode already active returns early, so there is no redundant redraw or
			// fade.
			if (mode == BlurEffect.getMode()) {
				return;
			}
			BlurEffect.setMode(mode);
			// Mode 0 sets render mode 0 on the GL view and asks for a frame; -1 and -2 only swap
			// the icon before the fade, and any other nonzero mode fades without an icon change.
			if (mode == 0) {
				tiltShiftToggle.setImageResource(Drawables.ic_tilt_shift_linear);
				filterView.setRenderMode(0);
				filterView.requestRender();
			} else {
				if (mode == -1) {
					tiltShiftToggle.setImageResource(Drawables.ic_tilt_shift_circular);
				} else if (mode == -2) {
					tiltShiftToggle.setImageResource(Drawables.ic_tilt_shift_none);
				}
				BlurEffect.startFadeOut();
			}
		}
	};

	public CompoundButton.OnCheckedChangeListener filterPanelToggleListener = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton paramCompoundButton, boolean isChecked) {
			// The toggle layout stays disabled until the slide animation's end callback re-enables
			// it, so its clicks cannot start a second slide mid-animation.
			filterToggleLayout.setEnabled(false);
			Animation anim;
			if (isChecked) {
				filterSelector.setVisibility(View.VISIBLE);
				filterSelector.clearAnimation();
				anim = AnimationUtils.loadAnimation(TiltShiftActivity.this, Anims.slide_bottom_in_quick);
				anim.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationEnd(Animation paramAnimation) {
						// The bottom margin is the selector height, capped by the mode panel
						// height minus the tilt-shift picker height; for example, panel 300,
						// picker 120 and selector 200 give a margin of min(180, 200) = 180.
						int maxHeight = modePanelLayout.getHeight() - tiltShiftView.getHeight();
						((FrameLayout.LayoutParams) filterPanelLayout.getLayoutParams()).bottomMargin = Math.min(maxHeight,
								filterSelector.getHeight());
						filterPanelLayout.requestLayout();
						filterToggleLayout.setEnabled(true);
					}

					@Override
					public void onAnimationRepeat(Animation paramAnimation) {
					}

					@Override
					public void onAnimationStart(Animation paramAnimation) {
					}
				});
				filterSelector.startAnimation(anim);
			} else {
				// When closing, the margin resets to 0 at once while the selector slides out; it
				// is hidden only when the animation ends.
				anim = AnimationUtils.loadAnimation(TiltShiftActivity.this, Anims.slide_bottom_out_quick);
				anim.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationEnd(Animation paramAnimation) {
						filterSelector.setVisibility(View.GONE);
						filterToggleLayout.setEnabled(true);
					}

					@Override
					public void onAnimationRepeat(Animation paramAnimation) {
					}

					@Override
					public void onAnimationStart(Animation paramAnimation) {
					}
				});
				filterSelector.clearAnimation();
				filterSelector.startAnimation(anim);
				((FrameLayout.LayoutParams) filterPanelLayout.getLayoutParams()).bottomMargin = 0;
			}
		}
	};

	/**
	 * Square copy from cropSelection, handed to filterView as its source in openFilterPanel.
	 */
	public Bitmap cropBitmap;
	/**
	 * Decoded, scaled and rotated source image; many paths null it and later rebuild it through
	 * loadSourceBitmap and rotateBitmap(rotation).
	 */
	public Bitmap workBitmap;
	public Bitmap previewBitmap;
	/**
	 * Last filter chosen in the selector; closeFilterPanel resets it to null.
	 */
	public Filter filter;
	public boolean ready;
	/**
	 * Set by applyEdits and cleared on WHAT_SAVED, on WHAT_ERROR or on an exception; while set,
	 * further save presses are ignored.
	 */
	public boolean busy; // 正在处理一次事件
	public boolean selectMode;
	/**
	 * Save timestamp, used for the result file name and passed to the save task, the GL processing
	 * and onEditSaved.
	 */
	public long startTime;
	/**
	 * Created with the activity on the main thread; background tasks post their view work through
	 * it.
	 */
	public final Handler uiHandler = new Handler();
	/**
	 * Passed to HighlightView.setup when the crop square is created.
	 */
	public boolean circleCrop = false;

	// Filters shown in the filter selector.
	public List<Filter> filters;
	/**
	 * Cumulative rotation in degrees: the EXIF angle plus 90 per rotate press. It is not reduced
	 * modulo 360, so 450 rotates the same as 90. Applying it to a freshly decoded source recreates
	 * the current orientation.
	 */
	public int rotation = 0;

	/**
	 * Changed only by ModeSwitchListener when a flip ends; onResume tests it against the literal
	 * 1, which is MODE_FILTER.
	 */
	public int mode = MODE_NORMAL;
	private static final int MODE_NORMAL = 0; // 正常编辑模式
	private static final int MODE_FILTER = 1; // 滤镜编辑模式

	/**
	 * While true, a finished save does not call the camera manager's show.
	 */
	public boolean paused = false;

	public View.OnClickListener cancelFilterClick = new View.OnClickListener() {

		public void onClick(View paramView) {
			// Nulling workBitmap makes rotateBitmap decode the source again and apply the full
			// rotation, because openFilterPanel dropped the working copy.
			try {
				workBitmap = null;
				closeFilterPanel();
				rotateBitmap(rotation);
				photoView.setBitmap(workBitmap, false);
			} catch (Exception e) {
				// Errors are only printed.
				System.out.println(toString() + e);
			}
		}
	};
	public ImageButton rotateButton;

	public ImageButton cancelFilterButton;

	/**
	 * Second half of the open flip: once the panel has turned away, the overlay comes to the front
	 * and the panel turns back in. The ModeSwitchListener then commits MODE_FILTER. Touch on
	 * photoView is off from the first frame, so the crop cannot be dragged mid-flip.
	 */
	public Animation.AnimationListener filterOpenListener = new Animation.AnimationListener() {

		public void onAnimationEnd(Animation paramAnimation) {
			overlayLayout.bringToFront();
			filterView.requestRender();
			animateView(filterPanelLayout, -90f, 0f, 400f, 0f, new ModeSwitchListener(MODE_FILTER));
		}

		public void onAnimationRepeat(Animation paramAnimation) {
		}

		public void onAnimationStart(Animation paramAnimation) {
			photoView.setTouchable(false);
		}
	};
	/**
	 * Mirror of the open flip: photoView returns to the front and the GL view pauses before the
	 * panel turns back in. MODE_NORMAL is committed at the end.
	 */
	public Animation.AnimationListener filterCloseListener = new Animation.AnimationListener() {

		public void onAnimationEnd(Animation paramAnimation) {
			photoView.bringToFront();
			filterView.onPause();
			animateView(filterPanelLayout, 90f, 0f, 400f, 0f, new ModeSwitchListener(MODE_NORMAL));
		}

		public void onAnimationRepeat(Animation paramAnimation) {
		}

		public void onAnimationStart(Animation paramAnimation) {
			photoView.setTouchable(false);
		}
	};

	/**
	 * Runs on the executor and writes the bitmap through GlUtil. Its results arrive as messages on
	 * the handler set with setHandler, which must be set before the task is executed.
	 */
	public static class SaveTask extends MessageRunnable {

		public Context context = null;
		public Bitmap bitmap;
		public long time;
		public ImageType.PiImageType imageType;

		public SaveTask(Context context, Bitmap paramBitmap, long paramLong, ImageType.PiImageType imageType) {
			this.bitmap = paramBitmap;
			this.time = paramLong;
			this.imageType = imageType;
			this.context = context;
		}

		public void run() {
			try {
				// Sent before the write starts, so the UI thread shows the progress dialog while
				// saving runs.
				sendMessage(WHAT_PRE_SAVING);

				GlUtil.saveBitmap(context, this.bitmap, this.time, 0, false, imageType);

				sendMessage(WHAT_SAVED);
			} catch (Exception e) {
				e.printStackTrace();
				// Any exception becomes WHAT_ERROR, so the UI handler can clear busy and dismiss
				// the dialog.
				sendMessage(WHAT_ERROR);
			}
		}
	}

	/**
	 * Shows the photo in the view and sets up the crop highlight in the background.
	 */
	public final void loadPhotoAsync() {
		// Returns early after finish so no views are touched on a closing activity.
		if (this.isFinishing()) {
			return;
		}
		photoView.setBitmap(workBitmap, true);
		MessageRunnable zoomTask = new MessageRunnable() {
			@Override
			public void run() {
				// The latch holds the executor thread until the UI thread has done the initial fit
				// (only when the scale is exactly 1). This way highlightTask reads the image
				// matrix after the fit and not before it.
				final CountDownLatch lock = new CountDownLatch(1);
				uiHandler.post(new Runnable() {
					@Override
					public void run() {
						if (photoView.getScale() == 1f) {
							photoView.onScaleBounds(true, true);
						}
						lock.countDown();
					}
				});
				try {
					lock.await();
				} catch (InterruptedException e) {
					// An interrupt while waiting becomes an unchecked exception on the executor
					// thread.
					throw new RuntimeException(e);
				}
				// Runs on the executor thread; it captures the matrix there and posts the view
				// work back to uiHandler.
				highlightTask.run();
			}
		};
		zoomTask.setHandler(uiHandler);
		ExecutorManager.getInstance().execute(zoomTask);
	}

	public Boolean getTrueFlag() {
		return Boolean.TRUE;
	}

	/**
	 * Sets up the crop highlight rectangle.
	 */
	public Runnable highlightTask = new HighlightSetupTask(this);

	/**
	 * The four angle and offset floats go straight to FlipAnimation, with the view centre as the
	 * pivot. fillAfter keeps the end transform so the panel holds its turned state between the two
	 * halves of a flip.
	 */
	public final void animateView(View paramView, float paramFloat1, float paramFloat2, float paramFloat3, float paramFloat4,
			Animation.AnimationListener paramAnimationListener) {
		float x = paramView.getWidth() / 2.0f;
		float y = paramView.getHeight() / 2.0f;

		Animation anim = new FlipAnimation(paramFloat1, paramFloat2, paramFloat3, paramFloat4, x, y);

		anim.setDuration(300);
		anim.setFillAfter(true);
		anim.setInterpolator(new AccelerateInterpolator());
		if (paramAnimationListener != null) {
			anim.setAnimationListener(paramAnimationListener);
		}

		paramView.startAnimation(anim);
	}

	/**
	 * Commits the new mode only once the flip has finished. Returning to normal re-enables touch
	 * and rotate and resets the selection to the first filter. Entering filter mode clears
	 * photoView because filterView now shows the image.
	 */
	public class ModeSwitchListener implements Animation.AnimationListener {
		public int mode;

		public ModeSwitchListener(int mode) {
			this.mode = mode;
		}

		public void onAnimationEnd(Animation paramAnimation) {
			TiltShiftActivity.this.mode = this.mode;
			if (this.mode == MODE_NORMAL) {
				photoView.setTouchable(true);
				rotateButton.setClickable(true);
				rotateButton.setVisibility(View.VISIBLE);
				cancelFilterButton.setVisibility(View.GONE);

				filterSelector.setSelectedFilter(filters.get(0));
			} else if (this.mode == MODE_FILTER) {
				cancelFilterButton.setClickable(true);
				photoView.setTouchable(false);
				rotateButton.setVisibility(View.GONE);
				cancelFilterButton.setVisibility(View.VISIBLE);
				tiltShiftToggle.setVisibility(View.VISIBLE);
				photoView.setBitmap(null, true);
			}
		}

		public void onAnimationRepeat(Animation paramAnimation) {
		}

		public void onAnimationStart(Animation paramAnimation) {
		}
	}

	/**
	 * Captures photoView's image matrix off the UI thread, then posts HighlightRefreshTask to
	 * build and attach the crop square on the UI thread.
	 */
	public static class HighlightSetupTask implements Runnable {
		public Matrix imageMatrix;

		public final TiltShiftActivity activity;

		public float scale;

		public HighlightSetupTask(TiltShiftActivity activity) {
			this.activity = activity;
			this.scale = 1f;
		}

		public void run() {
			imageMatrix = activity.photoView.getImageMatrix();
			scale = 1f / scale;
			activity.uiHandler.post(new HighlightRefreshTask(this));
		}

		public static class HighlightRefreshTask implements Runnable {
			public final HighlightSetupTask setupTask;

			public HighlightRefreshTask(HighlightSetupTask setupTask) {
				this.setupTask = setupTask;
			}

			public void run() {
				createHighlight(setupTask);
				setupTask.activity.photoView.invalidate();
				// cropHighlight is set only when exactly one highlight exists; until then it stays
				// null, and in normal mode openFilterPanel and applyEdits return early.
				if (setupTask.activity.photoView.highlightViews.size() == 1) {
					setupTask.activity.cropHighlight = setupTask.activity.photoView.highlightViews.get(0);
					setupTask.activity.cropHighlight.setFocus(true);
				}
			}
		}

		private static void createHighlight(HighlightSetupTask t) {
			HighlightView hv = new HighlightView(t.activity.photoView);
			int width = t.activity.workBitmap.getWidth();
			int height = t.activity.workBitmap.getHeight();

			Rect imageRect = new Rect(0, 0, width, height);

			// Largest centered square that fits in the image
			int cropWidth = Math.min(width, height);
			int cropHeight = cropWidth;

			// Example: a 4000x3000 image gives cropWidth 3000, x 500 and y 0, so the square is
			// (500, 0, 3500, 3000).
			int x = (width - cropWidth) / 2;
			int y = (height - cropHeight) / 2;

			RectF cropRect = new RectF(x, y, x + cropWidth, y + cropHeight);
			hv.setup(t.imageMatrix, imageRect, cropRect,
					t.activity.circleCrop, false);
			t.activity.photoView.setHighlightView(hv);
		}
	}

	/**
	 * Drops bitmap references rather than recycling them. cropBitmap is cleared in normal mode or
	 * when a filter is set, and previewBitmap in normal mode or when no filter is set. The GL
	 * pixel buffer is then released.
	 */
	public final void releaseBitmaps() {
		if (this.photoView != null) {
			this.photoView.release();

		}
		if ((this.cropBitmap != null) && (!this.cropBitmap.isRecycled())
				&& ((this.mode == 0) || (this.filter != null))) {
			this.cropBitmap = null;
		}
		if ((this.workBitmap != null) && (!this.workBitmap.isRecycled())) {
			this.workBitmap = null;
		}
		if ((this.previewBitmap != null) && (!this.previewBitmap.isRecycled())
				&& ((this.mode == 0) || (this.filter == null))) {
			this.previewBitmap = null;
		}
		GlUtil.releasePixelBuffer();
	}

	/**
	 * Copies the highlighted square out of workBitmap into a new ARGB bitmap; the crop rect is
	 * read in workBitmap pixels.
	 */
	public final Bitmap cropSelection() {
		Rect r = cropHighlight.getCropRect();
		int width = r.width();
		int height = r.height();

		int size = Math.min(width, height);
		if (size % 2 != 0) {// 偶数
			// Example: a 1001x1200 selection gives min 1001, trimmed to 1000; the rect is then
			// squared from its top-left corner.
			size -= 1;
		}
		r.bottom = r.top + size;
		r.right = r.left + size;
		width = r.width();
		height = r.height();
		int imageSize = CommonSetting.getMaxImageSize(getImageType());
		// The output is capped at the maximum image size, so larger selections are downscaled by
		// drawBitmap; a 3000 square with a 2048 cap yields a 2048x2048 bitmap.
		width = Math.min(width, imageSize);
		height = Math.min(height, imageSize);

		Bitmap bitmap = Bitmap.createBitmap(width, height,
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		Rect dstRect = new Rect(0, 0, width, height);
		// Rebuilds the working image with the full rotation if an earlier step dropped it.
		if (workBitmap == null) {
			rotateBitmap(rotation);
		}
		canvas.drawBitmap(workBitmap, r, dstRect, null);
		return bitmap;
	}

	/**
	 * Decodes only when there is no usable workBitmap and a path is set; otherwise it returns the
	 * current bitmap unchanged. The decode is sampled to the maximum size and then scaled to fit
	 * it on both sides. A failed decode or an exception finishes the activity and returns null.
	 */
	public final Bitmap loadSourceBitmap() {
		try {
			if (((workBitmap == null) || (workBitmap.isRecycled())) && !(StringUtil.isEmpty(sourcePath))) {
				workBitmap = BitmapUtils.decodeSampledPath(
						sourcePath, CommonSetting.getMaxImageSize(getImageType()));
				if (workBitmap == null) {
					finish();
					return null;
				}
				workBitmap = BitmapUtils.scaleDown(workBitmap,
						CommonSetting.getMaxImageSize(getImageType()),
						CommonSetting.getMaxImageSize(getImageType()), true);
			}
			return workBitmap;
		} catch (Exception e) {
			System.out.println(toString() + e);
			finish();
			return null;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Requests fullscreen before the content view is set.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		setContentView(Layouts.activity_tilt_shift);

		Intent intent = getIntent();
		// For a shared stream, any current app activity is finished and both image caches are
		// cleared before the path is taken.
		if (StringUtil.equals(intent.getAction(), Intent.ACTION_SEND)) {
			if (intent.getExtras().containsKey(Intent.EXTRA_STREAM)) {
				Activity current = BaseApplication.currentActivity;
				if (current != null) {
					current.finish();
				}
				CacheManager.getPrimaryCache().getStore().clear();
				CacheManager.getSecondaryCache().getStore().clear();
				Uri uri = (Uri) intent.getExtras().get(Intent.EXTRA_STREAM);
				File file = MediaFileManager.getFileFromUri(this, uri);
				if (file != null) {
					this.sourcePath = file.getAbsolutePath();
				}
			}
		}
		// Falls back to the intent's data URI when no stream path was found.
		if (StringUtil.isEmpty(sourcePath)) {
			Uri uri = intent.getData();
			if (uri != null) {
				File file = MediaFileManager.getFileFromUri(this, uri);
				if (file != null) {
					this.sourcePath = file.getAbsolutePath();
				}
			}
		}

		if (StringUtil.isEmpty(this.sourcePath)) {
			finish();
			return;
		}

		this.workBitmap = loadSourceBitmap();
		if (this.workBitmap == null) {
			finish();
			return;
		}

		photoView = findViewById(Ids.photo_view);
		this.filterView = ((FilterGLSurfaceView) findViewById(Ids.filter_view));

		this.rootLayout = ((FrameLayout) findViewById(Ids.root_layout));
		FrameLayout.LayoutParams rootLayoutParams = (FrameLayout.LayoutParams) (this.rootLayout.getLayoutParams());
		// The root height becomes the screen width minus the horizontal margins, which keeps a
		// full-width root layout square.
		rootLayoutParams.height = (BitmapUtils.getScreenWidth() - rootLayoutParams.rightMargin - rootLayoutParams.leftMargin);

		this.overlayLayout = ((FrameLayout) findViewById(Ids.overlay_layout));

		this.filterPanelLayout = ((FrameLayout) findViewById(Ids.filter_panel_layout));
		this.modePanelLayout = ((FrameLayout) findViewById(Ids.mode_panel_layout));
		this.filterToggleLayout = ((FrameLayout) findViewById(Ids.filter_toggle_layout));
		this.tiltShiftToggleLayout = ((FrameLayout) findViewById(Ids.border_toggle_layout));
		this.borderToggle = ((ToggleButton) findViewById(Ids.border_toggle));
		this.tiltShiftToggle = ((ImageButton) findViewById(Ids.tilt_shift_toggle));
		this.tiltShiftView = ((TiltShiftModeView) findViewById(Ids.tilt_shift_mode_view));
		this.filterToggleLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				filterToggle.setChecked(!filterToggle.isChecked());
			}
		});
		this.filterToggle = ((ToggleButton) findViewById(Ids.filter_toggle));
		this.filterToggle.setOnCheckedChangeListener(filterPanelToggleListener);
		this.filterSelector = ((FilterSelectorView) findViewById(Ids.filter_selector));

		findViewById(Ids.back_button).setOnClickListener(

				new View.OnClickListener() {
					public void onClick(View paramView) {
						TiltShiftActivity.this.setResult(RESULT_CANCELED);
						finish();
						overridePendingTransition(0, Anims.edit_exit);
					}
				});
		findViewById(Ids.cancel_button).setOnClickListener(

				new View.OnClickListener() {
					public void onClick(View paramView) {
						TiltShiftActivity.this.setResult(RESULT_CANCELED);
						finish();
						overridePendingTransition(0, Anims.edit_exit);
					}
				});
		findViewById(Ids.save_button).setOnClickListener(

				new View.OnClickListener() {
					public void onClick(View paramView) {
						applyEdits();
					}
				});
		this.rotateButton = ((ImageButton) findViewById(Ids.rotate_button));
		this.cancelFilterButton = ((ImageButton) findViewById(Ids.cancel_filter_button));

		this.rotateButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View paramView) {
				if (mode == MODE_NORMAL) {
					rotation += 90;
					rotateBitmap(90);
					loadPhotoAsync();
				}
			}
		});
		this.cancelFilterButton.setOnClickListener(cancelFilterClick);
		tiltShiftToggleLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View paramView) {
				borderToggle.setChecked(!borderToggle.isChecked());
			}
		});
		borderToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton view, boolean isChecked) {
				filterView.setDrawBorder(isChecked);
			}
		});

		tiltShiftToggle.setOnClickListener(tiltShiftToggleClick);
		tiltShiftView.setModeSelectedListener(tiltShiftModeListener);

		// The same list drives the GL view and the selector; filters.get(0) is used as the
		// default, so the list must not be empty.
		this.filters = FilterList.getFilters();

		this.filterView.setFilters(filters);

		setupFilters();

		// The EXIF angle is applied to the freshly decoded bitmap so the first display is upright.
		this.rotation = MediaFileManager.readExifRotation(sourcePath);
		rotateBitmap(this.rotation);
		loadPhotoAsync();

		// Checking the toggle shortly after creation slides the filter selector in through
		// filterPanelToggleListener.
		filterToggle.postDelayed(new Runnable() {
			@Override
			public void run() {
				filterToggle.setChecked(true);
			}
		}, 100L);

		// Created last, so the early finish paths never build it.
		progressDialog = createProgressDialog(getString(Strings.loading));

		progressDialog.setCancelable(true);
		CacheManager.getPrimaryCache();
		CacheManager.getSecondaryCache();
	}

	/**
	 * Rotates the current workBitmap by angle relative to its present orientation, or rotates the
	 * freshly decoded source if there is none. That is why the rotate button passes 90 while
	 * rebuild paths pass the full rotation. Example: 90 on 4000x3000 gives 3000x4000.
	 */
	public final void rotateBitmap(int angle) {
		workBitmap = loadSourceBitmap();
		if (workBitmap == null) {
			return;
		}
		int w = workBitmap.getWidth();
		int h = workBitmap.getHeight();
		Matrix matrix = new Matrix();
		matrix.postRotate(angle);
		workBitmap = Bitmap.createBitmap(workBitmap, 0, 0, w, h, matrix, false);

	}

	/**
	 * Starts the first half of the close flip; the cancel button stays unclickable until
	 * ModeSwitchListener re-enables it on the next open.
	 */
	public final void closeFilterPanel() {
		filter = null;
		animateView(filterPanelLayout, 0f, -90f, 0f, 400f, filterCloseListener);
		cancelFilterButton.setClickable(false);
		tiltShiftToggle.setVisibility(View.GONE);
	}

	public final void openFilterPanel() {
		// Only normal mode needs a crop highlight; in filter mode the panel reopens from whatever
		// can be cropped.
		if ((mode == MODE_NORMAL) && (cropHighlight == null)) {
			return;
		}
		rotateButton.setClickable(false);
		cropBitmap = null;
		photoView.setBitmap(null, true);
		// cropSelection must run before workBitmap is nulled, because it reads from (or rebuilds)
		// the working image.
		filterView.setSource(cropBitmap = cropSelection());
		workBitmap = null;
		filterView.setFilter(filter);
		// The GL view resumes before the flip so it can render when the overlay comes to the
		// front.
		filterView.onResume();
		animateView(filterPanelLayout, 0f, 90f, 0f, 400f, filterOpenListener);
	}

	public final void applyEdits() {
		try {
			// Ignores presses while a save is pending.
			if (busy) {
				return;
			}
			if (mode == MODE_NORMAL && cropHighlight == null) {
				return;
			}
			startTime = System.currentTimeMillis();

			busy = true;

			String identifier;
			switch (this.getImageType()) {
			case AVATAR:
				identifier = MediaFileManager.buildAvatarName(startTime);
				break;
			case GETCAI:
				identifier = MediaFileManager.getCaiFileName(111L, startTime);
				break;
			default:
				identifier = MediaFileManager.buildPicameraName(111L, startTime);
			}

			// Filled after the handlers are built; they read it only when WHAT_SAVED arrives later
			// on the UI thread.
			Rect cropArea = new Rect();

			if (mode == MODE_NORMAL) {
				// The crop is copied on the UI thread before the task goes to the executor.
				SaveTask saveTask = new SaveTask(this, cropSelection(), startTime, getImageType());
				saveTask.setHandler(new Handler() {
					@Override
					public void dispatchMessage(Message msg) {
						switch (msg.what) {
						case TiltShiftActivity.WHAT_PRE_SAVING:
							progressDialog.show();
							break;
						case TiltShiftActivity.WHAT_SAVED:
							busy = false;
							progressDialog.dismiss();
							BaseApplication.getCameraManager()
									.setSourceRect(cropArea);
							BaseApplication.getCameraManager()
									.setCancelable(getTrueFlag());

							BaseApplication.getCameraManager()
									.setResultFile(
											CacheManager.getPrimaryCache()
													.getStore()
													.getFile(getImageType()
															.format(identifier)));
							if (!paused) {
								BaseApplication.getCameraManager().show();
							}
							onEditSaved(startTime, 0);
							break;

						case TiltShiftActivity.WHAT_ERROR:
							busy = false;
							progressDialog.dismiss();
						}
					}
				});

				// Converts the crop to screen space as overlay position plus image translation
				// plus crop offsets times scale. Example: overlay (0,200), translation (10,20),
				// scale 0.5 and crop left 400, top 0, width 1000 give (210, 220, 710, 720).
				Rect r = cropHighlight.getCropRect();
				int[] locationXY = new int[2];
				overlayLayout.getLocationOnScreen(locationXY);
				Matrix m = photoView.getImageMatrix();
				Rect displayRect = photoView.getDrawable().copyBounds();

				float[] matrixVals = new float[9];
				m.getValues(matrixVals);
				float imageWidth = displayRect.width() * matrixVals[Matrix.MSCALE_X];
				float imageHeight = displayRect.height() * matrixVals[Matrix.MSCALE_X];
				Rect rect = new Rect((int) matrixVals[Matrix.MTRANS_X],
						(int) matrixVals[Matrix.MTRANS_Y],
						(int) (matrixVals[Matrix.MTRANS_X] + imageWidth),
						(int) (matrixVals[Matrix.MTRANS_Y] + imageHeight));

				cropArea.left = (int) (locationXY[0] + rect.left
						+ r.left * matrixVals[Matrix.MSCALE_X]);
				cropArea.top = (int) (locationXY[1] + rect.top
						+ r.top * matrixVals[Matrix.MSCALE_X]);
				cropArea.right = cropArea.left + (int) (r.width() * matrixVals[Matrix.MSCALE_X]);
				cropArea.bottom = cropArea.top + (int) (r.height() * matrixVals[Matrix.MSCALE_X]);

				ExecutorManager.getInstance().execute(saveTask);
			} else {
				// In filter mode the source rect is the on-screen square of filterView, with a
				// side equal to its smaller dimension.
				int filterIndexFinal = this.filterView.getFilter().getFilterIndex();

				int[] locationXY = new int[2];
				this.filterView.getLocationOnScreen(locationXY);
				cropArea.top = locationXY[1];
				int width = Math.min(filterView.getWidth(), filterView.getHeight());
				cropArea.bottom = cropArea.top + width;
				cropArea.left = locationXY[0];
				cropArea.right = locationXY[0] + width;

				Handler handler = new Handler() {
					@Override
					public void dispatchMessage(Message msg) {
						switch (msg.what) {
						case TiltShiftActivity.WHAT_PRE_SAVING:
							progressDialog.show();
							break;
						case TiltShiftActivity.WHAT_SAVED:
							busy = false;
							progressDialog.dismiss();
							BaseApplication.getCameraManager()
									.setSourceRect(cropArea);
							BaseApplication.getCameraManager()
									.setCancelable(getTrueFlag());
							BaseApplication.getCameraManager()
									.setResultFile(CacheManager.getPrimaryCache().getStore()
											.getFile(getImageType().format(identifier)));
							if (!paused) {
								BaseApplication.getCameraManager().show();
							}
							onEditSaved(startTime, filterIndexFinal);
							break;
						case TiltShiftActivity.WHAT_ERROR:
							busy = false;
							progressDialog.dismiss();
							// On failure the working image is rebuilt with the full rotation, the
							// panel closes and the photo reloads.
							rotateBitmap(rotation);
							closeFilterPanel();
							loadPhotoAsync();
							break;
						}
						super.dispatchMessage(msg);
					}
				};
				// Bitmap references are dropped before GL processing starts; the GL view holds its
				// own source.
				cropBitmap = null;
				workBitmap = null;
				photoView.setBitmap(null, false);
				previewBitmap = null;

				this.filterView.startPhotoProcessing(handler, this.startTime, getImageType());
			}
		} catch (Exception e) {
			// Any exception clears busy so saving can be tried again.
			System.out.println(toString() + e);
			busy = false;
		}
	}

	/**
	 * Fills the filter selector and opens the filter panel when a filter other than the normal one is picked.
	 */
	public final void setupFilters() {
		this.filterSelector.setFilters(this.filters);
		// A null selection is ignored. In normal mode, any filter other than NormalFilter opens
		// the panel through a flip. In filter mode, the GL filter is swapped in place.
		this.filterSelector.setOnFilterSelectedListener(new FilterSelectorView.OnFilterSelectedListener() {
			public void onFilterSelected(Filter filter) {
				TiltShiftActivity.this.filter = filter;
				if (TiltShiftActivity.this.filter != null)
					if (mode != MODE_FILTER) {
						if (!(TiltShiftActivity.this.filter instanceof NormalFilter)) {
							openFilterPanel();
						}
					} else {
						TiltShiftActivity.this.filterView.setFilter(TiltShiftActivity.this.filter);
					}
			}
		});
		// Selects the first filter as the starting choice.
		this.filterSelector.setSelectedFilter(this.filters.get(0));
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Drops bitmaps and the GL pixel buffer once the activity is gone.
		releaseBitmaps();
	}

	@Override
	public boolean onKeyDown(int paramInt, KeyEvent paramKeyEvent) {
		switch (paramInt) {
		// Back cancels the edit with the same exit transition as the back and cancel buttons.
		case KeyEvent.KEYCODE_BACK:
			setResult(RESULT_CANCELED);
			finish();
			overridePendingTransition(0, Anims.edit_exit);
			break;
		}
		return super.onKeyDown(paramInt, paramKeyEvent);
	}

	@Override
	public void onPause() {
		paused = true;
		// The GL view is paused in every mode; onResume restarts it only in filter mode, matching
		// openFilterPanel and the close flip.
		if (this.filterView != null) {
			this.filterView.onPause();
		}
		super.onPause();
	}

	@Override
	public void onResume() {
		paused = false;
		if ((this.filterView != null) && (this.mode == 1)) {
			this.filterView.onResume();
		}
		super.onResume();
	}
}
