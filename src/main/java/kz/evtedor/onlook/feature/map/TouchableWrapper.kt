/*
 * Wraps child views and tells the hosting activity when a touch is held longer than 100 ms before
 * release, while passing every event on unchanged.
 */
package kz.evtedor.onlook.feature.map

import android.content.Context
import android.os.SystemClock
import android.view.MotionEvent
import android.widget.FrameLayout
import kz.evtedor.onlook.MainActivity

class TouchableWrapper(context: Context) : FrameLayout(context) {
    private var updateMapAfterUserInterection: UpdateMapAfterUserInterection? = null
    private val SCROLL_TIME: Long = 100
    private var lastTouched: Long = 0

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        when (ev.action) {
            MotionEvent.ACTION_DOWN -> lastTouched = SystemClock.uptimeMillis()
            MotionEvent.ACTION_UP -> {
                val now = SystemClock.uptimeMillis()
                // For example, a press at 1000 and a release at 1150 gives 150 > 100 and triggers
                // the update. A release at 1080, or at exactly 1100, does not.
                if (now - lastTouched > SCROLL_TIME) {
                    // Update the map
                    updateMapAfterUserInterection!!.onUpdateMapAfterUserInterection()
                }
            }
        }
        return super.dispatchTouchEvent(ev)
    }

    interface UpdateMapAfterUserInterection {
        fun onUpdateMapAfterUserInterection()
    }

    init {
        try {
            // The context must be MainActivity. Any other context fails construction with a
            // ClassCastException that carries a clearer message.
            updateMapAfterUserInterection = context as MainActivity
        } catch (e: ClassCastException) {
            throw ClassCastException("$context must implement UpdateMapAfterUserInterection")

        }
    }
}
