/*
 * Shows Party rows. Each new PartyViewHolder gets the item and edit callbacks plus selectedId, so
 * every holder shares the same callbacks and the same selected id, fixed when the adapter is
 * built.
 */
package kz.evtedor.onlook.feature.map.adapter

import android.view.ViewGroup
import kz.evtedor.onlook.R
import kz.evtedor.onlook.common.basement.BaseAdapter
import kz.evtedor.onlook.common.basement.BaseViewHolder
import kz.evtedor.onlook.common.models.Party
import kz.evtedor.onlook.feature.map.ui.PartyViewHolder

class PartyAdapter(private val selectedId: String, private val itemListener: (Party) -> Unit, private val editListener: (Party) -> Unit) :
        BaseAdapter<Party>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder<Party> {
        return PartyViewHolder(R.layout.item_party, parent, itemListener, editListener,selectedId)
    }
}
