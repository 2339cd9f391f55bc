/*
 * Declares the party calls: create, read one or all, update, join, leave, delete, resolve an
 * invite code and create an alert.
 */
package kz.evtedor.onlook.network.repository

import io.reactivex.Single
import kz.evtedor.onlook.common.models.CreateAlert
import kz.evtedor.onlook.common.models.CreateParty
import kz.evtedor.onlook.common.models.Inviter
import kz.evtedor.onlook.common.models.JoinParty
import kz.evtedor.onlook.common.models.Party
import kz.evtedor.onlook.common.models.ResponseWrapper
import kz.evtedor.onlook.common.models.UpdateParty

interface PartyRepository {
    /**
     * The party to change is named inside UpdateParty, so no separate id is passed.
     */
    fun updateCircle(params: UpdateParty): Single<ResponseWrapper<Unit>>
    fun leaveParty(partyId: String, memberId: String):  Single<ResponseWrapper<Unit>>
    fun deleteParty( partyId: String):  Single<ResponseWrapper<Unit>>
    fun createParty(createPartyParams: CreateParty): Single<ResponseWrapper<Party>>
    fun getParty(partyId: String): Single<ResponseWrapper<Party>>
    fun getParties():  Single<ResponseWrapper<List<Party>>>
    fun joinParty(params: JoinParty): Single<ResponseWrapper<Unit>>
    /**
     * Takes only a code string and yields an Inviter in the wrapper.
     */
    fun inviteToParty(code: String): Single<ResponseWrapper<Inviter>>
    fun createAlert(params: CreateAlert): Single<ResponseWrapper<Unit>>

}
