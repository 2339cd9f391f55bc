/*
 * Groups two Item values, common and deeplink, as one immutable value.
 */
package kz.evtedor.onlook.common.models

data class LocaleItem(
    val common: Item,
    val deeplink: Item
)
