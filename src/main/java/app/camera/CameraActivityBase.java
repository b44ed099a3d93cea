/*
 * Base camera screen that opens the device camera on a background executor, shows its preview in a
 * GL surface view through a selectable filter, and takes a square picture. It then either saves
 * the filtered result or returns to live preview. The camera and its surface texture are static
 * and shared with background tasks; whichever of CameraOpenTask or SurfaceListener runs second
 * connects them. cameraState switches between live preview (-1) and a captured image (-2):
 * PictureCallback moves to -2 and retakeListener moves back to -1. Background work reports through
 * handlers by message code: MessageHandler for capture decoding, SaveHandler for the filtered
 * save, PreviewHandler2 for camera switching and PreviewHandler for the closing animation.
 */
package app.camera;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.ToggleButton;

import app.base.BaseApplication;
import app.base.BaseActivity;
import app.common.util.BitmapUtils;
import app.common.util.ExecutorManager;
import app.common.util.LogUtils;
import app.common.util.MediaFileManager;
import app.common.util.StringUtil;
import app.dialog.ConfirmDialog;
import app.filter2.Filter;
import app.filter2.FilterList;
import app.filter2.GlUtil;
import app.handler.MessageRunnable;
import app.res.styleable.AppPrefs;
import app.res.ids.AnimResources;
import app.res.ids.CameraResources;
import app.res.ids.LayoutIds;
import app.res.ids.LayoutIds2;
import app.res.ids.StringIds;
import app.res.ids.ViewIds;
import app.shutter.BlurEffect;
import app.shutter.ShutterAnimation;

import com.velvovex.common.camera.FilterSelectorView;
import com.velvovex.common.camera.FocusIndicatorRotateLayout;
import com.velvovex.common.camera.TiltShiftModeView;
import com.velvovex.common.gl.CamSurfaceView;
import com.velvovex.common.image.cache.ImageType;
import com.velvovex.common.util.CommonSetting;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

/**
 * Implements FocusCallback so the focus manager can ask this class to start autofocus, apply focus
 * parameters and take the picture; the only takePicture call is in isCaptureReady.
 */
@SuppressLint("NewApi")
public abstract class CameraActivityBase extends BaseActivity implements FocusManager.FocusCallback {
	public String logTag = "CameraActivityBase";
	/**
	 * Single state object handed to CameraManager and the GL view; this class writes its
	 * rotationDegrees, sensorOffset and timestamp.
	 */
	public static final CameraState sharedData = new CameraState();
	/**
	 * Filter thumbnail size, 74 dp converted to pixels; half of it is the bottom margin the
	 * preview gets while the filter strip is shown.
	 */
	public static final int thumbSize = BitmapUtils.dpToPx(74.0F);
	/**
	 * Keys are the flash mode strings auto, off and on, matching the Camera.Parameters flash mode
	 * constants.
	 */
	public static final HashMap<String, Integer> flashIcons = new HashMap<String, Integer>();

	public static final int flashOn = CameraResources.flashOnIcon;

	public static final int flashOff = CameraResources.flashOffIcon;
	public static final int flashAuto = CameraResources.flashAutoIcon;
	static {
		flashIcons.put("auto", flashAuto);
		flashIcons.put("off", flashOff);
		flashIcons.put("on", flashOn);
	}

	public ImageButton shutterButton;

	public ImageButton backButton;

	public ImageButton pipButton;

	public ImageButton flashButton;
	public ToggleButton filterToggle;
	public ToggleButton modeToggle;

	public ToggleButton borderToggle;

	public static CameraActivityBase instance = null;

	public ImageButton modeButton;

	public FilterSelectorView filterSelector;

	public TiltShiftModeView tiltShiftView;

	public Button confirmButton, retakeButton;

	public LinearLayout controlsPanel, shutterPanel;

	public FrameLayout previewContainer;

	public FrameLayout topBar;
	public View overlayView;

	public FrameLayout filterToggleArea;

	public FrameLayout borderToggleArea;

	// -1: camera preview, -2: image captured
	public int cameraState = -1;

	public FrameLayout modeFrame;

	/**
	 * Both are built by createDialog in findViews: saveDialog is shown by SaveHandler during the
	 * filtered save, loadingDialog during camera switching and capture decoding.
	 */
	public Dialog saveDialog;
	public Dialog loadingDialog;

	/**
	 * Replaced on every confirm click; onDestroy drops its pending messages.
	 */
	public SaveHandler saveHandler;

