/*
 * Implements AuthRepository by forwarding each call to Api, with the device id from
 * CommonInfoInteractor as the first argument. Three calls also ask the interactor for extra
 * request data: version parameters, configuration parameters, and a subscription check body built
 * from a product id and a token. No result is transformed here, so the Api Single reaches the
 * caller directly, whether it succeeds or fails.
 */
package kz.evtedor.onlook.network.repository

import io.reactivex.Single
import kz.evtedor.onlook.common.CommonInfoInteractor
import kz.evtedor.onlook.common.models.AuthToken
import kz.evtedor.onlook.common.models.CheckSubscribe
import kz.evtedor.onlook.common.models.CheckSubscribeParams
import kz.evtedor.onlook.common.models.ClientConfiguration
import kz.evtedor.onlook.common.models.CreateAccount
import kz.evtedor.onlook.common.models.Login
import kz.evtedor.onlook.common.models.PatchAccount
import kz.evtedor.onlook.common.models.Profile
import kz.evtedor.onlook.common.models.ResponseWrapper
import kz.evtedor.onlook.common.models.SubscriptionStatus
import kz.evtedor.onlook.common.models.TokenParams
import kz.evtedor.onlook.common.models.VersionStatus
import kz.evtedor.onlook.common.preferences.Preferences
import kz.evtedor.onlook.network.api.Api

class AuthRepositoryNetwork(
    val api: Api,
    val preferences: Preferences,
    val commonInfoInteractor: CommonInfoInteractor
) : AuthRepository {

    override fun login(params: Login): Single<ResponseWrapper<Unit>> =
        api.login(commonInfoInteractor.getDeviceId(), params)

    override fun createAccount(params: CreateAccount): Single<ResponseWrapper<Unit>> =
        api.createAccount(commonInfoInteractor.getDeviceId(), params)

    /**
     * The version parameters come from the interactor rather than the caller, which is why
     * getClientVersion takes no arguments.
     */
    override fun getClientVersion(): Single<ResponseWrapper<VersionStatus>> =
        api.getClientVersionStatus(
            commonInfoInteractor.getDeviceId(),
            commonInfoInteractor.getClientVersionParams()
        )

    override fun createToken(params: TokenParams): Single<ResponseWrapper<AuthToken>> =
        api.createToken(commonInfoInteractor.getDeviceId(), params)

    /**
     * A named argument is called params when the call goes through AuthRepository and account when
     * it goes through this class.
     */
    override fun setAccount(account: PatchAccount): Single<ResponseWrapper<Unit>> =
        api.patchAccount(commonInfoInteractor.getDeviceId(), account)

    override fun getAccount(): Single<ResponseWrapper<Profile>> =
        api.getAccount(commonInfoInteractor.getDeviceId())

    override fun getSubscriptionStatus(): Single<ResponseWrapper<SubscriptionStatus>> =
        api.getSubscriptionStatus(commonInfoInteractor.getDeviceId())

    /**
     * As with getClientVersion, the configuration query data comes wholly from the interactor, not
     * from the caller.
     */
    override fun getClientConfigurations(): Single<ResponseWrapper<ClientConfiguration>> =
        api.getClientConfiguration(
            commonInfoInteractor.getDeviceId(),
            commonInfoInteractor.getClientConfigurationParams()
        )

    /**
     * Only productId and token are read from params. The interactor turns them into the object
     * that is sent to Api.
     */
    override fun checkSubscribe(params: CheckSubscribeParams): Single<ResponseWrapper<CheckSubscribe>> =
        api.checkSubscribe(
            commonInfoInteractor.getDeviceId(),
            commonInfoInteractor.getCheckSubscribeParams(params.productId, params.token)
        )
}
