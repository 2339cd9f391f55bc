/*
 * The frame animates itself with three animators on scaleX, scaleY and alpha. They are kept in one
 * list, all started by start and all cancelled when the view leaves the window.
 */
package kz.evtedor.onlook.common.ui

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

/**
 * A frame whose content pulses (grows and fades, again and again) once start() is called.
 */
class PulsatorLayout @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = 0
) : FrameLayout(context, attrs, defStyle) {

    private val animators = ArrayList<ObjectAnimator>()

    fun start() {
        // Calling start again while the animators exist does nothing, so the animations never run
        // twice on top of each other.
        if (animators.isNotEmpty()) return
        for (property in arrayOf("scaleX", "scaleY")) {
            animators.add(ObjectAnimator.ofFloat(this, property, 1f, 1.2f))
        }
        animators.add(ObjectAnimator.ofFloat(this, "alpha", 1f, 0.6f))
        animators.forEach {
            // Each run lasts one second and then reverses: scale goes 1 to 1.2 and alpha 1 to 0.6,
            // then both go back, without end.
            it.duration = 1000
            it.repeatCount = ValueAnimator.INFINITE
            it.repeatMode = ValueAnimator.REVERSE
            it.start()
        }
    }

    override fun onDetachedFromWindow() {
        // Infinite animators would keep running after detach, and clearing the list lets a later
        // start build fresh ones.
        animators.forEach { it.cancel() }
        animators.clear()
        super.onDetachedFromWindow()
    }
}
