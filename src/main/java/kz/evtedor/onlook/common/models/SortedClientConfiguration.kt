/*
 * Groups title text, button text and a main product id into one value.
 */
package kz.evtedor.onlook.common.models

data class SortedClientConfiguration(
    val titleText: String,
    val btnText: String,
    val mainProductId: String,
)
