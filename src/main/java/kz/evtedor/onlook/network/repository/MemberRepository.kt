/*
 * Declares removing the member given by memberId from the party given by partyId.
 */
package kz.evtedor.onlook.network.repository

import io.reactivex.Single
import kz.evtedor.onlook.common.models.ResponseWrapper

interface MemberRepository {
    fun kickMember(partyId: String, memberId: String): Single<ResponseWrapper<Unit>>
}
