package kz.evtedor.onlook.common.models

/**
 * Holds the location update interval as a String, a skip-button visibility flag, and
 * SubscriptionLabels.
 */
data class Configuration(
    val locationUpdateRequestInterval: String,
    val isSkipSubscriptionBtnVisible: Boolean,
    val subscriptionLabels: SubscriptionLabels
)
