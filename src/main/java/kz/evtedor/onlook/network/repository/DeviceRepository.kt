/*
 * Declares calls to list devices as Device objects and to delete one device by its id.
 */
package kz.evtedor.onlook.network.repository

import io.reactivex.Single
import kz.evtedor.onlook.common.models.Device
import kz.evtedor.onlook.common.models.ResponseWrapper

interface DeviceRepository {
    fun getUserDevice(): Single<ResponseWrapper<List<Device>>>
    fun deleteDevice(deviceId: String): Single<ResponseWrapper<Unit>>
}
