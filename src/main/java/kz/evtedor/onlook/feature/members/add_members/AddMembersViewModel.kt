/*
 * Holds one action that records, through the injected Preferences, that friends were invited.
 */
package kz.evtedor.onlook.feature.members.add_members

import kz.evtedor.onlook.common.preferences.Preferences
import kz.evtedor.onlook.feature.BaseViewModel

class AddMembersViewModel(
    val preferences: Preferences
) : BaseViewModel() {

    fun setFriendsInvited() {
        preferences.setFriendsInvited()
    }
}
