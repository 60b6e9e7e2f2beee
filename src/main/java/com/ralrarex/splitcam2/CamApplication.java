/*
 * Application object stored as a process-wide instance, so activities reach the one UserPrefs it
 * creates at start-up and can ask the media scanner to index a saved photo.
 */
package com.ralrarex.splitcam2;

import android.app.Application;
import android.media.MediaScannerConnection;

public class CamApplication extends Application
{
	/** App-wide singleton instance */
	static CamApplication s_instance;
	
	public static CamApplication getInstance()
	{ return s_instance; }

    public void scanMediaFile( String filename )
    { MediaScannerConnection.scanFile( this, new String[] { filename }, null, null ); }
	
    UserPrefs settings;
	UserPrefs getSettings()
	{ return settings; }

	@Override
	public void onCreate()
	{
		super.onCreate();
		
		s_instance = this;
		settings = new UserPrefs( this );
	}
}
