/*
 * Launch screen that either goes straight to the camera or shows an ad first. The full version
 * goes on at once. Otherwise a logo spins while billing setup and a purchase query run, and on
 * resume consent is asked for in the EU and set automatically elsewhere. showAdOrLaunch goes on
 * only when both billing and consent are done. It then either loads an interstitial whose load and
 * close callbacks lead to the camera, or opens the camera directly.
 */
package com.ralrarex.splitcam2;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import com.ralrarex.billing.BillingHelper;
import com.ralrarex.billing.BillingInventory;
import com.ralrarex.billing.BillingResult;

public class StartActivity
	extends BaseActivity
	implements ConsentDialog.Observer
{	
	BillingHelper billingHelper;
	/**
	 * resumed tracks whether the screen is in the foreground; billingDone is set once billing has
	 * answered, whether it succeeded or failed.
	 */
	boolean resumed, spinning, billingDone;

	BillingHelper.QueryListener inventoryListener = new BillingHelper.QueryListener() {
		
		@Override
		public void onQueryInventoryFinished( BillingResult r, BillingInventory inv )
		{
			// Skipped once onDestroy has disposed the helper and cleared the field.
			if( billingHelper != null )
			{
				billingDone = true;
				if( r.isFailure() )
					showAdOrLaunch();
				else
				{
					// Owning the pro purchase marks and stores the full version, which then skips
					// all ads.
					boolean full = ( inv.getPurchase( "pro" ) != null );
					settings.setFull( full );
					
					if( full )
						launchCamera();
					else
						showAdOrLaunch();
				}
			}
		}
	};
	
	/** Called back from the consent dialog */
	@Override
	public void onConsentResult( int consent )
	{
		// Agree stores consent and continues, disagree closes this screen, and unknown only opens
		// the privacy policy page.
		switch( consent )
		{
		case ConsentDialog.CONSENT_AGREE:
			settings.setConsent( true );
			showAdOrLaunch();
			break;
			
		case ConsentDialog.CONSENT_DISAGREE:
			finish();
			break;
			
		case ConsentDialog.CONSENT_UNKNOWN:
			startActivity( new Intent( Intent.ACTION_VIEW, Uri.parse( getResources().getString( R.string.url_privacy ) ) ) );
			break;
		}
	}
		
	@Override
	public void onInterstitialResult( boolean shown )
	{
		// If the screen has gone to the background meanwhile, it closes instead. A loaded ad is
		// shown past the wanted flag, and its close opens the camera through
		// onInterstitialDismissed. A failed load opens the camera.
		if( !resumed )
			finish();
		else if( shown )
			maybeShowInterstitial( true );
		else
			launchCamera();
	}
	
	@Override
	public void onInterstitialDismissed()
	{
		launchCamera();
	}
	
    void showAdOrLaunch()
    {
    	// Goes on only once billing has answered and consent is given: the later of the two
    	// calls through. If less than the AdGate interval has passed since the last ad, the
    	// camera opens directly.
    	if( !billingDone || !settings.hasConsent() )
    		return;
    	if( AdGate.getInstance().isIntervalElapsed() )
    	{
	    	startSpinner();  // Keep the user entertained while the ad loads
	    	preloadInterstitialWithCallback();
    	}
    	else
    		launchCamera();
    }
    
    void launchCamera()
    {
    	// This screen finishes, so going back from the camera does not return here.
    	startActivity( new Intent( this, CamActivity.class ) );
		finish();
    }
        
    void startSpinner()
    {
    	// The guard makes the animation start only once, although onCreate and showAdOrLaunch both
    	// call this.
    	if( !spinning )
    	{
    		spinning = true;
		    RotateAnimation rotAnim = new RotateAnimation( 0f, 360f,
		    													Animation.RELATIVE_TO_SELF, 0.5f,
		    													Animation.RELATIVE_TO_SELF, 0.5f );
		    rotAnim.setInterpolator( new LinearInterpolator() );
		    rotAnim.setRepeatCount( RotateAnimation.INFINITE );
		    rotAnim.setDuration( 1000 );
		    ((ImageView)findViewById( R.id.start_image )).startAnimation( rotAnim );
    	}
    }

	@Override
	public void onCreate( Bundle icicle )
	{
		super.onCreate( icicle );
        setContentView( R.layout.start );
        
    	if( settings.isFull() )
    		launchCamera();
    	else
    	{
	    	startSpinner();
	        
	        billingHelper = new BillingHelper( this, "YOUR_BASE64_PUBLIC_KEY" );
	        billingHelper.enableDebugLogging( false );
	        billingHelper.startSetup( new BillingHelper.SetupListener() {
				
				@Override
				public void onSetupFinished( BillingResult res )
				{
					if( !res.isSuccess() )  // We do not need a functional Iab to show ads
					{
						billingDone = true;
						showAdOrLaunch();						
					}
					else if( billingHelper != null )
						billingHelper.queryInventory( false, inventoryListener );
				}
			} );
    	}
        
    }
    
    @Override
    protected void onDestroy()
    {
    	if( billingHelper != null )
    	{
    		try
    		{ billingHelper.dispose(); }
    		catch( Exception ex )
    		{ Log.e( "Start", "IAB exception", ex ); }
    		
    		billingHelper = null;
    	}

    	super.onDestroy();
    }

    @Override
    protected void onPause()
    {
		// Cleared first so that an ad result arriving now closes the screen instead of showing.
		resumed = false;
    	super.onPause();
    }
    
    @Override
    protected void onResume()
    {
    	super.onResume();
				
    	resumed = true;
    	
    	// Consent is checked on every resume until given; outside the EU it is set without asking.
    	if( !settings.hasConsent() )
    	{
    		if( CountryDetector.isInEu( this ) )
    			ConsentDialog.showConsent( this );
    		else
    		{
    			settings.setConsent( true );
    			showAdOrLaunch();
    		}
    	}
    }
}
