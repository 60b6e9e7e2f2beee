package com.google.android.gms.ads;

/**
 * Stand-in for the ad network's listener (no ad network is reachable here). onAdOpened() and
 * onAdLeftApplication() are the two further callbacks that the app's listeners override; this
 * stand-in never calls them.
 */
public abstract class AdListener
{
	public void onAdLoaded()
	{}

	public void onAdClosed()
	{}

	public void onAdFailedToLoad( int errorCode )
	{}

	public void onAdOpened()
	{}

	public void onAdLeftApplication()
	{}
}
