/*
 * Checks the camera screen as a user meets it. Each test declares cameras and storage through
 * AppDriver, launches the screen, feeds it preview frames, taps and pictures, then checks the
 * preview bitmap, the views, dialogs, started intents and log lines. reset runs before every test
 * because ad, billing, Capture and camera state sit in static objects that outlive an activity.
 * Timers, focus grids and picture handling finish off the test thread, so waits use waitFor with
 * real-time limits. A replacement camera shadow covers a device whose camera cannot be opened.
 */
package com.ralrarex.splitcam2;

import static com.ralrarex.splitcam2.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import com.ralrarex.billing.BillingHelper;
import com.ralrarex.lib.Capture;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

/** The camera screen: preview, split, capture, timer, controls, dialogs, and its ads and analytics. */
@RunWith(RobolectricTestRunner.class)
public class CameraScreenTest {

    /**
     * Plain 0xRRGGBB values, the form color returns, so they compare with near directly.
     */
    static final int RED = 0xff0000, BLUE = 0x0000ff, WHITE = 0xffffff, BLACK = 0x000000;
    /**
     * An empty list means the camera offers no modes of that kind.
     */
    static final String[] NONE = new String[0];
    static final String[] AUTO_FOCUS = { Camera.Parameters.FOCUS_MODE_AUTO };

    @Before
    public void setUp() {
        reset();
    }

    /**
     * No focus modes and no zoom; passing no flash modes gives the camera no flash either.
     */
    static void frontCamera(int orientation, String... flash) {
        addCamera(FRONT, Camera.CameraInfo.CAMERA_FACING_FRONT, orientation, flash, NONE, 0);
    }

