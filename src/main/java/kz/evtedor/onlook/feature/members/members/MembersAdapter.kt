/*
 * Supplies member rows to a list: every row is a MembersViewHolder built from the item_member
 * layout, carrying the delete callback and an edit-mode flag fixed when the adapter is
 * constructed.
 */
package kz.evtedor.onlook.feature.members.members

import android.view.ViewGroup
import kz.evtedor.onlook.R
import kz.evtedor.onlook.common.basement.BaseAdapter
import kz.evtedor.onlook.common.basement.BaseViewHolder
import kz.evtedor.onlook.common.models.Member

class MembersAdapter(private val listener: (Member) -> Unit, private val isEditMode: Boolean) : BaseAdapter<Member>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder<Member> {
        return MembersViewHolder(R.layout.item_member, parent, listener, isEditMode)
    }
}
