/*
 * Holds one LocaleItem label each for ru, us and other locales.
 */
package kz.evtedor.onlook.common.models

data class SubscriptionLabels(
    val ru: LocaleItem,
    val us: LocaleItem,
    val other: LocaleItem
)
