/*
 * Implements AccountRepository over Api. Each method adds the device id from CommonInfoInteractor
 * and returns the Api call's Single as is.
 */
package kz.evtedor.onlook.network.repository

import io.reactivex.Single
import kz.evtedor.onlook.common.CommonInfoInteractor
import kz.evtedor.onlook.common.models.PatchAccount
import kz.evtedor.onlook.common.models.ResponseWrapper
import kz.evtedor.onlook.common.preferences.Preferences
import kz.evtedor.onlook.network.api.Api

class AccountRepositoryNetwork(
    val api: Api,
    val preferences: Preferences,
    val commonInfoInteractor: CommonInfoInteractor
): AccountRepository {
    /**
     * getDeviceId is called again on every invocation, so each request carries whatever id the
     * interactor returns at that moment.
     */
    override fun editAccount(params: PatchAccount): Single<ResponseWrapper<Unit>> =
        api.editAccount(commonInfoInteractor.getDeviceId(), params)

    override fun deleteAccount(): Single<ResponseWrapper<Unit>> =
        api.deleteAccount(commonInfoInteractor.getDeviceId())

    override fun logout(): Single<ResponseWrapper<Unit>> =
        api.logout(commonInfoInteractor.getDeviceId())
}
