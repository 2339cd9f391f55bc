/*
 * Declares uploading a batch of coordinates, with the wrapped server response returned as a
 * Single.
 */
package kz.evtedor.onlook.network.repository

import io.reactivex.Single
import kz.evtedor.onlook.common.models.Coordinate
import kz.evtedor.onlook.common.models.ResponseWrapper

interface TrackingRepository {
    fun sendCoordinates(
        params: List<Coordinate>,
    ): Single<ResponseWrapper<Unit>>
}
