package com.ralrarex.billing;

import java.util.Set;

/**
 * Stand-in for the store's inventory (no store is reachable here): the products bought, which are
 * none unless a test's own call to BillingHelper.setTestPurchase put one in.
 */
public class BillingInventory
{
	final Set<String> purchases;

	BillingInventory( Set<String> purchases )
	{ this.purchases = purchases; }

	/** @return the product id when it was bought, null when it was not */
	public String getPurchase( String sku )
	{ return purchases.contains( sku ) ? sku : null; }
}
