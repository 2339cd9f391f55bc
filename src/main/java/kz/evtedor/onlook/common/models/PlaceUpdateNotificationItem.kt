/*
 * Immutable record of an active flag, a member id and a mode string.
 */
package kz.evtedor.onlook.common.models

data class PlaceUpdateNotificationItem(
    val active: Boolean,
    val memberId: String,
    val mode: String
)
