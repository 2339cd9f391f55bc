/*
 * Serializable pairing of a mode string with an active flag.
 */
package kz.evtedor.onlook.common.models

import java.io.Serializable

data class NotificationList(
    val mode: String,
    val active: Boolean
): Serializable
