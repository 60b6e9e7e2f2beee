package com.ralrarex.billing;

/**
 * Stand-in for the store's billing result (no store is reachable here): success or failure of one
 * call.
 */
public class BillingResult
{
	final boolean success;

	BillingResult( boolean success )
	{ this.success = success; }

	public boolean isSuccess()
	{ return success; }

	public boolean isFailure()
	{ return !success; }
}
