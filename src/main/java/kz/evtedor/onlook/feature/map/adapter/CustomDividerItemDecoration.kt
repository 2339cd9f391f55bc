/*
 * Adds spaceHeight pixels after every item, the last one included. The space goes to the right
 * when orientation equals HORIZONTAL and below the item for any other value.
 */
package kz.evtedor.onlook.feature.map.adapter

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

class CustomDividerItemDecoration(private var orientation: Int, private var spaceHeight: Int) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        if (orientation == HORIZONTAL) {
            outRect.right = spaceHeight
        } else {
            outRect.bottom = spaceHeight
        }
    }


    companion object {
        var HORIZONTAL = 1
        var VERTICAL = 2
    }
}
