/*
 * Shows the subscription offer screen and runs the Google Play Billing purchase and restore flows
 * for it. onViewCreated builds and connects the billing client, and a finished setup asks the view
 * model for client configurations. The view model's defaultPlanPrice values are queried as
 * subscription SKUs, and the first result is stored as defaultOffer and drives the trial text. The
 * start button launches billing for defaultOffer. Both a completed purchase and a restore end in
 * viewModel.checkSubscribe with a product id and a purchase token.
 */
package kz.evtedor.onlook.feature.subscription.s_on_start.ui

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.lifecycle.Observer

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
class OnStartSubscriptionFragment : BaseFragment(), PurchasesUpdatedListener {

    private val viewModel: OnStartSubscriptionViewModel by viewModel()
    private val clientConfigInteractor: ClientConfigInteractor by inject()

    /**
     * Assigned only in initBillingClient, and only when a context exists; setDefaultPlanPrice,
     * launchBilling and onRestoreBtnPressed all assume that already happened.
     */
    private lateinit var billingClient: BillingClient

    override var layout = R.layout.fragment_subscription_on_start

    /**
     * Set to the first SKU returned by the query in setDefaultPlanPrice, and null until that query
     * succeeds with a non-empty list.
     */
    private var defaultOffer: SkuDetails? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        AnalyticsUtils.sendAmplitudeEvent(Constants.Events.SUBSCRIPTION_SCREEN_SHOWN)

        // Runs before any observer is registered, so setDefaultPlanPrice finds billingClient
        // assigned even if defaultPlanPrice already holds a value when observing starts.
        initBillingClient()

        viewModel.uiState.observe(viewLifecycleOwner, Observer {
            when (it) {
                is OnStartSubscriptionViewModel.OnStartSubscriptionState.Loading -> {
                    showProgressDialog()
                }
                is OnStartSubscriptionViewModel.OnStartSubscriptionState.HideLoading -> {
                    dismissProgressDialog()
                }
                is OnStartSubscriptionViewModel.OnStartSubscriptionState.Error -> {
                    // The error is mapped to a string resource by ErrorMessageHandler before it is
                    // shown.
                    showToast(getString(ErrorMessageHandler.getErrorMessage(it.e)))
                }
            }
        })

        // The emitted value is cast to a list of SKU ids and queried as subscriptions.
        viewModel.defaultPlanPrice.observe(this, Observer { offer ->
            setDefaultPlanPrice(offer as ArrayList<String>)
        })

        viewModel.btnText.observe(this, Observer { text ->
            setContinueBtnText(text)
        })

        viewModel.titleText.observe(this, Observer { text ->
            setTitleText(text)
        })

        viewModel.skipBtnVisibility.observe(this, Observer { visible ->
            dismissProgressDialog()
            val tvSubscriptionSkip = requireView().findViewById<TextView>(R.id.tv_skip_subscription)
            tvSubscriptionSkip.visibility = if (visible) View.VISIBLE else View.GONE
        })

        requireView().findViewById<TextView>(R.id.tv_restore).setOnClickListener {
            onRestoreBtnPressed()
        }

        requireView().findViewById<TextView>(R.id.tv_usage_conditions).setOnClickListener {
            // Records that the terms were opened from the subscription screen before the view
            // model opens the page.
            AnalyticsUtils.sendAmplitudeEventByObject(
                Constants.Events.EVENT_FROM,
                "subscription",
                Constants.Events.TERMS_PRESSED
            )
            viewModel.navigateToBrowser("https://termsfeed.com/terms-conditions/6cb991dc6caefa85dc2e588128b93d80")
        }

        requireView().findViewById<TextView>(R.id.tv_privacy_policy).setOnClickListener {
            AnalyticsUtils.sendAmplitudeEventByObject(
                Constants.Events.EVENT_FROM,
                "subscription",
                Constants.Events.PRIVACY_PRESSED
            )
            viewModel.navigateToBrowser("https://termsfeed.com/privacy-policy/93216936773592deffdb4fef34170206")
        }

        requireView().findViewById<TextView>(R.id.tv_skip_subscription).setOnClickListener {
            AnalyticsUtils.sendAmplitudeEvent(Constants.Events.SUBSCRIPTION_SCREEN_CLOSED)
            viewModel.onSkipSubscriptionBtnPressed()
        }

