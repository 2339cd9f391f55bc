/*
 * Declares place calls: list the places of a party, read and update a place's notification items,
 * and create, update or delete a place.
 */
package kz.evtedor.onlook.network.repository

import io.reactivex.Single
import kz.evtedor.onlook.common.models.PlaceCreateItem
import kz.evtedor.onlook.common.models.PlaceIdItem
import kz.evtedor.onlook.common.models.PlaceNotificationItem
import kz.evtedor.onlook.common.models.PlaceUpdateItem
import kz.evtedor.onlook.common.models.PlaceUpdateNotificationItem
import kz.evtedor.onlook.common.models.PlaceItem
import kz.evtedor.onlook.common.models.ResponseWrapper

interface PlaceRepository {


    fun getPlaces(
        partyId: String
    ): Single<ResponseWrapper<List<PlaceItem>>>

    fun getPlaceNotification(
        placeId: String
    ): Single<ResponseWrapper<List<PlaceNotificationItem>>>

    /**
     * Creation yields a PlaceIdItem rather than a full PlaceItem.
     */
    fun createPlace(
        params: PlaceCreateItem
    ): Single<ResponseWrapper<PlaceIdItem>>

    /**
     * Takes the place id separately from the PlaceUpdateItem body.
     */
    fun updatePlace(
        placeId: String,
        body: PlaceUpdateItem
    ): Single<ResponseWrapper<Unit>>

    /**
     * Takes the whole list of notification items for one place in a single call.
     */
    fun updatePlaceNotification(
        placeId: String,
        body: List<PlaceUpdateNotificationItem>
    ): Single<ResponseWrapper<Unit>>

    fun deletePlace(
        placeId: String
    ): Single<ResponseWrapper<Unit>>
}
