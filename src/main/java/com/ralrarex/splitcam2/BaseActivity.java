/*
 * Base for the app's screens: it keeps the shared user settings, display metrics and analytics
 * from onCreate, shows a banner and interstitial ads unless the settings report the full version,
 * and logs events. Interstitials load through one of two listeners. The plain one reloads after
 * each close and drops a failed ad; the flow one reports the load result and the close to
 * onInterstitialResult and onInterstitialDismissed, which subclasses override. Showing is gated by
 * the process-wide AdGate: an ad appears only when wanted or forced and at least three minutes
 * after the last one.
 */
package com.ralrarex.splitcam2;

import android.app.Activity;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.firebase.analytics.FirebaseAnalytics;

public class BaseActivity extends Activity
{
	/**
	 * Shared settings from CamApplication; isFull decides whether any ad is loaded, shown or kept.
	 */
	UserPrefs settings;
	DisplayMetrics metrics;
	FirebaseAnalytics analytics;

	/**
	 * Found lazily in loadBanner; null until then and again after it is destroyed.
	 */
	AdView bannerAd;
	/**
	 * Null when no interstitial has been asked for or the last load failed; each loadInterstitial
	 * replaces it.
	 */
	InterstitialAd interstitialAd;

    /**
     * Used by preloadInterstitial: after an ad closes it loads the next one, so a later
     * maybeShowInterstitial can find one ready, and after a failed load it drops the ad so the
     * next call starts over.
     */
    AdListener interstitialLoadListener = new AdListener() {

        @Override
        public void onAdLoaded() {}

        @Override
        public void onAdOpened() {}

        @Override
        public void onAdClosed() {
            preloadInterstitial();
        }

        @Override
        public void onAdLeftApplication() {}

        @Override
        public void onAdFailedToLoad(int code) {
            interstitialAd = null;
        }
    };

    /**
     * Used by preloadInterstitialWithCallback: instead of reloading, it passes the load result and
     * the close to the activity's hooks.
     */
    AdListener interstitialFlowListener = new AdListener() {

        @Override
        public void onAdLoaded() {
            onInterstitialResult( true );
        }

        @Override
        public void onAdOpened() {}

        @Override
        public void onAdClosed() {
            onInterstitialDismissed();
        }

        @Override
        public void onAdLeftApplication() {}

        @Override
        public void onAdFailedToLoad(int code) {
            onInterstitialResult( false );
        }
    };

    /**
     * Loads an interstitial ad.
     * @param notify whether load results and dismissal are reported to the activity
     */
    private void loadInterstitial( boolean notify )
    {
        // Nothing loads for the full version, when the clock check fails or when the ad unit
        // string is empty; in those cases interstitialAd keeps its previous value and no listener
        // is called.
        if(!settings.isFull() && AdGate.getInstance().isClockSane() && (getResources().getString(R.string.ad_i).length() != 0)) {
            try {
                interstitialAd = new InterstitialAd( this );
                interstitialAd.setAdUnitId( getResources().getString(R.string.ad_i) );
                interstitialAd.setAdListener( notify ? interstitialFlowListener : interstitialLoadListener );
                AdRequest.Builder request = buildAdRequest();
                interstitialAd.loadAd(request.build());
            }
            catch( Exception ex ) {
                Log.e( "BaseActivity", "Cannot load interstitial", ex);
                logError("load_interstitial");
                interstitialAd = null;
            }
        }
    }

    private AdRequest.Builder buildAdRequest() {
        // Ad request with the test devices registered
        return new AdRequest.Builder()
                .addTestDevice( "B3EEABB8EE11C2BE770B684D95219ECB" )
                .addTestDevice( "2375D2062EBBA62DD86269346496A95E" )
                .addTestDevice( "C33C0382A836A6B98160BE2122D8B57D" )
                .addTestDevice("048FD55AA5A13BAFECBAE33DB3531A07")
                .addTestDevice("AC7B959B29CB9F91EAE13D3B46E1071B")
                .addTestDevice("0A9955540EAD8697E9B8CB641DBBEC69")
                .addTestDevice("D867077C6EC1283702BD8B0DBB1BD69B")
                .addTestDevice("974BF5B945987E0D34E0122D67C9BDAD")
                .addTestDevice("2ECA1615446458DE4AC6E09C0D6CB38F")
                .addTestDevice("75FBF0AFA2C5F01DE24580C090F89AFF")
                .addTestDevice("D25DC7CADED4E0E59D241ADA27EC7759")
                .addTestDevice("3AA9A69D4FE24ABF3DC8067E2C803353")
                .addTestDevice("D8803CF8851E4DCD121055C5E143A766");
    }

	/**
	 * keepLoaded is false, so loadBanner runs, but it returns at once once bannerAd is set.
	 */
	void refreshAds()
	{ updateBannerAd( false ); }
	
	public void logButtonClick( String btnName )
	{ logEvent( "button", btnName ); }
	
	public void logParams( String params )
	{ logEvent( "params", params ); }
	
	public void logFilter( String fname )
	{ logEvent( "filter", fname ); }
	
