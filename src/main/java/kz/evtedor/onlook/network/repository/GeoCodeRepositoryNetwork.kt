/*
 * Implements GeoCodeRepository by passing the caller's map to Api along with the device id.
 */
package kz.evtedor.onlook.network.repository

import io.reactivex.Single
import java.util.HashMap
import kz.evtedor.onlook.common.CommonInfoInteractor
import kz.evtedor.onlook.common.models.GeoCodeItem
import kz.evtedor.onlook.common.models.ResponseWrapper
import kz.evtedor.onlook.common.preferences.Preferences
import kz.evtedor.onlook.network.api.Api

class GeoCodeRepositoryNetwork(
    val api: Api,
    val preferences: Preferences,
    val commonInfoInteractor: CommonInfoInteractor
) : GeoCodeRepository {
    /**
     * The map reaches Api as given. No keys are added or checked here, so the caller must supply
     * every field the lookup needs.
     */
    override fun getGeoCode(params: HashMap<String, String>): Single<ResponseWrapper<GeoCodeItem>> =
        api.getGeoCode(commonInfoInteractor.getDeviceId(), params)
}
