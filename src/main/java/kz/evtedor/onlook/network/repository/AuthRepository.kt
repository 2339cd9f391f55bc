/*
 * Declares the authentication and session calls: login, account creation, profile reads and
 * writes, client version and configuration checks, token creation and subscription checks. Each
 * returns a Single of a ResponseWrapper.
 */
package kz.evtedor.onlook.network.repository

import io.reactivex.Single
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

interface AuthRepository {

    fun login(params: Login): Single<ResponseWrapper<Unit>>
    fun createAccount(params: CreateAccount): Single<ResponseWrapper<Unit>>
    fun getClientVersion(): Single<ResponseWrapper<VersionStatus>>
    /**
     * Of these calls, only createToken yields an AuthToken. Login and createAccount carry no
     * payload in their wrapper.
     */
    fun createToken(params: TokenParams): Single<ResponseWrapper<AuthToken>>
    /**
     * Takes the same PatchAccount type that AccountRepository.editAccount takes, so both
     * interfaces can send an account patch.
     */
    fun setAccount(params: PatchAccount): Single<ResponseWrapper<Unit>>
    fun getAccount(): Single<ResponseWrapper<Profile>>
    fun getSubscriptionStatus(): Single<ResponseWrapper<SubscriptionStatus>>
    fun getClientConfigurations(): Single<ResponseWrapper<ClientConfiguration>>
    fun checkSubscribe(params: CheckSubscribeParams): Single<ResponseWrapper<CheckSubscribe>>

}
