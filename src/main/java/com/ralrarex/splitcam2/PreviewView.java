/*
 * Displays a preview image produced by the Capture library. updatePreview fills the view's own
 * bitmap through Capture.getPreview and requests a redraw. onDraw paints a dark gray background
 * until the first update, then stretches the bitmap over the whole view. The surface callbacks are
 * registered but do nothing.
 */
package com.ralrarex.splitcam2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.ralrarex.lib.Capture;

class PreviewView extends SurfaceView implements
        SurfaceHolder.Callback {

    SurfaceHolder holder;

    /**
     * False until the first updatePreview; it switches onDraw from the gray fill to the bitmap.
     */
    boolean hasFrame;
    Bitmap bitmap;

    // reusable objects
    Rect tmpRect;
    Paint paint;
    Rect srcRect;
    Rect dstRect;

    public PreviewView(Context context, int width, int height) {
        super(context);
        setWillNotDraw(false);

        this.tmpRect = new Rect();
        this.paint = new Paint();
        this.srcRect = new Rect();
        this.dstRect = new Rect();

        bitmap = Bitmap.createBitmap(width, height,
                Bitmap.Config.ARGB_8888);
        holder = getHolder();
        holder.addCallback(this);
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    void updatePreview() {
        Capture.getPreview(bitmap);
        if (!hasFrame) {
            hasFrame = true;
        }
        // invalidate must run on the UI thread, so updatePreview must be called there too.
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!hasFrame) {
            // no frame yet, fill with dark gray
            canvas.drawARGB(255, 30, 30, 30);
        }
        else {
            // srcRect and dstRect keep left and top at 0, so the whole bitmap is mapped onto the
            // whole view.
            synchronized (bitmap) {
                srcRect.right = bitmap.getWidth();
                srcRect.bottom = bitmap.getHeight();
                dstRect.right = getWidth();
                dstRect.bottom = getHeight();

                canvas.drawBitmap(bitmap, srcRect, dstRect, null);
            }
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
                               int height) {
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

}
