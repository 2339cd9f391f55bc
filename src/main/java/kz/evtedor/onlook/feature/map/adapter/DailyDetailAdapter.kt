/*
 * Binds BasePointItem rows, creating a DailyTrailsViewHolder from item_daily for every view type.
 */
package kz.evtedor.onlook.feature.map.adapter

import android.view.ViewGroup
import kz.evtedor.onlook.R
import kz.evtedor.onlook.common.basement.BaseAdapter
import kz.evtedor.onlook.common.basement.BaseViewHolder
import kz.evtedor.onlook.common.models.BasePointItem
import kz.evtedor.onlook.feature.map.ui.DailyTrailsViewHolder

class DailyDetailAdapter : BaseAdapter<BasePointItem>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder<BasePointItem> {
        return DailyTrailsViewHolder(R.layout.item_daily, parent)
    }
}
