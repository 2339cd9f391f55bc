/*
 * Immutable pair of a party code and a method string, compared by value.
 */
package kz.evtedor.onlook.common.models

data class JoinParty(

    val partyCode: String,
    val method: String

)
