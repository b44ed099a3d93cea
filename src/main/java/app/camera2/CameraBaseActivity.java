/*
 * Runs a square-preview camera screen with two states: live preview, where taps focus and the
 * shutter captures, and review, where the captured photo appears in a GL filter view for filters,
 * tilt-shift blur, rotation and saving. A shared static camera is opened on a worker by
 * openCamera. CameraInitTask polls until that camera has parameters, then sets up flash, focus and
 * the camera-switch button on the UI thread. A capture flows from the shutter through the focus
 * manager to canResetFocus, CaptureCallback, saveImage on the executor and MainHandler; saving
 * flows through the filter view to SaveHandler. Subclasses supply dialogs, the image type, the
 * result screen and the saved-photo hook.
 */
package app.camera2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.ToggleButton;

import app.base.BaseApplication;
import app.base.BaseActivity;
import app.shutter.BlurEffect;
import app.camera.CameraState;
import app.filter2.Filter;
import app.filter2.FilterList;
import app.filter2.GlUtil;
import app.imagecache.CacheManager;
import app.res.styleable.AppPrefs;
import app.handler.MessageRunnable;
import app.common.util.BitmapUtils;
import app.common.util.ExecutorManager;
import app.common.util.LogUtils;
import app.common.util.MediaFileManager;
import app.common.util.StringUtil;
import app.dialog.ConfirmDialog;
import app.photo.res.AnimIds;
import app.photo.res.ArrayIds;
import app.res.ids.CameraResources;
import app.res.ids.LayoutIds2;
import app.res.ids.ResIds;
import app.res.ids.StringIds;

import com.velvovex.common.camera.FilterSelectorView;
import com.velvovex.common.camera.FocusIndicatorRotateLayout;
import com.velvovex.common.camera.TiltShiftModeView;
import com.velvovex.common.image.cache.ImageType;
import com.velvovex.common.util.CommonSetting;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

@SuppressLint("HandlerLeak")
public abstract class CameraBaseActivity extends BaseActivity implements FocusManager.FocusCallback {

	private View overlay;
	private FrameLayout previewFrame;
	private CameraSurfaceView cameraPreview;
	private FilterGLSurfaceView filterPreview;
	private LinearLayout bottomPanel;
	private LinearLayout shutterPanel;
	private ImageButton shutterButton;
	private ImageButton cancelButton;
	private ImageButton saveButton;
	private FrameLayout filterToggleArea;
	private ToggleButton filterToggle;
	private FrameLayout gridToggleArea;
	private ToggleButton gridToggle;
	private FrameLayout topOverlay;
	private ImageButton flashButton;
	private ImageButton rotateButton;
	private ImageButton burstButton;
	private ImageButton tiltShiftToggle;
	private FrameLayout moreToggleArea;
	private ToggleButton moreToggle;
	private TiltShiftModeView tiltShiftView;
	private FilterSelectorView filterSelector;
	private FocusIndicatorRotateLayout focusIndicator;
	private Dialog loadingDialog;
	private Dialog saveDialog;

	private FocusManager focusManager;
	/**
	 * Started from onCreate and stopped from onDestroy; it polls until the shared camera can
	 * report parameters.
	 */
	private CameraInitTask initTask = new CameraInitTask();
	// -1: live preview, -2: reviewing the captured photo
	private int shutterState = -1;
	/**
	 * Static so OpenCameraTask, which runs without an instance, can publish the opened camera
	 * here; onDestroy releases it and sets it back to null.
	 */
	private static CameraManager camera;
	private OrientationListener orientationListener;
	private final CaptureCallback pictureCallback = new CaptureCallback();
	private final SurfaceCallback surfaceCallback = new SurfaceCallback();
	/**
	 * Decoded capture under review. saveImage writes it on an executor thread, and the main thread
	 * reads it once MainHandler gets message 1; each rotate tap replaces it with a rotated copy.
	 */
	private Bitmap currentBitmap = null;

	/**
	 * 74 dp in pixels, the most the preview frame's parent is pushed up when the filter strip is
	 * shown.
	 */
	private static final int thumbnailSize = BitmapUtils.dpToPx(74f);
	private Bitmap cachedBitmap;
	/**
	 * Maps each of the three flash mode strings the code sets to its button icon; filled by the
	 * static block below.
	 */
	private final static HashMap<String, Integer> flashIcons = new HashMap<String, Integer>();
	private static final int flashOnId = CameraResources.FLASH_ON;
	private static final int flashOffId = CameraResources.FLASH_OFF;
	private static final int flashAutoId = CameraResources.FLASH_AUTO;
	/**
	 * Padding of the frame drawable, filled in findViews and subtracted from the preview and focus
	 * sizes, so findViews must run before setupListeners.
	 */
	private Rect padding = new Rect();
	/**
	 * True between onPause and onResume; SaveHandler uses it to skip showing the result.
	 */
	private boolean paused = false;

	/**
	 * Static state shared with the preview views and camera manager: rotationDegrees from the
	 * orientation listener and the capture timestamp.
	 */
	private static CameraState cameraSettings = new CameraState();
	/**
	 * Latest preview surface, kept statically by SurfaceCallback so a camera opened later can be
	 * attached to it.
	 */
	private static SurfaceHolder surfaceHolder;
	/**
	 * Set in onDestroy; MainHandler and PhotoHandler drop messages that arrive after it.
	 */
	private boolean destroyed = false;
	/**
	 * Position type of the last capture; it holds the front value when the front camera was in
	 * use.
	 */
	private CommonSetting.CameraPositionType pictureType;
	private List<Filter> filters;

	static {
		flashIcons.put("auto", flashAutoId);
		flashIcons.put("off", flashOffId);
		flashIcons.put("on", flashOnId);
	}

