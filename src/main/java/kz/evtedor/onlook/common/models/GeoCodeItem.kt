/*
 * Immutable value holding a single address string.
 */
package kz.evtedor.onlook.common.models

data class GeoCodeItem(val address: String)
