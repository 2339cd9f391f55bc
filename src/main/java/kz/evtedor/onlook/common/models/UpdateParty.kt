/*
 * Mutable holder of a party's title, id and color, compared by value.
 */
package kz.evtedor.onlook.common.models

data class UpdateParty(var title: String, var partyId: String, var color: String)
