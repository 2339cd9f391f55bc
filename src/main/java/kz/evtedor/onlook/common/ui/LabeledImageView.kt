/*
 * A compound layout that inflates labeled_imageview: an AvatarView and a label row whose second
 * child is a TextView. The image resource, label text and size are set from attributes.
 * animateAppearance fades and bounces the avatar in and, once that starts, makes the view visible
 * and flips the label row in. animateDissapearance fades and shrinks the whole view. Children are
 * found by index, so the layout's child order must match.
 */
package kz.evtedor.onlook.common.ui

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView

import kz.evtedor.onlook.R

class LabeledImageView : LinearLayout {
    companion object {
        /**
         * Animation lengths in milliseconds.
         */
        private const val AVATAR_DURATION: Long = 1000
        private const val LABEL_CONTAINER_DURATION: Long = 800
    }

    /**
     * Kotlin runs the property initializers below before this secondary constructor body, so the
     * values assigned here are not reset.
     */
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.LabeledImageView, 0, 0)
        // The size is in pixels, defaulting to 80.
        imageSrc = typedArray.getResourceId(R.styleable.LabeledImageView_labelImageSrc, imageSrc)
        labelText =
            typedArray.getString(R.styleable.LabeledImageView_labelText) ?: ""
        size = typedArray.getDimension(R.styleable.LabeledImageView_labelImageSize, 80f)
        typedArray.recycle()
        // With attachToRoot set to true, the inflated root becomes this layout's first child,
        // which is why it is read with getChildAt(0).
        val mInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        mInflater.inflate(R.layout.labeled_imageview, this, true)
        mainContainer = getChildAt(0) as LinearLayout
        avatarView = mainContainer.getChildAt(0) as AvatarView
        avatarView.setImage(imageSrc)
        // This needs the layout params created during inflation; both sides get the attribute size
        // in pixels.
        avatarView.layoutParams.height = size.toInt()
        avatarView.layoutParams.width = size.toInt()
        labelContainer = mainContainer.getChildAt(1) as LinearLayout
        labelTextView = labelContainer.getChildAt(1) as TextView
        labelTextView.text = labelText
    }

    private var labelText: String = ""
    private var imageSrc: Int = 0
    private var size: Float = 0f

    private lateinit var mainContainer: LinearLayout
    private lateinit var avatarView: AvatarView
    private lateinit var labelContainer: LinearLayout
    private lateinit var labelTextView: TextView


    fun animateAppearance(startDelay: Long = 100) {
        animateAvatarViewBounceIn(startDelay)
    }

    fun animateDissapearance(startDelay: Long = 100){
        animateLabeledImageViewZoomOut(startDelay)
    }

    private fun animateAvatarViewBounceIn(startDelay: Long) {
        // The keyframes 0, 1, 1, 1 make the avatar fully opaque after the first third of the
        // duration.
        val avatarViewAlphaAnimator = ObjectAnimator.ofFloat(
            avatarView, "alpha", 0f, 1f,
            1f, 1f
        )
        avatarViewAlphaAnimator.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animator: Animator) {
                // Runs once startDelay has passed, so the view can stay hidden until then. The
                // label animation is started at the same moment with its own 300 ms delay.
                visibility = VISIBLE
                animateLabelTextView()
            }

            override fun onAnimationCancel(animator: Animator) {}
            override fun onAnimationEnd(animator: Animator) {}
            override fun onAnimationRepeat(animator: Animator) {}
        })
        val avatarViewAnimatorSet = AnimatorSet()
        // Over 1000 ms the scale overshoots to 1.05, dips to 0.9 and settles at 1.
        avatarViewAnimatorSet.playTogether(
            avatarViewAlphaAnimator,
            ObjectAnimator.ofFloat(avatarView, "scaleX", 0.3f, 1.05f, 0.9f, 1f),
            ObjectAnimator.ofFloat(avatarView, "scaleY", 0.3f, 1.05f, 0.9f, 1f)
        )
        avatarViewAnimatorSet.duration = AVATAR_DURATION
        avatarViewAnimatorSet.startDelay = startDelay
        avatarViewAnimatorSet.start()
    }

    private fun animateLabelTextView(startDelay: Long = 300) {
        // The rotation starts at −90, with the row edge-on and unseen, swings through −15 and 15,
        // and ends flat at 0 over 800 ms.
        val labelTextViewAnimator =
            ObjectAnimator.ofFloat(labelContainer, "rotationX", -90f, -15f, 15f, 0f)
        labelTextViewAnimator.duration = LABEL_CONTAINER_DURATION
        labelTextViewAnimator.startDelay = startDelay
        labelTextViewAnimator.start()
    }

    private fun animateLabeledImageViewZoomOut(startDelay: Long = 100) {
        val avatarViewAnimatorSet = AnimatorSet()
        // This animates the whole view rather than only the avatar. It ends at alpha 0 and scale
        // 0, and visibility is left unchanged.
        avatarViewAnimatorSet.playTogether(
            ObjectAnimator.ofFloat(this, "alpha", 1f, 0f, 0f),
            ObjectAnimator.ofFloat(this, "scaleX", 1f, 0.3f, 0f),
            ObjectAnimator.ofFloat(this, "scaleY", 1f, 0.3f, 0f)
        )
        avatarViewAnimatorSet.duration = LABEL_CONTAINER_DURATION
        avatarViewAnimatorSet.startDelay = startDelay
        avatarViewAnimatorSet.start()
    }
}
