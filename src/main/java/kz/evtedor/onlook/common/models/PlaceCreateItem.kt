/*
 * Place creation data whose coordinates are optional strings defaulting to null; every other field
 * is required.
 */
package kz.evtedor.onlook.common.models

data class PlaceCreateItem(
        val title: String,
        val latitude: String? = null,
        val longitude: String? = null,
        val radius: Int,
        val address: String,
        val partyId: String,
        val icon: String
)
