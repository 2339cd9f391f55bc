/*
 * Declares a bottom sheet behavior that is given the views to treat as nested scrolling children
 * and that lays out its child within a CoordinatorLayout.
 */
package kz.evtedor.onlook.ui.components.bottom_sheet

import android.view.View
import androidx.coordinatorlayout.widget.CoordinatorLayout

interface ICustomBottomSheetBehavior<V : View> {
    fun setNestedScrollingChildRefList(nestedScrollingChildRefList: List<View>)

    fun onLayoutChild(parent: CoordinatorLayout, child: V, layoutDirection: Int): Boolean
}
