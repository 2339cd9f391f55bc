/*
 * Serializable alert request carrying latitude and longitude as strings plus a party identifier.
 */
package kz.evtedor.onlook.common.models

import java.io.Serializable

data class CreateAlert(
        val latitude: String,
        val longitude: String,
        val partyId: String
) : Serializable
