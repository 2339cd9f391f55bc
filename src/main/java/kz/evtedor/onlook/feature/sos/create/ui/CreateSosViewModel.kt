/*
 * Backs the SOS countdown screen: it formats timer ticks into mm:ss text and sends the alert. It
 * then looks up an address for the alert's coordinates and opens the SOS-created screen with both
 * the address and the alert. Every outcome is pushed through one LiveData of CreateSosState that
 * the fragment observes. The two requests run in sequence: the geocode call starts only after the
 * create call returns code 0. A failure at either step ends the chain with an Error state.
 */
package kz.evtedor.onlook.feature.sos.create.ui

import androidx.core.os.bundleOf
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit
import kz.evtedor.onlook.App
import kz.evtedor.onlook.R
import kz.evtedor.onlook.common.CommonInfoInteractor
import kz.evtedor.onlook.common.models.CreateAlert
import kz.evtedor.onlook.common.models.GeoCodeItem
import kz.evtedor.onlook.common.models.ResponseWrapper
import kz.evtedor.onlook.common.models.SosCreatedData
import kz.evtedor.onlook.common.preferences.Preferences
import kz.evtedor.onlook.feature.BaseViewModel
import kz.evtedor.onlook.feature.Screens
import kz.evtedor.onlook.network.SingleCallBackWrapper
import kz.evtedor.onlook.network.repository.GeoCodeRepository
import kz.evtedor.onlook.network.repository.PartyRepository

class CreateSosViewModel(
    private val partyRepository: PartyRepository,
    private val getGeoCodeRepository: GeoCodeRepository,
    private val commonInfoInteractor: CommonInfoInteractor,
    private val preferences: Preferences
) : BaseViewModel() {

    /**
     * Only this class writes states, and the fragment sees them through the read-only uiState.
     */
    private var mutableState = MutableLiveData<CreateSosState>()
    val uiState: LiveData<CreateSosState>
        get() = mutableState

    /**
     * Loading and HideLoading toggle the progress dialog, Error carries the text for a snackbar,
     * and TimerTick carries the countdown label.
     */
    sealed class CreateSosState {
        object Loading : CreateSosState()
        object HideLoading : CreateSosState()
        class Error(val e: String) : CreateSosState()
        class TimerTick(val timer: String) : CreateSosState()
    }

    fun onTimerTick(millisUntilFinished: Long) {
        // Whole minutes are left. For 65000 ms this is 1, and for 9000 ms it is 0.
        val minutes = TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished)
        // These are the seconds left over after whole minutes. For 65000 ms this is 65 - 60 = 5,
        // which gives "01:05", and for 9000 ms it gives "00:09".
        val seconds =
            TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) - TimeUnit.MINUTES.toSeconds(
                TimeUnit.MILLISECONDS.toMinutes(
                    millisUntilFinished
                )
            )
        mutableState.postValue(
            CreateSosState.TimerTick(
                "${padToTwoDigits(minutes)}:${padToTwoDigits(seconds)}"
            )
        )
    }

    /**
     * Loading is posted on subscribe and is hidden once the geocode step answers or an Error is
     * posted, so the dialog spans both requests.
     */
    fun createAlert(createAlert: CreateAlert) {
        // The request runs on the IO scheduler, and its callbacks are delivered on the main
        // thread.
        partyRepository.createAlert(createAlert).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : SingleCallBackWrapper<Unit>() {
                override fun onSubscribe(d: Disposable) {
                    mutableState.postValue(CreateSosState.Loading)
                }

                override fun onResult(response: ResponseWrapper<Unit>) {
                    when (response.code) {
                        // Code 0 is the only outcome that moves on to the geocode step, and any
                        // other code shows the server's message.
                        0 -> {
                            getGeoCode(createAlert)
                        }
                        else -> {
                            mutableState.postValue(
                                CreateSosState.Error(
                                    response.message
                                )
                            )
                        }
                    }
                }

                // A network or other failure shows a generic localized message instead of server
                // text.
                override fun onError() {
                    mutableState.postValue(
                        CreateSosState.Error(
                            App.applicationContext().getString(R.string.something_went_wrong)
                        )
                    )
                }

            })
    }

    fun getGeoCode(createAlert: CreateAlert) {
        // These are the query parameters for the address lookup: the alert's coordinates plus the
        // app locale as the language.
        val map: HashMap<String, String> = hashMapOf(
            "latitude" to createAlert.latitude,
            "longitude" to createAlert.longitude,
            "language" to commonInfoInteractor.getLocale()
        )
        getGeoCodeRepository.getGeoCode(map).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread()).subscribe(object: SingleCallBackWrapper<GeoCodeItem>(){
                override fun onResult(response: ResponseWrapper<GeoCodeItem>) {
                    // Hidden before the code is checked, so the dialog closes on both success and
                    // a server-side failure.
                    mutableState.postValue(CreateSosState.HideLoading)
                    when(response.code){
                        0 -> {
                            // Pairs the resolved address with the original alert for the next
                            // screen.
                            navigateToSosCreated(SosCreatedData(response.data.address, createAlert))
                        }
                        else -> {
                            mutableState.postValue(
                                CreateSosState.Error(
                                    response.message
                                )
                            )
                        }
                    }
                }

                // A failure here also ends the flow with the generic message, and the fragment
                // dismisses the dialog when it receives the Error.
                override fun onError() {
                    mutableState.postValue(
                        CreateSosState.Error(
                            App.applicationContext().getString(R.string.something_went_wrong)
                        )
                    )
                }

                // Left empty because Loading is already showing from the create step.
                override fun onSubscribe(d: Disposable) {

                }

            })
    }

    /**
     * Pads single digits with a leading zero, so 5 becomes "05" and 12 stays "12".
     */
    private fun padToTwoDigits(value: Long): String {
        return if (value < 10) {
            "0$value"
        } else {
            "$value"
        }
    }

    /**
     * Leaves the countdown screen, and the fragment calls this only after cancelling its timer.
     */
    fun goBack() {
        router.exit()
    }

    private fun navigateToSosCreated(sosCreatedData: SosCreatedData) {
        // Wraps the address and the alert under the SOS_CREATED_DATA key as the arguments of the
        // SosCreated screen.
        router.replaceScreen(
            Screens.SosCreated(
                bundleOf(
                    Pair("SOS_CREATED_DATA", sosCreatedData)
                )
            )
        )
    }

}
