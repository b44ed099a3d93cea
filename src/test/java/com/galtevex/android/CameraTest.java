/*
 * Drives both camera screens through the app from a new vault, with the device camera replaced by
 * JpegCamera so every shot is the same known picture. The before-method registers a back and a
 * front camera and clears the static camera, manager and last-saved-path holders that would
 * otherwise carry an open camera or an old file path into the next test. A test picks the camera
 * with glSupported, reaches it through tapGalleryCamera or a record's picture list, then calls
 * openGlCamera or openFallbackCamera, shoot or shootAndSave, and confirm, in that order, since
 * each step waits for state the one before leaves.
 */
package com.galtevex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Camera;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import app.accounts.AddPictureAdapter;
import app.base.BaseApplication;
import app.camera.CameraActivityBase;
import app.camera2.CameraBaseActivity;
import app.camera2.CameraSurfaceView;
import app.camera2.FilterGLSurfaceView;
import app.dialog.ZoomImageDialog;
import app.common.util.MediaFileManager;
import app.filter2.GlUtil;
import app.filter2.WarmFilter;
import app.shutter.BlurEffect;
import app.util.VaultUtils;
import app.vault.SecureVault;

import com.galtevex.android.activity.MainActivity;
import com.galtevex.camera.CameraActivity;
import com.galtevex.camera.support.SupportCameraActivity;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.velvovex.common.gl.CamSurfaceView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

/**
 * The cameras, opened from the gallery tab and from a record's pictures. No GL thread runs under
 * Robolectric and GLES20 is a fake: the tests call the GL views' renderer callbacks themselves, and
 * a saved frame holds no drawn pixels, so they check what the code hands to GL for the save (the
 * chosen filter, frame and blur, the rotated picture) rather than the pixels GL would draw.
 */
@Config(shadows = CameraTest.JpegCamera.class)
public class CameraTest extends AppTest {

    /** The device's camera takes a 400x300 JPEG of a blue scene with a black top-left corner. */
    @Implements(Camera.class)
    public static class JpegCamera extends ShadowCamera {
        /**
         * The Camera this shadow stands for; it is handed back to the JPEG callback as the device
         * that took the picture.
         */
        @RealObject Camera real;

