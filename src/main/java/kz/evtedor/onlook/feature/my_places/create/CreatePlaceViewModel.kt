/*
 * Drives the place-creation screen: it connects to Google Play location services, reverse-geocodes
 * coordinates into an address and gathers the user's input into a PlaceItem that is passed on to
 * the place settings screen. The usual flow runs initGoogleApiClient, then onConnected, then
 * getCurrentLocation, then getGeoCode, which posts an Address or an error state. onViewCreated
 * must run before getGeoCode or nextClicked, because both write to the lateinit item. Every result
 * reaches the view through one SingleLiveEvent exposed as uiState, and onCleared disconnects the
 * client and cancels pending requests.
 */
package kz.evtedor.onlook.feature.my_places.create

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import androidx.core.os.bundleOf
import androidx.lifecycle.LiveData
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.model.LatLng
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import kz.evtedor.onlook.App
import kz.evtedor.onlook.common.AppErrors
import kz.evtedor.onlook.common.CommonInfoInteractor
import kz.evtedor.onlook.common.basement.SingleLiveEvent
import kz.evtedor.onlook.common.models.GeoCodeItem
import kz.evtedor.onlook.common.models.PlaceCreateMenuItem
import kz.evtedor.onlook.common.models.PlaceItem
import kz.evtedor.onlook.common.models.ResponseWrapper
import kz.evtedor.onlook.common.preferences.Preferences
import kz.evtedor.onlook.feature.BaseViewModel
import kz.evtedor.onlook.feature.Screens
import kz.evtedor.onlook.network.SingleCallBackWrapper
import kz.evtedor.onlook.network.repository.GeoCodeRepository
import kz.evtedor.onlook.network.repository.PlaceRepository

