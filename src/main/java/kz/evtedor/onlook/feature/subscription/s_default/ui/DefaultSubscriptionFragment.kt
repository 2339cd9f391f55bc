/*
 * Shows a subscription offer screen, sells the offer through the Play Billing library, and hands
 * any resulting purchase to the view model for checking. onViewCreated first builds and connects
 * the BillingClient, then registers observers. When setup finishes, the view model is asked for
 * client configurations. A SKU id list arriving from the view model is turned into a SKU details
 * query, and the first result becomes the offer bought by the start button. Purchase results come
 * back through onPurchasesUpdated, while restore reads existing subscription purchases; both paths
 * end in viewModel.checkSubscribe with a product id and a purchase token.
 */
package kz.evtedor.onlook.feature.subscription.s_default.ui

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.StringRes
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import kz.evtedor.onlook.R
import kz.evtedor.onlook.common.ClientConfigInteractor
import kz.evtedor.onlook.common.basement.BaseFragment
import kz.evtedor.onlook.utils.AnalyticsUtils
import kz.evtedor.onlook.utils.Constants
import kz.evtedor.onlook.utils.ErrorMessageHandler
import org.json.JSONObject
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel
import timber.log.Timber

@SuppressLint("LongLogTag")
class DefaultSubscriptionFragment : BaseFragment(), PurchasesUpdatedListener {

    private val viewModel: DefaultSubscriptionViewModel by viewModel()
    private val clientConfigInteractor: ClientConfigInteractor by inject()

    /**
     * Assigned only inside initBillingClient, and only when the fragment has a context;
     * setDefaultPlanPrice, launchBilling and onRestoreBtnPressed all read it.
     */
    private lateinit var billingClient: BillingClient
    /**
     * Stays null until a SKU details query returns at least one item, so until then the start
     * button does nothing.
     */
    private var defaultOffer: SkuDetails? = null

    override var layout: Int = R.layout.fragment_subscription_default

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        AnalyticsUtils.sendAmplitudeEvent(Constants.Events.SUBSCRIPTION_SCREEN_SHOWN)

        // The client is built before the observers below are registered, so setDefaultPlanPrice
        // finds billingClient assigned when the price list is emitted.
        initBillingClient()

        // Loading shows the progress dialog, and Error shows a message resolved through
        // ErrorMessageHandler; any other state is ignored here.
        viewModel.uiState.observe(viewLifecycleOwner) { state ->
            when (state) {
                is DefaultSubscriptionViewModel.DefaultSubscriptionState.Loading -> showProgressDialog()
                is DefaultSubscriptionViewModel.DefaultSubscriptionState.Error -> showToast(getString(ErrorMessageHandler.getErrorMessage(state.e)))
                else -> {
                }
            }
        }

        // The emitted list holds SKU ids that are looked up in Play as subscriptions.
        viewModel.defaultPlanPrice.observe(this) { setDefaultPlanPrice(it as ArrayList<String>) }
        viewModel.btnText.observe(this) { setContinueBtnText(it) }
        viewModel.titleText.observe(this) { setTitleText(it) }
        // This emission also closes the progress dialog, independently of the SKU query.
        viewModel.skipBtnVisibility.observe(this) { visible ->
            dismissProgressDialog()
            view.findViewById<TextView>(R.id.tv_skip_subscription).visibility =
                if (visible) View.VISIBLE else View.GONE
        }

        view.findViewById<TextView>(R.id.tv_restore).setOnClickListener {
            onRestoreBtnPressed()
        }

        view.findViewById<TextView>(R.id.tv_usage_conditions).setOnClickListener {
            AnalyticsUtils.sendAmplitudeEventByObject(
                Constants.Events.EVENT_FROM,
                "subscription",
                Constants.Events.TERMS_PRESSED
            )
            viewModel.navigateToBrowser("https://policies.example/terms-conditions")
        }

        view.findViewById<TextView>(R.id.tv_privacy_policy).setOnClickListener {
            AnalyticsUtils.sendAmplitudeEventByObject(
                Constants.Events.EVENT_FROM,
                "subscription",
                Constants.Events.PRIVACY_PRESSED
            )
            viewModel.navigateToBrowser("https://policies.example/privacy-policy")
        }

        view.findViewById<TextView>(R.id.tv_skip_subscription).setOnClickListener {
            AnalyticsUtils.sendAmplitudeEvent(Constants.Events.SUBSCRIPTION_SCREEN_CLOSED)
            viewModel.navigateToBack()
        }

