/*
 * Exercises PurchaseDatabase on Robolectric's application context. addPurchase returns the net
 * count of purchased rows for the SKU, and getLocalPurchase gives back a stored purchase or null.
 */
package com.miderio.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PurchaseDatabaseTest {
	private final PurchaseDatabase db = new PurchaseDatabase(RuntimeEnvironment.getApplication());

	@Test
	public void refundedRowsCountAgainstPurchasedOnesAndNoneLeftClearsTheSku() {
		// A row in state 0 counts +1, so the first add returns 1, and the row reads back with all
		// its fields.
		assertEquals(1, db.addPurchase("o1", "gem", 0, 100L, "p1", "{\"orderId\":\"o1\"}", "sig1"));
		Purchase purchase = db.getLocalPurchase();
		assertEquals("o1", purchase.getOrderId());
		assertEquals("gem", purchase.getSku());
		assertEquals(100L, purchase.getPurchaseTime());
		assertEquals("p1", purchase.getDeveloperPayload());
		assertEquals("{\"orderId\":\"o1\"}", purchase.getOriginalJson());
		assertEquals("sig1", purchase.getSignature());
		assertEquals(2, db.addPurchase("o2", "gem", 0, 101L, "", "{}", "sig2"));
		// Rows in state 2 count -1. Tracing o1 through o4 gives 1, 2, 1 and then 0, and at 0
		// nothing is left for getLocalPurchase.
		assertEquals(1, db.addPurchase("o3", "gem", 2, 102L, "", "{}", "sig3"));
		assertEquals(0, db.addPurchase("o4", "gem", 2, 103L, "", "{}", "sig4"));
		assertNull(db.getLocalPurchase());
	}

	@Test
	public void aPurchaseIsDroppedAfterTenReports() {
		db.addPurchase("o1", "gem", 0, 100L, "", "{}", "sig");
		// A count of 10 is still kept; 11 drops the purchase.
		db.updateCallServerCount("o1", 10);
		assertEquals(10, db.getLocalPurchase().getCallServerCount());
		db.updateCallServerCount("o1", 11);
		assertNull(db.getLocalPurchase());
	}
}