    /**
     * Button states are compared by the resource id their background was created from, not by
     * pixels.
     */
    static int drawable(View view) {
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    /**
     * The application's settings object, the same one the screens read and write.
     */
    static UserPrefs prefs() {
        return CamApplication.getInstance().getSettings();
    }

    @Test
    public void livePreviewThenFirstShotFrozenOnItsSide() {
        plainBackCamera();
        frontCamera(270);
        CamActivity cam = launchCamera().get();
        // With both cameras present, the screen opens the back one first.
        assertEquals(BACK, ShadowCamera.getLastOpenedCameraId());
        Bitmap live = showFrame(cam);
        // w is the preview bitmap's width; the frame is black on its left half and white on its
        // right, so the live picture shows the same.
        int w = live.getWidth();
        assertTrue(near(color(live, 5, 5), BLACK));
        assertTrue(near(color(live, w - 5, 5), WHITE));

        // After the first shot, the side before the split is expected to be frozen on the red
        // picture up to just short of the middle, while the other side keeps the live white.
        shoot(cam, jpeg(640, 480, RED, RED));
        Bitmap split = showFrame(cam);
        assertTrue(near(color(split, 5, 5), RED));
        assertTrue(near(color(split, w / 2 - 5, 5), RED));
        assertTrue(near(color(split, w - 5, 5), WHITE));
    }

    @Test
    public void frontCameraMirroredAndUpsideDownCameraTurned() {
        addCamera(BACK, Camera.CameraInfo.CAMERA_FACING_BACK, 270, NONE, NONE, 0);
        frontCamera(270);
        Bundle restored = new Bundle();
        // The saved camId makes the screen start as if it were recreated while the front camera
        // was in use.
        restored.putInt("camId", FRONT);
        CamActivity front = Robolectric.buildActivity(CamActivity.class).setup(restored).get();
        surfaceCreated(front);
        assertEquals(FRONT, ShadowCamera.getLastOpenedCameraId());
        Bitmap mirrored = showFrame(front);
        // Colours swapped against the frame show that the front picture is mirrored.
        assertTrue(near(color(mirrored, 5, 5), WHITE));
        assertTrue(near(color(mirrored, mirrored.getWidth() - 5, 5), BLACK));
        front.finish();

        // With no saved state the back camera opens; mounted at 270, it is expected to get a
        // display orientation of 180, and the left edge then shows white, so the frame is turned
        // half a turn.
        CamActivity back = Robolectric.buildActivity(CamActivity.class).setup().get();
        surfaceCreated(back);
        assertEquals(180, shadowOf(back.m_Camera).getDisplayOrientation());
        assertTrue(near(color(showFrame(back), 5, 5), WHITE));
    }

    @Test
    public void touchMovesTheSplitAndOriTurnsIt() {
        plainBackCamera();
        CamActivity cam = launchCamera().get();
        idle();
        // The preview has its 320 px width only after the looper has idled.
        assertEquals(320, cam.m_CamPreview.getWidth());
        // x = 10 asks for a split at about 3%, but an inset of 80 px is 25% of 320, so the split
        // is held at 25.
        touch(cam.m_CamPreview, 10, 10);
        assertEquals("clamped by the 80 dp inset", 25, cam.m_SplitValue);
        Bitmap side = showFrame(cam);
        // The frame's black-to-white edge now sits at the split, x = 80, instead of at the middle.
        assertTrue(near(color(side, 80, 100), WHITE));
        assertTrue(near(color(side, 70, 100), BLACK));

        cam.findViewById(R.id.ori).performClick();
        assertEquals(R.drawable.oriv, drawable(cam.m_OriButton));
        // Once the split runs across the preview, the y coordinate sets it; y = 120 is expected to
        // give 50.
        touch(cam.m_CamPreview, 10, 120);
        assertEquals(50, cam.m_SplitValue);
        Bitmap top = showFrame(cam);
        // Here too the edge follows the split: white at y = 120, black just above it.
        assertTrue(near(color(top, 10, 120), WHITE));
        assertTrue(near(color(top, 10, 110), BLACK));
        cam.findViewById(R.id.ori).performClick();
        assertEquals(R.drawable.orih, drawable(cam.m_OriButton));
    }

    @Test
    public void twoShotCaptureOpensTheEditor() {
        // An accelerometer is registered so the screen has a sensor to listen to for the
        // orientation event sent later.
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(SensorManager.class);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        addCamera(BACK, Camera.CameraInfo.CAMERA_FACING_BACK, 90, NONE, AUTO_FOCUS, 0);
        CamActivity cam = launchCamera().get();

        // With an auto focus mode, the tap only starts focusing; the picture is requested once
        // focus reports success.
        touch(cam.m_ShootButton, 1, 1);
        assertTrue("focus first", shadowOf(cam.m_Camera).hasRequestedAutoFocus());
        assertFalse(cam.m_PictureInProgress);
        shadowOf(cam.m_Camera).invokeAutoFocusCallback(true, cam.m_Camera);
        assertTrue(cam.m_PictureInProgress);
        cam.m_JpegCallback.onPictureTaken(jpeg(640, 480, RED, RED), cam.m_Camera);
        idle();
        // Once the first shot is stored, the cancel button shows, and back drops that shot instead
        // of leaving the screen.
        assertEquals(View.VISIBLE, cam.m_CancelButton.getVisibility());
        cam.onBackPressed();
        assertFalse(cam.isFinishing());
        assertEquals(View.GONE, cam.m_CancelButton.getVisibility());
        // With the first shot dropped, the left side is live again and shows the frame's black
        // half.
        assertTrue("first shot dropped", near(color(showFrame(cam), 5, 5), BLACK));

        // The grid shown around the capture is waited out before the next picture is delivered.
        waitFor(() -> !cam.m_CamPreview.isShowGrid(), 3000);
        // An empty picture cannot be used; the screen reports it with the save error toast.
        cam.m_JpegCallback.onPictureTaken(new byte[0], cam.m_Camera);
        assertEquals(cam.getString(R.string.msg_save_error), ShadowToast.getTextOfLatestToast());

        shoot(cam, jpeg(640, 480, RED, RED));
        waitFor(() -> !cam.m_CamPreview.isShowGrid(), 3000);
        // Gravity of 9.8 along y and none along x and z is a device held upright, which the editor
        // intent reports as portrait and not rotated.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[] { 0f, 9.8f, 0f }).build());
        shoot(cam, jpeg(640, 480, BLUE, BLUE));
        // The editor is started only after the pair is complete and not at once, so its intent is
        // polled for.
        waitFor(() -> shadowOf(cam).peekNextStartedActivity() != null, 3000);
        Intent edit = shadowOf(cam).getNextStartedActivity();
        assertEquals(EditActivity.class.getName(), edit.getComponent().getClassName());
        // The unchanged split settings (value 50, ori 0) and the aspect of the 640 × 480 pictures,
        // about 1.333, travel as extras.
        assertEquals(50, edit.getIntExtra("value", -1));
        assertEquals(0, edit.getIntExtra("ori", -1));
        assertFalse(edit.getBooleanExtra("flip", true));
        assertFalse(edit.getBooleanExtra("rotated", true));
        assertTrue(edit.getBooleanExtra("portrait", false));
        assertEquals(640f / 480f, edit.getFloatExtra("aspect", 0), 0.001f);
    }

    @Test
    public void timerTakesBothShotsWithTicks() throws Exception {
        plainBackCamera();
        CamActivity cam = launchCamera().get();
        cam.findViewById(R.id.timer).performClick();
        idle();
        View dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        // The dialog opens with radio_two checked; choosing radio_one and OK starts the countdown
        // for the first shot.
        assertTrue(((RadioButton) dialog.findViewById(R.id.radio_two)).isChecked());
        ((RadioButton) dialog.findViewById(R.id.radio_one)).setChecked(true);
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        TextView text = cam.findViewById(R.id.timer_text);
        assertEquals("First shot in 5 s", text.getText().toString());
        assertEquals(View.GONE, cam.m_TimerButton.getVisibility());

        // The countdown runs in real time, so up to 8 s is allowed for the 5 s delay to end in a
        // picture request.
        waitFor(() -> cam.m_PictureInProgress, 8000);
        // The tick player is a private static field of Capture, read by reflection; four plays of
        // tick.wav are expected during the countdown.
        Field pool = Capture.class.getDeclaredField("soundPool");
        pool.setAccessible(true);
        String tick = new File(cam.getCacheDir(), "tick.wav").getAbsolutePath();
        assertEquals(4, shadowOf((SoundPool) pool.get(null)).getPathPlaybacks(tick).size());
        cam.m_JpegCallback.onPictureTaken(jpeg(640, 480, RED, RED), cam.m_Camera);
        idle();
        // The first picture restarts the countdown, now for the second shot.
        assertEquals("Second shot in 5 s", text.getText().toString());
        waitFor(() -> cam.m_PictureInProgress, 8000);
        cam.m_JpegCallback.onPictureTaken(jpeg(640, 480, BLUE, BLUE), cam.m_Camera);
        waitFor(() -> shadowOf(cam).peekNextStartedActivity() != null, 3000);
        assertEquals(EditActivity.class.getName(), shadowOf(cam).getNextStartedActivity().getComponent().getClassName());

        cam.showDialog("timer");
        idle();
        dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        // Reopening the timer dialog shows the choice made last time.
        assertTrue("last choice checked", ((RadioButton) dialog.findViewById(R.id.radio_one)).isChecked());
    }

    @Test
    public void stopButtonAndBackStopTheTimer() {
        plainBackCamera();
        CamActivity cam = launchCamera().get();
        // startTimer shows the countdown view at once; the stop button then hides it and brings
        // the timer button back.
        cam.startTimer(0);
        assertEquals(View.VISIBLE, cam.m_TimerView.getVisibility());
        cam.findViewById(R.id.stop_timer).performClick();
        assertEquals(View.GONE, cam.m_TimerView.getVisibility());
        assertEquals(View.VISIBLE, cam.m_TimerButton.getVisibility());
        cam.startTimer(0);
        // Back during a countdown only stops it: the screen stays and the timer field is cleared.
        cam.onBackPressed();
        assertEquals(View.GONE, cam.m_TimerView.getVisibility());
        assertFalse(cam.isFinishing());
        assertNull(cam.m_CountdownTimer);
    }

    @Test
    public void flashFocusSwitchAndZoom() {
        String[] flash = { Camera.Parameters.FLASH_MODE_AUTO, Camera.Parameters.FLASH_MODE_ON, Camera.Parameters.FLASH_MODE_OFF };
        addCamera(BACK, Camera.CameraInfo.CAMERA_FACING_BACK, 90, flash, AUTO_FOCUS, 30);
        frontCamera(270, Camera.Parameters.FLASH_MODE_OFF);
        BillingHelper.setTestPurchase("pro");
        CamActivity cam = launchCamera().get();
        assertEquals(View.VISIBLE, cam.m_FlashButton.getVisibility());
        // Flash cycles auto, on, off and back to auto; each click also sets the camera's flash
        // mode, checked here for on.
        assertEquals(R.drawable.flash_automatic, drawable(cam.m_FlashButton));
        cam.m_FlashButton.performClick();
        assertEquals(R.drawable.flash_on, drawable(cam.m_FlashButton));
        assertEquals(Camera.Parameters.FLASH_MODE_ON, cam.m_Camera.getParameters().getFlashMode());
        cam.m_FlashButton.performClick();
        assertEquals(R.drawable.flash_off, drawable(cam.m_FlashButton));
        cam.m_FlashButton.performClick();
        assertEquals(R.drawable.flash_automatic, drawable(cam.m_FlashButton));

        // Focus is tried with success and with failure: the grid shows while focusing, the paint
        // is green on success and white otherwise, and the grid then goes away by itself.
        for (boolean focused : new boolean[] { true, false }) {
            cam.m_FocusButton.performClick();
            assertTrue(cam.m_CamPreview.isShowGrid());
            shadowOf(cam.m_Camera).invokeAutoFocusCallback(focused, cam.m_Camera);
            assertEquals(focused ? Color.GREEN : Color.WHITE, cam.m_CamPreview.paint.getColor());
            waitFor(() -> !cam.m_CamPreview.isShowGrid(), 3000);
        }

        assertEquals(View.VISIBLE, cam.m_ZoomBar.getVisibility());
        // Progress 50 with a max zoom of 30 is expected to set zoom 15, half of the range.
        cam.onProgressChanged(cam.m_ZoomBar, 50, true);
        assertEquals(15, cam.m_Camera.getParameters().getZoom());

        assertEquals(View.VISIBLE, cam.m_SwitchCamButton.getVisibility());
        // The front camera offers only FLASH_MODE_OFF and no zoom, so switching to it hides both
        // controls.
        cam.m_SwitchCamButton.performClick();
        assertEquals(FRONT, ShadowCamera.getLastOpenedCameraId());
        assertEquals(View.GONE, cam.m_FlashButton.getVisibility());
        assertEquals(View.GONE, cam.m_ZoomBar.getVisibility());
    }

    @Test
    public void errorDialogs() {
        plainBackCamera();
        storage(false, 100);
        CamActivity cam = launchCamera().get();
        // With storage removed, the launch shows the storage dialog, and OK leaves the screen
        // open.
        assertEquals(cam.getString(R.string.msg_err_sdcard_not_available), dialogMessage());
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertFalse(cam.isFinishing());

        // Mounted again with only 2 MB free, the shutter reports full storage and starts no
        // capture.
        storage(true, 2);
        touch(cam.m_ShootButton, 1, 1);
        assertEquals(cam.getString(R.string.msg_err_sdcard_full), dialogMessage());
        assertFalse(cam.m_Capturing);

        // An error code without its own message falls back to the unknown-error text.
        cam.m_ErrorCode = -7;
        cam.showDialog("error");
        assertEquals(cam.getString(R.string.msg_err_unknown), dialogMessage());
    }

    /** A device whose camera cannot be opened. */
    @Implements(Camera.class)
    public static class BrokenCamera extends ShadowCamera {
        @Implementation
        protected static Camera open(int cameraId) {
            throw new RuntimeException("Fail to connect to camera service");
        }
    }

    @Test
    @Config(shadows = BrokenCamera.class)
    public void cameraThatFailsClosesTheScreen() {
        // No cameras are added; the shadow makes the screen's open fail during setup.
        CamActivity cam = Robolectric.buildActivity(CamActivity.class).setup().get();
        assertEquals(cam.getString(R.string.msg_err_camera_not_available), dialogMessage());
        // Back leaves the dialog up; only its OK button closes it, and that finishes the screen.
        ShadowAlertDialog.getLatestAlertDialog().onBackPressed();
        assertTrue("Back leaves it showing", ShadowAlertDialog.getLatestAlertDialog().isShowing());
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(cam.isFinishing());
    }

    @Test
    public void rateDialogEveryThirtiethSession() {
        plainBackCamera();
        // The stored session count of 29 makes this launch the thirtieth session, which shows the
        // rate dialog.
        RuntimeEnvironment.getApplication().getSharedPreferences("com.ralrarex.splitcam2.userdata", 0)
                .edit().putInt("session", 29).commit();
        CamActivity cam = launchCamera().get();
        assertEquals(cam.getString(R.string.help_rate), dialogMessage());
        // Not now closes without marking the rating as requested; the positive button opens the
        // market URL and marks it, and the neutral one, tried after clearing the flag, marks it
        // too.
        clickDialog(DialogInterface.BUTTON_NEGATIVE);
        assertFalse("not now only closes", prefs().isRatingRequested());
        cam.showDialog("rate");
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        Intent market = shadowOf(cam).getNextStartedActivity();
        assertEquals(cam.getString(R.string.market_url), market.getDataString());
        assertTrue(prefs().isRatingRequested());
        prefs().setRatingRequested(false);
        cam.showDialog("rate");
        clickDialog(DialogInterface.BUTTON_NEUTRAL);
        assertTrue(prefs().isRatingRequested());
    }

    @Test
    public void aboutDialog() {
        plainBackCamera();
        CamActivity cam = launchCamera().get();
        cam.findViewById(R.id.info).performClick();
        assertEquals(cam.getString(R.string.app_name) + "\n" + cam.getString(R.string.copyright), dialogMessage());
        // The neutral button opens the privacy URL; the negative one only closes the dialog.
        clickDialog(DialogInterface.BUTTON_NEUTRAL);
        assertEquals(cam.getString(R.string.url_privacy), shadowOf(cam).getNextStartedActivity().getDataString());
        cam.findViewById(R.id.info).performClick();
        clickDialog(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    @Config(qualifiers = "land")
    public void freeUserAdsAndAnalytics() {
        plainBackCamera();
        ActivityController<CamActivity> controller = launchCamera();
        CamActivity cam = controller.get();
        assertEquals(View.VISIBLE, cam.findViewById(R.id.banner_container).getVisibility());
        // In landscape the expected height is the 320 px screen height less 50 px for the banner.
        assertEquals("the preview fits above the banner", 320 - 50, cam.m_PreviewContainer.getLayoutParams().height);
        // Ads and analytics report through log lines, which are read back by tag.
        assertTrue(logged("Ads", "banner loaded"));
        cam.findViewById(R.id.ori).performClick();
        assertTrue(logged("FirebaseAnalytics", "name=button value=ori"));

        // The last interstitial is set 181 s back, just past the 3-minute limit, so the return
        // from the saved screen may show one.
        AdGate.getInstance().setLastShownMillis(System.currentTimeMillis() - 181_000);
        Intent saved = new Intent(cam, SavedActivity.class).putExtra("fullPath", "/none.jpg").putExtra("previewPath", "/none.jpg");
        Robolectric.buildActivity(SavedActivity.class, saved).setup();
        controller.pause().resume();
        idle();
        assertEquals(2, ShadowLog.getLogsForTag("Ads").stream().filter(i -> i.msg.startsWith("interstitial shown")).count());
        Robolectric.buildActivity(SavedActivity.class, saved).setup();
        controller.pause().resume();
        idle();
        // The second return comes within 3 minutes of the interstitial just shown, so the count
        // must not grow.
        assertEquals("at most once per 3 minutes", 2, ShadowLog.getLogsForTag("Ads").stream().filter(i -> i.msg.startsWith("interstitial shown")).count());
    }

    @Test
    public void fullUserHasNoBannerNoInterstitial() {
        plainBackCamera();
        // With the pro purchase there is no banner, and even an explicit interstitial request
        // shows nothing on return.
        BillingHelper.setTestPurchase("pro");
        ActivityController<CamActivity> controller = launchCamera();
        CamActivity cam = controller.get();
        assertEquals(View.GONE, cam.findViewById(R.id.banner_container).getVisibility());
        cam.requestInterstitial();
        controller.pause().resume();
        idle();
        assertFalse(logged("Ads", "interstitial shown"));
    }
}
