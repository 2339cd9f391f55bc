/*
 * Groups an inviter's photo and name with the title of a party.
 */
package kz.evtedor.onlook.common.models

data class Inviter(val inviterPhoto: String, val inviterName: String, val partyTitle: String)
