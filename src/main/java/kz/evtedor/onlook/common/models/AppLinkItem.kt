/*
 * Immutable pair of a link string and an integer start, usable anywhere an EventBusItemData is
 * expected.
 */
package kz.evtedor.onlook.common.models

data class AppLinkItem(
    val link:String,
    val start:Int
):EventBusItemData()
