/*
 * Serializable party creation payload; title is fixed after construction while color can be
 * reassigned.
 */
package kz.evtedor.onlook.common.models

import java.io.Serializable

data class CreateParty(val title: String, var color: String) : Serializable
