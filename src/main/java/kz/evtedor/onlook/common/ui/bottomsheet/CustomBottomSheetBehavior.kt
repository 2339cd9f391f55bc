package kz.evtedor.onlook.common.ui.bottomsheet

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.google.android.material.bottomsheet.BottomSheetBehavior
import kz.evtedor.onlook.ui.components.bottom_sheet.ICustomBottomSheetBehavior

/**
 * A bottom sheet that scrolls with any of several nested lists, not only the first one it finds:
 * a nested scroll is followed when its target is one of the given views.
 */
class CustomBottomSheetBehavior<V : View>(context: Context, attrs: AttributeSet?) :
    BottomSheetBehavior<V>(context, attrs), ICustomBottomSheetBehavior<V> {

    private var nestedScrollingChildRefList: List<View> = emptyList()

    override fun setNestedScrollingChildRefList(nestedScrollingChildRefList: List<View>) {
        this.nestedScrollingChildRefList = nestedScrollingChildRefList
    }

    override fun onLayoutChild(parent: CoordinatorLayout, child: V, layoutDirection: Int): Boolean =
        super.onLayoutChild(parent, child, layoutDirection)

    override fun onStartNestedScroll(
        coordinatorLayout: CoordinatorLayout, child: V, directTargetChild: View, target: View, axes: Int, type: Int
    ): Boolean = (nestedScrollingChildRefList.isEmpty() || target in nestedScrollingChildRefList) &&
            super.onStartNestedScroll(coordinatorLayout, child, directTargetChild, target, axes, type)

    companion object {
        @Suppress("UNCHECKED_CAST")
        fun <V : View> from(view: V): CustomBottomSheetBehavior<V> =
            (view.layoutParams as CoordinatorLayout.LayoutParams).behavior as CustomBottomSheetBehavior<V>
    }
}
