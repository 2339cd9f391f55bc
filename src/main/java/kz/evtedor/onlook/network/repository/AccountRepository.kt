/*
 * Declares the account calls (edit with a PatchAccount, delete and logout). Each gives a Single of
 * a ResponseWrapper with no payload.
 */
package kz.evtedor.onlook.network.repository

import io.reactivex.Single
import kz.evtedor.onlook.common.models.PatchAccount
import kz.evtedor.onlook.common.models.ResponseWrapper

interface AccountRepository {
    fun editAccount(params: PatchAccount): Single<ResponseWrapper<Unit>>
    fun deleteAccount():Single<ResponseWrapper<Unit>>
    fun logout():Single<ResponseWrapper<Unit>>
}
