/*
 * Implements PartyRepository by forwarding each call to Api, with the device id from
 * CommonInfoInteractor first. Unlike the other network repositories, it takes no Preferences. For
 * updates and alerts, the party id is read out of the request object and sent beside it, so that
 * object must carry the target party's id.
 */
package kz.evtedor.onlook.network.repository

import io.reactivex.Single
import kz.evtedor.onlook.common.CommonInfoInteractor
import kz.evtedor.onlook.common.models.CreateAlert
import kz.evtedor.onlook.common.models.CreateParty
import kz.evtedor.onlook.common.models.Inviter
import kz.evtedor.onlook.common.models.JoinParty
import kz.evtedor.onlook.common.models.Party
import kz.evtedor.onlook.common.models.ResponseWrapper
import kz.evtedor.onlook.common.models.UpdateParty
import kz.evtedor.onlook.network.api.Api

class PartyRepositoryNetwork(
    val api: Api,
    val commonInfoInteractor: CommonInfoInteractor
) : PartyRepository {
    /**
     * params.partyId is read when this call runs, and the same object is then sent whole as the
     * body. Because both come from one object, the id in the path and the id in the body cannot
     * disagree.
     */
    override fun updateCircle(params: UpdateParty): Single<ResponseWrapper<Unit>> =
        api.updateParty(
            commonInfoInteractor.getDeviceId(),
            params.partyId,
            params
        )

    override fun leaveParty(partyId: String, memberId: String): Single<ResponseWrapper<Unit>> =
        api.leaveParty(
            commonInfoInteractor.getDeviceId(),
            partyId,
            memberId
        )

    override fun deleteParty(partyId: String): Single<ResponseWrapper<Unit>> =
        api.deleteParty(
            commonInfoInteractor.getDeviceId(),
            partyId
        )

    override fun createParty(createPartyParams: CreateParty): Single<ResponseWrapper<Party>> =
        api.createParty(
            commonInfoInteractor.getDeviceId(),
            createPartyParams
        )

    override fun getParty(partyId: String): Single<ResponseWrapper<Party>> =
        api.getParty(commonInfoInteractor.getDeviceId(), partyId)

    /**
     * getParties calls Api.getPartyList, so the interface name and the Api name differ here.
     */
    override fun getParties(): Single<ResponseWrapper<List<Party>>> =
        api.getPartyList(commonInfoInteractor.getDeviceId())

    override fun joinParty(params: JoinParty): Single<ResponseWrapper<Unit>> =
        api.joinToParty(
            commonInfoInteractor.getDeviceId(), params
        )

    override fun inviteToParty(code: String): Single<ResponseWrapper<Inviter>> =
        api.inviteToParty(
            commonInfoInteractor.getDeviceId(),
            code
        )

    /**
     * As in updateCircle, the party id is taken from params and the whole params object is sent as
     * well.
     */
    override fun createAlert(params: CreateAlert): Single<ResponseWrapper<Unit>> =
        api.createAlert(
            commonInfoInteractor.getDeviceId(),
            params.partyId,
            params
        )
}
