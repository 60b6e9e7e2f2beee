/*
 * Plays the device for Robolectric tests and drives the app's screens through it. Each test first
 * calls reset, then adds the cameras it needs with addCamera before anything launches.
 * launchCamera then goes from the launcher screen, through the consent dialog, to the camera
 * screen, and creates its preview surface. Frames and pictures go in as synthetic NV21 data and
 * JPEGs, the main looper is pumped by idle and waitFor, and results come back as pixels compared
 * with a tolerance, dialog texts and log lines.
 */
package com.ralrarex.splitcam2;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;

import com.ralrarex.billing.BillingHelper;
import com.ralrarex.lib.Capture;

import java.io.ByteArrayOutputStream;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;

/** Plays the device for the tests (cameras, pictures, frames, storage) and drives the app's screens. */
public class AppDriver {

    /**
     * Used both as camera ids when cameras are added and as the ids the tests expect the app to
     * open.
     */
    static final int BACK = 0, FRONT = 1;

    /** Forgets what the process keeps between tests, and gives a writable storage with room. */
    static void reset() {
        AdGate.getInstance().setLastShownMillis(0);
        AdGate.getInstance().setAdWanted(false);
        BillingHelper.setTestPurchase(null);
        // The Capture calls are static, so whatever one test left pending there would otherwise
        // carry into the next.
        Capture.cancel();
        Capture.endEdit();
        Capture.onPause();
        // Camera info is cleared so that each test declares exactly the cameras it wants.
        ShadowCamera.clearCameraInfo();
        storage(true, 100);
    }

