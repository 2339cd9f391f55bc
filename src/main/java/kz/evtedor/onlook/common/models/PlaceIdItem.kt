/*
 * Immutable wrapper around a single String id; equality compares only that id.
 */
package kz.evtedor.onlook.common.models

data class PlaceIdItem(
    val id: String
)
