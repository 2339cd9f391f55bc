/*
 * Binds one member row. It shows the name, and a delete icon that passes the member to the
 * listener when tapped. The icon appears only in edit mode, and only for members other than the
 * current user.
 */
package kz.evtedor.onlook.feature.members.members

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.LayoutRes
import kz.evtedor.onlook.R
import kz.evtedor.onlook.common.basement.BaseViewHolder
import kz.evtedor.onlook.common.models.Member

class MembersViewHolder(
    @LayoutRes layoutId: Int,
    val parent: ViewGroup,
    val listener: (Member) -> Unit,
    val isEditMode: Boolean
) : BaseViewHolder<Member>(layoutId, parent, listener) {

    private val nameTextView =
        itemView.findViewById<TextView>(R.id.nameTextView)


    private val deleteImageView =
        itemView.findViewById<ImageView>(R.id.deleteImageView)

    override fun onBind(item: Member) {
        super.onBind(item)

        nameTextView.text = item.name

        // Clearing the row's click listener after super.onBind means a tap on the row itself does
        // nothing; only the icon calls the listener.
        itemView.setOnClickListener(null)


        if (isEditMode){
            if(item.me){
                deleteImageView.visibility = View.GONE
                // Rows are recycled, so a listener left over from another member is cleared here.
                deleteImageView.setOnClickListener(null)
            }else{
                deleteImageView.visibility = View.VISIBLE
                deleteImageView.setOnClickListener {
                    listener(item)
                }
            }
        }else{
            deleteImageView.visibility = View.GONE
        }
    }

}