    /**
     * Free and available blocks both equal the requested size, and the total is 1000 blocks more,
     * so it always exceeds them.
     */
    static void storage(boolean mounted, int freeMb) {
        ShadowEnvironment.setExternalStorageState(mounted ? Environment.MEDIA_MOUNTED : Environment.MEDIA_REMOVED);
        // Blocks per megabyte come from the shadow's block size; with a 4096-byte block, 100 MB
        // gives 256 × 100 = 25600 blocks.
        int blocks = freeMb * (1048576 / ShadowStatFs.BLOCK_SIZE);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), blocks + 1000, blocks, blocks);
    }

    /** Adds camera id; with its supported flash and focus modes and zoom (0 for none). */
    static void addCamera(int id, int facing, int orientation, String[] flash, String[] focus, int maxZoom) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        ShadowCamera.addCameraInfo(id, info);
        // The camera is opened only to write its parameters and is released again, so it is free
        // when the app opens it.
        Camera camera = Camera.open(id);
        Camera.Parameters params = camera.getParameters();
        shadowOf(params).setSupportedFlashModes(flash);
        shadowOf(params).setSupportedFocusModes(focus);
        // Zoom is reported as supported only for a positive maxZoom; max-zoom is still written
        // when it is 0.
        params.set("zoom-supported", maxZoom > 0 ? "true" : "false");
        params.set("max-zoom", maxZoom);
        camera.setParameters(params);
        camera.release();
    }

    /** A back camera without flash, focus or zoom. */
    static void plainBackCamera() {
        addCamera(BACK, Camera.CameraInfo.CAMERA_FACING_BACK, 90, new String[0], new String[0], 0);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until cond holds, waiting up to ms of real time for the app's timers and threads. */
    static void waitFor(BooleanSupplier cond, long ms) {
        long end = System.currentTimeMillis() + ms;
        // Idling first lets a condition that queued work already meets pass without any sleep.
        idle();
        while (!cond.getAsBoolean()) {
            // The deadline is wall-clock time, so work on the app's own threads gets up to ms to
            // finish.
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            SystemClock.sleep(20);
            idle();
        }
    }

    /** From the launcher intent; where the start screen waits on the consent dialog, the user agrees. */
    static ActivityController<StartActivity> launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ActivityController<StartActivity> start = Robolectric.buildActivity(StartActivity.class, intent).setup();
        idle();
        // A start screen that is already finishing has moved on without the dialog, so there is
        // nothing to click.
        if (!start.get().isFinishing()) {
            clickDialog(DialogInterface.BUTTON_POSITIVE);
        }
        return start;
    }

    /** From the launcher intent to the camera screen, with its preview surface created. */
    static ActivityController<CamActivity> launchCamera() {
        // The camera screen is built from the intent the start screen started, so it gets the same
        // extras it would get in the app.
        Intent next = shadowOf(launch().get()).getNextStartedActivity();
        ActivityController<CamActivity> cam = Robolectric.buildActivity(CamActivity.class, next).setup();
        surfaceCreated(cam.get());
        return cam;
    }

    static void surfaceCreated(CamActivity cam) {
        CameraPreview preview = cam.m_CamPreview;
        // Robolectric's fake holder never creates a surface by itself, so every registered
        // callback is told directly.
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(preview.getHolder());
        }
    }

    /** An NV21 frame of the preview size: black on the left half, white on the right. */
    static byte[] frame(CamActivity cam) {
        int w = cam.m_PreviewSize.width, h = cam.m_PreviewSize.height;
        byte[] nv21 = new byte[cam.m_FrameBufferSize];
        // The first w × h bytes are luma, where 16 is video-range black and 235 white; for w =
        // 640, columns 0–319 are black and 320–639 white.
        for (int i = 0; i < w * h; i++) {
            nv21[i] = (byte) ((i % w < w / 2) ? 16 : 235);
        }
        // The rest of the buffer, whatever its size, is chroma at the neutral 128, so the frame
        // has no colour.
        for (int i = w * h; i < nv21.length; i++) {
            nv21[i] = (byte) 128;
        }
        return nv21;
    }

    /** The camera delivers a frame; returns the picture the preview then shows. */
    static Bitmap showFrame(CamActivity cam) {
        ShadowCamera camera = shadowOf(cam.m_Camera);
        // A buffer handed back to the camera after the callback is taken as the sign that the
        // frame was handled, so the count before delivery is the baseline.
        int returned = camera.getAddedCallbackBuffers().size();
        camera.invokePreviewCallback(frame(cam));
        waitFor(() -> camera.getAddedCallbackBuffers().size() > returned, 5000);
        return cam.m_CamPreview.bitmaps[cam.m_CamPreview.readyIndex];
    }

    /** A JPEG of w x h: the left half one colour, the right half another. */
    static byte[] jpeg(int w, int h, int left, int right) {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        // Colours are given as 0xRRGGBB; the OR makes them fully opaque.
        paint.setColor(0xff000000 | left);
        canvas.drawRect(0, 0, w / 2f, h, paint);
        paint.setColor(0xff000000 | right);
        canvas.drawRect(w / 2f, 0, w, h, paint);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        return out.toByteArray();
    }

    static void touch(View view, float x, float y) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Presses shoot; the camera finishes a focus pass it was asked for, then delivers the picture. */
    static void shoot(CamActivity cam, byte[] picture) {
        touch(cam.m_ShootButton, 1, 1);
        ShadowCamera camera = shadowOf(cam.m_Camera);
        // Focus is completed only when the app asked for it; a camera without focus modes goes
        // straight to the picture.
        if (camera.hasRequestedAutoFocus()) {
            camera.invokeAutoFocusCallback(true, cam.m_Camera);
        }
        // The picture is handed straight to the activity's JPEG callback, and the looper then runs
        // whatever that callback posted.
        cam.m_JpegCallback.onPictureTaken(picture, cam.m_Camera);
        idle();
    }

    /** Clicks a button of the dialog now showing. */
    static void clickDialog(int which) {
        // Idling first lets a dialog that the last action requested be shown before it is looked
        // up; idling afterwards lets its click handlers run.
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(which).performClick();
        idle();
    }

    static String dialogMessage() {
        idle();
        // String.valueOf turns a missing message into "null", so a wrong dialog fails the equality
        // check instead of throwing.
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    static boolean logged(String tag, String text) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(item -> item.msg.contains(text));
    }

    static int color(Bitmap bitmap, int x, int y) {
        // Alpha is dropped so that results compare with plain 0xRRGGBB constants.
        return bitmap.getPixel(x, y) & 0xffffff;
    }

    /** True when each colour channel of pixel is within 40 of rgb. */
    static boolean near(int pixel, int rgb) {
        // Shifts 0, 8 and 16 check blue, green and red; for example, 0xf00000 is near 0xff0000
        // because red differs by 15 and the others by 0.
        for (int shift = 0; shift < 24; shift += 8) {
            if (Math.abs(((pixel >> shift) & 0xff) - ((rgb >> shift) & 0xff)) > 40) {
                return false;
            }
        }
        return true;
    }
}
