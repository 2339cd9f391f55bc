/*
 * Implements PlaceRepository by forwarding each call to Api and adding this device's id from
 * CommonInfoInteractor as udid on every request. The party id comes from different places: update,
 * notification and delete calls read the selected party from Preferences, createPlace takes it
 * from its params, and getPlaces takes it from its argument. Each method returns the Api's Single
 * as it is, with no mapping or error handling. The class keeps no state beyond its three injected
 * dependencies.
 */
package kz.evtedor.onlook.network.repository

import io.reactivex.Single
import kz.evtedor.onlook.common.CommonInfoInteractor
import kz.evtedor.onlook.common.models.PlaceCreateItem
import kz.evtedor.onlook.common.models.PlaceIdItem
import kz.evtedor.onlook.common.models.PlaceNotificationItem
import kz.evtedor.onlook.common.models.PlaceUpdateItem
import kz.evtedor.onlook.common.models.PlaceUpdateNotificationItem
import kz.evtedor.onlook.common.models.PlaceItem
import kz.evtedor.onlook.common.models.ResponseWrapper
import kz.evtedor.onlook.common.preferences.Preferences
import kz.evtedor.onlook.network.api.Api

class PlaceRepositoryNetwork(
    val api: Api,
    val commonInfoInteractor: CommonInfoInteractor,
    val preferences: Preferences,
) : PlaceRepository {

    /**
     * The selected party is read from Preferences on every call. A selection changed between two
     * calls therefore applies to the later one.
     */
    override fun updatePlace(
        placeId: String,
        body: PlaceUpdateItem,
    ): Single<ResponseWrapper<Unit>> {
        return api.updatePlace(
            udid = commonInfoInteractor.getDeviceId(),
            partyId = preferences.getSelectedPartyIdForPlace(),
            placeId = placeId,
            body = body,
        )
    }

    /**
     * The whole list is sent in one request under the selected party, with no filtering or merging
     * of items here.
     */
    override fun updatePlaceNotification(
        placeId: String,
        body: List<PlaceUpdateNotificationItem>,
    ): Single<ResponseWrapper<Unit>> {
        return api.updatePlaceNotification(
            udid = commonInfoInteractor.getDeviceId(),
            partyId = preferences.getSelectedPartyIdForPlace(),
            placeId = placeId,
            body = body,
        )
    }

    override fun getPlaceNotification(
        placeId: String,
    ): Single<ResponseWrapper<List<PlaceNotificationItem>>> {
        return api.getPlaceNotification(
            udid = commonInfoInteractor.getDeviceId(),
            partyId = preferences.getSelectedPartyIdForPlace(),
            placeId = placeId,
        )
    }

    override fun deletePlace(placeId: String): Single<ResponseWrapper<Unit>> {
        return api.deletePlace(
            udid = commonInfoInteractor.getDeviceId(),
            partyId = preferences.getSelectedPartyIdForPlace(),
            placeId = placeId
        )
    }

    /**
     * The party comes from params.partyId rather than Preferences, so a place can be created under
     * a party other than the selected one.
     */
    override fun createPlace(
        params: PlaceCreateItem,
    ): Single<ResponseWrapper<PlaceIdItem>> {
        return api.createPlace(
            udid = commonInfoInteractor.getDeviceId(),
            partyId = params.partyId,
            params = params
        )
    }

    /**
     * The caller names the party, so places can be listed for any party without changing the
     * stored selection.
     */
    override fun getPlaces(
        partyId: String,
    ): Single<ResponseWrapper<List<PlaceItem>>> {
        return api.getPlaces(
            udid = commonInfoInteractor.getDeviceId(),
            partyId = partyId
        )
    }
}
