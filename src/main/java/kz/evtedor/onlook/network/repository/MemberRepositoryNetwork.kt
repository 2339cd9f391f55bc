/*
 * Implements MemberRepository over Api, adding the device id from CommonInfoInteractor.
 */
package kz.evtedor.onlook.network.repository

import io.reactivex.Single
import kz.evtedor.onlook.common.CommonInfoInteractor
import kz.evtedor.onlook.common.models.ResponseWrapper
import kz.evtedor.onlook.common.preferences.Preferences
import kz.evtedor.onlook.network.api.Api

class MemberRepositoryNetwork(
    val api: Api,
    val preferences: Preferences,
    val commonInfoInteractor: CommonInfoInteractor
) : MemberRepository {
    /**
     * Kicking maps onto Api.deleteMember. After the device id, the party id comes before the
     * member id.
     */
    override fun kickMember(partyId: String, memberId: String): Single<ResponseWrapper<Unit>> =
        api.deleteMember(
            commonInfoInteractor.getDeviceId(),
            partyId,
            memberId
        )


}
