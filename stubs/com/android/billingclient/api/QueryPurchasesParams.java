// Stand-in for Google Play Billing (com.android.billingclient:billing): there is no store here, so it
// answers unpaid: no purchases, and every purchase flow ends with BILLING_UNAVAILABLE.
package com.android.billingclient.api;

public final class QueryPurchasesParams {
    private QueryPurchasesParams() {
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        public Builder setProductType(String productType) {
            return this;
        }

        public QueryPurchasesParams build() {
            return new QueryPurchasesParams();
        }
    }
}
