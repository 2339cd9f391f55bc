/*
 * Loads a party's places for the places menu and sends taps on menu entries to the create or
 * detail screens. getPlaces works out the party id and saves it in preferences. It then fetches
 * places on the io scheduler and posts Loading, Places or HideLoading into one state stream, which
 * the fragment observes through uiState. Each navigate method packs the tapped item into a bundle
 * and hands a screen to the inherited router; the create path also sends an analytics event first.
 */
package kz.evtedor.onlook.feature.my_places.places_menu

import android.os.Bundle

import androidx.core.os.bundleOf
import androidx.lifecycle.LiveData

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import kz.evtedor.onlook.common.basement.SingleLiveEvent
import kz.evtedor.onlook.common.models.BasePlaceMenuItem
import kz.evtedor.onlook.common.models.PlaceCreateMenuItem
import kz.evtedor.onlook.common.models.PlaceItem
import kz.evtedor.onlook.common.models.ResponseWrapper
import kz.evtedor.onlook.common.preferences.Preferences
import kz.evtedor.onlook.feature.BaseViewModel
import kz.evtedor.onlook.feature.Screens
import kz.evtedor.onlook.network.SingleCallBackWrapper
import kz.evtedor.onlook.network.repository.PlaceRepository
import kz.evtedor.onlook.utils.AnalyticsUtils
import kz.evtedor.onlook.utils.Constants

class PlaceMenuViewModel(
    val placeRepository: PlaceRepository,
    val preferences: Preferences
) : BaseViewModel() {

    /**
     * States pushed to the view: Loading when the request is subscribed, Places on a response with
     * code 0, and HideLoading when the wrapper reports an error.
     */
    sealed class MyPlacesMenuState {
        object Loading : MyPlacesMenuState()
        object HideLoading : MyPlacesMenuState()
        class Places(val places: List<BasePlaceMenuItem>) : MyPlacesMenuState()
        class Error(val e: Throwable) : MyPlacesMenuState()
    }

    /**
     * Writable only inside this view model; uiState exposes the same object as read-only LiveData.
     */
    private var mutableState = SingleLiveEvent<MyPlacesMenuState>()
    val uiState: LiveData<MyPlacesMenuState>
        get() = mutableState

    /**
     * Each call builds a new list, so a repeated call replaces the earlier result instead of
     * adding to it.
     */
    fun getPlaces(arguments: Bundle?) {
        val placesList = ArrayList<BasePlaceMenuItem>()

        // Falls back to the currently selected party when no party id is passed
        var partyId = arguments?.getString("PARTY_ID")
        if (partyId.isNullOrEmpty()) {
            partyId = preferences.getSelectedPartyId()
        }
        // The resolved id is stored whether it came from the arguments or from the saved
        // selection, and this happens before the request is sent.
        preferences.setSelectedPartyIdForPlace(partyId.toString())

        // The request runs on the io scheduler and its callbacks come back on the main thread.
        placeRepository.getPlaces(partyId.toString()).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : SingleCallBackWrapper<List<PlaceItem>>() {
                override fun onResult(response: ResponseWrapper<List<PlaceItem>>) {
                    // Only code 0 publishes the list; any other code posts nothing here.
                    if (response.code == 0) {
                        placesList.addAll(response.data)
                        mutableState.postValue(MyPlacesMenuState.Places(placesList))
                    }
                }

                override fun onError() {
                    mutableState.postValue(MyPlacesMenuState.HideLoading)
                }

                // Loading is posted as soon as the subscription is made, so the view can show
                // progress before the response arrives.
                override fun onSubscribe(d: Disposable) {
                    mutableState.postValue(MyPlacesMenuState.Loading)
                }

            })
    }

    fun navigateToCreatePlaceFragment(item: PlaceCreateMenuItem) {
        AnalyticsUtils.sendAmplitudeEvent(Constants.Events.ADD_PLACE_BUTTON_PRESSED)
        router.navigateTo(Screens.CreatePlace(bundleOf("CREATE_PLACE" to item)))
    }

    fun navigateToPlaceDetailFragment(item: PlaceItem) {
        router.navigateTo(Screens.PlaceDetail(bundleOf("PLACE_ITEM" to item)))
    }
}
