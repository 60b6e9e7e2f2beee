/*
 * Shows camera preview frames: a background thread copies each frame into one of two bitmaps, and
 * the UI thread draws the newest one. The camera delivers frames through onPreviewFrame into a
 * two-slot queue. CaptureDriver takes them, converts each into the bitmap not marked ready,
 * publishes its index in readyIndex, requests a redraw and hands the byte buffer back to the
 * camera. surfaceCreated allocates the two callback buffers and starts the capture thread, and
 * setCamera re-queues those same buffers, so it needs surfaceCreated to have run first.
 * surfaceDestroyed stops the thread and the preview and drops the buffers.
 */
package com.ralrarex.splitcam2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.hardware.Camera;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.ralrarex.lib.Capture;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

/**
 * Camera preview view. Preview frames are converted into bitmaps
 * on a capture thread and drawn with double buffering.
 */
class CameraPreview extends SurfaceView implements
        Camera.PreviewCallback,
        SurfaceHolder.Callback {

    /**
     * Read by the UI, camera and capture threads; while it is null, frames are neither queued nor
     * drawn.
     */
    volatile Camera camera;
    /**
     * External holder given to the camera as its preview display; it is separate from this view's
     * own surfaceHolder.
     */
    SurfaceHolder holder;
    /**
     * Two bitmaps of preview size: capture writes one while onDraw reads the other, and each is
     * guarded by locking the bitmap itself.
     */
    Bitmap[] bitmaps;

    Camera.Size previewSize;
    /**
     * Byte length of each callback buffer allocated in surfaceCreated.
     */
    int bufferSize;

    // set to true when the view is actually showing image on screen
    boolean previewing;

    // which buffer bitmap is ready for drawing.
    // always < 2
    volatile int readyIndex = -1;

    // frames to be captured
    class Frame {
        /**
         * 1 asks for the data to be captured and 9 stops the capture thread; CaptureDriver ignores
         * any other value.
         */
        int type;
        byte[] data;
        long timestamp;
    }

    Thread thread;
    SurfaceHolder surfaceHolder;

    // display orientation
    boolean flipped;

    /**
     * The two byte arrays the camera fills; this is null outside the surface lifetime.
     */
    List<byte[]> buffers;

    // queue of frames to capture
    BlockingQueue<Frame> frameQueue = new ArrayBlockingQueue<Frame>(2, true);

    // whether frames are mirrored left to right
    boolean mirror;

    // reusable rect
    Rect scratchRect = new Rect();
    Rect srcRect;
    Rect dstRect;

    // whether grid should be shown
    boolean showGrid;

    // grid line width / color
    Paint paint;
    /**
     * Density-style value that is divided by DENSITY_DEFAULT (160) to size the overlay; for
     * example, 320 gives 4 px strokes and 40 px bracket offsets.
     */
    int scale;

    public CameraPreview(Context context, Camera camera, Camera.Size camPreviewSize, int bufferSize,
                  SurfaceHolder holder, int scale) {
        super(context);
        // SurfaceView skips onDraw by default, so this is needed for invalidate to draw the
        // bitmaps and the grid.
        setWillNotDraw(false);

        this.holder = holder;
        this.camera = camera;
        this.previewSize = camPreviewSize;
        this.bufferSize = bufferSize;
        this.scale = scale;

        surfaceHolder = getHolder();
        surfaceHolder.addCallback(this);
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        int width = camPreviewSize.width;
        int height = camPreviewSize.height;
        // Allocated once at preview size; onDraw stretches them to whatever size the view has.
        bitmaps = new Bitmap[2];
        for (int i = 0; i < 2; ++i) {
            bitmaps[i] = Bitmap.createBitmap(width, height,
                    Bitmap.Config.ARGB_8888);
        }
        dstRect = new Rect();
        srcRect = new Rect();

        paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(2 * this.scale / DisplayMetrics.DENSITY_DEFAULT);
    }

    void setLineColor(int color) {
        paint.setColor(color);
        invalidate(); // repaint
    }

    /**
     * Each frame is stamped with the wall-clock time at which it was queued, and that time is
     * later passed to Capture.frame.
     */
    void enqueueFrame(int type, byte[] data) {
        Frame frame = new Frame();
        frame.type = type;
        frame.data = data;
        frame.timestamp = System.currentTimeMillis();
        try {
            // offer never blocks: when both slots are taken, the new frame is not queued.
            frameQueue.offer(frame);
        }
        catch (Exception e) {
            Log.e("CamView", "offer", e);
        }
    }

    /**
     * Runs on the capture thread. take blocks until a frame arrives, and the loop ends on a type 9
     * frame or on any exception, including interruption.
     */
    class CaptureDriver implements Runnable {

        @Override
        public void run() {
            boolean stop = false;
            while (!stop) {
                try {
                    Frame frame = frameQueue.take();
                    switch (frame.type) {
                        case 1: // capture frame
                            // Writes into the bitmap that is not on screen: a readyIndex of -1 or
                            // 1 picks 0, and 0 picks 1, so successive frames alternate 0, 1, 0.
                            int nextIndex = (readyIndex==0) ? 1 : 0;
                            Bitmap bitmap = bitmaps[nextIndex];
                            // Locked so that onDraw cannot draw this bitmap halfway through the
                            // write.
                            synchronized(bitmap) {
                                Capture.frame(
                                        previewSize.width, previewSize.height, frame.timestamp,
                                        frame.data, bitmap, mirror, flipped
                                );
                            }
                            // Published only after the bitmap lock is released, so onDraw switches
                            // to a finished image; because the field is volatile, the UI thread
                            // sees the new index.
                            readyIndex = nextIndex;

                            // postInvalidate is used because this runs off the UI thread.
                            postInvalidate();

                            // Uses the same lock as setCamera, so the buffer goes back to
                            // whichever camera is current, or is not returned when camera is null.
                            synchronized (CameraPreview.this) {
                                if (camera != null) {
                                    camera.addCallbackBuffer(frame.data);
                                }
                            }
                            break;
                        case 9: // stop capture thread
                            stop = true;
                            break;
                        default:
                            break;
                    }
                } catch (Exception e) {
                    Log.e("CamView", "CaptureDriver", e);
                    break;
                }
            }
        }

    }

    /**
     * Swaps in a camera and, when it is not null, points it at the preview display, re-queues both
     * buffers and restarts the preview. Failures are only logged.
     */
    void setCamera(Camera camera) {
        synchronized (this) {
            this.camera = camera;
            if (camera != null) {
                try {
                    camera.setPreviewDisplay(holder);
                    camera.setPreviewCallbackWithBuffer(this);
                    for (int i = 0; i < 2; ++i) {
                        camera.addCallbackBuffer(buffers.get(i));
                    }
                    // The flipped flag rotates the display 180 degrees, and the same flag is also
                    // passed to Capture.frame.
                    camera.setDisplayOrientation(flipped ? 180 : 0);
                    camera.startPreview();

                } catch (Exception e) {
                    Log.e("CamView", "setCamera", e);
                }
            }
        }
    }

    void setMirror(boolean mirror) {
        this.mirror = mirror;
    }

    boolean isShowGrid() {
        return showGrid;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Nothing is drawn until the first frame has been converted and readyIndex has moved off
        // -1.
        if (camera != null && bitmaps != null && readyIndex >= 0) {
            Bitmap bitmap = bitmaps[readyIndex];
            synchronized (bitmap) {
                int w = bitmap.getWidth();
                int h = bitmap.getHeight();

                if (w > 0 || h > 0) {
                    srcRect.top = srcRect.left = 0;
                    srcRect.right = w;
                    srcRect.bottom = h;

                    // dstRect keeps left and top at 0, so the whole bitmap is stretched across the
                    // whole view.
                    dstRect.right = getWidth();
                    dstRect.bottom = getHeight();

                    canvas.drawBitmap(bitmap, srcRect, dstRect, null);
                }
            }

            if (showGrid) {
                // With scale 320, lineLength is 20*320/160 = 40, so each corner bracket sits 40 px
                // from the center and its arms reach 20 px inward.
                int lineLength = (20 * scale) / DisplayMetrics.DENSITY_DEFAULT;
                float x = getWidth() / 2;
                float y = getHeight() / 2;
                // Eight segments, two per corner: a horizontal arm and a vertical arm meeting at
                // (x plus or minus lineLength, y plus or minus lineLength).
                canvas.drawLines(new float[] {
                        x-lineLength, y-lineLength, x-lineLength/2f, y-lineLength,
                        x-lineLength, y-lineLength, x-lineLength, y-lineLength/2f,
                        x+lineLength, y-lineLength, x+lineLength/2f, y-lineLength,
                        x+lineLength, y-lineLength, x+lineLength, y-lineLength/2f,
                        x-lineLength, y+lineLength, x-lineLength/2f, y+lineLength,
                        x-lineLength, y+lineLength, x-lineLength, y+lineLength/2f,
                        x+lineLength, y+lineLength, x+lineLength/2f, y+lineLength,
                        x+lineLength, y+lineLength, x+lineLength, y+lineLength/2f,
                }, paint);
            }
        }
    }

    /**
     * Compares references against the two allocated buffers, not their contents; a null buffer
     * gives false.
     */
    boolean isOwnBuffer(byte[] buffer) {
        if (buffer != null) {
            for (int i = 0; i < 2; ++i) {
                if (buffer == buffers.get(i)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void onPreviewFrame(byte[] frame, Camera camera) {
        // Called by the camera for each filled buffer; frames that arrive after setCamera(null)
        // are not queued.
        if (frame != null && this.camera != null) {
            enqueueFrame(1, frame);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
                               int height) {
    }

    @Override
    public void surfaceCreated(SurfaceHolder viewHolder) {
        if (camera != null) {
            try {
                // Uses the external holder, not the viewHolder passed in.
                camera.setPreviewDisplay(holder);
                camera.setPreviewCallbackWithBuffer(this);

                // Fresh buffers are made on each surface creation, and both are queued before
                // startPreview so the camera has somewhere to write.
                buffers = new ArrayList<byte[]>(2);
                for (int i = 0; i < 2; ++i) {
                    byte[] buffer = new byte[bufferSize];
                    buffers.add(buffer);
                }
                for (int i = 0; i < 2; ++i) {
                    camera.addCallbackBuffer(buffers.get(i));
                }

                // The capture thread starts before the preview, so the first frame already has a
                // consumer.
                startCapture();

                camera.setDisplayOrientation(flipped ? 180 : 0);
                camera.startPreview();
                previewing = true;
            } catch (Exception e) {
                Log.e("CamView", "Start preview", e);
            }
        }
    }

    void startCapture() {
        // Drops frames left over from an earlier run before the new thread starts taking from the
        // queue.
        frameQueue.clear();
        thread = new Thread(new CaptureDriver());
        thread.start();
    }

    void setFlipped(boolean flipped) {
        this.flipped = flipped;
    }

    void stopCapture() {
        // Clearing first makes room in the two-slot queue for the stop frame. The thread exits
        // once it takes that frame, which may be after this method returns.
        frameQueue.clear();
        if (thread != null && thread.isAlive()) {
            enqueueFrame(9, null);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder viewHolder) {
        previewing = false;
        stopCapture();
        if (camera != null) {
            camera.stopPreview();
        }
        // The buffers are released here and reallocated by the next surfaceCreated.
        if (buffers != null) {
            buffers.clear();
            buffers = null;
        }
    }

    void setShowGrid(boolean showGrid) {
        this.showGrid = showGrid;
        invalidate(); // repaint to show/hide grid
    }

    public boolean isPreviewing() {
        return previewing;
    }
}
