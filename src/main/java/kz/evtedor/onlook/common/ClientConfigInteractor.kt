/*
 * Turns remote subscription labels into one SortedClientConfiguration of title, buy-button text
 * and main product id. The country code picks the ru, us or other block, the deep-link flag picks
 * that block's deeplink or common section, and the locale picks Russian or English text. It also
 * maps an offer SKU id to a price-description string resource, with or without trial wording.
 */
package kz.evtedor.onlook.common

import kz.evtedor.onlook.R
import kz.evtedor.onlook.common.models.LocaleItem
import kz.evtedor.onlook.common.models.SortedClientConfiguration
import kz.evtedor.onlook.common.models.SubscriptionLabels
import kz.evtedor.onlook.common.models.TitleMainBuyBtn

class ClientConfigInteractor(private val commonInfoInteractor: CommonInfoInteractor) {

    fun getSortedClientConfigurations(
        subscriptionLabels: SubscriptionLabels,
        isDeepLinkUser: Boolean
    ): SortedClientConfiguration {
        // Only exact lowercase "ru" and "us" have their own blocks; any other code uses the other
        // block.
        return when (commonInfoInteractor.getCountryCode()) {
            "ru" -> getSortedClientConfigurationsByType(subscriptionLabels.ru, isDeepLinkUser)
            "us" -> getSortedClientConfigurationsByType(subscriptionLabels.us, isDeepLinkUser)
            else -> getSortedClientConfigurationsByType(subscriptionLabels.other, isDeepLinkUser)
        }
    }

    fun getOfferDescriptionStringId(offerSkuId: String, isSubscriptionWithTrial: Boolean): Int {
        return if (isSubscriptionWithTrial) {
            // Whole ids are matched, so any unlisted id gets the year string; e.g. "month_3_" with
            // a trial maps to the three-month text, while "month_3" without the trailing
            // underscore falls through to the year text.
            when (offerSkuId) {
                "month_1_" -> R.string.subscription_month_price_and_description
                "month_3_" -> R.string.subscription_three_month_price_and_description
                "week_1_" -> R.string.subscription_week_price_and_description
                else -> R.string.subscription_year_price_and_description
            }
        } else when (offerSkuId) {
            "month_1_" -> R.string.subscription_month_price_and_description_without_trial
            "month_3_" -> R.string.subscription_three_month_price_and_description_without_trial
            "week_1_" -> R.string.subscription_week_price_and_description_without_trial
            else -> R.string.subscription_year_price_and_description_without_trial
        }
    }

    private fun getSortedClientConfigurationsByType(
        locale: LocaleItem,
        isDeepLinkUser: Boolean
    ) = if (!isDeepLinkUser) {
        SortedClientConfiguration(
            getTextByLocale(locale.common.titleText),
            getTextByLocale(locale.common.titleMainBuyBtn),
            locale.common.mainProductId
        )
    } else {
        SortedClientConfiguration(
            getTextByLocale(locale.deeplink.titleText),
            getTextByLocale(locale.deeplink.titleMainBuyBtn),
            locale.deeplink.mainProductId
        )
    }

    /**
     * Only the "ru" locale gets Russian text; every other locale falls back to English.
     */
    private fun getTextByLocale(data: TitleMainBuyBtn) =
        when (commonInfoInteractor.getLocale()) {
            "ru" -> data.ru
            else -> data.en
        }
}
