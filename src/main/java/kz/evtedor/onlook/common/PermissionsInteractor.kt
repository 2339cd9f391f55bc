/*
 * Answers whether the current user holds a named permission by looking the name up in the
 * permission set stored in Preferences. The companion constants are the names callers pass in.
 */
package kz.evtedor.onlook.common

import java.util.HashSet

import kz.evtedor.onlook.common.preferences.Preferences

class PermissionsInteractor(val preferences: Preferences) {

    fun checkPermission(permission: String) : Boolean{
        // The stored set is cast to HashSet and matched exactly and case-sensitively, so any name
        // absent from it gives false.
        return (preferences.getPermissions() as HashSet<String>).contains(permission)
    }

    /**
     * Each value is compared literally against the stored names, so renaming one changes which
     * stored permission it checks.
     */
    companion object {
        const val LEAVE_PARTY_PERMISSION = "leaveParty"
        const val DELETE_PARTY_PERMISSION = "deleteParty"
        const val JOIN_PARTY_ACCOUNT_PERMISSION = "joinPartyAbstract"
        const val KICK_PARTY_PERMISSION = "kickParty"
        const val INVITE_PARTY_PERMISSION = "inviteParty"
        const val UPDATE_PARTY_PERMISSION = "updateParty"
        const val CREATE_PARTY_ACCOUNT_PERMISSION = "createParty"

        const val GET_PARTY_PERMISSION = "getParty"
        const val CREATE_ALERT_PERMISSION = "createAlert"
        const val CREATE_PLACE_PERMISSION = "createPlace"
        const val CREATE_PLACE_NOTIFICATION_PERMISSION = "createPlaceNotification"


        const val GET_GRANTED_TRAIL_PERMISSION = "getListGrantedTrail"
        const val GET_GRANTED_DAILY_TRAIL_PERMISSION = "getListDailyTrail"
        const val GET_RESTRICTED_TRAIL_PERMISSION = "getListRestrictedTrail"

        const val GET_GRANTED_PLACES_PERMISSION = "getListGrantedPlace"
    }

}
