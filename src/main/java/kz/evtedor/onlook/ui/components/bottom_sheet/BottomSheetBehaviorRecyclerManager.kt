package kz.evtedor.onlook.ui.components.bottom_sheet

import android.annotation.SuppressLint
import android.view.MotionEvent
import android.view.View
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.view.ViewCompat

/**
 * Hands the lists added with addControl to the sheet's behavior, and lays the sheet out again when
 * one of them is touched, so that the sheet scrolls with the list in use.
 */
class BottomSheetBehaviorRecyclerManager(
    private val parent: CoordinatorLayout,
    private val behavior: ICustomBottomSheetBehavior<View>,
    private val sheet: View
) {
    private val controls = ArrayList<View>()

    fun addControl(view: View) {
        controls.add(view)
    }

    @SuppressLint("ClickableViewAccessibility")
    fun create() {
        behavior.setNestedScrollingChildRefList(controls)
        controls.forEach { control ->
            control.setOnTouchListener { _, event ->
                if (event.action == MotionEvent.ACTION_DOWN) {
                    behavior.onLayoutChild(parent, sheet, ViewCompat.getLayoutDirection(sheet))
                }
                false
            }
        }
    }
}
