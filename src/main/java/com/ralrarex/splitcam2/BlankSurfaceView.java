/*
 * Provides an empty SurfaceView that registers itself as its own holder callback. It ignores every
 * surface event, so it only takes up layout space and draws nothing of its own.
 */
package com.ralrarex.splitcam2;

import android.content.Context;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * Blank surface view.
 */
class BlankSurfaceView extends SurfaceView
        implements SurfaceHolder.Callback{

    /**
     * This view's own holder, kept after the callback is registered on it.
     */
    SurfaceHolder holder;

    public BlankSurfaceView(Context context) {
        super(context);
        holder = getHolder();
        holder.addCallback(this);
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

}
