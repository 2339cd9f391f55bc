/*
 * Sends coordinate batches through Api, tagging each request with this device's id from
 * CommonInfoInteractor as udid.
 */
package kz.evtedor.onlook.network.repository

import io.reactivex.Single
import kz.evtedor.onlook.common.CommonInfoInteractor
import kz.evtedor.onlook.common.models.Coordinate
import kz.evtedor.onlook.common.models.ResponseWrapper
import kz.evtedor.onlook.network.api.Api

class TrackingRepositoryNetwork(
    val api: Api,
    val commonInfoInteractor: CommonInfoInteractor,
) : TrackingRepository {

    /**
     * The list goes to the Api unchanged, including an empty list. No batching or deduplication
     * happens here.
     */
    override fun sendCoordinates(params: List<Coordinate>): Single<ResponseWrapper<Unit>> {
        return api.sendCoordinates(
            udid = commonInfoInteractor.getDeviceId(),
            params = params
        )
    }
}
