package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * Stand-in for the ad network's full-screen ad (no ad network is reachable here). A load reports
 * onAdLoaded afterwards on the main thread; show() marks the ad shown, writes "interstitial shown"
 * to the log under the tag "Ads" and reports onAdClosed the same way, as a user closing it would.
 */
public class InterstitialAd
{
	final Handler handler = new Handler( Looper.getMainLooper() );
	String adUnitId;
	AdListener listener;
	boolean loaded, shown;

	public InterstitialAd( Context context )
	{}

	public void setAdUnitId( String adUnitId )
	{ this.adUnitId = adUnitId; }

	public void setAdListener( AdListener listener )
	{ this.listener = listener; }

	public void loadAd( AdRequest request )
	{
		handler.post( new Runnable() {
			@Override
			public void run()
			{
				loaded = true;
				if( listener != null )
					listener.onAdLoaded();
			}
		} );
	}

	public boolean isLoaded()
	{ return loaded && !shown; }

	public void show()
	{
		if( !isLoaded() )
			return;
		shown = true;
		Log.i( "Ads", "interstitial shown: " + adUnitId );
		// Closes right after showing, while the library waits for the user to dismiss the
		// full-screen ad.
		handler.post( new Runnable() {
			@Override
			public void run()
			{
				if( listener != null )
					listener.onAdClosed();
			}
		} );
	}
}