	public void logError( String err )
	{ logEvent( "error", err ); }
	
	/**
	 * Every event goes under the one analytics event name custom, with its kind in name and its
	 * detail in value.
	 */
	public void logEvent( String eventName, String value )
	{
		Bundle bundle = new Bundle();
		bundle.putString( "name", eventName );
		bundle.putString( "value", value );
	    analytics.logEvent( "custom", bundle );
	}
	
	/**
	 * For the full version any banner in use is hidden and destroyed; otherwise loadBanner runs
	 * unless keepLoaded. Either way the banner container is shown or hidden to match, and the
	 * subclass lays its views out again.
	 */
	void updateBannerAd( boolean keepLoaded )
	{
		if( settings.isFull() )
		{
			if( bannerAd != null )
			{
				bannerAd.setVisibility( View.GONE );
				bannerAd.destroy();
				bannerAd = null;
			}
		}
		else if( !keepLoaded )
			loadBanner();
				
		View v = findViewById( R.id.banner_container );
		
		if( v != null )
		{
			v.setVisibility( settings.isFull() ? View.GONE : View.VISIBLE );
			resizeContainers();
		}
	}
	
	/** @return the banner's height, measured here, as before the first layout it is still 0 */
	int getBannerHeight()
	{
		View v = findViewById( R.id.banner_container );
		v.measure( View.MeasureSpec.makeMeasureSpec( metrics.widthPixels, View.MeasureSpec.EXACTLY ), View.MeasureSpec.UNSPECIFIED );
		return v.getMeasuredHeight();
	}
	
	/**
	 * Hook for subclasses to lay out their views after the banner changes; empty here.
	 */
	void resizeContainers()
	{}
	
	/** @return true if an interstitial was shown */
	public boolean maybeShowInterstitial( boolean mustShow )
	{
		boolean handled = false;
		
		// All must hold: not the full version, a sane clock, mustShow or a wish set by
		// requestInterstitial, and three minutes since the last ad. mustShow skips only the wish,
		// never the interval.
		if( !settings.isFull() && AdGate.getInstance().isClockSane() && ( mustShow || AdGate.getInstance().isAdWanted() ) && AdGate.getInstance().isIntervalElapsed() )
		{
			// With no ad, this call only starts a load and returns false, and an ad still loading
			// also gives false; a later call can show it.
			if( interstitialAd == null )
				preloadInterstitial();
			else if( interstitialAd.isLoaded() )
			{
				interstitialAd.show();
				// Recording the time and clearing the wish keeps the next ad at least three
				// minutes away.
				AdGate.getInstance().setLastShownMillis(System.currentTimeMillis());
				AdGate.getInstance().setAdWanted( false );
				handled = true;
			}
		}
		
		return handled;
	}
	
	public boolean tryShowInterstitial()
	{ return maybeShowInterstitial( false ); }
	
	public void preloadInterstitial()
	{ loadInterstitial( false ); }
	
	public void preloadInterstitialWithCallback()
	{ loadInterstitial( true ); }
	
	/**
	 * Only marks an ad as wanted; it is shown on a later tryShowInterstitial once the interval
	 * allows.
	 */
	public void requestInterstitial()
	{ AdGate.getInstance().setAdWanted( true ); }
	
	public void loadBanner()
	{
		// Once bannerAd is set, later calls do not reload; a layout without R.id.ad_view leaves it
		// null and loads nothing.
		if( !settings.isFull() && bannerAd == null )
		{		
			bannerAd = (AdView)findViewById( R.id.ad_view );
			
			if( bannerAd != null )
			{
				bannerAd.setVisibility( View.VISIBLE );
				
				try
				{
					AdRequest.Builder request = buildAdRequest();

					bannerAd.loadAd( request.build() );
				}
				catch( Exception ex )
				{
					Log.e( "BaseActivity", "Cannot load banner", ex );
					logError( "load_banner" );
				}
			}
		}
	}
	
	void showToast( int resId )
	{ Toast.makeText( getApplicationContext(), getResources().getText( resId ), Toast.LENGTH_SHORT ).show(); }
	
	@Override
	protected void onCreate( Bundle icicle )
	{
		metrics = getResources().getDisplayMetrics();
		super.onCreate( icicle );
		// The application object creates the settings in its own onCreate, which runs before any
		// activity's.
		settings = CamApplication.getInstance().getSettings();
	    analytics = FirebaseAnalytics.getInstance( this );
	}

	/**
	 * Called by interstitialFlowListener with true once an ad has loaded and false when loading
	 * failed; empty here.
	 */
	public void onInterstitialResult( boolean shown )
	{}
	
	/**
	 * Called by interstitialFlowListener when the user closes the ad; empty here.
	 */
	public void onInterstitialDismissed()
	{}
	
	@Override
	protected void onDestroy()
	{
		// Errors while destroying the banner are ignored, so super.onDestroy always runs.
		try
		{
			if( bannerAd != null )
			{
				bannerAd.destroy();
				bannerAd = null;
			}
		}
		catch( Exception ex )
          {}
		
		super.onDestroy();
	}
	
}
