/*
 * Animates a collapsible list panel open and closed by changing its layout height on each frame,
 * and turns an arrow icon with it. toggleTopSheet picks expand or collapse from
 * isTopSheetExpanded, and each path flips that flag just after starting its animation. The class
 * listens to both height animations: at the start of an opening it shows the overlay and swaps the
 * container background, and at the end of a closing it hides the overlay and restores the
 * background.
 */
package kz.evtedor.onlook.feature.map

import android.animation.ObjectAnimator
import android.content.res.Resources
import android.view.View
import android.view.animation.Animation
import android.view.animation.Transformation
import android.widget.ImageView
import android.widget.LinearLayout
import kz.evtedor.onlook.R

class TopSheetAnimator(mainView: View) : Animation.AnimationListener {
    private val resources: Resources = mainView.context.resources
    private val overlayView: View = mainView.findViewById(R.id.overlayView)
    private val myPartyContainer: LinearLayout = mainView.findViewById(R.id.myPartyContainer)
    private val partyListView: View = mainView.findViewById(R.id.partyListView)
    private val partyArrowImageView: ImageView = mainView.findViewById(R.id.partyArrowImageView)
    /**
     * Flipped just after each animation is started. The listener callbacks fire on later frames,
     * so they see the new value.
     */
    var isTopSheetExpanded = false

    override fun onAnimationStart(animation: Animation) {
        if (isTopSheetExpanded) {
            overlayView.visibility = View.VISIBLE
            myPartyContainer.background = resources.getDrawable(R.drawable.bg_circle_button_rounded_without_stroke)
        }
    }

    override fun onAnimationEnd(animation: Animation) {
        if (!isTopSheetExpanded) {
            overlayView.visibility = View.GONE
            myPartyContainer.background = resources.getDrawable(R.drawable.bg_circle_button_rounded)
        }

    }

    override fun onAnimationRepeat(animation: Animation) {

    }

    fun collapseTopSheet() {
        // The height is taken once, so each frame shrinks it in a straight line. With 400 px,
        // interpolatedTime 0.25 gives 400 - 100 = 300.
        val initialHeight = partyListView.measuredHeight
        val slide: Animation = object : Animation() {
            override fun applyTransformation(interpolatedTime: Float, t: Transformation) {
                // On the last frame the view is hidden rather than set to zero, so its params keep
                // the last height computed.
                if (interpolatedTime == 1f) {
                    partyListView.visibility = View.GONE
                } else {
                    partyListView.layoutParams.height =
                            initialHeight - (initialHeight * interpolatedTime).toInt()
                    partyListView.requestLayout()
                }
            }

            override fun willChangeBounds(): Boolean {
                return true
            }
        }

        slide.setAnimationListener(this)
        slide.duration = 300
        partyListView.startAnimation(slide)
        expandCollapseArrow(true)
        isTopSheetExpanded = false
    }

    private fun expandTopSheet() {
        // Measuring first gives the content height that the slide grows toward.
        partyListView.measure(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        // For example, a measured 500 px gives a target of 400, so halfway through the height is
        // 200.
        val targtetHeight = partyListView.measuredHeight - 100
        // Starting at one pixel stops the view from appearing at full size when it becomes
        // visible.
        partyListView.layoutParams.height = 1
        partyListView.visibility = View.VISIBLE
        val slide: Animation = object : Animation() {
            override fun applyTransformation(interpolatedTime: Float, t: Transformation) {
                val params = partyListView.layoutParams
                // The last frame switches to WRAP_CONTENT, so the panel settles at its natural
                // height and not at the reduced target.
                params.height = if (interpolatedTime == 1f) {
                    LinearLayout.LayoutParams.WRAP_CONTENT
                } else {
                    (targtetHeight * interpolatedTime).toInt()
                }
                partyListView.requestLayout()
            }

            override fun willChangeBounds(): Boolean {
                return true
            }
        }
        slide.duration = 200
        slide.setAnimationListener(this)

        partyListView.startAnimation(slide)
        expandCollapseArrow(false)
        isTopSheetExpanded = true
    }

    private fun expandCollapseArrow(toDownPosition: Boolean) {
        // Collapsing turns the arrow from 180 to 360 degrees and expanding turns it from 0 to 180,
        // so each call adds a half turn over 300 ms.
        val starter = if (toDownPosition) 180 else 0
        val animator = ObjectAnimator.ofFloat(partyArrowImageView, "rotation", starter.toFloat(), (starter + 180).toFloat())
        animator.run {
            duration = 300
            start()
        }
    }

    fun toggleTopSheet() {
        if (isTopSheetExpanded) {
            collapseTopSheet()
        } else {
            expandTopSheet()
        }
    }
}
