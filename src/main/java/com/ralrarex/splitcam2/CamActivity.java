/*
 * Runs a two-shot split-photo capture: it opens one camera, configures preview size, picture size,
 * flash, focus and zoom, and adds a CameraPreview on which touches set the split position. Each
 * JPEG goes to Capture with its shot index, and after the second shot EditActivity is opened with
 * the split value, orientation and camera facts. m_Capturing, m_ShotCount and m_PictureInProgress
 * are shared by the shutter touch handler, the autofocus callback, CountdownTask and the JPEG
 * callback, and together they decide whether a press starts a sequence, takes the second shot or
 * is ignored. onResume resets capture state before opening the camera, and onPause cancels the
 * countdown and releases the camera, so a sequence never survives a pause.
 */
package com.ralrarex.splitcam2;

import android.app.DialogFragment;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ralrarex.lib.Capture;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class CamActivity
  extends BaseActivity
  implements Camera.AutoFocusCallback, Camera.ErrorCallback, SensorEventListener, View.OnClickListener, View.OnTouchListener, SeekBar.OnSeekBarChangeListener
{
    static final String m_TAG = "CamActivity";
    /**
     * Set by pickPreviewSize inside configureCamera; it stays null until a camera has been
     * configured, and resizeContainers returns early while it is null.
     */
    Camera.Size m_PreviewSize;
    /**
     * Chosen to be close to the preview aspect; openEditor derives the aspect it passes on from
     * this size.
     */
    Camera.Size m_PictureSize;
    /**
     * 0 when the camera reports no zoom support; updateZoomBar and onProgressChanged both treat 0
     * as no zoom.
     */
    int m_MaxZoom;
    boolean m_HasFlash;
    /**
     * Indexes m_FlashModes and m_FlashIcons, which are kept in the same order, so one index
     * selects both the camera mode and its icon; it is saved and restored across recreation.
     */
    int m_FlashModeIndex;
    boolean m_HasAutoFocus;
    /**
     * When true, tryAutoFocus returns false, so shots are taken at once instead of waiting for
     * onAutoFocus.
     */
    boolean m_HasContinuousFocus;
    String m_LastPath;
    int m_CamId;
    /**
     * Computed once in onCreate; it selects which accelerometer axis onSensorChanged reads.
     */
    boolean m_NaturalLandscape;
    /**
     * Updated by every accelerometer event and copied into m_Portrait when a picture is taken, so
     * the tilt at the moment of capture is what the editor receives.
     */
    boolean m_PortraitTilt;
    /**
     * Shared timer for the one-second grid hide after autofocus and the short delay before opening
     * the editor; onDestroy cancels it.
     */
    Timer m_FocusTimer;
    SplitSettings m_CapParams = new SplitSettings();
    /**
     * Passed to the error dialog by showDialog, which then resets it to 0.
     */
    int m_ErrorCode;
    Camera m_Camera;
    /**
     * -1 means no camera with that facing was found; findCameras keeps the first match only.
     */
    int m_BackCamId = -1;
    int m_FrontCamId = -1;
    Handler m_MainHandler;
    SensorManager m_SensorManager;
    Sensor m_Accelerometer;
    /**
     * NV21 frame size in bytes; for example 1280x720 at 12 bits per pixel gives 1280*720*12/8 =
     * 1,382,400.
     */
    int m_FrameBufferSize;
    BlankSurfaceView m_DummySurfaceView;

    CameraPreview m_CamPreview;
    PowerManager.WakeLock m_WakeLock;
    /**
     * Session count from settings.incrementSession in onStart; onResume shows the rate dialog on
     * every 30th session.
     */
    int m_LaunchCount;
    boolean m_Portrait;
    CamApplication m_App;
    /**
     * True from the first shot or timer start until setCapturing(false), which cancel, errors and
     * onResume all call.
     */
    boolean m_Capturing;
    JpegPictureCallback m_JpegCallback;
    BufferPictureCallback m_BufferCallback;
    EmptyShutterCallback m_ShutterCallback;
    String m_StoragePath;
    /**
     * JPEGs received in the current sequence: 0 before the first, 1 between shots, 2 once the
     * editor is scheduled.
     */
    int m_ShotCount;
    /**
     * True from takePicture until the preview restarts or capture is stopped; it keeps back-press
     * and canStartTimer from acting while the camera is busy.
     */
    boolean m_PictureInProgress;
    /**
     * Non-null only while a countdown sequence is armed; onShotTaken uses its presence to tell
     * timer mode from manual mode.
     */
    Timer m_CountdownTimer;
    int m_CountdownSec;
    /**
     * m_TimerSel indexes this table, so the default selection 1 is the 15-second delay.
     */
    static final int[] m_TimerDelays = { 5, 15, 30 };
    static final String[] m_FlashModes = { Camera.Parameters.FLASH_MODE_AUTO, Camera.Parameters.FLASH_MODE_ON, Camera.Parameters.FLASH_MODE_OFF };
    static final int[] m_FlashIcons = { R.drawable.flash_automatic, R.drawable.flash_on, R.drawable.flash_off };

    Button m_ShootButton;
    FrameLayout m_PreviewContainer;
    FrameLayout m_DummyViewContainer;
    Button m_FlashButton;
    Button m_SwitchCamButton;
    Button m_FocusButton;
    Button m_ProButton;
    Button m_OriButton;
    Button m_CancelButton;
    Button m_TimerButton;
    Button m_StopTimerButton;
    Button m_InfoButton;
    View m_TimerView;
    TextView m_HelpText;
    SeekBar m_ZoomBar;
    /**
     * Split position as a percentage along the split axis, set from preview touches and sent to
     * Capture and the editor.
     */
    int m_SplitValue = 50;
    /**
     * One of the SplitSettings orientation constants; it defaults to 0 when no state is restored.
     */
    int m_CurrentOri;
    int m_TimerSel = 1;

    @Override
    public void onCreate(Bundle savedState)
    {
        super.onCreate(savedState);
        // Restores the values written by onSaveInstanceState under the same keys.
        if (savedState != null)
        {
            m_LastPath = savedState.getString("lastPath");
            m_CamId = savedState.getInt("camId");
            m_FlashModeIndex = savedState.getInt("flashMode");
            m_SplitValue = savedState.getInt("value");
            m_CurrentOri = savedState.getInt("ori");
            m_TimerSel = savedState.getInt("timerSel");
        }
        m_App = CamApplication.getInstance();
        m_MainHandler = new Handler();
        m_JpegCallback = new JpegPictureCallback();
        m_BufferCallback = new BufferPictureCallback();
        m_ShutterCallback = new EmptyShutterCallback();
        m_FocusTimer = new Timer();
        m_StoragePath = StorageUtil.getPicturesDirectoryPath();

        PowerManager pm = (PowerManager)getSystemService(POWER_SERVICE);
        // Acquired in onResume and released in onPause, so it is held only while the activity is
        // in the foreground.
        m_WakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, m_TAG);

        setContentView(R.layout.main);
        m_ShootButton = (Button)findViewById(R.id.shoot);
        m_ShootButton.setOnTouchListener(this);
        m_FlashButton = findButton(R.id.flash);
        // The icon follows the restored flash index before any camera is opened; configureCamera
        // later applies the same index to the camera.
        m_FlashButton.setBackgroundDrawable(getResources().getDrawable(m_FlashIcons[m_FlashModeIndex]));
        m_SwitchCamButton = findButton(R.id.switch_cam);
        m_FocusButton = findButton(R.id.focus);
        m_ProButton = findButton(R.id.pro);
        m_OriButton = findButton(R.id.ori);
        m_CancelButton = findButton(R.id.cancel);
        m_TimerButton = findButton(R.id.timer);
        m_StopTimerButton = findButton(R.id.stop_timer);
        m_InfoButton = findButton(R.id.info);
        m_TimerView = findViewById(R.id.timer_view);
        m_HelpText = (TextView)findViewById(R.id.help);

        m_ZoomBar = (SeekBar)findViewById(R.id.zoom);
        m_ZoomBar.setOnSeekBarChangeListener(this);
        m_PreviewContainer = (FrameLayout)findViewById(R.id.preview_container);
        m_DummyViewContainer = (FrameLayout)findViewById(R.id.dummy_view_container);
        // The holder of this blank surface is handed to CameraPreview when the camera opens.
        m_DummySurfaceView = new BlankSurfaceView(this);
        m_DummyViewContainer.addView(m_DummySurfaceView);

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        m_NaturalLandscape = isDisplayLandscape();
        findCameras();
        // Switching is offered only when both a back and a front camera exist.
        if ((m_BackCamId >= 0) && (m_FrontCamId >= 0))
        {
            m_SwitchCamButton.setVisibility(View.VISIBLE);
        }
        // A restored camera id is kept only if it still matches a found camera; otherwise the back
        // camera is preferred, then the front, and with neither the id stays unchanged.
        if ((savedState == null) || (!((m_CamId == m_BackCamId) || (m_CamId == m_FrontCamId))))
        {
            if (m_BackCamId >= 0)
            {
                m_CamId = m_BackCamId;
            }
            else if (m_FrontCamId >= 0)
            {
                m_CamId = m_FrontCamId;
            }
        }
        m_SensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);
        m_Accelerometer = m_SensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

        // Reports an error at once when external storage cannot be written; canStartTimer repeats
        // this check before each sequence.
        if (!StorageUtil.isExternalStorageWritable())
        {
            m_ErrorCode = -3;
            showDialog("error");
        }
        // Capture is set up with the storage path and screen density before the first
        // pushCaptureParams call hands it the split settings.
        Capture.onCreate(this, getAssets(), m_StoragePath, metrics.densityDpi);
        pushCaptureParams();

        if (settings.isFull())
        {
            logButtonClick("isfull");
        }
    }

    /**
     * Called by the camera after autoFocus; the grid turns green on success and white on failure,
     * and a task hides it one second later on the UI thread. Hiding the grid reopens tryAutoFocus
     * and canStartTimer, which both refuse while it is shown. If a sequence is running, the
     * picture that takeShot or shootWhenReady deferred for focusing is taken now, and a failed
     * takePicture ends the sequence.
     */
    @Override
    public void onAutoFocus(boolean focused, Camera camera)
    {
        if (m_CamPreview != null)
        {
            m_CamPreview.setLineColor(focused ? Color.GREEN : Color.WHITE);
        }
        TimerTask timerTask = new TimerTask()
        {
            @Override
            public void run()
            {
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (m_CamPreview != null)
                        {
                            m_CamPreview.setShowGrid(false);
                        }
                    }
                });
                // Cancels this task only; the shared timer keeps running for later tasks.
                cancel();
            }
        };
        m_FocusTimer.schedule(timerTask, 1000L);

        if (m_Capturing)
        {
            if (!takePicture())
            {
                setCapturing(false);
            }
        }
    }

    /**
     * Looks up a button and routes its clicks to onClick.
     */
    Button findButton(int id)
    {
        Button button = (Button)findViewById(id);
        button.setOnClickListener(this);
        return button;
    }

    /**
     * Sizes the preview and dummy containers to the preview aspect within the screen, less the
     * banner height unless the settings report full. adjusted_height starts as the banner height
     * and is then reused to hold the container width. Example: a 1920x1080 screen with a 100 px
     * banner leaves 980 px; a 1280x720 preview (aspect 1.778) is narrower than 1920/980 = 1.959,
     * so the width becomes 980*1.778+0.5 = 1742 and the height stays 980.
     */
    @Override
    void resizeContainers()
    {
        if (m_PreviewSize == null)
        {
            return;
        }
        try
        {
            int adjusted_height;
            if (settings.isFull())
            {
                adjusted_height = 0;
            }
            else
            {
                adjusted_height = getBannerHeight();
            }
            int available_height = metrics.heightPixels - adjusted_height;

            float p_aspect = (float)m_PreviewSize.width / m_PreviewSize.height;
            // A preview at least as wide as the free area fills the screen width, and its height
            // shrinks to keep the aspect.
            if (p_aspect >= (float)metrics.widthPixels / available_height)
            {
                adjusted_height = metrics.widthPixels;
                available_height = (int)(adjusted_height / p_aspect + 0.5f);
            }
            else
            {
                adjusted_height = (int)(available_height * p_aspect + 0.5f);
            }
            // One LayoutParams object is applied to both containers, so the preview and the dummy
            // surface always get the same size.
            FrameLayout.LayoutParams layout_params = (FrameLayout.LayoutParams)m_DummyViewContainer.getLayoutParams();
            layout_params.width = adjusted_height;
            layout_params.height = available_height;
            m_PreviewContainer.setLayoutParams(layout_params);
            m_DummyViewContainer.setLayoutParams(layout_params);
            RelativeLayout overlay_container = (RelativeLayout)findViewById(R.id.overlay_container);
            FrameLayout.LayoutParams overlay_params = (FrameLayout.LayoutParams)overlay_container.getLayoutParams();
            // The overlay follows the preview width when it covers more than 85% of the screen; in
            // the example, 1742 > 1632, so the overlay is 1742 wide. Otherwise it spans the full
            // screen.
            if (layout_params.width > 0.85f * metrics.widthPixels)
            {
                overlay_params.width = layout_params.width;
            }
            else
            {
                overlay_params.width = metrics.widthPixels;
            }
            overlay_container.setLayoutParams(overlay_params);

        }
        catch (Exception e)
        {
            // Any failure is only logged, and the previous layout stays in place.
            Log.e(m_TAG, "resizeContainers", e);
        }
    }

    /**
     * Applies flash, preview size, NV21 format, focus mode and picture size in one setParameters
     * call, then reads zoom support and computes the frame buffer size. openCamera relies on
     * m_PreviewSize and m_MaxZoom being set here before it resizes containers and builds the
     * preview.
     */
    private void configureCamera()
    {
        Camera.Parameters params = m_Camera.getParameters();
        m_HasFlash = false;
        m_HasAutoFocus = false;
        m_HasContinuousFocus = false;

        List<String> flash_modes = params.getSupportedFlashModes();
        // Flash is enabled only if auto, on and off are all supported, because cycleFlashMode
        // steps through all three.
        if ((flash_modes != null) && flash_modes.contains(Camera.Parameters.FLASH_MODE_OFF) && flash_modes.contains(Camera.Parameters.FLASH_MODE_AUTO) && flash_modes.contains(Camera.Parameters.FLASH_MODE_ON))
        {
            m_HasFlash = true;
            params.setFlashMode(m_FlashModes[m_FlashModeIndex]);
        }
       m_PreviewSize = pickPreviewSize(params);
        params.setPreviewSize(m_PreviewSize.width, m_PreviewSize.height);
        params.setPreviewFormat(ImageFormat.NV21);

        List<String> focus_modes = params.getSupportedFocusModes();
        if (focus_modes != null)
        {
            // Continuous video focus is preferred; plain auto focus is the fallback and means each
            // first shot waits for onAutoFocus.
            if (focus_modes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO))
            {
                m_HasAutoFocus = true;
                m_HasContinuousFocus = true;
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            }
            else if (focus_modes.contains(Camera.Parameters.FOCUS_MODE_AUTO))
            {
                m_HasAutoFocus = true;
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            }
        }
        // The picture size is matched to the preview aspect so the saved frames follow the shape
        // shown on screen.
        float p_aspect = (float)m_PreviewSize.width / m_PreviewSize.height;
        m_PictureSize = pickPictureSize(params, p_aspect);
        params.setPictureSize(m_PictureSize.width, m_PictureSize.height);
        m_Camera.setParameters(params);

        m_MaxZoom = 0;
        // Parameters are read again after the first setParameters, and the zoom limit comes from
        // this fresh copy.
        params = m_Camera.getParameters();
        if (params.isZoomSupported())
        {
            m_MaxZoom = params.getMaxZoom();
            m_Camera.setParameters(params);
        }
        int bits_per_pixel = ImageFormat.getBitsPerPixel(ImageFormat.NV21);
        // Computed from the same NV21 format set above; CameraPreview receives this size.
        m_FrameBufferSize = (m_PreviewSize.width * m_PreviewSize.height * bits_per_pixel) / 8;
    }

    /**
     * Chooses the tallest preview size whose height fits under a limit of 110% of the screen's
     * short side, capped at 1080. 1280x720 overrides that choice whenever it is supported and
     * fits. Example: a 1080x1920 screen gives 1080*110/100 = 1188, capped to 1080, so 1280x720
     * wins if listed; a 480x800 screen gives 528, so 1280x720 is skipped and a size of height 528
     * or less is used.
     */
    private Camera.Size pickPreviewSize(Camera.Parameters params)
    {
        final int max_preview_width = 1080;
        final int preview_width = 1280;
        final int preview_height = 720;
        final int sh_limit_factor = 110;

        List<Camera.Size> sizes = params.getSupportedPreviewSizes();
        // Both start at 0x0, so the first size whose height fits under the limit replaces
        // best_size.
        Camera.Size best_size = m_Camera.new Size(0, 0);
        Camera.Size any_size = m_Camera.new Size(0, 0);
        int best_area = Integer.MAX_VALUE;
        int max_area = 0;
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int sh_limit = Math.min(dm.widthPixels, dm.heightPixels);
        sh_limit = Math.min(sh_limit * sh_limit_factor / 100, max_preview_width);
        boolean fixed_size_exists = false;
        Camera.Size fixed_size = m_Camera.new Size(preview_width, preview_height);
        for (Camera.Size size : sizes)
        {
            if ((size.width == fixed_size.width) && (size.height == fixed_size.height))
            {
                fixed_size_exists = true;
            }
            int s_area = size.width * size.height;
            // any_size ends as the largest-area size. It is the fallback when no height fits under
            // sh_limit.
            if (s_area > max_area)
            {
                any_size = size;
                max_area = s_area;
            }
            // Keeps the tallest size that is no taller than sh_limit, and on equal height the
            // larger area. best_area starts at MAX_VALUE, so the equal-height branch only applies
            // once a size has been taken.
            if (((size.height > best_size.height) && (size.height <= sh_limit)) || ((size.height == best_size.height) && (s_area > best_area)))
            {
                best_size = size;
                best_area = s_area;
            }
        }
        // A height still 0 means no size fitted the limit, so the largest-area size is used.
        if (best_size.height == 0)
        {
            best_size = any_size;
        }
        // fixed_size is a new Size with the same dimensions as the supported entry, not the list
        // element itself.
        if (fixed_size_exists && (fixed_size.height <= sh_limit))
        {
            best_size = fixed_size;
        }
        return best_size;
    }

    /**
     * Picks the largest picture size whose aspect lies within 0.1 of the preview aspect, favouring
     * an exact aspect match. A candidate must be larger in both dimensions than the current pick,
     * or the first in range, or match the width with the exact aspect. Example for a 1280x720
     * preview over 3264x1836, 4160x2340, 4000x3000: 3264x1836 is taken, then 4160x2340 is exact
     * and wider, and 4000x3000 (aspect 1.333) is out of range, so the result is 4160x2340.
     */
    private Camera.Size pickPictureSize(Camera.Parameters params, float p_aspect)
    {
        final float excess_factor = 0.1f;
        List<Camera.Size> sizes = params.getSupportedPictureSizes();
        Camera.Size best_size = m_Camera.new Size(Integer.MAX_VALUE, Integer.MAX_VALUE);
        Camera.Size biggest_size = m_Camera.new Size(0, 0);
        float best_aspect = 0.0f;
        for (Camera.Size size : sizes)
        {
            float ps_aspect = (float)size.width / size.height;

            if ((((best_size.width == Integer.MAX_VALUE) || ((size.width > best_size.width) && (size.height > best_size.height))) && (ps_aspect <= p_aspect + excess_factor) && (ps_aspect >= p_aspect - excess_factor)) || ((size.width == best_size.width) && (ps_aspect == p_aspect)))
            {
                // Once an exact-aspect size is held, only a wider one can replace it; a
                // near-aspect size is replaced by any qualifying one.
                if ((best_aspect != p_aspect) || (size.width > best_size.width))
                {
                    best_size = size;
                    best_aspect = ps_aspect;
                }
            }
            // Tracks the last size at least as large in both dimensions as the previous holder, so
            // the fallback depends on list order.
            if ((size.width >= biggest_size.width) && (size.height >= biggest_size.height))
            {
                biggest_size = size;
            }
        }
        // Width still MAX_VALUE means nothing was near the preview aspect.
        if (best_size.width == Integer.MAX_VALUE)
        {
            best_size = biggest_size;
        }
        return best_size;
    }

    /**
     * Steps auto, on, off and back to auto, updating the icon and the camera parameter together;
     * failures are logged.
     */
    void cycleFlashMode()
    {
        try
        {
            Camera.Parameters params = m_Camera.getParameters();
            if (params == null)
            {
                return;
            }
            Resources resources = getResources();
            m_FlashModeIndex++;
            if (m_FlashModeIndex >= m_FlashModes.length)
            {
                m_FlashModeIndex = 0;
            }
            params.setFlashMode(m_FlashModes[m_FlashModeIndex]);
            m_FlashButton.setBackgroundDrawable(resources.getDrawable(m_FlashIcons[m_FlashModeIndex]));
            m_Camera.setParameters(params);
        }
        catch (Exception e)
        {
            Log.e(m_TAG, "setFlashMode", e);
        }
    }

    /**
     * True when the device's natural orientation is landscape: rotation 0 or 180 with a wide
     * display, or rotation 90 or 270 with a tall one. For example, a tablet at rotation 90
     * reporting 800x1280 counts as natural landscape.
     */
    boolean isDisplayLandscape()
    {
        int rotate = getWindowManager().getDefaultDisplay().getRotation();
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;
        int height = dm.heightPixels;
        return (((rotate == Surface.ROTATION_0) || (rotate == Surface.ROTATION_180)) && (width >= height)) || (((rotate == Surface.ROTATION_90) || (rotate == Surface.ROTATION_270)) && (width <= height));
    }

    /**
     * Records the first camera of each facing; later cameras of the same facing are ignored.
     */
    void findCameras()
    {
        int num_cams = Camera.getNumberOfCameras();
        for (int i = 0; i < num_cams; ++i)
        {
            Camera.CameraInfo ci = new Camera.CameraInfo();
            Camera.getCameraInfo(i, ci);
            if ((ci.facing == Camera.CameraInfo.CAMERA_FACING_BACK) && (m_BackCamId < 0))
            {
                m_BackCamId = i;
            }
            if ((ci.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) && (m_FrontCamId < 0))
            {
                m_FrontCamId = i;
            }
        }
    }

    /**
     * Hides the pro button, re-evaluates the zoom bar for the current settings and preloads an
     * interstitial when not full and none is loaded.
     */
    @Override
    void refreshAds()
    {
        super.refreshAds();
        m_ProButton.setVisibility(View.INVISIBLE);

        updateZoomBar(true);
        if (!settings.isFull() && (interstitialAd == null))
        {
            preloadInterstitial();
        }
    }

    /**
     * Called from the JPEG callback and returns whether the preview should restart. Outside a
     * sequence it just allows a restart. After the first shot, timer mode reschedules the
     * countdown with the same delay for the second shot, and manual mode shows the cancel button.
     * After the second shot the editor opens 200 ms later on the UI thread and the preview stays
     * stopped.
     */
    boolean onShotTaken()
    {
        if (!m_Capturing)
        {
            return true;
        }
        m_ShotCount++;
        if (m_ShotCount == 1)
        {
            if (m_CountdownTimer != null)
            {
                m_CountdownSec = m_TimerDelays[m_TimerSel];
                // CountdownTask cancels only itself when it reaches zero, so the same Timer can
                // take a new task here.
                m_CountdownTimer.scheduleAtFixedRate(new CountdownTask(), 1000, 1000);
                showTimerText(2, m_CountdownSec);
            }
            else
            {
                m_CancelButton.setVisibility(View.VISIBLE);
            }
        }
        else if (m_ShotCount == 2)
        {
            TimerTask timerTask = new TimerTask()
            {
                @Override
                public void run()
                {
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            openEditor();
                        }
                    });
                    cancel();
                }
            };
            m_FocusTimer.schedule(timerTask, 200);
            return false;
        }
        return true;
    }

    /**
     * n picks the text format for the first or second shot; secs fills its placeholder.
     */
    void showTimerText(int n, int secs)
    {
        TextView timerText = (TextView)findViewById(R.id.timer_text);
        String format_string = getResources().getString((n == 2) ? R.string.timer_text_format_2 : R.string.timer_text_format_1);
        timerText.setText(String.format(format_string, secs));
    }

    @Override
    public void onClick(View view)
    {
        // Clicks are ignored until a camera and preview exist.
        if ((m_Camera == null) || (m_CamPreview == null))
        {
            return;
        }
        int id = view.getId();
        // Cancel and stop-timer work during a sequence; every other button is ignored while
        // capturing.
        if (id == R.id.cancel)
        {
            cancelCapture();
        }
        else if (id == R.id.stop_timer)
        {
            stopTimer();
        }
        else if (!m_Capturing)
        {
            if (id == R.id.timer)
            {
                showDialog("timer");
                logButtonClick("timer");
            }
            else if (id == R.id.focus)
            {
                tryAutoFocus();
            }
            else if ((id == R.id.flash) && m_HasFlash)
            {
                cycleFlashMode();
                logButtonClick("flash");
            }
            else if (id == R.id.switch_cam)
            {
                // The front camera is chosen unless it is the current one; the button is only
                // visible when both facings exist.
                m_CamId = (m_CamId == m_FrontCamId) ? m_BackCamId : m_FrontCamId;
                restartCamera();
                logButtonClick("switch_cam");
            }
            else if (id == R.id.ori)
            {
                toggleOrientation();
                logButtonClick("ori");
            }
            else if (id == R.id.info)
            {
                showDialog("info");
            }
        }
    }

    /**
     * Back first stops a visible countdown, then abandons a manual sequence waiting for its second
     * shot, and only then falls through to the default behaviour.
     */
    @Override
    public void onBackPressed()
    {
        if (m_TimerView.getVisibility() == View.VISIBLE)
        {
            stopTimer();
        }        
        else if (m_Capturing && (m_ShotCount == 1) && !m_PictureInProgress)
        {
            cancelCapture();
        }
        else
        {
            super.onBackPressed();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean has_focus)
    {
        super.onWindowFocusChanged(has_focus);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // Container sizes depend on the screen metrics and the banner, so they are recomputed
        // after a configuration change.
        resizeContainers();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar)
    {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar)
    {
    }

    /**
     * Only user drags outside a sequence change zoom, and progress is treated as a percentage of
     * the camera's maximum; for example, a maximum of 30 at progress 50 sets zoom 15.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
    {
        if (!fromUser || (m_Camera == null) || (m_CamPreview == null))
        {
            return;
        }
        if (m_Capturing)
        {
            return;
        }
        if (seekBar == m_ZoomBar)
        {
            if (m_MaxZoom > 0)
            {
                setZoom(m_MaxZoom * progress / 100);
            }
        }
    }

    @Override
    protected void onDestroy()
    {
        if (m_FocusTimer != null)
        {
            m_FocusTimer.cancel();
            m_FocusTimer = null;
        }
        // The wake lock is released here only if it is still held, because onPause may already
        // have released it.
        if (m_WakeLock.isHeld())
        {
            m_WakeLock.release();
        }
        super.onDestroy();
    }

    /**
     * Undoes onResume: the countdown is cancelled, the sensor is unregistered, the camera is
     * released, Capture is paused and the wake lock is dropped.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        cancelCountdown();
        if (m_Accelerometer != null)
        {
            m_SensorManager.unregisterListener(this);
        }
        releaseCamera();
        Capture.onPause();
        m_WakeLock.release();
    }

    /**
     * With allowed true, the bar shows only when the settings report full, the back camera is
     * active and zoom is supported; false hides it during a sequence.
     */
    void updateZoomBar(boolean allowed)
    {
        if (allowed)
        {
            m_ZoomBar.setVisibility((settings.isFull() && (m_CamId == m_BackCamId) && (m_MaxZoom > 0)) ? View.VISIBLE : View.GONE);
        }
        else
        {
            m_ZoomBar.setVisibility(View.GONE);
        }
    }

    void setZoom(int zoom)
    {
        try
        {
            Camera.Parameters params = m_Camera.getParameters();
            if (params != null)
            {
                params.setZoom(zoom);
                m_Camera.setParameters(params);
            }
        }
        catch (Exception e)
        {
            Log.e(m_TAG, "setZoom", e);
        }
    }

    /**
     * Records the tilt at capture time and marks a picture in progress before the request.
     * BufferPictureCallback takes the postview slot and no raw callback is given. It returns false
     * if the camera throws, so callers can end the sequence.
     */
    boolean takePicture()
    {
        m_Portrait = m_PortraitTilt;
        m_PictureInProgress = true;
        try
        {
            m_Camera.takePicture(m_ShutterCallback, null, m_BufferCallback, m_JpegCallback);
            return true;
        }
        catch (Exception e)
        {
            return false;
        }
    }

    /**
     * Used when a countdown ends: the second shot fires at once, and the first tries autofocus and
     * shoots directly only if no focus request started. It returns false only when a picture could
     * not be requested.
     */
    boolean shootWhenReady()
    {
        if (m_ShotCount == 1)
        {
            return takePicture();
        }
        if (!tryAutoFocus())
        {
            return takePicture();
        }
        return true;
    }

    /**
     * Returns true between shots of a manual sequence, so the shutter takes the second picture.
     * Otherwise it refuses during a sequence, without a preview or while the focus grid is shown,
     * and it requires at least 5 MB free, picking the storage-unwritable error code when that
     * check also fails.
     */
    boolean canStartTimer()
    {
        if (m_Capturing && (m_ShotCount == 1) && !m_PictureInProgress)
        {
            return true;
        }
        if (m_Capturing || (m_CamPreview == null) || m_CamPreview.isShowGrid())
        {
            return false;
        }
        if (StorageUtil.getAvailableSpaceMb() < 5.0f)
        {
            m_ErrorCode = !StorageUtil.isExternalStorageWritable() ? -3 : -2;
            showDialog("error");
            return false;
        }
        return true;
    }

    /**
     * Returns true only when a focus request was actually sent, in which case onAutoFocus takes
     * over. It returns false without auto focus, with continuous focus, while the grid shows, when
     * not previewing or when autoFocus throws. The shown grid therefore also marks a focus request
     * in progress.
     */
    boolean tryAutoFocus()
    {
        if (!m_HasAutoFocus || m_HasContinuousFocus || m_CamPreview.isShowGrid())
        {
            return false;
        }
        try
        {
            if (m_CamPreview.isPreviewing())
            {
                m_Camera.autoFocus(this);
                m_CamPreview.setLineColor(Color.WHITE);
                m_CamPreview.setShowGrid(true);
                return true;
            }
        }
        catch (Exception e)
        {
            Log.e(m_TAG, "Autofocus failed", e);
        }
        return false;
    }

    void cancelCapture()
    {
        if (m_Capturing)
        {
            setCapturing(false);
        }
    }

    /**
     * Fires every second on the timer thread and does its work on the UI thread. At zero it
     * cancels itself and shoots, ending the sequence if no picture could be requested. Ticks sound
     * for the last five seconds unless a picture is in progress; with a 15-second delay, ticks
     * play at 5, 4, 3, 2 and 1. The text uses m_ShotCount+1, so it reads 1 before the first shot
     * and 2 before the second.
     */
    class CountdownTask
    extends TimerTask
    {
        @Override
        public void run()
        {
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    m_CountdownSec--;
                    if (m_CountdownSec <= 0)
                    {
                        CountdownTask.this.cancel();
                        if (!shootWhenReady())
                        {
                            setCapturing(false);
                        }
                    }
                    else
                    {
                        if ((m_CountdownSec <= 5) && !m_PictureInProgress)
                        {
                            Capture.play("tick");
                        }
                        showTimerText(m_ShotCount + 1, m_CountdownSec);
                    }
                }
            });
        }

    }

    /**
     * Every call restarts the shot count at 0 and cancels Capture. Starting hides the zoom bar and
     * timer button; stopping restores them, hides the timer view and cancel button, and clears the
     * in-progress flag.
     */
    void setCapturing(boolean flag)
    {
        m_ShotCount = 0;
        m_Capturing = flag;
        Capture.cancel();
        if (flag)
        {
            updateZoomBar(false);
            m_TimerButton.setVisibility(View.GONE);
        }
        else
        {
            updateZoomBar(true);
            m_TimerView.setVisibility(View.GONE);
            m_CancelButton.setVisibility(View.GONE);
            m_TimerButton.setVisibility(View.VISIBLE);
            m_PictureInProgress = false;
        }
    }

    /**
     * Stops and drops the countdown timer without changing capture state.
     */
    void cancelCountdown()
    {
        if (m_CountdownTimer != null)
        {
            m_CountdownTimer.cancel();
            m_CountdownTimer = null;
        }
    }

    /**
     * Like cancelCountdown, and it also ends the sequence and restores the idle controls.
     */
    void stopTimer()
    {
        if (m_CountdownTimer != null)
        {
            m_CountdownTimer.cancel();
            m_CountdownTimer = null;
        }
        setCapturing(false);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        if ((m_Camera == null) || (m_CamPreview == null))
        {
            return false;
        }
        if (v == m_ShootButton)
        {
            switch (event.getAction())
            {
            // The shot fires on press, not on release.
            case MotionEvent.ACTION_DOWN:
                m_ShootButton.setPressed(true);
                if (canStartTimer())
                {
                    takeShot();
                }
                break;
            case MotionEvent.ACTION_UP:
                m_ShootButton.setPressed(false);
                break;
            }
        }
        else if (v == m_CamPreview)
        {
            if (m_Capturing)
            {
                return false;
            }
            // An 80 dp inset is kept at each end of the split axis; at 480 dpi that is 80*480/160
            // = 240 px.
            final int inset = 80;
            int inset_px = inset * metrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT;
            int x = (int)(0.5f + event.getX());
            int y = (int)(0.5f + event.getY());
            // Position along the split axis, clamped to the inset range and mapped to 0..100
            int pos = 0;
            int s;
            if (m_CurrentOri == SplitSettings.HORIZONTAL)
            {
                s = m_CamPreview.getWidth() - inset_px;
                pos = x;
            }
            else if (m_CurrentOri == SplitSettings.VERTICAL)
            {
                s = m_CamPreview.getHeight() - inset_px;
                pos = y;
            }
            else
            {
                s = 0;
            }
            // Example on a 1742 px wide horizontal preview: s = 1502, and a touch at x 1000 gives
            // 1000*100/1742 = 57. A touch at 100 clamps to 240 and gives 13, and one at 1700
            // clamps to 1502 and gives 86, so values run from about 13 to 86.
            if (pos < inset_px)
            {
                pos = inset_px;
            }
            else if (pos > s)
            {
                pos = s;
            }
            m_SplitValue = pos * 100 / (inset_px + s);
            pushCaptureParams();
            // Consuming the event keeps the move events arriving, so the split follows the finger.
            return true;
        }
        return false;
    }

    /**
     * Receives each JPEG. Empty data shows a save error and ends the sequence, but the preview is
     * still restarted. Otherwise the data goes to Capture under the shot count before onShotTaken
     * increments it, so the first shot is index 0 and the second index 1.
     */
    public class JpegPictureCallback
    implements Camera.PictureCallback
    {
        @Override
        public void onPictureTaken(byte[] photo, Camera camera)
        {
            boolean restart = true;
            if ((photo == null) || (photo.length == 0))
            {
                showToast(R.string.msg_save_error);
                setCapturing(false);
            }
            else
            {
                Capture.setJpeg(photo, m_ShotCount);
                // Logs when the camera hands back a buffer that the preview owns.
                if (m_CamPreview.isOwnBuffer(photo))
                {
                    logError("callback_buffer");
                }
                restart = onShotTaken();
            }
            if (restart)
            {
                // The preview restart is posted to the main thread, and only a successful restart
                // clears m_PictureInProgress.
                m_MainHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (m_Camera != null)
                        {
                            try
                            {
                                m_Camera.startPreview();
                                m_PictureInProgress = false;
                            }
                            catch (Exception e)
                            {
                                Log.e(m_TAG, "startPreview", e);
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Only checks whether the postview data reuses a preview buffer and logs that case.
     */
    public class BufferPictureCallback
    implements Camera.PictureCallback
    {
        @Override
        public void onPictureTaken(byte[] photo, Camera camera)
        {
            if (m_CamPreview.isOwnBuffer(photo))
            {
                logError("callback_buffer");
            }
        }
    }

    public class EmptyShutterCallback
    implements Camera.ShutterCallback
    {
        @Override
        public void onShutter()
        {
        }
    }

    /**
     * Logs the selection every time, but starts only when canStartTimer allows and sel indexes
     * m_TimerDelays. The countdown and timer view are set up before setCapturing(true), which
     * leaves the timer view visible.
     */
    void startTimer(int sel)
    {
        logButtonClick(String.format("timer_time_%d", sel));
        if (canStartTimer() && (sel >= 0) && (sel < m_TimerDelays.length))
        {
            m_TimerSel = sel;
            cancelCountdown();
            m_CountdownTimer = new Timer();
            m_CountdownSec = m_TimerDelays[sel];
            m_CountdownTimer.scheduleAtFixedRate(new CountdownTask(), 1000, 1000);
            showTimerText(1, m_CountdownSec);
            m_TimerView.setVisibility(View.VISIBLE);
            setCapturing(true);
        }
    }

    /**
     * Maps a code to its dialog and shows it with the code as the fragment tag, which
     * dismissDialog uses to find it; an unknown code shows nothing. The error code is consumed by
     * resetting it to 0 once it is stored in the arguments.
     */
    void showDialog(String dialog_code)
    {
        DialogFragment dialog = null;
        Bundle dialog_args = null;
        if (dialog_code == "error")
        {
            dialog = new ErrorDialog();
            dialog_args = new Bundle();
            dialog_args.putInt("error", m_ErrorCode);
            m_ErrorCode = 0;
        }
        else if (dialog_code == "rate")
        {
            dialog = new RateDialog();
        }
        else if (dialog_code == "timer")
        {
            dialog = new TimerDialog();
            dialog_args = new Bundle();
            dialog_args.putInt("sel", m_TimerSel);
        }
        else if (dialog_code == "info")
        {
            dialog = new AboutDialog();
        }
        if (dialog != null)
        {
            if (dialog_args != null)
            {
                dialog.setArguments(dialog_args);
            }
            dialog.show(getFragmentManager(), dialog_code);
        }
    }

    void dismissDialog(String dialog_code)
    {
        DialogFragment dialog = (DialogFragment)getFragmentManager().findFragmentByTag(dialog_code);
        if (dialog != null)
        {
            // Dismissing with state loss allowed avoids an exception when the activity's state has
            // already been saved.
            dialog.dismissAllowingStateLoss();
        }
    }

    /**
     * A back sensor mounted at 270 or a front sensor at 90 counts as rotated; both the preview and
     * the editor receive this flag.
     */
    boolean isCameraRotated(int cameraId)
    {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        boolean rotated_back = (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) && (info.orientation == 270);
        boolean rotated_front = (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) && (info.orientation == 90);
        return rotated_back || rotated_front;
    }

    /**
     * Returns null instead of throwing when the camera cannot be opened.
     */
    Camera openCameraDevice()
    {
        Camera camera = null;
        try
        {
            camera = Camera.open(m_CamId);
        }
        catch (Exception e)
        {
            Log.e(m_TAG, "Camera.open", e);
        }
        return camera;
    }

    /**
     * On failure, an error dialog is shown and m_Camera stays null, which makes clicks, touches
     * and zoom no-ops. On success, configureCamera runs first because the flash button, zoom bar,
     * container sizes and CameraPreview all read what it sets. The front camera gets a mirrored
     * preview.
     */
    void openCamera()
    {
        m_Camera = openCameraDevice();
        if (m_Camera == null)
        {
            m_ErrorCode = -10;
            showDialog("error");
        }
        else
        {
            configureCamera();
            m_Camera.setErrorCallback(this);
            m_FlashButton.setVisibility(m_HasFlash ? View.VISIBLE : View.GONE);
            updateZoomBar(true);
            m_ZoomBar.setProgress(0);
            resizeContainers();
            m_CamPreview = new CameraPreview(this, m_Camera, m_PreviewSize, m_FrameBufferSize, m_DummySurfaceView.getHolder(), metrics.densityDpi);
            m_CamPreview.setMirror(m_CamId == m_FrontCamId);
            m_CamPreview.setFlipped(isCameraRotated(m_CamId));
            m_CamPreview.setOnTouchListener(this);
            m_PreviewContainer.addView(m_CamPreview);
        }
    }

    /**
     * The preview is detached from the camera before the camera is released, and both fields are
     * nulled so later callbacks see no camera.
     */
    void releaseCamera()
    {
        if (m_CamPreview != null)
        {
            m_PreviewContainer.removeView(m_CamPreview);
            m_CamPreview.setCamera(null);
            m_CamPreview = null;
        }
        if (m_Camera != null)
        {
            m_Camera.release();
            m_Camera = null;
        }
    }

    void restartCamera()
    {
        releaseCamera();
        openCamera();
    }

    @Override
    public void onStart()
    {
        super.onStart();
        m_LaunchCount = settings.incrementSession();
    }

    /**
     * Open dialogs for the timer are closed and capture state is reset before the camera opens.
     * Every 30th session (30, 60, ...) shows the rate dialog until a rating has been requested;
     * other sessions try an interstitial instead.
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        dismissDialog("timer");
        refreshAds();
        setCapturing(false);
        openCamera();
        Capture.onResume();
        m_WakeLock.acquire();
        if (m_Accelerometer != null)
        {
            m_SensorManager.registerListener(this, m_Accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
        }
        if ((m_LaunchCount > 0) && !settings.isRatingRequested() && (m_LaunchCount % 30) == 0)
        {
            showDialog("rate");
        }
        else
        {
            tryShowInterstitial();
        }
    }

    /**
     * Marks the rating as requested before opening the store page, so the rate dialog is not shown
     * again.
     */
    void openMarket()
    {
        settings.setRatingRequested(true);
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.market_url))));
    }

    /**
     * Only marks the rating as requested.
     */
    void hideAds()
    {
        settings.setRatingRequested(true);
    }

    @Override
    protected void onSaveInstanceState(Bundle savedState)
    {
        super.onSaveInstanceState(savedState);
        // Keys must match those read in onCreate.
        savedState.putString("lastPath", m_LastPath);
        savedState.putInt("camId", m_CamId);
        savedState.putInt("flashMode", m_FlashModeIndex);
        savedState.putInt("value", m_SplitValue);
        savedState.putInt("ori", m_CurrentOri);
        savedState.putInt("timerSel", m_TimerSel);
    }

    @Override
    public final void onAccuracyChanged(Sensor sensor, int accuracy)
    {
    }

    /**
     * Sets m_PortraitTilt when gravity falls mainly along the axis that points up in portrait: x
     * on natural-landscape devices and y otherwise, above 1 m/s². Example: a natural-portrait
     * phone held upright reads y about 9.8 and x about 0, so the tilt is portrait; turned on its
     * side it reads x about 9.8, so it is not.
     */
    @Override
    public final void onSensorChanged(SensorEvent event)
    {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER)
        {
            float x = event.values[0];
            float y = event.values[1];
            float z = event.values[2];
            if (m_NaturalLandscape)
            {
                m_PortraitTilt = (x > 1.0f) && (x > y);
            }
            else
            {
                m_PortraitTilt = (y > 1.0f) && (y > x);
            }
        }
    }

    /**
     * Between shots of a sequence, the second picture is taken directly. When idle, a sequence
     * starts and the first picture waits for autofocus if a focus request was sent. Any failed
     * request ends the sequence.
     */
    void takeShot()
    {
        m_CancelButton.setVisibility(View.GONE);
        if (m_Capturing && (m_ShotCount == 1))
        {
            if (!takePicture())
            {
                setCapturing(false);
            }
        }
        else if (!m_Capturing)
        {
            setCapturing(true);
            if (!tryAutoFocus())
            {
                if (!takePicture())
                {
                    setCapturing(false);
                }
            }
        }
    }

    /**
     * Hands the split settings, mirror and rotation flags, the portrait tilt captured at shot time
     * and the picture aspect to the editor; for example, 4160x2340 gives 1.778.
     */
    void openEditor()
    {
        Intent intent = new Intent(this, EditActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("value", m_SplitValue);
        bundle.putInt("ori", m_CurrentOri);
        bundle.putBoolean("flip", m_CamId == m_FrontCamId);
        bundle.putBoolean("rotated", isCameraRotated(m_CamId));
        bundle.putBoolean("portrait", m_Portrait);
        float aspect = (float)m_PictureSize.width / m_PictureSize.height;
        bundle.putFloat("aspect", aspect);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * HORIZONTAL becomes VERTICAL and any other value becomes HORIZONTAL, with the matching icon,
     * and the new orientation is pushed to Capture.
     */
    void toggleOrientation()
    {
        Resources resources = getResources();
        if (m_CurrentOri == SplitSettings.HORIZONTAL)
        {
            m_CurrentOri = SplitSettings.VERTICAL;
            m_OriButton.setBackgroundDrawable(resources.getDrawable(R.drawable.oriv));
        }
        else
        {
            m_CurrentOri = SplitSettings.HORIZONTAL;
            m_OriButton.setBackgroundDrawable(resources.getDrawable(R.drawable.orih));
        }
        pushCaptureParams();
    }

    /**
     * Reuses one SplitSettings instance, always with blend 0.
     */
    void pushCaptureParams()
    {
        m_CapParams.mValue = m_SplitValue;
        m_CapParams.mOri = m_CurrentOri;
        m_CapParams.mBlend = 0;
        Capture.setParams(m_CapParams);
    }

    /**
     * Camera errors are logged; during a sequence a save error is shown and the sequence ends.
     */
    @Override
    public void onError(int error, Camera camera)
    {
        Log.e(m_TAG, String.format("Camera error %d", error));
        if (m_Capturing)
        {
            showToast(R.string.msg_save_error);
            setCapturing(false);
        }
    }

}
