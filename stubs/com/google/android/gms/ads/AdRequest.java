package com.google.android.gms.ads;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the ad network's request (no ad network is reachable here): it only carries the
 * test device ids that the app registers.
 */
public class AdRequest
{
	final List<String> testDevices;

	AdRequest( List<String> testDevices )
	{ this.testDevices = testDevices; }

	public static class Builder
	{
		final List<String> testDevices = new ArrayList<String>();

		public Builder addTestDevice( String deviceId )
		{
			testDevices.add( deviceId );
			return this;
		}

		public AdRequest build()
		{ return new AdRequest( testDevices ); }
	}
}
