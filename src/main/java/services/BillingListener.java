package services;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import java.util.List;

/** What a screen hears from the billing client: its setup, the purchase history and a new purchase. */
public interface BillingListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onPurchaseHistory(List<Purchase> purchases);

    void onPurchaseCompleted(Purchase purchase);
}
