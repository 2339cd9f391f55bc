/*
 * Forwards both trail queries to Api and adds only this device's id from CommonInfoInteractor as
 * udid. The party, member, device and query map all come from the caller, so this class reads no
 * stored selection. That differs from the place repository, which reads its party from
 * Preferences.
 */
package kz.evtedor.onlook.network.repository

import io.reactivex.Single
import java.util.HashMap
import kz.evtedor.onlook.common.CommonInfoInteractor
import kz.evtedor.onlook.common.models.ResponseWrapper
import kz.evtedor.onlook.common.models.Trails
import kz.evtedor.onlook.network.api.Api

class TrailsRepositoryNetwork(
    val api: Api,
    val commonInfoInteractor: CommonInfoInteractor,
) : TrailsRepository {
    override fun getDailyInformation(
        partyId: String,
        memberId: String,
        deviceId: String,
        query: HashMap<String, String>,
    ): Single<ResponseWrapper<List<Trails>>> {
        // The deviceId argument is the member's device, while udid always carries this
        // device's own id, so the two can differ.
        return api.getDailyInformation(
            udid = commonInfoInteractor.getDeviceId(),
            partyId = partyId,
            memberId = memberId,
            deviceId = deviceId,
            params = query,
        )
    }

    /**
     * Uses the same argument mapping as getDailyInformation. The query map, with its Any values,
     * is passed to the Api as params without conversion.
     */
    override fun getTrailsInformation(
        partyId: String,
        memberId: String,
        deviceId: String,
        query: HashMap<String, Any>,
    ): Single<ResponseWrapper<List<Trails>>> {
        return api.getTrailsInformation(
            udid = commonInfoInteractor.getDeviceId(),
            partyId = partyId,
            memberId = memberId,
            deviceId = deviceId,
            params = query,
        )
    }
}