        /**
         * The raw callback is never called; the shutter callback runs before the JPEG callback,
         * and both run on the caller's thread before takePicture returns.
         */
        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            Bitmap scene = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
            scene.eraseColor(Color.BLUE);
            // A new Paint fills opaque black, so the 100x100 square at the origin is the dark
            // corner that dark() later finds.
            new Canvas(scene).drawRect(0, 0, 100, 100, new Paint());
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // At quality 95 the black and blue areas stay far apart in their blue channel, so the
            // threshold of 64 in dark() still tells them apart after decoding.
            scene.compress(Bitmap.CompressFormat.JPEG, 95, out);
            shutter.onShutter();
            jpeg.onPictureTaken(out.toByteArray(), real);
        }
    }

    static Camera.CameraInfo camera(int facing, int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        return info;
    }

    @Before
    public void cameras() throws Exception {
        // The back camera is index 0 with orientation 90, so its 400x300 landscape shot is turned
        // a quarter turn clockwise to stand upright; that moves the black top-left corner to the
        // top right.
        ShadowCamera.addCameraInfo(0, camera(Camera.CameraInfo.CAMERA_FACING_BACK, 90));
        ShadowCamera.addCameraInfo(1, camera(Camera.CameraInfo.CAMERA_FACING_FRONT, 270));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // These statics keep the opened camera between activities; left set, a test would reuse
        // the previous test's released device.
        CameraActivityBase.camera = null;
        CameraActivityBase.surfaceTexture = null;
        app.camera.CameraManager.instance = null;
        app.camera2.CameraManager.instance = null;
        // CameraBaseActivity keeps these two as private statics, reached by reflection; set(null,
        // null) works only because they are static.
        for (String name : new String[] {"camera", "surfaceHolder"}) {
            Field field = CameraBaseActivity.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        // Cleared so confirm() and shootAndSave() can only read a path written by this test's
        // save.
        MediaFileManager.lastSavedPath = null;
        app.imagecache.CacheManager.releaseCaches();
    }

    /** The device reports OpenGL ES 2.0 (GL camera) or nothing (the fallback camera). */
    static void glSupported(boolean supported) {
        ConfigurationInfo info = new ConfigurationInfo();
        // The version is packed with the major number in the high 16 bits, so 0x20000 reads as
        // OpenGL ES 2.0; 0 reports no GL support.
        info.reqGlEsVersion = supported ? 0x20000 : 0;
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
                .setDeviceConfigurationInfo(info);
    }

    /** The gallery tab of a new vault, its camera button tapped. */
    static ActivityController<MainActivity> tapGalleryCamera() throws Exception {
        // Six digits, as enterPasscode taps one pinpad key per character.
        ActivityController<MainActivity> main = createVaultAndOpenMain("123456");
        ((BottomNavigationView) main.get().findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.gallery_Screen);
        // The gallery screen is attached after the tab change is processed, so its take-photo
        // action exists only once the looper has run.
        waitUntil(() -> main.get().findViewById(R.id.action_take_photo) != null);
        main.get().findViewById(R.id.action_take_photo).performClick();
        return main;
    }

    /** The GL camera that from started, once its camera is open and its GL surface is up. */
    static CameraActivity openGlCamera(ActivityController<? extends Activity> from) throws Exception {
        CameraActivity camera = follow(from, CameraActivity.class).get();
        // The camera opens off the main thread; cameraController is set once it is ready, and the
        // surface callbacks below need it.
        waitUntil(() -> camera.cameraController != null);
        CamSurfaceView view = camera.cameraView;
        // The callbacks are called in the order a GL thread would call them: surface created,
        // sized to 640x640, a preview frame available, then one draw. GL10 is passed as null, as
        // the fake GLES20 does not use it.
        view.onSurfaceCreated(null, null);
        view.onSurfaceChanged(null, 640, 640);
        view.onFrameAvailable(view.surfaceTexture);
        view.onDrawFrame(null);
        return camera;
    }

    /** Shutter, the autofocus completes, the picture is taken and shown for review. */
    static void shoot(CameraActivityBase camera) throws Exception {
        // The shutter first asks for autofocus; reporting success makes the code call takePicture,
        // which JpegCamera answers at once.
        camera.shutterButton.performClick();
        Camera device = CameraActivityBase.camera.camera;
        shadowOf(device).invokeAutoFocusCallback(true, device);
        // The review is showing when the view has stopped drawing the live preview and draws the
        // captured previewBitmap instead.
        waitUntil(() -> !camera.cameraView.drawCam && camera.cameraView.source == camera.previewBitmap);
    }

    /** Confirms the review; the GL view draws the frame that saves. Returns the plain JPEG. */
    static File confirm(CameraActivityBase camera) {
        camera.confirmButton.performClick();
        // The save happens in the draw that follows the confirm tap, which also records
        // lastSavedPath.
        camera.cameraView.onDrawFrame(null);
        return new File(MediaFileManager.lastSavedPath);
    }

    @Test
    public void aPhotoFromTheGalleryGoesIntoTheVaultEncryptedAndThePlainFileIsDeleted() throws Exception {
        glSupported(true);
        CameraActivity camera = openGlCamera(tapGalleryCamera());
        shoot(camera);
        File plain = confirm(camera);
        // The plain JPEG exists only until the import into the vault runs; the activity finishes
        // after it.
        assertTrue(plain.exists());

        waitUntil(camera::isFinishing);
        assertFalse(plain.exists());
        SecureVault vault = VaultUtils.requireVault();
        assertEquals(1, vault.getCount());
        byte[] stored = Files.readAllBytes(new File(vault.get(0).getPath()).toPath());
        // Every JPEG starts with the byte 0xFF, so a different first byte shows the stored file is
        // not the plain picture.
        assertNotEquals((byte) 0xFF, stored[0]);
        // 300 is the side of the square cut from the 400x300 shot.
        assertEquals(300, vault.get(0).getBitmap(1224).getWidth());
    }

    @Test
    public void allowingTheCameraAtThePromptOpensTheCameraFromThatOneTap() throws Exception {
        glSupported(true);
        // Denied first so the tap shows the permission prompt instead of opening the camera.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        ActivityController<MainActivity> main = tapGalleryCamera();
        // Granted in the shadow too, so any recheck after the answer sees the camera allowed.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        answerPermissionPrompt(main.get(), PackageManager.PERMISSION_GRANTED);

        // The camera starts from the prompt's answer alone, with no second tap on the camera
        // button.
        assertEquals(CameraActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aPhotoForACardRecordComesBackAsTheRecordsPicture() throws Exception {
        ActivityController<MainActivity> main = createVaultAndOpenMain("123456");
        RecyclerView groups = main.get().findViewById(R.id.recycler_view);
        // The add button of the second row of the list.
        groups.getChildAt(1).findViewById(R.id.addaccount).performClick();
        waitUntil(() -> main.get().findViewById(R.id.picture_list) != null);
        RecyclerView pictures = main.get().findViewById(R.id.picture_list);
        waitUntil(() -> pictures.getChildCount() > 0);
        pictures.getChildAt(0).performClick();
        // Kept before follow() takes the started activity, so receiveResult below can match the
        // request code the main screen used.
        Intent request = shadowOf(main.get()).peekNextStartedActivityForResult().intent;

        // The main screen is not finishing, so follow() leaves it alive to receive the result.
        CameraActivity camera = openGlCamera(main);
        shoot(camera);
        File plain = confirm(camera);
        waitUntil(camera::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
        Intent result = shadowOf(camera).getResultIntent();
        // The saved path and picture type come back inside a bundle extra, not as top-level intent
        // extras.
        String path = result.getBundleExtra("camerabundle").getString("camera_result");
        assertEquals(1, result.getBundleExtra("camerabundle").getInt("picture_type"));
        assertFalse(plain.exists());
        assertNotEquals((byte) 0xFF, Files.readAllBytes(new File(path).toPath())[0]);

        // Delivers the camera's result to the main screen as the system would, for the adapter to
        // add the picture.
        shadowOf(main.get()).receiveResult(request, Activity.RESULT_OK, result);
        AddPictureAdapter adapter = (AddPictureAdapter) pictures.getAdapter();
        assertEquals(path, adapter.getPictures().get(0).getPath());
    }

    @Test
    public void theFilterFrameBlurAndRotationChosenInReviewAreWhatTheSaveDraws() throws Exception {
        glSupported(true);
        CameraActivity camera = openGlCamera(tapGalleryCamera());
        shoot(camera);
        CamSurfaceView view = camera.cameraView;
        // The picture is cropped square and turned upright: the scene's black corner is top right.
        assertTrue(dark(camera.previewBitmap.getPixel(290, 10)));

        // The back button turns the picture in review.
        assertEquals(View.VISIBLE, camera.backButton.getVisibility());
        camera.backButton.performClick();
        // After one more quarter turn clockwise the black corner moves from top right to bottom
        // right.
        assertTrue(dark(view.source.getPixel(290, 290)) && !dark(view.source.getPixel(290, 10)));
        ((ViewGroup) camera.filterSelector.getChildAt(0)).getChildAt(2).performClick();
        camera.modeButton.performClick();
        camera.tiltShiftView.getChildAt(1).performClick();
        camera.borderToggleArea.performClick();
        // Index 2 of filterList is the filter the third tile selected above chose.
        WarmFilter warm = (WarmFilter) camera.filterList.get(2);
        assertSame(warm, view.getFilter());
        assertEquals(-1, BlurEffect.getMode());
        assertTrue(view.drawBorder);

        File saved = confirm(camera);
        // The capture frame uploaded the rotated picture, ran the warm filter, the four circle-blur
        // passes and the frame, and read that result back into the saved JPEG.
        assertTrue(view.source == null && camera.previewBitmap.getWidth() == 300);
        // A nonzero program id shows the warm filter's shaders were compiled for the save draw.
        assertNotEquals(0, warm.programId);
        assertNotNull(BlurEffect.tempBuffer);
        assertNotEquals(0, GlUtil.borderTextures.get(warm.textureId));
        // The file decodes to 300 wide, the size of the square, rotated picture.
        assertEquals(300, android.graphics.BitmapFactory.decodeFile(saved.getPath()).getWidth());
        waitUntil(camera::isFinishing);
        assertEquals(1, VaultUtils.requireVault().getCount());
    }

    @Test
    public void flashSwitchAndGridChangeTheCameraAndRetakeReturnsToThePreview() throws Exception {
        glSupported(true);
        CameraActivity camera = openGlCamera(tapGalleryCamera());
        ImageButton flash = camera.flashButton;
        // The flash starts off and each tap steps off, auto, on and back to off, with the icon
        // following the mode.
        assertEquals(R.drawable.camera_flash_off, shadowOf(flash.getDrawable()).getCreatedFromResId());
        flash.performClick();
        assertEquals("auto", CameraActivityBase.camera.camera.getParameters().getFlashMode());
        assertEquals(R.drawable.camera_flash_auto, shadowOf(flash.getDrawable()).getCreatedFromResId());
        flash.performClick();
        assertEquals("on", CameraActivityBase.camera.camera.getParameters().getFlashMode());
        flash.performClick();
        assertEquals("off", CameraActivityBase.camera.camera.getParameters().getFlashMode());

        // Each tap on the frame mode shows or hides the overlay.
        camera.modeFrame.performClick();
        assertEquals(View.VISIBLE, camera.overlayView.getVisibility());
        camera.modeFrame.performClick();
        assertEquals(View.GONE, camera.overlayView.getVisibility());

        assertEquals(View.VISIBLE, camera.pipButton.getVisibility());
        // Switching cameras replaces the controller, so a different object shows the switch has
        // finished.
        Object backFocus = camera.cameraController;
        camera.pipButton.performClick();
        waitUntil(() -> camera.cameraController != backFocus);
        // Half a second of looper time runs the delayed work of the switch before its outcome is
        // checked.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        assertTrue(CameraActivityBase.camera.isFrontFacing());
        // The flash button is hidden for the front camera.
        assertEquals(View.INVISIBLE, flash.getVisibility());

        shoot(camera);
        assertEquals(View.VISIBLE, camera.shutterPanel.getVisibility());
        camera.retakeButton.performClick();
        // Retake puts the state back to -1 and the view back on the live preview, with the review
        // panel gone and the filter toggle unchecked.
        assertEquals(-1, camera.cameraState);
        assertTrue(camera.cameraView.drawCam);
        assertEquals(View.VISIBLE, camera.controlsPanel.getVisibility());
        assertEquals(View.GONE, camera.shutterPanel.getVisibility());
        assertFalse(camera.filterToggle.isChecked());
    }

    /** The fallback camera that from started, once its camera is open and its preview surface exists. */
    static SupportCameraActivity openFallbackCamera(ActivityController<? extends Activity> from) throws Exception {
        SupportCameraActivity camera = follow(from, SupportCameraActivity.class).get();
        // The burst button shows once the fallback camera has opened.
        waitUntil(() -> camera.findViewById(R.id.burst_button).getVisibility() == View.VISIBLE);
        CameraSurfaceView preview = camera.findViewById(R.id.camera_preview);
        // No real surface is created here, so the preview's callback is called by hand to start
        // the preview.
        preview.surfaceCreated(preview.getHolder());
        return camera;
    }

    /** Shoots in the fallback camera, saves the shot from its review and returns the plain file it wrote. */
    private static File shootAndSave(SupportCameraActivity camera) throws Exception {
        camera.findViewById(R.id.shutter_button).performClick();
        // The fallback camera holds its device in the camera2 manager, not in CameraActivityBase.
        Camera device = app.camera2.CameraManager.instance.camera;
        shadowOf(device).invokeAutoFocusCallback(true, device);
        FilterGLSurfaceView review = camera.findViewById(R.id.filter_preview);
        waitUntil(() -> review.getVisibility() == View.VISIBLE);
        // The review view's renderer callbacks are run by hand as for the GL camera, before the
        // save tap.
        review.onSurfaceCreated(null, null);
        review.onSurfaceChanged(null, 640, 640);
        review.onDrawFrame(null);

        camera.findViewById(R.id.save_button).performClick();
        // As in the GL camera, the file is written by the draw after the save tap.
        review.onDrawFrame(null);
        File plain = new File(MediaFileManager.lastSavedPath);
        return plain;
    }

    @Test
    public void withoutGlTheFallbackCameraSavesTheShotShowsItAndImportsItEncrypted() throws Exception {
        glSupported(false);
        SupportCameraActivity camera = openFallbackCamera(tapGalleryCamera());
        File plain = shootAndSave(camera);
        assertTrue(plain.exists());
        ShadowLooper.idleMainLooper();
        // After the save the fallback camera shows the shot in a zoom dialog, reached here through
        // the application.
        ZoomImageDialog zoom = BaseApplication.getCameraManager();
        assertTrue(zoom.isShowing());
        assertEquals(300, zoom.bitmap.getWidth());

        waitUntil(camera::isFinishing);
        assertFalse(plain.exists());
        SecureVault vault = VaultUtils.requireVault();
        assertEquals(1, vault.getCount());
        assertNotEquals((byte) 0xFF, Files.readAllBytes(new File(vault.get(0).getPath()).toPath())[0]);
    }

    @Test
    public void theFallbackCameraLeftWhileItsShotIsImportedImportsItAndClosesOnReturn() throws Exception {
        glSupported(false);
        // AsyncTask work now runs at once on the posting thread, so the import is done before the
        // pause below.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        SupportCameraActivity camera = openFallbackCamera(tapGalleryCamera());
        File plain = shootAndSave(camera);
        // Left while the import finishes: the activity does not close while paused.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(camera);
        ShadowLooper.idleMainLooper();
        assertFalse(camera.isFinishing());

        // On return the finished import closes the camera.
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(camera);
        waitUntil(camera::isFinishing);
        assertFalse(plain.exists());
        assertEquals(1, VaultUtils.requireVault().getCount());
    }

    @Test
    public void theFallbackCamerasFlashCyclesAndItSwitchesToTheFrontCamera() throws Exception {
        glSupported(false);
        SupportCameraActivity camera = openFallbackCamera(tapGalleryCamera());
        ImageButton flash = camera.findViewById(R.id.flash_button);
        // The fallback flash steps through the same three modes, ending back at off.
        for (String mode : new String[] {"auto", "on", "off"}) {
            flash.performClick();
            assertEquals(mode, app.camera2.CameraManager.instance.camera.getParameters().getFlashMode());
        }
        assertEquals(R.drawable.camera_flash_off, shadowOf(flash.getDrawable()).getCreatedFromResId());

        // In the fallback camera the burst button switches to the front camera.
        camera.findViewById(R.id.burst_button).performClick();
        waitUntil(() -> app.camera2.CameraManager.instance.isFrontFacing());
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        // Here the flash button is gone, not invisible as in the GL camera.
        assertEquals(View.GONE, flash.getVisibility());
    }

    @Test
    public void closingTheCameraRightAfterSwitchingToTheFrontOneDoesNotCrash() throws Exception {
        glSupported(true);
        // The camera is kept as a controller so the test can destroy it.
        ActivityController<CameraActivity> controller = follow(tapGalleryCamera(), CameraActivity.class);
        CameraActivity camera = controller.get();
        waitUntil(() -> camera.cameraController != null);
        Object backFocus = camera.cameraController;
        camera.pipButton.performClick();
        waitUntil(() -> camera.cameraController != backFocus);

        // Destroyed right after the switch, then half a second of looper time runs any callbacks
        // still pending; the test passes if none of them throws.
        controller.pause().stop().destroy();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
    }

    @Test
    public void closingTheFallbackCameraRightAfterSwitchingToTheFrontOneDoesNotCrash() throws Exception {
        glSupported(false);
        ActivityController<SupportCameraActivity> controller = follow(tapGalleryCamera(), SupportCameraActivity.class);
        SupportCameraActivity camera = controller.get();
        waitUntil(() -> camera.findViewById(R.id.burst_button).getVisibility() == View.VISIBLE);
        // The fallback camera's private focus manager is replaced on each switch, so a new object
        // shows the switch has finished.
        Field focus = CameraBaseActivity.class.getDeclaredField("focusManager");
        focus.setAccessible(true);
        Object backFocus = focus.get(camera);
        camera.findViewById(R.id.burst_button).performClick();
        waitUntil(() -> focus.get(camera) != backFocus);

        // Closed at once after the switch, then the looper runs what is still posted; any
        // exception fails the test.
        controller.pause().stop().destroy();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
    }
}
