/*
 * Implements DeviceRepository over Api, passing this device's id from CommonInfoInteractor with
 * every request.
 */
package kz.evtedor.onlook.network.repository

import io.reactivex.Single
import kz.evtedor.onlook.common.CommonInfoInteractor
import kz.evtedor.onlook.common.models.Device
import kz.evtedor.onlook.common.models.ResponseWrapper
import kz.evtedor.onlook.common.preferences.Preferences
import kz.evtedor.onlook.network.api.Api

class DeviceRepositoryNetwork(
    val api: Api,
    val preferences: Preferences,
    val commonInfoInteractor: CommonInfoInteractor
) : DeviceRepository {
    override fun getUserDevice(): Single<ResponseWrapper<List<Device>>> =
        api.getAccountDevice(commonInfoInteractor.getDeviceId())

    /**
     * Two ids go to Api in this order: first the current device id, then the deviceId argument
     * that names the device to remove. Swapping them would change which device is targeted.
     */
    override fun deleteDevice(deviceId: String): Single<ResponseWrapper<Unit>> =
        api.deleteDevice(
            commonInfoInteractor.getDeviceId(),
            deviceId
        )

}