	/**
	 * Acts only when a capture exists. It replaces the bitmap with a copy turned 90 degrees
	 * clockwise and hands it to the filter view. It marks the source as changed so it is loaded
	 * again, and resets the blur mode to 0 before redrawing.
	 */
	private View.OnClickListener rotateClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (currentBitmap != null) {
				android.graphics.Matrix matrix = new android.graphics.Matrix();
				matrix.postRotate(90);
				currentBitmap = Bitmap.createBitmap(currentBitmap, 0, 0, currentBitmap.getWidth(), currentBitmap.getHeight(), matrix, false);
				filterPreview.setSource(currentBitmap);
				filterPreview.setSourceChanged(true);
				modeSelectedListener.onModeSelected(0);
				filterPreview.requestRender();
			}
		}
	};

	/**
	 * Opens the system image picker with request code 3021. galleryPending blocks a second picker
	 * until onResume clears it, and nothing starts without mounted external storage.
	 */
	private View.OnClickListener galleryClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (galleryPending) {
				return;
			}
			if (!MediaFileManager.isExternalStorageMounted()) {
				Toast.makeText(CameraBaseActivity.this, StringIds.NO_STORAGE, Toast.LENGTH_LONG).show();
				return;
			}
			galleryPending = true;
			try {
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
				intent.setType("image/*");
				startActivityForResult(intent, 3021);
			} catch (ActivityNotFoundException e) {
				e.printStackTrace();
			}
		}
	};
	private boolean galleryPending = false;
	private long shutterTimeMillis;
	private SaveHandler saveHandler;

	/**
	 * Starts a capture only when the camera, surface, parameters and focus manager are ready and
	 * no capture is running. The orientation listener is disabled so rotation stays fixed for the
	 * shot. capturing stays true until onShutter or the cancel button clears it, which blocks
	 * double taps.
	 */
	private View.OnClickListener shutterClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (camera != null && surfaceHolder != null && camera.getCameraParameters() != null && !capturing && focusManager != null) {
				capturing = true;
				orientationListener.disable();
				// When focus is neither done nor under way, a focus is started first;
				// onAutoFocusComplete is then called either way, and this class's capture step is
				// canResetFocus.
				if (focusManager.isFocusFinished() || focusManager.isFocusing()) {

				} else {
					int x = (int) cameraPreview.getWidth() / 2;
					focusManager.focusAt(x, cameraPreview.getWidth() / 2);
				}
				focusManager.onAutoFocusComplete();
			}
		}
	};
	private boolean capturing = false;
	/**
	 * Makes the first onResume, which follows onCreate, skip the camera restart; the initial open
	 * is left to OpenCameraTask and CameraInitTask.
	 */
	private boolean firstResume = true;
	private View.OnTouchListener previewTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Focus taps count only in live preview with everything ready. Every path returns
			// false, so the event is never consumed.
			if (shutterState != -1 || camera == null || focusManager == null || cameraPreview == null || surfaceHolder == null
					|| camera.getCameraParameters() == null) {
				return false;
			}
			float x = event.getX();
			float y = event.getY();
			int action = event.getAction();
			switch (action) {
			case MotionEvent.ACTION_DOWN:
				focusManager.focusAt((int) x, (int) y);
				return false;
			default:
				return false;
			}
		}
	};
	/**
	 * Returns from review to live preview. It restarts the camera, pauses and hides the GL view,
	 * and restores the live controls: flash only for a non-front camera, the switch button only
	 * with more than one camera. It also resets the blur mode to 0, drops the capture and
	 * re-enables orientation updates. MainHandler runs it too, after a failed decode and from the
	 * error dialog.
	 */
	private View.OnClickListener cancelClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			// rotationDegrees is held at 0 while the camera restarts and put back at the end.
			int rotationDegrees = cameraSettings.rotationDegrees;
			cameraSettings.rotationDegrees = 0;
			cameraPreview.setVisibility(View.VISIBLE);
			gridToggleArea.setVisibility(View.GONE);
			camera.restartCamera();
			filterPreview.setVisibility(View.INVISIBLE);
			filterPreview.onPause();
			filterToggleArea.setVisibility(View.INVISIBLE);
			gridToggle.setChecked(false);
			bottomPanel.setVisibility(View.VISIBLE);
			shutterPanel.setVisibility(View.GONE);
			if (!camera.isFrontFacing()) {
				flashButton.setVisibility(View.VISIBLE);
			}
			if (camera.getCameraCount() > 1) {
				burstButton.setVisibility(View.VISIBLE);
			}
			tiltShiftToggle.setVisibility(View.GONE);
			rotateButton.setVisibility(View.GONE);
			modeSelectedListener.onModeSelected(0);
			moreToggleArea.setVisibility(View.VISIBLE);
			orientationListener.enable();
			if (currentBitmap != null) {
				currentBitmap = null;
			}
			cameraSettings.rotationDegrees = rotationDegrees;
			shutterState = -1;
			capturing = false;
		}
	};

	/**
	 * Cycles flash off to auto to on to off. All three checks read the mode before anything is
	 * changed, so only one of them matches. For any other mode, modeTo stays null and nothing
	 * happens. The icon changes only when setFlashMode reports success.
	 */
	private View.OnClickListener flashClickListener = new View.OnClickListener() {

		@Override
		public void onClick(final View v) {
			if (camera == null || camera.getCameraParameters() == null) {
				return;
			}
			String modeTo = null;
			if (camera.getFlashMode().equals("off")) {
				modeTo = "auto";
			}
			if (camera.getFlashMode().equals("auto")) {
				modeTo = "on";
			}
			if (camera.getFlashMode().equals("on")) {
				modeTo = "off";
			}
			if (modeTo != null && camera.setFlashMode(modeTo)) {
				flashButton.setImageResource(flashIcons.get(camera.getFlashMode()));
			}
		}
	};

	/**
	 * Switches between front and back cameras, only in live preview and only with more than one
	 * camera. The switch runs on the executor, and a PhotoHandler receives its progress messages.
	 */
	private View.OnClickListener burstClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (shutterState != -1) {
				return;
			}
			if (camera == null) {
				return;
			}
			int cameraCount = camera.getCameraCount();
			if (cameraCount <= 1) {
				return;
			}

			focusRunnable.setHandler(new PhotoHandler(cameraPreview, focusManager, saveDialog, flashButton));
			ExecutorManager.getInstance().execute(focusRunnable);
			return;
		}
	};

	/**
	 * Sends 0 before the switch and 1 after it. With no camera, it takes the shared instance and
	 * opens it with false. Otherwise it releases the current camera, pauses focus and opens the
	 * opposite facing. Example: with the back camera active, isFrontFacing false becomes true, so
	 * switchCamera(true) is called.
	 */
	private MessageRunnable focusRunnable = new MessageRunnable() {

		@Override
		public void run() {
			sendMessage(0);
			if (camera == null) {
				camera = CameraManager.getInstance();
				camera.switchCamera(false);
			} else {
				boolean isFrontFacing = camera.isFrontFacing();
				isFrontFacing = !isFrontFacing;
				camera.stopAndRelease();
				if (focusManager != null) {
					focusManager.pauseFocus();
				}
				camera.switchCamera(isFrontFacing);
			}
			sendMessage(1);
		}
	};

	/**
	 * Shows the overlay only in live preview, with a camera and the toggle checked, and raises it
	 * above the preview; every other case hides it.
	 */
	private CompoundButton.OnCheckedChangeListener overlayToggleListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (camera == null) {
				overlay.setVisibility(View.GONE);
				return;
			}
			if (shutterState == -1) {
				if (!isChecked) {
					overlay.setVisibility(View.GONE);
				} else {
					overlay.setVisibility(View.VISIBLE);
					overlay.bringToFront();
				}
			} else {
				overlay.setVisibility(View.GONE);
			}
		}
	};

	private TiltShiftModeView.ModeListener modeSelectedListener = new TiltShiftModeView.ModeListener() {
		@Override
		public void onModeSelected(int reSelectNewMode) {
			// The blur effect changes only when the mode differs from the current one. Mode 0 puts
			// the GL view in render-on-demand and redraws once; other modes start the fade-out.
			int mode = BlurEffect.getMode();
			if (reSelectNewMode == mode) {
			} else {
				BlurEffect.setMode(reSelectNewMode);
				if (reSelectNewMode == 0) {
					filterPreview.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
					filterPreview.requestRender();
				} else {
					BlurEffect.startFadeOut();
				}
			}
			// The icon is set on every call, so passing the current mode still refreshes it.
			// Values other than 0, -1 and -2 leave it as it was.
			if (reSelectNewMode == 0) {
				tiltShiftToggle.setImageResource(CameraResources.MODE_OFF_ICON);
			} else if (reSelectNewMode == -1) {
				tiltShiftToggle.setImageResource(CameraResources.MODE_CIRCLE_ICON);
			} else if (reSelectNewMode == -2) {
				tiltShiftToggle.setImageResource(CameraResources.MODE_ELLIPSE_ICON);
			}
		}
	};
	private View.OnClickListener panelToggleListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// When showing the mode panel, its left margin is set to the tapped button's left edge
			// so the two line up.
			if (tiltShiftView.getVisibility() != View.VISIBLE) {
				((RelativeLayout.LayoutParams) (tiltShiftView.getLayoutParams())).leftMargin = v.getLeft();
				tiltShiftView.setVisibility(View.VISIBLE);
			} else {
				tiltShiftView.setVisibility(View.GONE);
			}
		}
	};

	private CompoundButton.OnCheckedChangeListener gridCheckListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// The grid toggle state becomes the filter view's border flag.
			filterPreview.setDrawBorder(isChecked);
		}
	};

	private CompoundButton.OnCheckedChangeListener filterToggleListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// The toggle area stays disabled for the length of the show or hide animation and is
			// re-enabled in onAnimationEnd, so a tap cannot start a second animation midway.
			filterToggleArea.setEnabled(false);
			if (isChecked) {
				filterSelector.setVisibility(View.VISIBLE);
				filterSelector.clearAnimation();
				Animation anim = AnimationUtils.loadAnimation(CameraBaseActivity.this, AnimIds.PANEL_SHOW);
				anim.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						// Pushes the preview frame's parent up by the free space below the frame,
						// capped at thumbnailSize. Example: overlay 1500 px, frame 1200 px and
						// thumbnail 222 px give min(300, 222) = 222.
						int availableMargin = topOverlay.getHeight() - previewFrame.getHeight();
						int margin = Math.min(availableMargin, thumbnailSize);
						((FrameLayout.LayoutParams) ((View) previewFrame.getParent()).getLayoutParams()).bottomMargin = margin;
						previewFrame.requestLayout();

						filterToggleArea.setEnabled(true);
					}
				});
				filterSelector.startAnimation(anim);
			} else {
				Animation anim = AnimationUtils.loadAnimation(CameraBaseActivity.this, AnimIds.PANEL_HIDE);
				anim.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						filterSelector.setVisibility(View.GONE);
						filterToggleArea.setEnabled(true);
					}
				});
				filterSelector.clearAnimation();
				filterSelector.startAnimation(anim);
				((FrameLayout.LayoutParams) ((View) previewFrame.getParent()).getLayoutParams()).bottomMargin = 0;
			}
		}
	};

	@Override
	public void onBackPressed() {
		closeActivity();
	}

	/**
	 * Shared by back and the close button. It sets the preview background, unchecks the overlay
	 * toggle, finishes with the close animation and releases the GL pixel buffer.
	 */
	private void closeActivity() {
		cameraPreview.setBackgroundResource(CameraResources.PREVIEW_BACKGROUND);
		moreToggle.setChecked(false);
		finish();
		overridePendingTransition(0, AnimIds.ACTIVITY_CLOSE);
		GlUtil.releasePixelBuffer();
	}

	@Override
	public boolean canResetFocus() {
		LogUtils.logError("Camera", "Capture");
		camera.takePicture(pictureCallback);
		return true;
	}

	@Override
	public void onAutoFocusStart() {
		// If starting autofocus throws, the focus manager is told focus failed, so it does not
		// keep waiting for a callback.
		try {
			camera.autoFocus(autoFocusCallback);
		} catch (Exception ex) {
			focusManager.onAutoFocus(false);
			ex.printStackTrace();
		}
	}

	private Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {
		@Override
		public void onAutoFocus(boolean success, android.hardware.Camera camera) {
			focusManager.onAutoFocus(success);
		}
	};

	@Override
	public void onFocusCancel() {

	}

	@Override
	public void onFocusTap() {
		// Applies the focus manager's current mode to the camera. Nothing happens without
		// parameters or with an empty mode, and a failed apply is only logged.
		android.hardware.Camera.Parameters parameters = camera.getCameraParameters();
		if (parameters == null || StringUtil.isEmpty(focusManager.getFocusMode())) {
			return;
		}
		parameters.setFocusMode(focusManager.getFocusMode());
		try {
			camera.applyParameters(parameters);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private void setupListeners() {
		// Sizes the preview and wires every control. It needs findViews to have set the views, the
		// padding and a non-empty filters list.
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) previewFrame.getLayoutParams();
		// Makes the preview frame square: its height is the screen width minus the frame's side
		// margins.
		params.height = BitmapUtils.getScreenWidth() - params.leftMargin - params.rightMargin;

		cameraPreview.setHolderListener(surfaceCallback);
		cameraPreview.getLayoutParams().width = params.height - padding.left - padding.right;
		// Portrait 3:4 height, with integer division first: width 1000 gives 1000/3 = 333, times 4
		// = 1332.
		cameraPreview.getLayoutParams().height = cameraPreview.getLayoutParams().width /3*4;
		cameraPreview.setSharedData(cameraSettings);

		filterPreview.setFilters(filters);
		filterPreview.setSharedDate(cameraSettings);

		filterSelector.setFilters(filters);
		filterSelector.setOnFilterSelectedListener(filterSelectedListener);
		// The first filter is the default; onShutter resets to it on every capture.
		filterSelector.setSelectedFilter(filters.get(0));

		shutterButton.setOnClickListener(shutterClickListener);
		cancelButton.setOnClickListener(cancelClickListener);
		saveButton.setOnClickListener(saveClickListener);

		filterToggleArea.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				filterToggle.setChecked(!filterToggle.isChecked());
			}
		});

		filterToggle.setOnCheckedChangeListener(filterToggleListener);

		gridToggleArea.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				gridToggle.setChecked(!gridToggle.isChecked());
			}
		});
		gridToggle.setOnCheckedChangeListener(gridCheckListener);

		moreToggleArea.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				moreToggle.setChecked(!moreToggle.isChecked());
			}
		});
		moreToggle.setOnCheckedChangeListener(overlayToggleListener);
		tiltShiftToggle.setOnClickListener(panelToggleListener);
		tiltShiftView.setModeSelectedListener(modeSelectedListener);
		rotateButton.setOnClickListener(rotateClickListener);
		// The flash icon is set here only when a camera is already open; otherwise CameraInitTask
		// sets it.
		if (camera == null) {

		} else {
			flashButton.setImageResource(flashIcons.get(camera.getFlashMode()));
		}

		flashButton.setOnClickListener(flashClickListener);
		burstButton.setOnClickListener(burstClickListener);
		cameraPreview.setOnTouchListener(previewTouchListener);
	}

	private View.OnClickListener saveClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Builds a new SaveHandler from the loading dialog, the filter view as anchor and the
			// shutter time. Only in review does the filter view then process the photo for this
			// image type and report to that handler.
			int galleryflag = getImageType().ordinal();
			if (ImageType.PiImageType.PICAMERA.ordinal() == galleryflag) {
			}
			saveHandler = new SaveHandler(CameraBaseActivity.this, loadingDialog, filterPreview, shutterTimeMillis);
			if (shutterState != -2) {
				return;
			}
			filterPreview.startPhotoProcessing(saveHandler, shutterTimeMillis, getImageType());
		}
	};

	/**
	 * Passed to the camera manager as its cancelable flag after a save; subclasses can override
	 * it.
	 */
	public Boolean isImageSaveEnabled() {
		return Boolean.TRUE;
	}

	/**
	 * Static so openCamera can run it without an instance. Only when no camera is shared yet does
	 * it set the preview transform, publish the instance, attach an existing surface and open with
	 * false. It sends 0 at start, 1 on success and 3 on failure. On failure the camera is
	 * released, and a RuntimeException also shows a toast on the UI thread.
	 */
	private static class OpenCameraTask extends MessageRunnable {
		private Activity activity;

		public OpenCameraTask(Activity activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			sendMessage(0);
			CameraManager camera = CameraManager.getInstance();
			try {
				if (CameraBaseActivity.camera == null) {
					LogUtils.logError("Camera", "Camera Open Begin ui: " + System.currentTimeMillis());
					camera.setPreviewTransform(cameraSettings);
					CameraBaseActivity.camera = camera;
					// A surface created before the camera existed is attached here, because
					// SurfaceCallback had no camera to give it to at the time.
					if (surfaceHolder != null) {
						CameraBaseActivity.camera.stopAndRelease();
						CameraBaseActivity.camera.setPreviewDisplay(surfaceHolder);
					}
					CameraBaseActivity.camera.switchCamera(false);
					LogUtils.logError("Camera", "Camera Open End ui: " + System.currentTimeMillis());
				}
				sendMessage(1);
			} catch (Exception ex) {
				ex.printStackTrace();
				camera.stopAndRelease();
				if (ex instanceof RuntimeException) {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(activity, StringIds.CAMERA_OPEN_FAILED, Toast.LENGTH_SHORT).show();
						}
					});
				}
				sendMessage(3);
			}
		}
	}

	private FilterSelectorView.OnFilterSelectedListener filterSelectedListener = new FilterSelectorView.OnFilterSelectedListener() {
		@Override
		public void onFilterSelected(Filter filter) {
			filterPreview.setFilter(filter);
		}
	};

	protected abstract ImageType.PiImageType getImageType();

	/**
	 * Called twice in findViews, to build the saving and the processing dialogs.
	 */
	protected abstract Dialog createDialog(String name);

	protected abstract Class<?> getResultActivityClass();

	/**
	 * Opens the camera off the UI thread; the activity is used only for the failure toast.
	 */
	public static void openCamera(Activity activity) {
		ExecutorManager.getInstance().execute(new OpenCameraTask(activity));
	}

	private void retryPreviewLater() {
		// Waits 5 seconds on a new thread, then restarts the camera. If that fails as well, the
		// activity finishes, with a toast for a RuntimeException.
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					Thread.sleep(5000);
					camera.restartCamera();
				} catch (Exception ex) {
					ex.printStackTrace();
					if (ex instanceof RuntimeException) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(CameraBaseActivity.this, StringIds.CAMERA_OPEN_FAILED, Toast.LENGTH_SHORT).show();
							}
						});
					}
					finish();
				}
			}
		}).start();

	}

	private void initFocusManager(android.hardware.Camera.Parameters parameters) {
		// Builds a focus manager from the given parameters and the camera's mirroring, so it must
		// be rebuilt after each camera switch. The view size is square: screen width minus 6 dp,
		// minus the frame padding. The manager starts with the current rotation and no focus area.
		String focusModes[] = this.getResources().getStringArray(ArrayIds.FOCUS_MODES);
		focusManager = new FocusManager(focusModes, this.focusIndicator, parameters, this, camera.isMirrored(), this.getMainLooper());
		int viewSize = BitmapUtils.getScreenWidth() - BitmapUtils.dpToPx(6f);
		viewSize = viewSize - padding.left - padding.right;
		focusManager.setViewSize(viewSize, viewSize);
		focusManager.setOrientation(cameraSettings.rotationDegrees);
		focusManager.clearFocusArea();
	}

	private void findViews() {
		// Reads the frame padding and loads the filters before finding the views, since
		// setupListeners uses all three. Both dialogs can be cancelled by the user.
		Drawable drawable = this.getResources().getDrawable(CameraResources.PADDING_DRAWABLE);
		drawable.getPadding(padding);
		filters = FilterList.getFilters();
		findViewById(ResIds.CLOSE_BUTTON).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				closeActivity();
			}
		});
		previewFrame = findViewById(ResIds.PREVIEW_FRAME);
		topOverlay = findViewById(ResIds.TOP_OVERLAY);
		cameraPreview = findViewById(ResIds.CAMERA_PREVIEW);
		filterPreview = findViewById(ResIds.FILTER_PREVIEW);
		filterSelector = findViewById(ResIds.FILTER_SELECTOR);
		bottomPanel = findViewById(ResIds.BOTTOM_PANEL);
		shutterPanel = findViewById(ResIds.SHUTTER_PANEL);
		shutterButton = findViewById(ResIds.SHUTTER_BUTTON);
		saveButton = findViewById(ResIds.SAVE_BUTTON);
		cancelButton = findViewById(ResIds.CANCEL_BUTTON);
		filterToggleArea = findViewById(ResIds.FILTER_TOGGLE_AREA);
		filterToggle = findViewById(ResIds.FILTER_TOGGLE);
		burstButton = findViewById(ResIds.BURST_BUTTON);
		gridToggleArea = findViewById(ResIds.GRID_TOGGLE_AREA);
		gridToggle = findViewById(ResIds.GRID_TOGGLE);
		moreToggleArea = findViewById(ResIds.MORE_TOGGLE_AREA);
		moreToggle = findViewById(ResIds.MORE_TOGGLE);
		overlay = findViewById(ResIds.OVERLAY);
		tiltShiftToggle = findViewById(ResIds.TILT_SHIFT_TOGGLE);
		tiltShiftView = findViewById(ResIds.TILT_SHIFT_VIEW);
		rotateButton = findViewById(ResIds.ROTATE_BUTTON);
		flashButton = findViewById(ResIds.FLASH_BUTTON);
		focusIndicator = findViewById(ResIds.FOCUS_INDICATOR);
		focusIndicator.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
		focusIndicator.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
		loadingDialog = createDialog(getString(StringIds.MSG_SAVING));
		loadingDialog.setCancelable(true);
		saveDialog = createDialog(getString(StringIds.MSG_PROCESSING));
		saveDialog.setCancelable(true);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Sends the picked image URI and this activity's intent action to the result screen.
		// FLAG_ACTIVITY_FORWARD_RESULT lets that screen answer whoever started this one, and this
		// activity then finishes.
		if (resultCode == RESULT_OK) {
			// request code used when picking an image from the gallery
			if (requestCode == 3021) {
				if (data == null) {
					Toast.makeText(this, StringIds.MSG_PICK_FAILED, Toast.LENGTH_LONG).show();
					return;
				}
				Intent intent = new Intent(this, getResultActivityClass());
				intent.setData(data.getData());
				intent.setAction(getIntent().getAction());
				intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
				startActivity(intent);
				finish();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setPageName("SupportCameraActivityBase");
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		overridePendingTransition(AnimIds.ACTIVITY_ENTER, AnimIds.ACTIVITY_EXIT);
		// Views are found and sized, listeners wired, and only then is the polling init task
		// started.
		this.setContentView(LayoutIds2.cameraLayout);
		orientationListener = new OrientationListener(this);
		findViews();
		setupListeners();
		ExecutorManager.getInstance().execute(initTask);
		LogUtils.logError("Camera", "ui oncreate end: " + System.currentTimeMillis());
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stopping initTask ends its polling loop. The shared camera is released and the other
		// static state reset, so the next instance starts from nothing.
		destroyed = true;
		LogUtils.logError("Camera", "Activity Destroy");
		initTask.stop();
		if (camera != null) {
			LogUtils.logError("Camera", "Camera Destroy");
			camera.release();
			camera = null;
		}
		cameraSettings.rotationDegrees = 0;
		if (orientationListener != null) {
			orientationListener.disable();
		}
		if (currentBitmap != null) {
			currentBitmap = null;
		}
		if (cachedBitmap != null) {
			cachedBitmap = null;
		}
		surfaceHolder = null;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// The hardware camera key acts as the shutter only in live preview.
		if (keyCode == KeyEvent.KEYCODE_CAMERA && shutterState == -1) {
			shutterClickListener.onClick(shutterButton);
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	protected void onPause() {
		// Releases the camera and pauses the GL view, focus and orientation updates; onResume
		// brings back whatever the current state needs.
		paused = true;
		if (camera != null) {
			camera.stopAndRelease();
		}
		if (filterPreview != null) {
			filterPreview.onPause();
		}
		if (focusManager != null) {
			focusManager.pauseFocus();
		}
		if (orientationListener != null) {
			orientationListener.disable();
		}
		if (saveHandler != null) {
			saveHandler.isSaving();
		}
		super.onPause();
	}

	// Messages to the handler: 0 started, 1 picture ready, 3 failed, 17 saving the original failed
	private void saveImage(final byte[] data, final long timeMilles, final CommonSetting.CameraPositionType pictureType, final Handler h) {
		// Runs on the executor. It decodes a square bitmap turned by the picture orientation,
		// mirrors front-camera shots, and saves the original when that preference is on. Message 1
		// follows unless that save returned an empty path; any exception sends 3.
		ExecutorManager.getInstance().execute(new Runnable() {
			@Override
			public void run() {
				try {
					h.obtainMessage(0).sendToTarget();
					currentBitmap = BitmapUtils.decodeSquareRotated(data, camera.getPictureOrientation());
					if (pictureType == CommonSetting.CameraPositionType.PIF) {
						currentBitmap = BitmapUtils.flipHorizontal(currentBitmap);
					}
					boolean success = true;
					if (AppPrefs.getInstance().isSaveOriginalPic()) {
						String path = MediaFileManager.saveCameraImage(CameraBaseActivity.this, currentBitmap, 0, timeMilles);
						if (StringUtil.isEmpty(path)) {
							success = false;
							h.obtainMessage(17).sendToTarget();
						}
					}
					if (success) {
						h.obtainMessage(1).sendToTarget();
					}
				} catch (Exception e) {
					System.out.println("saveImage:" + e);
				    h.obtainMessage(3).sendToTarget();
				}
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		paused = false;
		destroyed = false;
		galleryPending = false;
		// Each part resumes only for the state it belongs to: the GL view in review, and focus and
		// camera in live preview.
		if (filterPreview != null && shutterState == -2) {
			filterPreview.onResume();
		}
		if (focusManager != null && shutterState == -1) {
			focusManager.clearState();
			focusManager.clearFocusArea();
		}

		if (orientationListener != null && orientationListener.canDetectOrientation()) {
			orientationListener.enable();
		}
		if (camera != null && shutterState == -1) {
			// On later resumes, the camera restarts 50 ms later on the preview's queue. If that
			// fails, it is released and retried after 5 seconds.
			if (!firstResume) {
				Runnable r = new Runnable() {
					@Override
					public void run() {
						try {
							camera.restartCamera();
						} catch (Exception ex) {
							ex.printStackTrace();
							camera.stopAndRelease();
							retryPreviewLater();
						}
					}
				};
				cameraPreview.postDelayed(r, 50);
			}
			cameraPreview.setBackgroundDrawable(null);
		}
		firstResume = false;
	}

	/**
	 * Polls every 100 ms until the shared camera, flash button and focus indicator exist and
	 * parameters can be read, or until stop is called. It then posts one UI step that enables
	 * orientation updates, forces flash off, builds the focus manager, and shows the switch button
	 * only with more than one camera.
	 */
	private class CameraInitTask extends MessageRunnable {
		private boolean cameraFound = false;
		private boolean stopRequested = false;

		public void stop() {
			this.stopRequested = true;
		}

		public void run() {
			while (!cameraFound && !stopRequested) {
				if (camera != null && flashButton != null && focusIndicator != null) {
					final Camera.Parameters parameters = camera.getCameraParameters();
					if (parameters != null) {
						LogUtils.logError("Camera", "cam found, ui init");
						CameraBaseActivity.this.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								// The camera may have been released between posting this step and
								// running it.
								if (camera == null) {
									return;
								}
								orientationListener.enable();
								int flashIcon = flashOffId;
								// With no flash mode reported, the icon stays off.
								if (!StringUtil.isEmpty(camera.getFlashMode())) {
									if (!camera.getFlashMode().equals("off")) {
										camera.setFlashMode("off");
									}
									flashIcon = flashIcons.get(camera.getFlashMode());
								}
								flashButton.setImageResource(flashIcon);
								initFocusManager(parameters);
								if (camera.getCameraCount() > 1) {
									burstButton.setVisibility(View.VISIBLE);
								} else {
									burstButton.setVisibility(View.GONE);
								}
								cameraPreview.setBackgroundDrawable(null);
							}
						});
						cameraFound = true;
					}
				} else {
					LogUtils.logError("Camera", "cam not found, ui wait 100 ms");
				}

				try {
					Thread.sleep(100L);
				} catch (InterruptedException ex) {
				}
			}
		}
	}

	/**
	 * Handed to the filter view as its first-draw handler. Message 1 dismisses the processing
	 * dialog, hides the live preview and clears the placeholder backgrounds MainHandler set.
	 */
	private static class ShutterHandler extends Handler {
		private CameraSurfaceView previewView;
		private FilterGLSurfaceView filterView;
		private Dialog dialog;

		public ShutterHandler(CameraSurfaceView previewView, FilterGLSurfaceView filterView, Dialog dialog) {
			this.previewView = previewView;
			this.filterView = filterView;
			this.dialog = dialog;
		}

		@Override
		public void dispatchMessage(Message msg) {
			if (msg.what == 1) {
				dialog.dismiss();
				previewView.setVisibility(View.INVISIBLE);
				previewView.setBackgroundDrawable(null);
				filterView.setBackgroundDrawable(null);
			}
			super.dispatchMessage(msg);
		}
	}

	private class CaptureCallback implements CameraManager.PictureListener {
		@Override
		public void onShutter() {
			// Switches the UI to review as soon as the shutter fires, before the image data
			// arrives: default filter, shutter panel, hidden live controls, grid on and the
			// processing dialog shown.
			shutterState = -2;
			capturing = false;
			filterSelector.setSelectedFilter(filters.get(0));
			filterSelector.scrollTo(0, 0);
			filterToggleArea.setVisibility(View.VISIBLE);
			bottomPanel.setVisibility(View.GONE);
			shutterPanel.setVisibility(View.VISIBLE);
			flashButton.setVisibility(View.GONE);
			burstButton.setVisibility(View.GONE);
			moreToggleArea.setVisibility(View.GONE);
			moreToggle.setChecked(false);
			gridToggle.setChecked(true);
			saveDialog.show();
		}

		@Override
		public void onPictureData(final byte[] data) {
			// The shutter time later names the saved files. The front camera gives the front
			// position type, which makes saveImage mirror the image.
			shutterTimeMillis = System.currentTimeMillis();
			Calendar calendar = Calendar.getInstance();
			cameraSettings.timestamp = calendar.getTimeInMillis();
			pictureType = CommonSetting.CameraPositionType.PIB;
			if (camera.isFrontFacing()) {
				pictureType = CommonSetting.CameraPositionType.PIF;
			}
			saveImage(data, shutterTimeMillis, pictureType, new MainHandler());
			focusManager.resetFocus();
		}
	}

	/**
	 * Receives save progress from the filter view: -1001 shows the dialog, -1003 hides it, and
	 * -1002 means success. saving becomes true only after a success.
	 */
	private class SaveHandler extends Handler {
		private boolean saving = false;
		private Activity activity;
		private Dialog dialog;
		private View anchorView;
		private long timestamp;

		public SaveHandler(Activity activity, Dialog dialog, View anchorView, long timeMilles) {
			this.activity = activity;
			this.dialog = dialog;
			this.anchorView = anchorView;
			this.timestamp = timeMilles;
		}

		public boolean isSaving() {
			return saving;
		}

		@Override
		public void dispatchMessage(Message msg) {
			switch (msg.what) {
			case -1003:
				saving = false;
				dialog.dismiss();
				break;
			case -1001:
				saving = false;
				dialog.show();
				break;
			case -1002:
				saving = true;
				LogUtils.logError("Filter", "Save Success");
				// The filter index is read here so it can be passed to onPhotoSaved.
				int f = filterPreview.getFilter().getFilterIndex();
				int[] location = new int[2];
				anchorView.getLocationOnScreen(location);
				dialog.dismiss();
				// The anchor view's on-screen bounds go to the camera manager as the source
				// rectangle.
				BaseApplication.getCameraManager().setSourceRect(new Rect(location[0], location[1], location[0] + anchorView.getWidth(), location[1]
						+ anchorView.getHeight()));
				BaseApplication.getCameraManager().setCancelable(isImageSaveEnabled());
				String pathBase64;
				ImageType.PiImageType type = getImageType();
				// The file name base depends on the image type; format then turns it into the key
				// used to fetch the saved image from the primary cache.
				switch (type) {
				case TRIIM_PIC:
					pathBase64 = MediaFileManager.buildTriimPicName(111L, timestamp);
					break;
				case GETCAI:
					pathBase64 = MediaFileManager.getCaiFileName(111L, timestamp);
					break;
				case AVATAR:
					pathBase64 = MediaFileManager.buildAvatarName(timestamp);
					break;
				default:
					pathBase64 = MediaFileManager.buildPicameraName(111L, timestamp);
					break;
				}

				String pathFinal = getImageType().format(pathBase64);
				BaseApplication.getCameraManager().setImage(CacheManager.getPrimaryCache().getCache().get(pathFinal));
				// While paused, the image is handed over but not shown.
				if (!paused) {
					BaseApplication.getCameraManager().show();
				}
				GlUtil.releasePixelBuffer();
				onPhotoSaved(timestamp, f);
				break;
			default:
				break;
			}
		}
	}

	protected abstract void onPhotoSaved(long picID, int filterId);

	private class MainHandler extends Handler {
		@Override
		public void dispatchMessage(Message msg) {
			// Messages that arrive after destroy or after the camera is released are dropped.
			if (destroyed || camera == null) {
				return;
			}
			switch (msg.what) {
			case 0:
				saveDialog.show();
				break;
			case 1: {
				// The bitmap also becomes the background of both views, so something shows until
				// the GL view draws; ShutterHandler clears it.
				filterPreview.setSource(currentBitmap);
				BitmapDrawable drawable = new BitmapDrawable(currentBitmap);
				filterPreview.setBackgroundDrawable(drawable);
				cameraPreview.setBackgroundDrawable(drawable);
				filterPreview.setVisibility(View.VISIBLE);
				filterPreview.setFirstDrawHandler(new ShutterHandler(cameraPreview, filterPreview, saveDialog));
				tiltShiftToggle.setVisibility(View.VISIBLE);
				rotateButton.setVisibility(View.VISIBLE);
				tiltShiftToggle.setImageResource(CameraResources.TILT_SHIFT_ICON);
				BlurEffect.setMode(0);
				gridToggleArea.setVisibility(View.VISIBLE);
				filterPreview.onResume();
				filterPreview.requestRender();
				break;
			}
			case 3:
				saveDialog.dismiss();
				// A failed decode goes back to live preview.
				cancelClickListener.onClick(cancelButton);
				break;
			case 17:
				// Confirming closes the screen; the other action returns to live preview through
				// the cancel listener.
				new ConfirmDialog(CameraBaseActivity.this, getString(StringIds.msgSaveInCaiError), new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						CameraBaseActivity.this.finish();
						CameraBaseActivity.this.overridePendingTransition(0, AnimIds.ACTIVITY_CLOSE);
					}
				}, cancelClickListener).show();
				break;
			default:
				break;
			}
		}
	}

	private class OrientationListener extends OrientationEventListener {

		public OrientationListener(Context context) {
			// Disabled when built. CameraInitTask, onResume and cancel enable it, and the shutter
			// disables it for the shot.
			super(context, SensorManager.SENSOR_DELAY_NORMAL);
			disable();
		}

		public void onOrientationChanged(int o) {
			// Rounds to the nearest multiple of 90 and wraps 360 to 0. Examples: 50 gives 95/90 =
			// 1, so 90; 330 gives 375/90 = 4, so 360, then 0; the unknown value -1 gives 44/90 =
			// 0.
			int orientation = (o + 45) / 90 * 90 % 360;
			// Camera transform and focus orientation are updated only when the rounded angle
			// changes.
			if (orientation != cameraSettings.rotationDegrees) {
				int dialogDelta = Math.abs(orientation - cameraSettings.rotationDegrees);
				cameraSettings.rotationDegrees = orientation;
				if (camera != null) {
					camera.updateTransform();
				}
				if (focusManager != null) {
					focusManager.setOrientation(orientation);
				}
			}
		}
	}

	private class SurfaceCallback implements CameraSurfaceView.HolderCallback {

		public void onHolderCreated(SurfaceHolder holder) {
			// The holder is stored even without a camera, so OpenCameraTask can attach it later.
			// With a camera, the preview moves onto the new holder, and failures are only logged.
			surfaceHolder = holder;
			if (camera == null) {
				return;
			}
			try {
				camera.stopPreview();
				camera.setPreviewDisplay(holder);
				camera.startPreview();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Receives camera-switch progress. Message 0 shows the wait dialog and returns. Message 1
	 * clears the preview background and rebuilds the focus manager for the new camera. After 1 or
	 * any other code, a task 500 ms later dismisses the dialog and shows the anchor, the flash
	 * button, only for a non-front camera.
	 */
	private class PhotoHandler extends Handler {
		private CameraSurfaceView previewView;
		private FocusManager focusManager;
		private Dialog waitDialog;
		private View anchorView;

		public PhotoHandler(CameraSurfaceView previewView, FocusManager focusManager, Dialog waitDialog, View anchorView) {
			this.previewView = previewView;
			this.focusManager = focusManager;
			this.waitDialog = waitDialog;
			this.anchorView = anchorView;
		}

		@Override
		public void dispatchMessage(Message msg) {
			if (destroyed || camera == null) {
				return;
			}
			switch (msg.what) {
			case 0:
				waitDialog.show();
				return;
			case 1:
				if (previewView != null) {
					previewView.setBackgroundDrawable(null);
				}
				Camera.Parameters parameters = camera.getCameraParameters();
				if (parameters != null) {
					// The new camera's parameters replace the activity's focus manager; the focus
					// manager held by this handler is the one passed in when the switch began.
					initFocusManager(parameters);
				}
				if (focusManager != null) {
					focusManager.clearState();
					focusManager.clearFocusArea();
				}
				break;
			}

			previewView.postDelayed(new Runnable() {
				@Override
				public void run() {
					waitDialog.dismiss();
					if (anchorView != null && camera != null) {
						if (camera.isFrontFacing()) {
							anchorView.setVisibility(View.GONE);
						} else {
							anchorView.setVisibility(View.VISIBLE);
						}
					}
				}
			}, 500);
		}
	}
}
