/*
 * Decides at creation whether the invite flow must go to the invite-by-name screen. With no stored
 * account it posts that single state. Otherwise uiState never receives a value.
 */
package kz.evtedor.onlook.feature.invite

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import kz.evtedor.onlook.common.preferences.Preferences
import kz.evtedor.onlook.feature.BaseViewModel

class InviteControlViewModel(private val preferences: Preferences) : BaseViewModel() {

    private var mutableState = MutableLiveData<ControlState>()

    init {
        if(preferences.getAccount() == null) {
            mutableState.postValue(ControlState.NavigateToInviteByNameFragment)
        }
    }

    val uiState: LiveData<ControlState>
        get() = mutableState

    sealed class ControlState {
        object NavigateToInviteByNameFragment : ControlState()
    }

}
