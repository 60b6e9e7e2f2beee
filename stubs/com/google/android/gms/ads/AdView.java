package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

/**
 * Stand-in for the ad network's banner view (no ad network is reachable here). Layouts inflate it;
 * loadAd marks it loaded and it then draws a plain gray strip where the banner would be.
 */
public class AdView extends View
{
	boolean loaded;

	public AdView( Context context )
	{ super( context ); }

	public AdView( Context context, AttributeSet attrs )
	{ super( context, attrs ); }

	/**
	 * Marks the banner loaded at once; the library fetches the banner asynchronously over the
	 * network.
	 */
	public void loadAd( AdRequest request )
	{
		loaded = true;
		Log.i( "Ads", "banner loaded" );
		invalidate();
	}

	public void destroy()
	{
		loaded = false;
		Log.i( "Ads", "banner destroyed" );
	}

	@Override
	protected void onDraw( Canvas canvas )
	{
		if( loaded )
			canvas.drawARGB( 255, 96, 96, 96 );
	}
}
