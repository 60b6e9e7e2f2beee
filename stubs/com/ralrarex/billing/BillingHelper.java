package com.ralrarex.billing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the store's billing service (no store is reachable here). Setup and queries answer
 * afterwards on the main thread, as a store's do, and not at all after dispose(). It answers
 * unpaid: the inventory holds no purchase unless a test's own call to setTestPurchase puts one in.
 */
public class BillingHelper
{
	static final Set<String> testPurchases = new HashSet<String>();

	final Handler handler = new Handler( Looper.getMainLooper() );
	boolean debugLogging, setUp, disposed;

	/** For tests only: marks sku as bought, or with null forgets every purchase */
	public static synchronized void setTestPurchase( String sku )
	{
		if( sku == null )
			testPurchases.clear();
		else
			testPurchases.add( sku );
	}

	public interface SetupListener
	{
		void onSetupFinished( BillingResult result );
	}

	public interface QueryListener
	{
		void onQueryInventoryFinished( BillingResult result, BillingInventory inventory );
	}

	public BillingHelper( Context context, String publicKey )
	{}

	public void enableDebugLogging( boolean enable )
	{ debugLogging = enable; }

	public void startSetup( final SetupListener listener )
	{
		handler.post( new Runnable() {
			@Override
			public void run()
			{
				if( disposed )
					return;
				setUp = true;
				listener.onSetupFinished( new BillingResult( true ) );
			}
		} );
	}

	public void queryInventory( boolean querySkuDetails, final QueryListener listener )
	{
		handler.post( new Runnable() {
			@Override
			public void run()
			{
				if( disposed )
					return;
				Set<String> bought;
				synchronized( BillingHelper.class )
				{ bought = new HashSet<String>( testPurchases ); }
				if( debugLogging )
					Log.d( "Billing", "inventory: " + bought );
				listener.onQueryInventoryFinished( new BillingResult( setUp ), new BillingInventory( bought ) );
			}
		} );
	}

	public void dispose()
	{ disposed = true; }
}
