/*
 * Immutable pair of a product id and a token, kept together as one value.
 */
package kz.evtedor.onlook.common.models

data class CheckSubscribeParams(
    val productId: String,
    val token: String
)
