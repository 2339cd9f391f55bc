/*
 * Immutable subscription status: expiration date kept as a string, active and trial flags, product
 * id.
 */
package kz.evtedor.onlook.common.models

data class CheckSubscribe(
    val activeExpirationDate: String,
    val isActive: Boolean,
    val isTrial: Boolean,
    val productId: String
)
