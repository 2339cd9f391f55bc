/*
 * Holds a party's members and removal requests and reports to the screen through uiState. setData
 * must be called first: it stores the Party whose id deleteMember reads, and it posts the
 * reordered members as Data. deleteMember runs the repository's kickMember on the io scheduler. It
 * posts Loading on subscribe, then Success or a Toast depending on the response code, or
 * HideLoading on error.
 */
package kz.evtedor.onlook.feature.members.members

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import kz.evtedor.onlook.common.models.Member
import kz.evtedor.onlook.common.models.Party
import kz.evtedor.onlook.common.models.ResponseWrapper
import kz.evtedor.onlook.feature.BaseViewModel
import kz.evtedor.onlook.network.SingleCallBackWrapper
import kz.evtedor.onlook.network.repository.MemberRepository

class MembersViewModel(
    private val memberRepository: MemberRepository
): BaseViewModel() {

    /**
     * States are set with postValue and delivered on the main thread; if several are posted before
     * delivery, observers see only the last.
     */
    private var mutableState = MutableLiveData<MembersState>()
    val uiState: LiveData<MembersState>
        get() = mutableState
    private lateinit var party: Party

    sealed class MembersState{
        class Data(val members: ArrayList<Member>) : MembersState()
        class Toast(val msg: String) : MembersState()
        class Error(val e: Throwable) : MembersState()
        class Success(val member: Member) : MembersState()
        object Loading : MembersState()
        object HideLoading : MembersState()
        object Back : MembersState()
    }


    fun setData(item: Party) {
        party = item
        sortItems(party.members)
    }

    // Puts the current user's member first, followed by the others in their original order
    private fun sortItems(members: List<Member>) {
        var me: Member? = null
        val otherMembers = ArrayList<Member>()
        val newMembers = ArrayList<Member>()
        loop@for (member in members){
            if(findMe(member)){
                // Marking the member lets the fragment and the view holder recognise the current
                // user's row.
                member.me = true
                me = member
                continue@loop
            }
            otherMembers.add(member)
        }
        // The current user always goes first, e.g. [A, B(me), C] becomes [B, A, C]; at least one
        // member must have a device marked me, or the !! throws.
        newMembers.add(me!!)
        newMembers.addAll(otherMembers)
        mutableState.postValue(MembersState.Data(newMembers))
    }

    fun deleteMember(member: Member) {
        memberRepository.kickMember(party.id, member.id)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : SingleCallBackWrapper<Unit>() {
                override fun onResult(response: ResponseWrapper<Unit>) {
                    // Code 0 counts as success; any other code shows the server's message.
                    if (response.code == 0) {
                        mutableState.postValue(MembersState.Success(member))
                    }else{
                        mutableState.postValue(MembersState.Toast(response.message))
                    }
                }

                override fun onSubscribe(d: Disposable) {
                    mutableState.postValue(MembersState.Loading)
                }

                // The failure path only hides the progress dialog.
                override fun onError() {
                    mutableState.postValue(MembersState.HideLoading)
                }
            })
    }
    private fun findMe(member: Member): Boolean{
        // A null deviceList counts as not the current user.
        member.deviceList?.let {
            for (device in it){
                if(device.me){
                    return true
                }
            }
        }
        return false
    }

}
