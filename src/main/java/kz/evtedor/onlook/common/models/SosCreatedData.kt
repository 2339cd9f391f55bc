/*
 * Pairs an address with a CreateAlert in one Serializable value.
 */
package kz.evtedor.onlook.common.models

import java.io.Serializable

data class SosCreatedData(
    val address: String,
    val createAlert: CreateAlert
) : Serializable
