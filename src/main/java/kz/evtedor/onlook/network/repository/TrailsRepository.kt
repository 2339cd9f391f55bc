/*
 * Declares reads of one member's trails on a given device within a party. There are two query
 * forms: a daily one with string values and a general one with values of any type.
 */
package kz.evtedor.onlook.network.repository

import io.reactivex.Single
import java.util.HashMap
import kz.evtedor.onlook.common.models.ResponseWrapper
import kz.evtedor.onlook.common.models.Trails

interface TrailsRepository {
    fun getDailyInformation(
        partyId: String,
        memberId: String,
        deviceId: String,
        query: HashMap<String, String>,
    ): Single<ResponseWrapper<List<Trails>>>

    /**
     * Unlike getDailyInformation, query values are typed Any, so numbers or other values can be
     * passed without converting them to strings.
     */
    fun getTrailsInformation(
        partyId: String,
        memberId: String,
        deviceId: String,
        query: HashMap<String, Any>,
    ): Single<ResponseWrapper<List<Trails>>>
}
