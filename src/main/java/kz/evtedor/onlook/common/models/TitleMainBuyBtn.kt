/*
 * Pairs required English and Russian strings for a single title.
 */
package kz.evtedor.onlook.common.models

data class TitleMainBuyBtn(
    val en: String,
    val ru: String
)
