/*
 * Trail list entry for one day, holding a timestamp and an optional label that defaults to empty.
 */
package kz.evtedor.onlook.common.models

data class Day(val timestamp: Long, val day: String = "") : BaseTrailItem()