        view.findViewById<RelativeLayout>(R.id.btn_start).setOnClickListener {
            defaultOffer?.let { launchBilling(it) }
        }
    }

    /**
     * Called by the billing client for flows started in launchBilling, because this fragment is
     * passed as its listener in initBillingClient.
     */
    override fun onPurchasesUpdated(billingResult: BillingResult?, purchases: MutableList<Purchase>?) {
        when (billingResult?.responseCode) {
            BillingClient.BillingResponseCode.OK -> if (purchases != null) {
                Timber.d("Purchase status ok")
                // Only the first purchase is read; its raw JSON supplies the productId and
                // purchaseToken fields that checkSubscribe takes.
                val jsonPurchase = JSONObject(purchases[0].originalJson)
                viewModel.checkSubscribe(
                    jsonPurchase.getString("productId"),
                    jsonPurchase.getString("purchaseToken")
                )
            } else {
                Timber.d("Error occurred during purchase")
            }
            // Cancellation gets its own analytics event, while every other non-OK code is only
            // logged.
            BillingClient.BillingResponseCode.USER_CANCELED -> {
                AnalyticsUtils.sendAmplitudeEvent(Constants.Events.SUBSCRIPTION_CANCELED_AFTER_PRESSING_BUY_BUTTON)
                Timber.d("User cancelled purchase")
            }
            else -> Timber.d("Error occurred during purchase")
        }
    }

    private fun setContinueBtnText(text: String) {
        view!!.findViewById<TextView>(R.id.tv_btn_start).text = text
    }

    private fun setTitleText(text: String) {
        view!!.findViewById<TextView>(R.id.tv_title).text = text
    }

    private fun launchBilling(skuDetails: SkuDetails) {
        val billingFlowParams = BillingFlowParams.newBuilder()
            .setSkuDetails(skuDetails)
            .build()

        // The returned result is only logged; the purchase outcome arrives later in
        // onPurchasesUpdated.
        val responseCode = billingClient.launchBillingFlow(activity, billingFlowParams)
        Timber.i("Billing response code = $responseCode")
    }

    private fun initBillingClient() {
        // If the fragment has no context, no client is created and billingClient stays unassigned.
        context?.let { ctx ->
            billingClient = BillingClient.newBuilder(ctx)
                .setListener(this)
                .enablePendingPurchases()
                .build()

            billingClient.startConnection(object : BillingClientStateListener {
                override fun onBillingSetupFinished(responseCode: BillingResult?) {
                    // Runs for every setup result, including failed ones, since the response code
                    // is only logged.
                    viewModel.getClientConfigurations()
                    Timber.e("Billing client setup finished with response code = ${responseCode?.responseCode}")
                }

                // A disconnect is only logged; nothing here reconnects.
                override fun onBillingServiceDisconnected() {
                    Timber.e("Billing client service disconnected")
                }
            })
        }
    }

    private fun setDefaultPlanPrice(offers: ArrayList<String>) {
        val params = SkuDetailsParams.newBuilder()
        params.setSkusList(offers).setType(BillingClient.SkuType.SUBS)
        // The callback is asynchronous; on a non-OK code or an empty list nothing changes and the
        // dialog is left as it is.
        billingClient.querySkuDetailsAsync(params.build()) { billingResult, skuDetailsList ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK &&
                skuDetailsList != null && skuDetailsList.isNotEmpty()
            ) {
                defaultOffer = skuDetailsList[0]
                // freeTrialPeriod is an ISO 8601 period string, so "P3D" gives true, while null or
                // "" gives false.
                val isSubscriptionWithTrial = skuDetailsList[0].freeTrialPeriod?.run { isNotEmpty() }
                    ?: false
                setTextDependOnTrialPeriod(isSubscriptionWithTrial)
                dismissProgressDialog()
            }
        }
    }

    private fun setTextDependOnTrialPeriod(isSubscriptionWithTrial: Boolean) {
        // The flag is stored in the view model before the context check, so it is kept even if the
        // fragment has detached.
        viewModel.setIsSubscriptionWithTrial(isSubscriptionWithTrial)
        context ?: return

        // A trial picks the three-days text; no trial picks the full-access text.
        val textRes = if (isSubscriptionWithTrial) R.string.subscription_free_three_days else R.string.subscription_get_full_access_now
        val text = getString(textRes)
        view!!.findViewById<TextView>(R.id.tv_trial).text = text
    }

    private fun showToast(@StringRes messageRes: Int) {
        Toast.makeText(context, messageRes, Toast.LENGTH_LONG).show()
    }

    private fun onRestoreBtnPressed() {
        AnalyticsUtils.sendAmplitudeEvent(Constants.Events.RESTORE_SUBSCRIPTION_BUTTON_PRESSED)
        // Offers are bought as subscriptions, so restore looks up subscription purchases
        val queryPurchasesResult = billingClient.queryPurchases(BillingClient.SkuType.SUBS)
        // Reads the purchases the billing client already knows about, without starting a purchase
        // flow.
        val purchaseList = queryPurchasesResult.purchasesList
        if (purchaseList.size == 0) {
            showToast(R.string.subscription_you_do_not_have_subs)
        } else {
            AnalyticsUtils.sendAmplitudeEvent(Constants.Events.SUBSCRIPTION_RESTORED)
            // The first purchase goes through the same check as a newly bought one, using its sku
            // as the product id.
            viewModel.checkSubscribe(purchaseList[0].sku, purchaseList[0].purchaseToken)
        }
    }
}
