/*
 * Immutable place record with address, city, coordinates, a device id and three Long values,
 * usable wherever BasePointItem is expected.
 */
package kz.evtedor.onlook.common.models

data class PlaceForTrailsItem (
    val title: String,
    val icon: String,
    val address: String,
    val city: String,
    val deviceId: String,
    val timestamp: Long,
    val from: Long,
    val to: Long,
    val latitude: Double,
    val longitude: Double
): BasePointItem()
