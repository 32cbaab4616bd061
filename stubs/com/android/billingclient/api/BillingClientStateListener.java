// Stand-in for Google Play Billing (com.android.billingclient:billing): there is no store here, so it
// answers unpaid: no purchases, and every purchase flow ends with BILLING_UNAVAILABLE.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);
    void onBillingServiceDisconnected();
}
