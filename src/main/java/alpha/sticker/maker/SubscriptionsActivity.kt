/*
 * Lists the subscription plans and keeps the shown current plan in step with the store's billing
 * client. onCreate draws the rows at once from Subscription.getCurrent(), with every buy button
 * disabled because no product details are known yet. Once the billing connection is ready, two
 * async queries run: one fills productDetails and redraws the rows, the other reads owned
 * subscriptions. Owned subscriptions and new purchases both go through applyPurchases. The
 * productDetails map and the views are only touched inside runOnUiThread blocks.
 */
package alpha.sticker.maker

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import app.ads.Subscription
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams

/**
 * The plans of [Subscription] with their names; each paid plan has a buy button that starts the
 * billing flow. The current plan follows what the store reports as bought and is saved as
 * "last-subscription".
 */
class SubscriptionsActivity : BaseActivity(), PurchasesUpdatedListener {

    private lateinit var billingClient: BillingClient
    private lateinit var planList: LinearLayout
    private lateinit var currentPlanView: TextView
    /**
     * Store product details keyed by productId, which equals the planId each row looks up; empty
     * until queryPlans answers.
     */
    private val productDetails = HashMap<String, ProductDetails>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_subscriptions)
        planList = findViewById(R.id.plan_list)
        currentPlanView = findViewById(R.id.tv_current_plan)
        showPlans()
        billingClient = BillingClient.newBuilder(this)
            .setListener(this)
            .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
            .build()
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                // On a failed setup nothing is queried, so the rows keep their disabled buy
                // buttons.
                if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) return
                queryPlans()
                billingClient.queryPurchasesAsync(
                    QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build()
                ) { result, purchases ->
                    if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                        // Both billing callbacks hop to the UI thread because applyPurchases edits
                        // views.
                        runOnUiThread { applyPurchases(purchases) }
                    }
                }
            }

            override fun onBillingServiceDisconnected() {}
        })
    }

    override fun onDestroy() {
        // Ends the billing connection opened in onCreate before the activity is torn down.
        billingClient.endConnection()
        super.onDestroy()
    }

    private fun queryPlans() {
        // BASIC is free and has no store product, so only the other two tiers of PLANS are
        // queried.
        val products = PLANS.filter { it != Subscription.Tier.BASIC }.map {
            QueryProductDetailsParams.Product.newBuilder()
                .setProductId(Subscription.forTier(it).planId)
                .setProductType(BillingClient.ProductType.SUBS)
                .build()
        }
        billingClient.queryProductDetailsAsync(
            QueryProductDetailsParams.newBuilder().setProductList(products).build()
        ) { result, details ->
            if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                runOnUiThread {
                    // Merges into the existing map rather than replacing it, then redraws so the
                    // rows now found get enabled buttons.
                    details.forEach { productDetails[it.productId] = it }
                    showPlans()
                }
            }
        }
    }

    private fun showPlans() {
        val current = Subscription.getCurrent()
        currentPlanView.text = getString(R.string.current_plan, current.getDisplayName(this))
        // Each call rebuilds every row from scratch, so it can be repeated after any change to the
        // plan or the details.
        planList.removeAllViews()
        for (tier in PLANS) {
            val plan = Subscription.forTier(tier)
            val row = LayoutInflater.from(this).inflate(R.layout.item_plan, planList, false)
            row.findViewById<TextView>(R.id.tv_plan_name).text = plan.getDisplayName(this)
            val buy = row.findViewById<Button>(R.id.b_buy)
            val details = productDetails[plan.planId]
            // The current tier is shown as such and can't be bought, whether or not the store
            // listed it.
            if (plan.tier == current.tier) {
                buy.setText(R.string.plan_current)
                buy.isEnabled = false
            } else {
                buy.setText(R.string.plan_buy)
                // Only a plan the store lists can be bought; the basic plan is free.
                buy.isEnabled = details != null
                // The button is disabled when details is null, so the listener only runs with
                // listed details.
                buy.setOnClickListener { buy(details!!) }
            }
            planList.addView(row)
        }
    }

    private fun buy(details: ProductDetails) {
        val params = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(
                listOf(BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(details).build())
            )
            .build()
        billingClient.launchBillingFlow(this, params)
    }

    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
        runOnUiThread {
            // An OK result with null purchases fails this test and falls to the toast branch
            // below.
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
                applyPurchases(purchases)
                // Tells the launching screen that a purchase went through.
                setResult(RESULT_OK)
            } else if (billingResult.responseCode != BillingClient.BillingResponseCode.USER_CANCELED) {
                // A user cancelling stays silent; any other failure shows the toast.
                Toast.makeText(this, R.string.purchase_not_completed, Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * The highest plan among the purchased ones becomes the current plan; none bought means basic.
     */
    private fun applyPurchases(purchases: List<Purchase>) {
        // Pending purchases are left out, so they don't change the plan until they turn PURCHASED.
        // For example, a list holding only a pending purchase leaves nothing here, so the plan
        // becomes BASIC.
        val bought = purchases.filter { it.purchaseState == Purchase.PurchaseState.PURCHASED }
            .flatMap { it.products }
            .map { Subscription.fromPlanId(it) }
            .maxByOrNull { it.tier.ordinal } ?: Subscription.forTier(Subscription.Tier.BASIC)
        // Saves the chosen planId, BASIC included, so an empty purchase list overwrites an earlier
        // saved plan.
        getSharedPreferences("alpha.sticker.maker", Context.MODE_PRIVATE).edit()
            .putString("last-subscription", bought.planId).apply()
        // Must run before showPlans, which reads the current plan back through
        // Subscription.getCurrent().
        Subscription.setCurrent(bought.tier)
        showPlans()
    }

    companion object {
        /** The plans offered; PREMIUM_OLD is kept only for those who bought it. */
        private val PLANS = listOf(Subscription.Tier.BASIC, Subscription.Tier.STANDARD, Subscription.Tier.PREMIUM)
    }
}
