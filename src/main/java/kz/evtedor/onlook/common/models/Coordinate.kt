/*
 * Immutable-shape data class holding one reading of battery level, latitude, longitude and Long
 * timestamp, all reassignable.
 */
package kz.evtedor.onlook.common.models

data class Coordinate(
        var battery: Int,
        var latitude: Double,
        var longitude: Double,
        var timestamp: Long
        )
