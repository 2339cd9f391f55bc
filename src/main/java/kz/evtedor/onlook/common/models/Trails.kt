/*
 * Immutable record of a trail's points and places for one device and account.
 */
package kz.evtedor.onlook.common.models

data class Trails(
    val points: List<Points>,
    val type: String,
    val from: Long,
    val to: Long,
    val deviceId: String,
    val accountId: String,
    val map: String,
    val places: List<Places>
) :BasePointItem()
