/*
 * Immutable place with coordinates, address, Int radius and title, usable wherever BaseTrailItem
 * is expected.
 */
package kz.evtedor.onlook.common.models

data class Places(
    val latitude: Double,
    val longitude: Double,
    val address: String,
    val radius: Int,
    val title: String
) : BaseTrailItem()