        // Taps before defaultOffer is filled do nothing, because the let block is skipped while it
        // is null.
        requireView().findViewById<RelativeLayout>(R.id.btn_start).setOnClickListener {
            defaultOffer?.let {
                launchBilling(it)
            }
        }
    }

    /**
     * A null billingResult gives a null code that matches no branch. OK with a null list also
     * falls to the else branch and is only logged.
     */
    override fun onPurchasesUpdated(billingResult: BillingResult?, purchases: MutableList<Purchase>?) {
        val responseCode = billingResult?.responseCode
        when {
            responseCode == BillingClient.BillingResponseCode.OK && purchases != null -> {
                Timber.d("Purchase status ok")
                // The product id and purchase token are read from the purchase's raw JSON rather
                // than from Purchase getters.
                val monetizationData = JSONObject(purchases[0].originalJson)
                viewModel.checkSubscribe(
                        monetizationData.getString("productId"),
                        monetizationData.getString("purchaseToken")
                )
            }
            // Cancelling is the only non-OK outcome that sends an analytics event.
            responseCode == BillingClient.BillingResponseCode.USER_CANCELED -> {
                AnalyticsUtils.sendAmplitudeEvent(Constants.Events.SUBSCRIPTION_CANCELED_AFTER_PRESSING_BUY_BUTTON)
                Timber.d("User cancelled purchase")
            }
            else -> {
                Timber.d("Error occurred during purchase")
            }
        }
    }

    private fun setContinueBtnText(text: String) {
        requireView().findViewById<TextView>(R.id.tv_btn_start).text = text
    }

    private fun setTitleText(text: String) {
        requireView().findViewById<TextView>(R.id.tv_title).text = text
    }

    private fun launchBilling(skuDetails: SkuDetails) {
        val billingFlowParams = BillingFlowParams.newBuilder()
                .setSkuDetails(skuDetails)
                .build()
        // The returned result is only logged. The actual purchase outcome arrives later through
        // onPurchasesUpdated.
        val responseCode = billingClient.launchBillingFlow(activity, billingFlowParams)
        Timber.d("Billing response code = $responseCode")
    }

    private fun initBillingClient() {
        // When the fragment has no context, neither the client nor its connection is created.
        context?.let {
            billingClient = BillingClient.newBuilder(it)
                    .setListener(this)
                    .enablePendingPurchases()
                    .build()

            billingClient.startConnection(object : BillingClientStateListener {
                override fun onBillingSetupFinished(billingResult: BillingResult?) {
                    // Runs for every setup result, including failed ones, because the response
                    // code is only logged afterwards.
                    viewModel.getClientConfigurations()
                    Timber.d("Billing client setup finished with response code = ${billingResult?.responseCode}")
                }

                override fun onBillingServiceDisconnected() {
                    // A disconnection is only logged, and no reconnection is attempted here.
                    Timber.e("Billing client service disconnected")
                }
            })
        }
    }

    /**
     * Asynchronously fetches subscription details for the given ids. Only an OK result with a
     * non-empty list updates defaultOffer and the trial text and closes the progress dialog. Any
     * other outcome leaves all three untouched.
     */
    private fun setDefaultPlanPrice(offers: ArrayList<String>) {
        val skuDetailsParams = SkuDetailsParams.newBuilder().apply {
            setSkusList(offers)
                    .setType(BillingClient.SkuType.SUBS)
        }.build()
        billingClient.querySkuDetailsAsync(skuDetailsParams) { billingResult, skuDetailsList ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                if (!skuDetailsList.isNullOrEmpty()) {
                    defaultOffer = skuDetailsList[0]
                    // A non-empty period such as "P1W" gives true, while null or "" gives false.
                    val isSubscriptionWithTrial = skuDetailsList[0].freeTrialPeriod != null && skuDetailsList[0].freeTrialPeriod.isNotEmpty()
                    setTextDependOnTrialPeriod(isSubscriptionWithTrial)
                    dismissProgressDialog()
                }
            }
        }
    }

    /**
     * The view model receives the flag even when the fragment has lost its context. The early
     * return keeps a detached fragment from looking up the view.
     */
    private fun setTextDependOnTrialPeriod(isSubscriptionWithTrial: Boolean) {
        viewModel.setIsSubscriptionWithTrial(isSubscriptionWithTrial)
        if (context == null) {
            return
        } else {
            val textInfo = if (isSubscriptionWithTrial) {
                context?.getString(R.string.subscription_free_three_days)
            } else {
                context?.getString(R.string.subscription_get_full_access_now)
            }
            requireView().findViewById<TextView>(R.id.tv_trial).text = textInfo
        }
    }

    private fun showToast(stringRes: Int) {
        Toast.makeText(context, stringRes, Toast.LENGTH_LONG).show()
    }

    private fun onRestoreBtnPressed() {
        AnalyticsUtils.sendAmplitudeEvent(Constants.Events.RESTORE_SUBSCRIPTION_BUTTON_PRESSED)
        // A synchronous query for purchases of the INAPP type, with no network callback.
        val historyResult = billingClient.queryPurchases(BillingClient.SkuType.INAPP)
        val purchasesHistoryList = historyResult.purchasesList
        // The purchases list is null when the query itself failed
        if (purchasesHistoryList.isNullOrEmpty()) {
            showToast(R.string.subscription_you_do_not_have_subs)
        } else {
            AnalyticsUtils.sendAmplitudeEvent(Constants.Events.SUBSCRIPTION_RESTORED)
            // The first purchase's sku and token go to the same check that a new purchase uses.
            viewModel.checkSubscribe(purchasesHistoryList[0].sku, purchasesHistoryList[0].purchaseToken)
        }
    }
}
