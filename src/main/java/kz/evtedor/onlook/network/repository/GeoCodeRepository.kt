/*
 * Declares a geocode lookup that takes a map of string values and yields one GeoCodeItem.
 */
package kz.evtedor.onlook.network.repository

import io.reactivex.Single
import java.util.HashMap
import kz.evtedor.onlook.common.models.GeoCodeItem
import kz.evtedor.onlook.common.models.ResponseWrapper

interface GeoCodeRepository {
    fun getGeoCode(params: HashMap<String, String>) : Single<ResponseWrapper<GeoCodeItem>>

}
