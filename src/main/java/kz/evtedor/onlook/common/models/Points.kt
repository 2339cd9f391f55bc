/*
 * Trail entry holding coordinates, time, device, account, duration and address, usable wherever a
 * BaseTrailItem is expected.
 */
package kz.evtedor.onlook.common.models

/**
 * Only placeIdList can be reassigned after construction.
 */
data class Points(
    val latitude: Double,
    val longitude: Double,
    val timestamp: Long,
    val deviceId: String,
    val accountId: String,
    val duration: Int,
    val address: String,
    val city: String,
    val id: String,
    var placeIdList: MutableList<Long>,
    val placeId: MutableList<Int>,
) : BaseTrailItem()
