/*
 * Turns the fragment arguments into a single SetSosData UI state and exits through the inherited
 * router.
 */
package kz.evtedor.onlook.feature.sos.created.ui

import android.os.Bundle
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import kz.evtedor.onlook.common.models.SosCreatedData
import kz.evtedor.onlook.feature.BaseViewModel

class SosCreatedViewModel : BaseViewModel() {
    private val mutableState = MutableLiveData<SosCreatedState>()
    val uiState: LiveData<SosCreatedState> = mutableState

    fun onViewCreated(arguments: Bundle) {
        if (arguments.containsKey("SOS_CREATED_DATA")) {
            // postValue delivers on the main thread later, and LiveData replays its latest value,
            // so the fragment's observer still receives it even though it subscribes after this
            // call.
            mutableState.postValue(
                SosCreatedState.SetSosData(
                    arguments.getSerializable("SOS_CREATED_DATA") as SosCreatedData
                )
            )
        }
    }

    fun goBack() {
        router.exit()
    }

    sealed class SosCreatedState {
        class SetSosData(val sosData: SosCreatedData) : SosCreatedState()
    }
}
