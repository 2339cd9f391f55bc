/*
 * Fetches the user's devices and deletes a device through the repository, running each call on the
 * IO scheduler and delivering callbacks on the main thread. Results reach the screen through two
 * LiveData streams: data carries the fetched list, and uiState carries loading, success, toast and
 * hide-loading events. Every subscription is added to one shared composite, which is cleared when
 * the view model is cleared.
 */
package kz.evtedor.onlook.feature.devices.ui

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import kz.evtedor.onlook.common.models.Device
import kz.evtedor.onlook.common.models.ResponseWrapper
import kz.evtedor.onlook.feature.BaseViewModel
import kz.evtedor.onlook.network.SingleCallBackWrapper
import kz.evtedor.onlook.network.repository.DeviceRepository

class DevicesViewModel(
    private val deviceRepository: DeviceRepository
) : BaseViewModel() {

    /**
     * postValue keeps only the latest pending value, so if several states are posted before the
     * main thread delivers them, such as Loading followed at once by a result, observers may see
     * only the last one.
     */
    private val mutableState = MutableLiveData<DevicesState>()
    val uiState: LiveData<DevicesState> get() = mutableState

    /**
     * Keeps the last fetched list, so a view that starts observing again receives it immediately.
     */
    private val mutableData = MutableLiveData<List<Device>>()
    val data: LiveData<List<Device>> get() = mutableData

    private val disposables = CompositeDisposable()

    /**
     * Loading is posted on subscribe and the list goes to data on success; another code shows the
     * server message. A failure only hides loading and gives no message.
     */
    fun getUserDevices() {
        deviceRepository.getUserDevice()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : SingleCallBackWrapper<List<Device>>() {
                override fun onResult(response: ResponseWrapper<List<Device>>) {
                    if (response.code == 0) {
                        mutableData.postValue(response.data)
                    } else {
                        mutableState.postValue(DevicesState.Toast(response.message))
                    }
                }

                override fun onSubscribe(d: Disposable) {
                    disposables.add(d)
                    mutableState.postValue(DevicesState.Loading)
                }

                override fun onError() {
                    mutableState.postValue(DevicesState.HideLoading)
                }
            })
    }

    /**
     * Success carries the same Device object that was passed in, so the screen can find it in its
     * list; a non-zero code sends the server message as a toast, and a failure only hides loading.
     */
    fun deleteDevice(device: Device) {
        deviceRepository.deleteDevice(device.id)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : SingleCallBackWrapper<Unit>() {
                override fun onResult(response: ResponseWrapper<Unit>) {
                    if (response.code == 0) {
                        mutableState.postValue(DevicesState.Success(device))
                    } else {
                        mutableState.postValue(DevicesState.Toast(response.message))
                    }
                }

                override fun onSubscribe(d: Disposable) {
                    disposables.add(d)
                    mutableState.postValue(DevicesState.Loading)
                }

                override fun onError() {
                    mutableState.postValue(DevicesState.HideLoading)
                }
            })
    }

    override fun onCleared() {
        super.onCleared()
        // clear disposes every tracked call that is still running and keeps the composite usable,
        // so callbacks from those calls are no longer delivered.
        disposables.clear()
    }

    /**
     * Loading and HideLoading show and hide the progress dialog, Success names the deleted device,
     * and Toast carries a message to display.
     */
    sealed class DevicesState {
        class Error(val e: Throwable) : DevicesState()
        class Success(val device: Device) : DevicesState()
        class Toast(val msg: String) : DevicesState()
        object Loading : DevicesState()
        object HideLoading : DevicesState()
    }
}
