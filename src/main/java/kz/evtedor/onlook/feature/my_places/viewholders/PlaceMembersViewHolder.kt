package kz.evtedor.onlook.feature.my_places.viewholders

import android.view.ViewGroup
import android.widget.TextView

import androidx.annotation.LayoutRes
import androidx.appcompat.widget.SwitchCompat

import kz.evtedor.onlook.R
import kz.evtedor.onlook.common.basement.BaseViewHolder
import kz.evtedor.onlook.common.models.Member
import kz.evtedor.onlook.common.ui.AvatarView

class PlaceMembersViewHolder(
        @LayoutRes layoutId: Int,
        val parent: ViewGroup,
        val isEditMode: Boolean,
        private val inSwitchListener: (Member) -> Unit,
        private val outSwitchListener: (Member) -> Unit
) : BaseViewHolder<Member>(layoutId, parent, {}) {
    private val avatarView: AvatarView = itemView.findViewById(R.id.avatarView)
    private val nameTextView: TextView = itemView.findViewById(R.id.nameTextView)
    private val inSwitchCompat: SwitchCompat = itemView.findViewById(R.id.inSwitchCompat)
    private val outSwitchCompat: SwitchCompat = itemView.findViewById(R.id.outSwitchCompat)
    override fun onBind(item: Member) {
        super.onBind(item)
        avatarView.setName(item.name)
        avatarView.photo = item.photo
        nameTextView.text = item.name
        // The previous bind's listeners are detached first, so setting the switches below does not
        // report a toggle for the member this row showed before.
        inSwitchCompat.setOnCheckedChangeListener(null)
        outSwitchCompat.setOnCheckedChangeListener(null)
        inSwitchCompat.isChecked = false
        outSwitchCompat.isChecked = false
        // An "In" entry sets the in switch and any other mode sets the out switch. A later entry
        // of the same kind overrides an earlier one, and a kind with no entry stays off.
        if (item.notificationList != null) {
            item.notificationList!!.forEach {
                if (it.mode == "In") {
                    inSwitchCompat.isChecked = it.active
                } else {
                    outSwitchCompat.isChecked = it.active
                }
            }
        }else{
            // A null list clears both switches, as an empty one does.
            inSwitchCompat.isChecked = false
            outSwitchCompat.isChecked = false
        }
        if (isEditMode) {
            inSwitchCompat.isEnabled = true
            outSwitchCompat.isEnabled = true
            // Both switches write to the same setChecked on the item. Which listener fires tells
            // the caller whether "In" or "Out" changed.
            inSwitchCompat.setOnCheckedChangeListener { _, isChecked ->
                item.isChecked = isChecked
                inSwitchListener.invoke(item)
            }
            outSwitchCompat.setOnCheckedChangeListener { _, isChecked ->
                item.isChecked = isChecked
                outSwitchListener.invoke(item)
            }
        } else {
            inSwitchCompat.isEnabled = false
            outSwitchCompat.isEnabled = false
            // Detaching the listeners keeps read-only rows from reporting changes.
            inSwitchCompat.setOnCheckedChangeListener(null)
            outSwitchCompat.setOnCheckedChangeListener(null)
        }
        // Removes any row click, so only the switches react.
        itemView.setOnClickListener(null)
    }
}
