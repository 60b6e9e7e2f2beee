package com.ralrarex.lib;

import android.graphics.Bitmap;

import com.ralrarex.splitcam2.SplitSettings;

/**
 * Java bindings for the native Capture library. Every method is static, so all callers in the
 * process share whatever state the library holds.
 */
public class Capture
{    
    static {
    	// The shared C++ runtime is loaded first so that the Capture library can link against it
    	// when it loads next.
    	System.loadLibrary("gnustl_shared");    	
    	System.loadLibrary("Capture");    	
    }
			
	public static native void onCreate( Object oManager, Object oContext, String asset_root, int asset_dir_access );
	
	public static native void onResume();
	
	public static native void onPause();

	public static native void cancel();
	
	public static native void setFilter( String filterMap );
	
	public static native void setParams( SplitSettings p1 );
	
	public static native void setJpeg( byte[] jpegData, int jpegSize );
	
	public static native void beginEdit( int orientation, int photoWidth, int previewWidth, boolean flipMirror, boolean rotated );
	
	public static native void play( String filename );
	
	public static native int getPreview( Bitmap bmp );
	
	public static native int save( String orig_path, boolean flipMirror, boolean rotated, boolean portrait, String preview_path, int screenWidth, int screenHeight );
	
	public static native void endEdit();
	
	public static native int frame( int rotation, int jpegSize, long jpegAddr, byte[] outbuf, Bitmap bmp, boolean flipMirror, boolean rotated );
}