	/**
	 * Confirm on a captured image: hands the GL view a fresh SaveHandler so the filtered save
	 * reports back through codes -1001 to -1003; outside the captured state (-2) no capture is
	 * requested.
	 */
	public View.OnClickListener confirmListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			saveHandler = new SaveHandler(CameraActivityBase.this, saveDialog, cameraView, captureTime);
			if (cameraState != -2) {
				return;
			}
			cameraView.requestCapture(saveHandler, captureTime, getPiType());
		}
	};
	/**
	 * Picture type passed to requestCapture and used by SaveHandler to choose the file naming
	 * routine.
	 */
	public abstract ImageType.PiImageType getPiType() ;
	/**
	 * Builds a progress dialog; findViews calls it twice, with the saving and the loading message.
	 */
	public abstract Dialog createDialog(String msg);
	/**
	 * Handles the result of saving the filtered image.
	 */
	public static class SaveHandler extends Handler {
		/**
		 * Held weakly so a queued save message does not keep a finished activity reachable; each
		 * dispatch returns early once it has been collected.
		 */
		public WeakReference<Context> contextRef;
		public Dialog dialog;
		/**
		 * True only after a -1002 success; -1001 and -1003 reset it.
		 */
		public boolean saved = false;
		/**
		 * View whose on-screen bounds are recorded as the source rectangle after a successful
		 * save.
		 */
		public View anchorView;
		public long captureTimeMs;

		public SaveHandler(Context context, Dialog dialog, View anchorView, long captureTimeMs) {
			this.contextRef = new WeakReference<Context>(context);
			this.dialog = dialog;
			this.anchorView = anchorView;
			this.captureTimeMs = captureTimeMs;
		}

		@Override
		public void dispatchMessage(Message msg) {
			CameraActivityBase activity = (CameraActivityBase) contextRef.get();
			if (activity == null) {
				return;
			}
			switch (msg.what) {
			// -1003: the save failed; hide the dialog and return to live preview as if Retake had
			// been pressed.
			case -1003:
				saved = false;
				dialog.dismiss();
				activity.retakeListener.onClick(activity.retakeButton);
				break;
			// -1002: success. The anchor's screen bounds become a Rect from (x, y) to (x + width,
			// y + height); a 1000-pixel square view at (40, 300) gives (40, 300, 1040, 1300).
			case -1002:
				saved = true;
				LogUtils.logError("Filter", "Save Success");
				// The current filter's index is passed on to onFilterSaved together with the
				// capture time.
				int filterIndex = activity.cameraView.getFilter().getFilterIndex();
				int[] location = new int[2];
				anchorView.getLocationOnScreen(location);
				dialog.dismiss();
				BaseApplication.getCameraManager()
						.setSourceRect(new Rect(location[0], location[1], location[0] + anchorView.getWidth(),
								location[1] + anchorView.getHeight()));
				BaseApplication.getCameraManager().setCancelable(activity.isSaveEnabled());
				// TRIIM_PIC, GETCAI and AVATAR each have their own naming routine and any other
				// type uses the default one; only AVATAR's routine takes the capture time alone.
				switch (activity.getPiType()) {
				case TRIIM_PIC:
					MediaFileManager.buildTriimPicName(111L, captureTimeMs);
					break;
				case GETCAI:
					MediaFileManager.getCaiFileName(111L, captureTimeMs);
					break;
				case AVATAR:
					MediaFileManager.buildAvatarName(captureTimeMs);
					break;
				default:
					MediaFileManager.buildPicameraName(111L, captureTimeMs);
					break;
				}
				GlUtil.releasePixelBuffer();
				activity.onFilterSaved(captureTimeMs, filterIndex);
				break;
			// -1001: the save has started; show the progress dialog.
			case -1001:
				saved = false;
				dialog.show();
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Called on the main thread after a successful save, with the capture time and filter index;
	 * subclasses decide what follows.
	 */
	public abstract void onFilterSaved(long captureTimeMs, int filterIndex) ;
	/**
	 * Handed to ShutterAnimation by closeAndFinish; its message 1 shows the closing image and
	 * finishes the activity.
	 */
	public PreviewHandler resultHandler = new PreviewHandler(this);

	/**
	 * Set from System.currentTimeMillis when picture data arrives; it is the save time for both
	 * the original and the filtered image.
	 */
	public long captureTime;

	/**
	 * Static so the background open task can see a texture that already exists; set by
	 * SurfaceListener and cleared in onDestroy.
	 */
	public static SurfaceTexture surfaceTexture;

	/**
	 * Static and written from the executor by CameraOpenTask; null while an open is in progress,
	 * before any open succeeds and after onDestroy.
	 */
	public static CameraManager camera;

	public FocusIndicatorRotateLayout focusIndicator;

	/**
	 * Null until createFocusController runs, either from CameraInitTask's UI step or after a
	 * camera switch; the touch and shutter paths check for null.
	 */
	public FocusManager cameraController;

	public CamSurfaceView cameraView;

	public final PictureCallback pictureCallback = new PictureCallback();
	public final SurfaceListener surfaceCallback = new SurfaceListener();
	/**
	 * previewBitmap holds the decoded square capture; snapshotBitmap holds the closing image shown
	 * by the exit path.
	 */
	public Bitmap previewBitmap = null, snapshotBitmap;

	/**
	 * Set on each capture to the front or back value according to the camera's facing.
	 */
	public CommonSetting.CameraPositionType cameraPosition;
	/**
	 * Started once in onCreate; it polls until the camera and views are ready.
	 */
	public CameraInitTask cameraInitTask = new CameraInitTask();
	/**
	 * Padding of the preview frame drawable, read in findViews and subtracted from the focus
	 * surface size.
	 */
	public Rect previewPadding = new Rect();

	/**
	 * Handles camera open from background thread
	 */
	public static class CameraOpenTask extends MessageRunnable {
		public Context appContext;

		public CameraOpenTask(Context context) {
			appContext = context;
		}

		@Override
		public void run() {
			// Code 0 goes out before any work so the receiver can show progress; 1 follows on
			// success and 3 on any exception.
			sendMessage(0);
			try {
				// Cleared first so UI code that checks camera for null ignores it while a new one
				// opens.
				camera = null;
				LogUtils.logError("Camera",
						"Camera Open Begin ui: " + System.currentTimeMillis() + " " + (surfaceTexture != null));
				DisplayMetrics metrics = appContext.getResources().getDisplayMetrics();
				CameraManager cam = CameraManager.getInstance(metrics.widthPixels, metrics.heightPixels);
				cam.setCameraState(sharedData);
				// false selects the back-facing camera; focusTask switches by passing the opposite
				// of isFrontFacing.
				cam.selectCamera(false);
				camera = cam;
				// If the GL surface has already produced its texture it is attached now; otherwise
				// SurfaceListener attaches it when the texture arrives, so either order ends with
				// a running preview.
				if (surfaceTexture != null) {
					cam.stopPreview();
					cam.setPreviewTexture(surfaceTexture);
					cam.startPreview();
				}
				LogUtils.logError("Camera", "Camera Open End ui: " + System.currentTimeMillis());
				sendMessage(1);
			} catch (final Exception e) {
				e.printStackTrace();
				// Only runtime exceptions show a toast, posted to the main thread because this
				// runs on the executor; every failure sends code 3.
				if (e instanceof RuntimeException) {
					BaseApplication.runOnMainThread(new Runnable() {

						@Override
						public void run() {
							Toast.makeText(appContext, StringIds.cameraOpenFailed, Toast.LENGTH_SHORT).show();
						}
					});
				}
				sendMessage(3);
			}
		}

	}

	/**
	 * The task needs only a context, so this entry point is static.
	 */
	public static void openCamera(Context context) {
		ExecutorManager.getInstance().execute(new CameraOpenTask(context));
	}

	/**
	 * Runs on the executor after onCreate and waits, checking every 100 ms, until the camera is
	 * open with parameters and the flash button and focus indicator exist; it then posts one UI
	 * setup step and stops. cancel ends the loop from onDestroy.
	 */
	public class CameraInitTask extends MessageRunnable {
		public boolean done = false;
		public boolean cancelled = false;

		public void cancel() {
			cancelled = true;
		}

		@Override
		public void run() {
			while (!done && !cancelled) {
				if (camera != null && flashButton != null && focusIndicator != null) {
					final Camera.Parameters params = camera.getCameraParameters();
					if (params != null) {
						LogUtils.logError("Camera", "cam found, ui init");
						// View changes must run on the UI thread; camera is checked again there
						// because it may have been released in between.
						CameraActivityBase.this.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (camera == null) {
									return;
								}
								// Orientation tracking starts only once a camera is present.
								orientationListener.enable();
								// When the camera reports a flash mode, the flash is forced off at
								// start and the icon follows that mode; with no mode reported the
								// off icon stays.
								int flashImg = flashOff;
								if (!StringUtil.isEmpty(camera.getFlashMode())) {
									if (!camera.getFlashMode().equals(Camera.Parameters.FLASH_MODE_OFF)) {
										camera.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
									}
									flashImg = flashIcons.get(camera.getFlashMode());
								}
								flashButton.setImageResource(flashImg);
								createFocusController(params);
								// The switch button is offered only when the device has more than
								// one camera.
								if (camera.getCameraCount() > 1) {
									pipButton.setVisibility(View.VISIBLE);
								} else {
									pipButton.setVisibility(View.INVISIBLE);
								}
							}
						});
						done = true;
					}
				}
				LogUtils.logError("Camera", "cam not found, ui wait 100 ms");
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
				}
			}

		}

	}

	/**
	 * Stores each new texture for CameraOpenTask and, if the camera is already open, stops its
	 * preview, attaches the texture and restarts it; errors are only logged. Synchronized so
	 * overlapping texture updates do not interleave these three steps.
	 */
	public class SurfaceListener implements CamSurfaceView.FrameObserver {

		@Override
		public synchronized void onTextureUpdated(SurfaceTexture surfaceTexture) {
			LogUtils.logError("Camera", "SurfaceTexture Created " + System.currentTimeMillis() + " "
					+ (camera != null));
			CameraActivityBase.surfaceTexture = surfaceTexture;
			if (camera == null) {
				return;
			}
			try {
				camera.stopPreview();
				camera.setPreviewTexture(surfaceTexture);
				camera.startPreview();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Loaded in findViews from FilterList; its first entry is the initial selection.
	 */
	public List<Filter> filterList;

	/**
	 * Created anew for each camera switch; onDestroy drops its pending messages.
	 */
	public PreviewHandler2 previewHandler = null;

	public OrientationListener orientationListener;

	public boolean paused = false;
	public boolean destroyed = false;

	/**
	 * Bound to backButton in bindListeners, so that button rotates the captured image 90 degrees
	 * clockwise (a W by H bitmap becomes H by W), resets tilt-shift to none and redraws.
	 */
	public View.OnClickListener rotateListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (previewBitmap == null) {
				return;
			}
			Matrix matrix = new Matrix();
			matrix.postRotate(90.0F);
			previewBitmap = Bitmap.createBitmap(previewBitmap, 0, 0, previewBitmap.getWidth(), previewBitmap.getHeight(),
					matrix, false);
			cameraView.setSource(previewBitmap);
			cameraView.setSourceChanged(true);
			modeListener.onModeSelected(0);
			cameraView.requestRender();
		}
	};

	/**
	 * The overlay shows only while the toggle is checked, a camera exists and the screen is in
	 * live preview; every other case hides it.
	 */
	public CompoundButton.OnCheckedChangeListener overlayToggleListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (camera == null) {
				overlayView.setVisibility(View.GONE);
				return;
			}
			if (cameraState == -1) {
				if (!isChecked) {
					overlayView.setVisibility(View.GONE);
				} else {
					overlayView.setVisibility(View.VISIBLE);
				}
			} else {
				overlayView.setVisibility(View.GONE);
			}
		}
	};

	/**
	 * Tilt-shift modes are 0 none, -1 horizontal and -2 circular. A new nonzero mode starts the
	 * blur fade-out, while returning to 0 switches the GL view to render on demand and asks for
	 * one frame. The icon is updated even when the mode is unchanged.
	 */
	public TiltShiftModeView.ModeListener modeListener = new TiltShiftModeView.ModeListener() {
		@Override
		public void onModeSelected(int mode) {
			if (mode != BlurEffect.getMode()) {
				BlurEffect.setMode(mode);
				if (mode == 0) {
					cameraView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
					cameraView.requestRender();
				} else {
					BlurEffect.startFadeOut();
				}
			}
			if (mode == 0) {
				modeButton.setImageResource(CameraResources.tiltShiftNoneIcon);
			} else if (mode == -1) {
				modeButton.setImageResource(CameraResources.tiltShiftHorizontalIcon);
			} else if (mode == -2) {
				modeButton.setImageResource(CameraResources.tiltShiftCircularIcon);
			}
		}
	};

	public View.OnClickListener modeButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Before showing the picker, its left margin centres a 52 dp wide picker under the
			// pressed button: left 100, width 40 and 52 dp = 52 px give 100 + 20 - 26 = 94.
			if (tiltShiftView.getVisibility() != View.VISIBLE) {
				((RelativeLayout.LayoutParams) tiltShiftView.getLayoutParams()).leftMargin = v.getLeft()
						+ v.getWidth() / 2 - BitmapUtils.dpToPx(52.0F) / 2;
				tiltShiftView.setVisibility(View.VISIBLE);
			} else {
				tiltShiftView.setVisibility(View.GONE);
			}
		}
	};

	public CompoundButton.OnCheckedChangeListener drawBorderListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			cameraView.setDrawBorder(isChecked);
		}
	};

	public CompoundButton.OnCheckedChangeListener filterToggleListener = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

			// The toggle area stays disabled until the animation ends, so a second tap cannot
			// start another animation midway.
			filterToggleArea.setEnabled(false);
			if (isChecked) {
				filterSelector.setVisibility(View.VISIBLE);
				filterSelector.clearAnimation();
				Animation anim = AnimationUtils.loadAnimation(CameraActivityBase.this, AnimResources.filterShow);
				anim.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation arg0) {
					}

					@Override
					public void onAnimationRepeat(Animation arg0) {
					}

					@Override
					public void onAnimationEnd(Animation arg0) {
						// After showing, the preview's bottom margin becomes half a thumbnail,
						// capped at the top bar's height minus the camera view's height: 1000 -
						// 900 = 100 against 111 gives 100.
						int maxBottomMargin = topBar.getHeight()
								- cameraView.getHeight();
						((FrameLayout.LayoutParams) previewContainer.getLayoutParams()).bottomMargin = Math
								.min(maxBottomMargin, thumbSize / 2);
						previewContainer.requestLayout();
						filterToggleArea.setEnabled(true);
					}
				});
				filterSelector.startAnimation(anim);
			} else {
				Animation anim = AnimationUtils.loadAnimation(CameraActivityBase.this, AnimResources.filterHide);
				anim.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation arg0) {
					}

					@Override
					public void onAnimationRepeat(Animation arg0) {
					}

					@Override
					public void onAnimationEnd(Animation arg0) {
						filterSelector.setVisibility(View.GONE);
						filterToggleArea.setEnabled(true);
					}
				});
				// Hiding restores the bottom margin at once, while the selector becomes GONE only
				// when its animation ends.
				filterSelector.clearAnimation();
				filterSelector.startAnimation(anim);
				((FrameLayout.LayoutParams) previewContainer.getLayoutParams()).bottomMargin = 0;
			}

		}
	};

	public FilterSelectorView.OnFilterSelectedListener filterSelectListener = new FilterSelectorView.OnFilterSelectedListener() {

		@Override
		public void onFilterSelected(Filter filter) {
			// Selecting a filter changes what the GL view draws; SaveHandler later reads the
			// filter index back from the view.
			cameraView.setFilter(filter);
		}
	};

	/**
	 * Cycles off to auto to on to off. All three checks read the mode before setFlashMode runs, so
	 * only one of them applies, and the icon changes only when setFlashMode returns true.
	 */
	public View.OnClickListener flashClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (camera == null || camera.getCameraParameters() == null) {
				return;
			}
			String mode = null;
			if (camera.getFlashMode().equals(Camera.Parameters.FLASH_MODE_OFF)) {
				mode = Camera.Parameters.FLASH_MODE_AUTO;
			}
			if (camera.getFlashMode().equals(Camera.Parameters.FLASH_MODE_AUTO)) {
				mode = Camera.Parameters.FLASH_MODE_ON;
			}
			if (camera.getFlashMode().equals(Camera.Parameters.FLASH_MODE_ON)) {
				mode = Camera.Parameters.FLASH_MODE_OFF;
			}
			if (camera.setFlashMode(mode)) {
				flashButton.setImageResource(flashIcons.get(camera.getFlashMode()));
			}
		}
	};

	/**
	 * Switches cameras only in live preview with more than one camera; progress and result arrive
	 * at a new PreviewHandler2, whose message 1 rebuilds focus control.
	 */
	public View.OnClickListener pipClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (cameraState != -1) {
				return;
			}
			if (camera == null) {
				return;
			}
			if (camera.getCameraCount() <= 1) {
				return;
			}
			previewHandler = new PreviewHandler2(CameraActivityBase.this, cameraView, cameraController, loadingDialog, flashButton);
			focusTask.setHandler(previewHandler);
			ExecutorManager.getInstance().execute(focusTask);
		}
	};
	/**
	 * Runs on the executor: releases the current camera, pauses the GL view and cancels focus
	 * before opening the other facing; sends 0 first, then 1, or 3 on any exception.
	 */
	public MessageRunnable focusTask = new MessageRunnable() {
		@Override
		public void run() {

			sendMessage(0);
			try {
				// Read before release because the new facing is the opposite of the current one.
				boolean front = !camera.isFrontFacing();

				camera.release();

				if (cameraView != null) {
					cameraView.onPause();
				}
				if (cameraController != null) {
					cameraController.cancelFocus();
				}
				camera.selectCamera(front);
				sendMessage(1);
			} catch (Exception e) {
				sendMessage(3);
			}
		}
	};

	/**
	 * capturing blocks repeated shutter presses; pickingImage blocks repeated gallery launches
	 * until resume or a launch failure clears it.
	 */
	public boolean capturing = false;
	public boolean pickingImage = false;

	/**
	 * Set once closeAndFinish has set up the closing animation, so later calls skip that setup.
	 */
	public boolean closing = false;

	/**
	 * Must run after findViews, which fills every field used here. The preview container's height
	 * is set to the screen width minus its side margins: a 1080-pixel screen with 12-pixel margins
	 * gives 1080 - 12 - 12 = 1056.
	 */
	public final void bindListeners() {
		FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) previewContainer.getLayoutParams();
		layoutParams.height = getResources().getDisplayMetrics().widthPixels - layoutParams.leftMargin
				- layoutParams.rightMargin;
		cameraView.setFilters(filterList);
		cameraView.setObserver(surfaceCallback);
		cameraView.setDrawCam(true);
		cameraView.setSharedData(sharedData);
		filterSelector.setFilters(filterList);
		filterSelector.setOnFilterSelectedListener(filterSelectListener);
		filterSelector.setSelectedFilter(filterList.get(0));
		shutterButton.setOnClickListener(shutterListener);
		retakeButton.setOnClickListener(retakeListener);
		confirmButton.setOnClickListener(confirmListener);
		// The larger areas around the toggles flip them, so taps there reach the same listeners as
		// taps on the toggles.
		filterToggleArea.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				filterToggle.setChecked(!filterToggle.isChecked());
			}
		});
		filterToggle.setOnCheckedChangeListener(filterToggleListener);
		borderToggleArea.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				borderToggle.setChecked(!borderToggle.isChecked());
			}
		});
		borderToggle.setOnCheckedChangeListener(drawBorderListener);
		modeFrame.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				modeToggle.setChecked(!modeToggle.isChecked());
			}
		});
		modeToggle.setOnCheckedChangeListener(overlayToggleListener);
		modeButton.setOnClickListener(modeButtonListener);
		tiltShiftView.setModeSelectedListener(modeListener);
		backButton.setOnClickListener(rotateListener);
		// The camera may already be open by now; if not, CameraInitTask sets the icon later.
		if (camera != null) {
			flashButton.setImageResource(flashIcons.get(camera.getFlashMode()).intValue());
		}
		flashButton.setOnClickListener(flashClickListener);
		pipButton.setOnClickListener(pipClickListener);
		cameraView.setOnTouchListener(touchListener);
	}

	/**
	 * Looks up every view and creates both dialogs; previewPadding and filterList are read first,
	 * and bindListeners and createFocusController depend on them.
	 */
	public final void findViews() {
		getResources().getDrawable(CameraResources.previewFrame).getPadding(previewPadding);
		filterList = FilterList.getFilters();
		findViewById(ViewIds.closeButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeAndFinish();
			}
		});
		previewContainer = findViewById(ViewIds.previewContainer);
		topBar = findViewById(ViewIds.topBar);
		cameraView = findViewById(ViewIds.cameraView);
		filterSelector = findViewById(ViewIds.filterSelector);
		controlsPanel = findViewById(ViewIds.controlsPanel);
		shutterPanel = findViewById(ViewIds.shutterPanel);
		shutterButton = findViewById(ViewIds.shutterButton);
		confirmButton = findViewById(ViewIds.confirmButton);
		retakeButton = findViewById(ViewIds.retakeButton);
		filterToggleArea = findViewById(ViewIds.filterToggleArea);
		filterToggle = findViewById(ViewIds.filterToggle);
		pipButton = findViewById(ViewIds.pipButton);
		borderToggleArea = findViewById(ViewIds.borderToggleArea);
		borderToggle = findViewById(ViewIds.borderToggle);
		modeFrame = findViewById(ViewIds.modeFrame);
		modeToggle = findViewById(ViewIds.modeToggle);
		overlayView = findViewById(ViewIds.overlayView);
		modeButton = findViewById(ViewIds.modeButton);
		tiltShiftView = findViewById(ViewIds.tiltShiftView);
		backButton = findViewById(ViewIds.backButton);
		flashButton = findViewById(ViewIds.flashButton);
		focusIndicator = findViewById(ViewIds.focusIndicator);
		// The focus indicator sizes to its content.
		focusIndicator.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
		focusIndicator.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
		saveDialog = createDialog(getString(StringIds.savingMessage));
		saveDialog.setCancelable(true);
		loadingDialog = createDialog(getString(StringIds.loadingMessage));
		loadingDialog.setCancelable(true);
	}

	/**
	 * True until the first resumeCamera; only later resumes reopen the camera.
	 */
	public boolean firstResume = true;
	/**
	 * Receives codes 0, 1, 3 and 17 from saveCapturedImage.
	 */
	public MessageHandler messageHandler = new MessageHandler(this);

	/**
	 * Order matters: the orientation listener is created disabled, views are found and then bound,
	 * and CameraInitTask starts polling for the camera to finish UI setup.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		setPageName("SupportCameraActivityBase");
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		overridePendingTransition(AnimResources.openEnter, AnimResources.openExit);
		setContentView(LayoutIds2.cameraActivity);

		orientationListener = new OrientationListener(this);
		// Display rotation is stored in shared state for the camera code.
		sharedData.sensorOffset = app.camera2.CameraManager.getDisplayRotation(this);
		findViews();
		bindListeners();
		ExecutorManager.getInstance().execute(cameraInitTask);
		LogUtils.logError("Camera", "ui oncreate end: " + System.currentTimeMillis());
	}

	/**
	 * A tap focuses at the touch point only in live preview with camera, focus controller, view,
	 * texture and parameters all ready; returning false leaves the event to the view.
	 */
	public View.OnTouchListener touchListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (cameraState == -1 && camera != null
					&& cameraController != null && cameraView != null
					&& cameraView.isCameraReady()
					&& surfaceTexture != null
					&& camera.getCameraParameters() != null) {
				float x = event.getX();
				float y = event.getY();
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					cameraController.focusAtPoint((int)x, (int)y);
				}

			}
			return false;
		}
	};

	/**
	 * Runs closeAndFinish, then tears down: cancels the init loop, releases the camera and clears
	 * its static, resets rotation, recycles both bitmaps, drops pending messages from all four
	 * handlers and clears the static texture.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		closeAndFinish();
		destroyed = true;
		cameraInitTask.cancel();
		if (camera != null) {
			camera.release();
			camera = null;
		}
		sharedData.rotationDegrees = 0;
		if (orientationListener != null) {
			orientationListener.disable();
		}
		if (previewBitmap != null) {
			previewBitmap.recycle();
			previewBitmap = null;
		}
		if (snapshotBitmap != null) {
			snapshotBitmap.recycle();
			snapshotBitmap = null;
		}
		if (previewHandler != null) {
			previewHandler.removeCallbacksAndMessages(null);
		}
		if (saveHandler != null) {
			saveHandler.removeCallbacksAndMessages(null);
		}
		if (messageHandler != null) {
			messageHandler.removeCallbacksAndMessages(null);
		}
		if (resultHandler != null) {
			resultHandler.removeCallbacksAndMessages(null);
		}
		surfaceTexture = null;

		cameraView.setBackgroundDrawable(null);
		ShutterAnimation.clearState();
	}

	/**
	 * The shutter requires storage, an open camera with texture and parameters, no capture in
	 * progress and a focus controller.
	 */
	public View.OnClickListener shutterListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (!MediaFileManager.isStorageAvailable()) {
				Toast.makeText(CameraActivityBase.this, StringIds.storageUnavailable, Toast.LENGTH_SHORT).show();
				return;
			}
			if (camera == null || surfaceTexture == null || camera.getCameraParameters() == null) {
				return;
			}
			if (capturing) {
				return;
			}
			if (cameraController == null) {
				return;
			}
			capturing = true;
			// allow the next capture after one second
			v.postDelayed(new Runnable() {
				@Override
				public void run() {
					capturing = false;
				}
			}, 1000);
			// Rotation is frozen from here until retakeListener or resumeCamera enables the
			// listener again.
			orientationListener.disable();
			// If no focus has finished or is running, focus at the view's centre first, for
			// example (540, 540) for a 1080 by 1080 view.
			if (!cameraController.isFocusFinished() && !cameraController.isFocusing()) {
				cameraController.focusAtPoint(cameraView.getWidth() / 2,
						cameraView.getHeight() / 2);
			}
			cameraController.onAutoFocusMove();
		}
	};

	/**
	 * Returns from a captured image to live preview: reopens the camera, restores the preview
	 * controls, resets tilt-shift, closes the filter strip and recycles the captured bitmap.
	 * MessageHandler and SaveHandler also call it after failures.
	 */
	public View.OnClickListener retakeListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// rotationDegrees is held at 0 while the view and camera restart, and is restored
			// before the state returns to -1.
			int rotation = sharedData.rotationDegrees;
			sharedData.rotationDegrees = 0;
			cameraView.setDrawCam(true);
			cameraView.requestRender();
			camera.reopen();
			controlsPanel.setVisibility(View.VISIBLE);
			shutterPanel.setVisibility(View.GONE);
			// Flash is offered only on the back camera.
			if (!camera.isFrontFacing()) {
				flashButton.setVisibility(View.VISIBLE);
			}
			if (camera.getCameraCount() > 1) {
				pipButton.setVisibility(View.VISIBLE);
			}
			modeButton.setVisibility(View.GONE);
			backButton.setVisibility(View.GONE);
			modeListener.onModeSelected(0);
			modeFrame.setVisibility(View.VISIBLE);
			orientationListener.enable();
			filterToggle.setChecked(false);
			if (previewBitmap != null) {
				previewBitmap.recycle();
				previewBitmap = null;
			}
			sharedData.rotationDegrees = rotation;
			cameraState = -1;
			capturing = false;
		}
	};

	/**
	 * Message handler to update UI from background threads
	 * 
	 */
	public static class MessageHandler extends Handler {
		/**
		 * Held weakly so queued background messages do not keep the activity reachable.
		 */
		public WeakReference<Context> activityRef;

		public MessageHandler(Context activity) {
			activityRef = new WeakReference<Context>(activity);
		}

		@Override
		public void dispatchMessage(Message msg) {
			final CameraActivityBase activity = (CameraActivityBase) activityRef.get();
			if (activity == null) {
				return;
			}
			switch (msg.what) {
			// 0: decoding started.
			case 0:
				activity.loadingDialog.show();
				break;
			// 1: the decoded square image replaces the camera feed in the GL view.
			case 1:
				activity.cameraView.setSource(activity.previewBitmap);
				activity.cameraView.setDrawCam(false);
				activity.cameraView.requestRender();
				activity.loadingDialog.dismiss();
				break;
			// 3: decoding or saving threw; go back to live preview.
			case 3:
				activity.loadingDialog.dismiss();
				activity.retakeListener.onClick(activity.retakeButton);
				break;
			// 17: saving the original failed; the user either leaves the screen or retakes.
			case 17:
				activity.loadingDialog.dismiss();
				new ConfirmDialog(activity, activity.getResources().getString(StringIds.saveOriginalFailed), new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							activity.finish();
							activity.overridePendingTransition(0, AnimResources.closeExit);
						}
					}, activity.retakeListener).show();
				break;
			}
		}

	}

	/**
	 * Opens a content picker for any image type with request code 3021; pickingImage blocks repeat
	 * taps until resumeCamera or a launch failure clears it.
	 */
	public View.OnClickListener pickImageListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (pickingImage) {
				return;
			}
			if (!MediaFileManager.isExternalStorageMounted()) {
				Toast.makeText(CameraActivityBase.this, StringIds.storageUnavailable, Toast.LENGTH_LONG)
						.show();
				return;
			}
			pickingImage = true;

			try {
				Intent galIntent = new Intent(Intent.ACTION_GET_CONTENT, null);
				galIntent.setType("image/*");
				// 3021: request code for picking an image from the gallery
				startActivityForResult(galIntent, 3021);
			} catch (ActivityNotFoundException e) {
				e.printStackTrace();
				pickingImage = false;
				Toast.makeText(CameraActivityBase.this, StringIds.pickImageFailed, Toast.LENGTH_LONG).show();
			}
		}
	};


	/**
	 * A picked image is forwarded to the subclass's gallery activity with this intent's action,
	 * and FLAG_ACTIVITY_FORWARD_RESULT passes this activity's result target on before the camera
	 * screen finishes. Cancelled picks and other request codes only reach super.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK && requestCode == 3021) {
			if (data == null) {
				Toast.makeText(CameraActivityBase.this, StringIds.pickImageFailed, Toast.LENGTH_LONG).show();
				return;
			} else {
				Intent editor = new Intent(CameraActivityBase.this, getGalleryActivityClass());
				editor.setData(data.getData());
				editor.setAction(getIntent().getAction());
				editor.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
				startActivity(editor);
				finish();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		// Back takes the same path as the close button.
		closeAndFinish();
	}

	/**
	 * Releases the camera and pauses and hides the GL view while the screen is in the background;
	 * resumeCamera restores them.
	 */
	@Override
	public void onPause() {

		paused = true;

		if (camera != null) {
			camera.release();
		}
		if (cameraView != null) {
			cameraView.onPause();
			cameraView.setVisibility(View.INVISIBLE);
		}

		if (cameraController != null) {
			cameraController.cancelFocus();
		}
		if (orientationListener != null) {
			orientationListener.disable();
		}
		super.onPause();
	}

	/**
	 * Tracks device rotation and passes it to the camera and the focus
	 * manager.
	 */
	public class OrientationListener extends OrientationEventListener {
		/**
		 * Starts disabled; CameraInitTask, retakeListener and resumeCamera enable it.
		 */
		public OrientationListener(Context context) {
			super(context, SensorManager.SENSOR_DELAY_NORMAL);
			disable();
		}

		@Override
		public void onOrientationChanged(int orientation) {
			// Rounds to the nearest multiple of 90: 44 gives 0, 46 gives 90, and 316 gives 360,
			// then 0. ORIENTATION_UNKNOWN (-1) gives 44 / 90 = 0.
			int newRotation = ((orientation + 45) / 90 * 90) % 360;
			// Camera transform and focus controller are updated only when the rounded value
			// changes.
			if (newRotation != sharedData.rotationDegrees) {
				int diff = Math.abs(newRotation - sharedData.rotationDegrees);

				sharedData.rotationDegrees = newRotation;
				if (camera != null) {
					camera.updateTransform();
				}
				if (cameraController != null) {
					cameraController.setOrientation(newRotation);
				}
			}
		}
	}

	/**
	 * Receives shutter and picture data events from the camera.
	 */
	public final class PictureCallback implements CameraManager.TakePictureCallback {
		public PictureCallback() {
		}

		/**
		 * Records the capture time, marks the camera position as front or back, hands the bytes to
		 * saveCapturedImage with messageHandler, then resets focus.
		 */
		@Override
		public void onPictureData(byte[] data) {
			capturing = false;
			captureTime = System.currentTimeMillis();
			Calendar cal = Calendar.getInstance();
			sharedData.timestamp = cal.getTimeInMillis();
			cameraPosition = CommonSetting.CameraPositionType.PIB;
			if (camera.isFrontFacing()) {
				cameraPosition = CommonSetting.CameraPositionType.PIF;
			}
			saveCapturedImage(data, captureTime, cameraPosition, messageHandler);
			cameraController.cancelFocusAndReset();
		}

		/**
		 * Switches the UI to the captured state -2: hides the capture controls, shows confirm and
		 * retake, opens the filter strip and the tilt-shift and rotate buttons, and turns the
		 * overlay off.
		 */
		@Override
		public void onShutter() {
			cameraState = -2;
			capturing = false;
			controlsPanel.setVisibility(View.GONE);
			shutterPanel.setVisibility(View.VISIBLE);
			flashButton.setVisibility(View.INVISIBLE);
			pipButton.setVisibility(View.INVISIBLE);
			filterToggle.setChecked(true);
			modeButton.setVisibility(View.VISIBLE);
			backButton.setVisibility(View.VISIBLE);
			modeFrame.setVisibility(View.GONE);
			modeToggle.setChecked(false);
		}

	}

	/**
	 * Handles camera switch progress from focusTask; it ignores messages once the activity is
	 * collected or destroyed, or when no camera exists.
	 */
	public static class PreviewHandler2 extends Handler {
		public WeakReference<Context> contextRef;
		public CamSurfaceView cameraView;
		public FocusManager controller;
		public Dialog dialog;
		public View view;

		public PreviewHandler2(Context context, CamSurfaceView cameraView, FocusManager controller, Dialog dialog, View view) {
			this.contextRef = new WeakReference<Context>(context);
			this.cameraView = cameraView;
			this.controller = controller;
			this.dialog = dialog;
			this.view = view;
		}

		@Override
		public void dispatchMessage(Message msg) {
			CameraActivityBase activity = (CameraActivityBase) contextRef.get();
			if (activity == null) {
				return;
			}
			if (activity.destroyed) {
				return;
			}
			if (camera == null) {
				return;
			}
			switch (msg.what) {
			// show paused
			case 0:
				dialog.show();
				break;
			// success resume
			case 1:
				if (cameraView != null) {
					cameraView.onResume();
				}

				// The new camera needs a new focus controller built from its parameters.
				Camera.Parameters params = camera.getCameraParameters();
				if (params != null) {
					activity.createFocusController(params);
				}
				if (controller != null) {
					controller.resetFocus();
					controller.clearFocusAreas();
				}
				// After 500 ms the dialog closes and the flash button, passed in as view, is
				// hidden for the front camera and shown for the back one.
				cameraView.postDelayed(new Runnable() {
					@Override
					public void run() {
						dialog.dismiss();
						if (view != null && camera != null) {
							if (camera.isFrontFacing()) {
								view.setVisibility(View.INVISIBLE);
							} else {
								view.setVisibility(View.VISIBLE);
							}
						}
					}
				}, 500);
				break;
			// fail
			default:
				// Only code 3 shows a toast; every other code takes the same delayed tidy-up.
				if (msg.what == 3) {
					Toast.makeText(activity, StringIds.cameraOpenFailed, Toast.LENGTH_SHORT).show();
				}
				cameraView.postDelayed(new Runnable() {
					@Override
					public void run() {
						dialog.dismiss();
						if (view != null && camera != null) {
							if (camera.isFrontFacing()) {
								view.setVisibility(View.INVISIBLE);
							} else {
								view.setVisibility(View.VISIBLE);
							}
						}
					}
				}, 500);
			}
		}
	}

	/**
	 * Finishes the screen when message 1 arrives: shows the closing image as the view background,
	 * releases the pixel buffer and finishes with the close animation.
	 */
	public static class PreviewHandler extends Handler {
		public final WeakReference<CameraActivityBase> contextRef;

		public PreviewHandler(CameraActivityBase activity) {
			contextRef = new WeakReference<CameraActivityBase>(activity);
		}

		@Override
		public void dispatchMessage(Message msg) {
			super.dispatchMessage(msg);
			CameraActivityBase activity = contextRef.get();
			if (activity == null) {
				return;
			}

			if (msg.what == 1) {
				activity.cameraView.setBackgroundDrawable(new BitmapDrawable(activity.snapshotBitmap));
				// The drawable's callback is detached so it does not call back into the view.
				activity.cameraView.getBackground().setCallback(null);
				activity.cameraView.invalidate();
				GlUtil.releasePixelBuffer();
				activity.finish();
				activity.overridePendingTransition(0, AnimResources.closeExit);
			}
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		resumeCamera();
	}

	/**
	 * Clears the per-session flags, restarts orientation tracking if the sensor allows it and, on
	 * any resume after the first, reopens the camera in live preview. A failed reopen releases the
	 * camera, shows a toast for runtime exceptions and finishes.
	 */
	public final void resumeCamera() {
		capturing = false;
		paused = false;
		destroyed = false;
		pickingImage = false;
		if (orientationListener != null && orientationListener.canDetectOrientation()) {
			orientationListener.enable();
		}
		if (!firstResume) {
			if (camera != null && cameraState == -1) {
				try {
					camera.reopen();
				} catch (Exception e) {
					e.printStackTrace();
					camera.release();
					if (e instanceof RuntimeException) {
						Toast.makeText(this, StringIds.cameraOpenFailed, Toast.LENGTH_SHORT).show();
					}
					finish();
					return;
				}
				// Clears any background left by PreviewHandler so the live preview shows.
				cameraView.setBackgroundDrawable(null);
				LogUtils.logError("Camera", "---Resume cv bg null");
			}
		}

		if (cameraView != null) {
			cameraView.onResume();
		}

		// Focus is reset only in live preview, leaving a captured image's state untouched.
		if (cameraController != null && cameraState == -1) {
			cameraController.resetFocus();
			cameraController.clearFocusAreas();
		}
		firstResume = false;
	}

	/**
	 * Runs on the executor and reports to handler: 0 at start, then 17 if the original could not
	 * be saved, 1 otherwise, or 3 on any exception. The bytes are decoded to a square bitmap
	 * rotated by the display orientation and mirrored for the front camera. The original is saved
	 * only when the preference is set, and an empty path counts as failure.
	 */
	public final void saveCapturedImage(final byte[] data, final long time, final CommonSetting.CameraPositionType type,
							final Handler handler) {

		ExecutorManager.getInstance().execute(new Runnable() {

			@Override
			public void run() {

				try {
					handler.obtainMessage(0).sendToTarget();
					previewBitmap = BitmapUtils.decodeSquareRotated(data, camera.getDisplayOrientation());

					if (type == CommonSetting.CameraPositionType.PIF) {
						previewBitmap = BitmapUtils.flipHorizontal(previewBitmap);
					}
					boolean success = true;
					if (AppPrefs.getInstance().isSaveOriginalPic()) {
						String path = MediaFileManager.saveCameraImage(CameraActivityBase.this,
								previewBitmap, 0, time);
						
						if (StringUtil.isEmpty(path)) {
								success=false;
								handler.obtainMessage(17).sendToTarget();
						}
					}
					if(success) {
						handler.obtainMessage(1).sendToTarget();
					}
				} catch (Exception e) {
					System.out.println("saveImage" + e);
					handler.obtainMessage(3).sendToTarget();
				}

			}
		});
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// The hardware camera key acts as the shutter only in live preview; otherwise it goes to
		// super.
		switch (keyCode) {
		case KeyEvent.KEYCODE_CAMERA:
			if (cameraState == -1) {
				shutterListener.onClick(shutterButton);
				return true;
			}
		}
		return super.onKeyUp(keyCode, event);
	}

	/**
	 * In live preview with a ready surface and an open camera, closing plays the closing animation
	 * instead of finishing at once: it loads the closing image and sets ShutterAnimation to state
	 * -2 with resultHandler. Without a camera, or from a captured image, it finishes immediately.
	 * The executor is shut down at the start in every case.
	 */
	public final void closeAndFinish() {

		cameraView.setFinishing(true);
		ExecutorManager.getInstance().shutdown();
		LogUtils.logError("Camera", "close and finish ui");

		if (cameraState == -1) {

			// Without a ready surface it only releases the pixel buffer and returns without
			// finishing.
			if (!cameraView.isSurfaceReady()) {
				GlUtil.releasePixelBuffer();
				return;
			}
			if (!closing) {
				if (camera != null) {

					if (snapshotBitmap != null) {
						snapshotBitmap.recycle();
						snapshotBitmap = null;
					}

					modeToggle.setChecked(false);
					snapshotBitmap = BitmapFactory.decodeResource(getResources(),
							CameraResources.closingImage);
					ShutterAnimation.setState(-2);
					ShutterAnimation.setHandler(resultHandler);
					closing = true;
				} else {
					GlUtil.releasePixelBuffer();
					finish();
					overridePendingTransition(0, AnimResources.closeExit);
				}
			}

		} else {
			GlUtil.releasePixelBuffer();
			finish();
			overridePendingTransition(0, AnimResources.closeExit);
		}
		GlUtil.releasePixelBuffer();
	}

	/**
	 * Passed to the camera manager as its cancelable flag after a save; subclasses may override
	 * it.
	 */
	public Boolean isSaveEnabled() {
		return true;
	}

	/**
	 * Activity that receives an image picked from the gallery.
	 */
	public abstract Class<?> getGalleryActivityClass();

	/**
	 * Builds a new focus manager from the focus modes resource, the current parameters and the
	 * camera facing. Its surface is a square of the screen width minus 6 dp and the frame padding:
	 * 1080 - 18 - 10 - 10 = 1042 at 3x density with 10-pixel padding.
	 */
	public final void createFocusController(Camera.Parameters parameters) {
		String[] focusModes = getResources().getStringArray(LayoutIds.focusModes);
		cameraController = new FocusManager(focusModes, focusIndicator, parameters, this, camera.isFrontCamera(),
				getMainLooper());
		int focusSurfaceWidth = BitmapUtils.getScreenWidth() - BitmapUtils.dpToPx(6.0F);
		focusSurfaceWidth = focusSurfaceWidth - previewPadding.left - previewPadding.right;
		cameraController.setSurfaceSize(focusSurfaceWidth, focusSurfaceWidth);
		cameraController.setOrientation(sharedData.rotationDegrees);
		cameraController.clearFocusAreas();
	}

	@Override
	public void startAutoFocus() {

		// A failure to start autofocus is reported to the controller as unfocused.
		try {
			camera.autoFocus(autoFocusCallback);
		} catch (Exception e) {
			cameraController.onAutoFocus(false);
			e.printStackTrace();
		}

	}

	@Override
	public boolean isCaptureReady() {

		// Takes the picture, with results arriving through pictureCallback; always returns true.
		LogUtils.logError("Camera", "Capture");
		camera.takePicture(pictureCallback);
		return true;
	}

	@Override
	public void onFocusCancelled() {
	}

	@Override
	public void onFocusStarted() {
		// Applies the controller's focus mode and, when autofocus is supported and areas exist,
		// its focus areas. Nothing changes if parameters or focus mode are missing, and apply
		// errors are only logged.
		Camera.Parameters parameters = camera.getCameraParameters();
		if (parameters == null) {
			return;
		}
		if (StringUtil.isEmpty(cameraController.getFocusMode())) {
			return;
		}
		parameters.setFocusMode(cameraController.getFocusMode());
		if (cameraController.getFocusAreas() != null && cameraController.getFocusAreas().size() > 0
				&& cameraController.isAutoFocusSupported()) {
			parameters.setFocusAreas(cameraController.getFocusAreas());
		}
		try {
			camera.applyParameters(parameters);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Forwards each autofocus result to whichever controller is current when the result arrives.
	 */
	public Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {
		@Override
		public void onAutoFocus(boolean autoFocused, Camera camera) {
			cameraController.onAutoFocus(autoFocused);
		}
	};


}
