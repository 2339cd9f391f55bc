/*
 * Immutable record pairing a member's details and status with a list of NotificationList entries.
 */
package kz.evtedor.onlook.common.models

data class PlaceNotificationItem(
    val memberId: String,
    val photo: String,
    val phone: String,
    val name: String,
    val status: String,
    val notificationList: List<NotificationList>
)
