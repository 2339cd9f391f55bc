/*
 * Immutable record of a product id and two TitleMainBuyBtn values, compared by value.
 */
package kz.evtedor.onlook.common.models

data class Item(
    val mainProductId: String,
    val titleMainBuyBtn: TitleMainBuyBtn,
    val titleText: TitleMainBuyBtn
)