class CreatePlaceViewModel(
        val context: Context,
        val getGeoCodeRepository: GeoCodeRepository,
        val commonInfoInteractor: CommonInfoInteractor,
        val placeRepository: PlaceRepository,
        val preferences: Preferences
) : BaseViewModel(), GoogleApiClient.ConnectionCallbacks {
    private var mutableState = SingleLiveEvent<CreatePlaceState>()
    /**
     * Holds the last coordinates passed to getGeoCode.
     */
    private var chosenPlaceLatLng: LatLng? = null
    private val disposables = CompositeDisposable()

    /**
     * Assigned only in onViewCreated, so calling getGeoCode or nextClicked before it throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var item: PlaceItem

    /**
     * Built when the view model is created, with this view model registered as the connection
     * callback, so a successful connect() ends in onConnected.
     */
    val mGoogleAPIClient = GoogleApiClient.Builder(App.applicationContext())
            .addApi(LocationServices.API)
            .addConnectionCallbacks(this)
            .build()

    val uiState: LiveData<CreatePlaceState>
        get() = mutableState

    /**
     * connect() returns at once, and the location lookup starts only once onConnected fires.
     */
    fun initGoogleApiClient() {
        mGoogleAPIClient.connect()
    }

    fun onViewCreated(arguments: Bundle?) {
        // The item is reset on every call, so with no recognised arguments the flow starts from an
        // empty PlaceItem.
        item = PlaceItem()

        // With only CREATE_PLACE present, a fresh item gets the menu icon and isCreate = true.
        // With only PLACE_ITEM, the passed item is edited and a Settings state is posted.
        arguments?.getSerializable("PLACE_ITEM")?.let {
            it as PlaceItem
            mutableState.postValue(CreatePlaceState.Settings(it))
            item = it
        }

        // Read after PLACE_ITEM so the icon and the create flag land on the passed item when both
        // keys are present.
        arguments?.getSerializable("CREATE_PLACE")?.let {
            it as PlaceCreateMenuItem
            mutableState.postValue(CreatePlaceState.CreatePlace(it.place))
            item.icon = it.icon
            item.isCreate = true
        }
    }

    @SuppressLint("MissingPermission")
    fun getCurrentLocation() {
        // getLastLocation returns null when no fix is cached. The suppressed lint check means
        // callers must already hold the location permission.
        val mCurrentLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleAPIClient)

        if (mCurrentLocation != null) {
            val currentLatLng = LatLng(mCurrentLocation.latitude, mCurrentLocation.longitude)

            // The geocode request starts before CurrentLatLng is posted, and both its address and
            // this position arrive through the same state stream.
            getGeoCode(currentLatLng)
            mutableState.postValue(CreatePlaceState.CurrentLatLng(currentLatLng))
        } else {
            // No known location yet: let the view pick the position from the camera instead
            mutableState.postValue(CreatePlaceState.ConnectCameraIdle)
        }
    }

    fun getGeoCode(latLng: LatLng) {
        chosenPlaceLatLng = latLng

        // The coordinates are stored on the item before the request, so they remain even if
        // geocoding fails.
        item.latitude = latLng.latitude
        item.longitude = latLng.longitude

        val map = HashMap<String, String>()
        map["latitude"] = latLng.latitude.toString()
        map["longitude"] = latLng.longitude.toString()
        // The app locale is sent so the returned address is in the user's language.
        map["language"] = commonInfoInteractor.getLocale()
        getGeoCodeRepository.getGeoCode(map)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : SingleCallBackWrapper<GeoCodeItem>() {
                    override fun onResult(response: ResponseWrapper<GeoCodeItem>) {
                        // Code 0 counts as success; any other code shows the server's message in a
                        // snackbar.
                        if (response.code == 0) {
                            this@CreatePlaceViewModel.mutableState.postValue(CreatePlaceState.Address(response.data.address))
                        } else {
                            this@CreatePlaceViewModel.mutableState.postValue(CreatePlaceState.SnackBar(response.message))
                        }
                    }

                    override fun onError() {
                        // Every transport or parsing failure is reduced to a single UnknownError.
                        this@CreatePlaceViewModel.mutableState.postValue(CreatePlaceState.Error(AppErrors.UnknownError))
                    }

                    override fun onSubscribe(d: Disposable) {
                        // Tracking the subscription lets onCleared cancel a request that is still
                        // running.
                        disposables.add(d)
                    }
                })
    }

    /**
     * Latitude and longitude are not set here; they come from the latest getGeoCode call.
     */
    fun nextClicked(placeName: String, radius: Int, addressName: String) {
        item.address = addressName
        item.radius = radius
        item.title = placeName

        mutableState.postValue(CreatePlaceState.HideLoading)

        navigateToPlaceSettings()

    }

    override fun onConnected(p0: Bundle?) {
        getCurrentLocation()
    }

    override fun onConnectionSuspended(p0: Int) {
    }

    override fun onCleared() {
        super.onCleared()
        mGoogleAPIClient.disconnect()
        // Clearing the disposables stops pending geocode callbacks from posting after the view
        // model is gone.
        disposables.clear()
    }

    private fun navigateToPlaceSettings() {
        val bundle = bundleOf(
                Pair("PLACE_ITEM", item)
        )

        // The item is sent under the same PLACE_ITEM key that onViewCreated reads.
        router.navigateTo(Screens.PlaceSettings(bundle))
    }

    /**
     * The object states are signals with no data, and the class states carry the data the view
     * renders.
     */
    sealed class CreatePlaceState {
        object Loading : CreatePlaceState()
        object HideLoading : CreatePlaceState()
        object ConnectCameraIdle : CreatePlaceState()
        class CurrentLatLng(val latLng: LatLng) : CreatePlaceState()
        class Error(val e: Throwable) : CreatePlaceState()
        class Address(val address: String) : CreatePlaceState()
        class SnackBar(val msg: String) : CreatePlaceState()
        class Settings(val item: PlaceItem) : CreatePlaceState()
        class CreatePlace(val place: Int) : CreatePlaceState()
    }
}
