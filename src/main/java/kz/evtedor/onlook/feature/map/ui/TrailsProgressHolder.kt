/*
 * Holds a trail-list row that shows only its layout and no item data; binding does nothing beyond
 * the base class.
 */
package kz.evtedor.onlook.feature.map.ui

import android.view.ViewGroup

import androidx.annotation.LayoutRes

import kz.evtedor.onlook.common.basement.BaseViewHolder
import kz.evtedor.onlook.common.models.BaseTrailItem

class TrailsProgressHolder(
  @LayoutRes layoutId: Int,
  val parent: ViewGroup
) : BaseViewHolder<BaseTrailItem>(layoutId, parent, {}) {

  // Only delegates to the base class.
  override fun onBind(item: BaseTrailItem) {
    super.onBind(item)
  }
}
