/*
 * Plays a three-scene onboarding animation whose scenes are picked by states from
 * OnboardingViewModel. onViewCreated observes uiState, then calls doOnboarding once at once and
 * again on each tap of the continue text, and each known state starts one scene method. Scenes two
 * and three are chains: every ObjectAnimator or AnimatorSet starts the next step from its
 * onAnimationEnd, so step order comes from the listeners, not from delays. Views are looked up
 * again with findViewById on each use. Steps reached from listeners first check `view` and return
 * when it is null, so a chain stops once the fragment's view is gone.
 */
package kz.evtedor.onlook.feature.onboarding.ui

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import kz.evtedor.onlook.R
import kz.evtedor.onlook.common.basement.BaseFragment
import kz.evtedor.onlook.common.ui.AvatarView
import kz.evtedor.onlook.common.ui.LabeledImageView

import org.koin.androidx.viewmodel.ext.android.getViewModel

class OnboardingFragment : BaseFragment() {

    /**
     * Resolved through Koin's getViewModel on first access, which happens in onViewCreated.
     */
    private val viewModel by lazy { getViewModel<OnboardingViewModel>() }
    override var layout: Int = R.layout.fragment_new_onboarding

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Bound to viewLifecycleOwner, so updates stop with the view's lifecycle; any state other
        // than the three animation states does nothing.
        viewModel.uiState.observe(
            this.viewLifecycleOwner,
            { uiState ->
                when (uiState) {
                    is OnboardingViewModel.OnBoardingState.FirstAnimation -> startFirstAnimationScene()
                    is OnboardingViewModel.OnBoardingState.SecondAnimation -> startSecondAnimationScene()
                    is OnboardingViewModel.OnBoardingState.ThirdAnimation -> startThirdAnimationScene()
                    else -> {}
                }
            }
        )

        view.findViewById<TextView>(R.id.continueTextView)
            .setOnClickListener {
                // Each tap only asks the view model to advance; which scene plays next is decided
                // there.
                this.viewModel.doOnboarding()
            }
        // Runs after the observer is registered, so the state this call produces reaches the when
        // block above.
        this.viewModel.doOnboarding()
    }

    /**
     * Scene one: the bubble and continue text bounce into place, the bubble container lifts, and
     * the three labeled images get animateAppearance with 500, 900 and 1300 in that order.
     */
    private fun startFirstAnimationScene() {
        animateBubbleTextView()
        animateContinueTextView()
        bubbleContainerAnimate()
        requireView().findViewById<LabeledImageView>(R.id.girlLabeledImageView).animateAppearance(500)
        requireView().findViewById<LabeledImageView>(R.id.womanLabeledImageView).animateAppearance(900)
        requireView().findViewById<LabeledImageView>(R.id.manLabeledImageView).animateAppearance(1300)
    }

    /**
     * Scene two: the three images get animateDissapearance(100), then the bubble text drops, swaps
     * text and background, drops back in, and the phone and two notification images pop in, each
     * step waiting for the one before it.
     */
    private fun startSecondAnimationScene() {
        requireView().findViewById<LabeledImageView>(R.id.girlLabeledImageView).animateDissapearance(100)
        requireView().findViewById<LabeledImageView>(R.id.womanLabeledImageView).animateDissapearance(100)
        requireView().findViewById<LabeledImageView>(R.id.manLabeledImageView).animateDissapearance(100)
        animateToDownBubbleTextView()
    }

    /**
     * Scene three: the bubble text drops, takes the third string and returns, then
     * scene3Container, the avatar and the time bar appear one after another.
     */
    private fun startThirdAnimationScene() {
        this.animateBubbleTextViewDown()
    }

    /**
     * Keyframes are spread evenly over DURATION: with measuredHeight 120 the values go 120 → -30 →
     * 10 → 0, about 267 ms per segment, so the container rises from below, overshoots upward and
     * settles.
     */
    private fun animateBubbleTextView() {
        ObjectAnimator.ofFloat(
            requireView().findViewById<LinearLayout>(R.id.bubbleInnerContainer),
            "translationY",
            requireView().findViewById<LinearLayout>(R.id.bubbleInnerContainer).measuredHeight.toFloat(),
            -30f, 10f, 0f
        ).apply {
            duration = DURATION
            start()
        }
    }

    /**
     * Mirror of animateBubbleTextView: starts one own height above, overshoots 30 px down, then
     * -10, then rests at 0.
     */
    private fun animateContinueTextView() {
        ObjectAnimator.ofFloat(
            requireView().findViewById<TextView>(R.id.continueTextView),
            "translationY",
            -requireView().findViewById<TextView>(R.id.continueTextView).measuredHeight.toFloat(),
            30f,
            -10f,
            0f
        ).apply {
            duration = DURATION
            start()
        }
    }

    /**
     * Lifts the container 20 px over 700 ms and leaves it there; nothing in this class moves it
     * back.
     */
    private fun bubbleContainerAnimate() {
        requireView().findViewById<LinearLayout>(R.id.bubbleContainer).animate()
            .setDuration(700)
            .translationY(-20f)
            .start()
    }

    /**
     * This returns only when the layout lacks the id; if the fragment has no view, requireView
     * throws instead.
     */
    private fun animateToDownBubbleTextView() {
        requireView().findViewById<TextView>(R.id.bubbleTextView) ?: return

        // The end value moves the text to the container's bottom edge: with container height 200
        // and text top 40 it slides 160 px down.
        ObjectAnimator.ofFloat(
            requireView().findViewById<TextView>(R.id.bubbleTextView),
            "translationY",
            0f,
            requireView().findViewById<LinearLayout>(R.id.bubbleInnerContainer).height -
                requireView().findViewById<TextView>(R.id.bubbleTextView).top.toFloat()
        ).apply {
            duration = 300
            // The drop starts 300 ms after start() and ends at 600 ms.
            startDelay = 300
            addListener(object : Animator.AnimatorListener {
                override fun onAnimationRepeat(animation: Animator?) {
                }

                // The listener can run after the view is destroyed, so it checks the nullable
                // `view` rather than calling requireView.
                override fun onAnimationEnd(animation: Animator?) {
                    view?.findViewById<TextView>(R.id.bubbleTextView) ?: return

                    // Background and text are swapped while the text sits below the container,
                    // before animateFromUpBubbleTextView brings it back.
                    requireView().findViewById<ConstraintLayout>(R.id.mainContainer)
                        .setBackgroundResource(R.drawable.bg_onboarding_scene2)
                    requireView().findViewById<TextView>(R.id.bubbleTextView)
                        .text = getString(R.string.new_onboarding_text2)
                    animateFromUpBubbleTextView()
                }

                override fun onAnimationCancel(animation: Animator?) {
                }

                override fun onAnimationStart(animation: Animator?) {
                }
            })
            start()
        }
    }

    /**
     * Drops the text in from one own height above (-h → 30 → -10 → 0) in 300 ms, then starts the
     * phone step.
     */
    private fun animateFromUpBubbleTextView() {
        view?.findViewById<TextView>(R.id.bubbleTextView) ?: return

        ObjectAnimator.ofFloat(
            requireView().findViewById<TextView>(R.id.bubbleTextView),
            "translationY",
            -requireView().findViewById<TextView>(R.id.bubbleTextView).height.toFloat(),
            30f,
            -10f,
            0f
        ).apply {
            duration = 300
            addListener(object : Animator.AnimatorListener {
                override fun onAnimationRepeat(animation: Animator?) {
                }

                override fun onAnimationEnd(animation: Animator?) {
                    animatePhoneImageView()
                }

                override fun onAnimationCancel(animation: Animator?) {
                }

                override fun onAnimationStart(animation: Animator?) {
                }
            })
            start()
        }
    }

    /**
     * Made visible before scaling so the pop-in shows from its first frame.
     */
    private fun animatePhoneImageView() {
        view?.findViewById<ImageView>(R.id.phoneImageView) ?: return
        requireView().findViewById<ImageView>(R.id.phoneImageView).visibility = View.VISIBLE

        AnimatorSet().apply {
            // All three animators share the set's 1000 ms: scale goes 0.3 → 1.05 → 0.9 → 1 while
            // rotation unwinds from -120° to 0°.
            playTogether(
                ObjectAnimator.ofFloat(requireView().findViewById<ImageView>(R.id.phoneImageView), "scaleX", 0.3f, 1.05f, 0.9f, 1f),
                ObjectAnimator.ofFloat(requireView().findViewById<ImageView>(R.id.phoneImageView), "scaleY", 0.3f, 1.05f, 0.9f, 1f),
                ObjectAnimator.ofFloat(requireView().findViewById<ImageView>(R.id.phoneImageView), "rotation", -120f, 0f)
            )
            duration = 1000
            addListener(object : Animator.AnimatorListener {
                override fun onAnimationRepeat(animation: Animator?) {
                }

                override fun onAnimationEnd(animation: Animator?) {
                    // Both images start together once the phone has settled; neither waits for the
                    // other.
                    animateNotificationImageView()
                    animateInfoImageView()
                }

                override fun onAnimationCancel(animation: Animator?) {
                }

                override fun onAnimationStart(animation: Animator?) {
                }
            })
            start()
        }
    }

    private fun animateNotificationImageView() {
        view?.findViewById<ImageView>(R.id.notificationImageView) ?: return
        requireView().findViewById<ImageView>(R.id.notificationImageView).visibility = View.VISIBLE
        // The pivot lies outside the view, left by paddingLeft and two heights below the top: with
        // padding 16 and height 50 it is (-16, 100), so the image swings in around a point below
        // and to its left.
        val pivotX = -requireView().findViewById<ImageView>(R.id.notificationImageView).paddingLeft.toFloat()
        val pivotY = (requireView().findViewById<ImageView>(R.id.notificationImageView).height * 2).toFloat()

        AnimatorSet().apply {
            playTogether(
                ObjectAnimator.ofFloat(requireView().findViewById<ImageView>(R.id.notificationImageView), "rotation", 90f, 0f),
                ObjectAnimator.ofFloat(requireView().findViewById<ImageView>(R.id.notificationImageView), "scaleX", 0.3f, 1.05f, 0.9f, 1f),
                ObjectAnimator.ofFloat(requireView().findViewById<ImageView>(R.id.notificationImageView), "scaleY", 0.3f, 1.05f, 0.9f, 1f),
                ObjectAnimator.ofFloat(requireView().findViewById<ImageView>(R.id.notificationImageView), "pivotX", pivotX, pivotX),
                ObjectAnimator.ofFloat(requireView().findViewById<ImageView>(R.id.notificationImageView), "pivotY", pivotY, pivotY)
            )
            duration = 500
            start()
        }
    }

    private fun animateInfoImageView() {
        view?.findViewById<ImageView>(R.id.bottomNotificationImageView) ?: return
        requireView().findViewById<ImageView>(R.id.bottomNotificationImageView).visibility = View.VISIBLE
        // The pivot is the bottom-right corner inside the padding: width 300 with paddingRight 20
        // gives x 280, so this image rotates in around that corner.
        val pivotX = (requireView().findViewById<ImageView>(R.id.bottomNotificationImageView).width -
            requireView().findViewById<ImageView>(R.id.bottomNotificationImageView).paddingRight).toFloat()
        val pivotY = (requireView().findViewById<ImageView>(R.id.bottomNotificationImageView).height -
            requireView().findViewById<ImageView>(R.id.bottomNotificationImageView).paddingBottom).toFloat()

        AnimatorSet().apply {
            playTogether(
                ObjectAnimator.ofFloat(requireView().findViewById<ImageView>(R.id.bottomNotificationImageView), "rotation", 90f, 0f),
                ObjectAnimator.ofFloat(requireView().findViewById<ImageView>(R.id.bottomNotificationImageView), "scaleX", 0.3f, 1.05f, 0.9f, 1f),
                ObjectAnimator.ofFloat(requireView().findViewById<ImageView>(R.id.bottomNotificationImageView), "scaleY", 0.3f, 1.05f, 0.9f, 1f),
                ObjectAnimator.ofFloat(requireView().findViewById<ImageView>(R.id.bottomNotificationImageView), "pivotX", pivotX, pivotX),
                ObjectAnimator.ofFloat(requireView().findViewById<ImageView>(R.id.bottomNotificationImageView), "pivotY", pivotY, pivotY)
            )
            duration = 500
            start()
        }
    }

    /**
     * Grows scene3Container from 45 % scale and fades it from 0 to 1 alpha over 500 ms, then
     * starts the avatar.
     */
    private fun animateSceneAppearance() {
        view?.findViewById<ConstraintLayout>(R.id.scene3Container) ?: return
        requireView().findViewById<ConstraintLayout>(R.id.scene3Container).visibility = View.VISIBLE

        AnimatorSet().apply {
            playTogether(
                ObjectAnimator.ofFloat(requireView().findViewById<ConstraintLayout>(R.id.scene3Container), "scaleX", 0.45f, 1f),
                ObjectAnimator.ofFloat(requireView().findViewById<ConstraintLayout>(R.id.scene3Container), "scaleY", 0.45f, 1f),
                ObjectAnimator.ofFloat(requireView().findViewById<ConstraintLayout>(R.id.scene3Container), "alpha", 0.0f, 1f)
            )
            duration = 500
            addListener(object : Animator.AnimatorListener {
                override fun onAnimationRepeat(animation: Animator?) {
                }

                override fun onAnimationEnd(animation: Animator?) {
                    animateAvatarView()
                }

                override fun onAnimationCancel(animation: Animator?) {
                }

                override fun onAnimationStart(animation: Animator?) {
                }
            })
            start()
        }
    }

    /**
     * Same drop as animateToDownBubbleTextView, but with no start delay and no background change.
     */
    private fun animateBubbleTextViewDown() {
        requireView().findViewById<TextView>(R.id.bubbleTextView) ?: return

        ObjectAnimator.ofFloat(
            requireView().findViewById<TextView>(R.id.bubbleTextView),
            "translationY",
            0f,
            requireView().findViewById<LinearLayout>(R.id.bubbleInnerContainer).height -
                requireView().findViewById<TextView>(R.id.bubbleTextView).top.toFloat()
        ).apply {
            duration = 300
            addListener(object : Animator.AnimatorListener {
                override fun onAnimationRepeat(animation: Animator?) {
                }

                override fun onAnimationEnd(animation: Animator?) {
                    // The view may be gone when this fires, hence the nullable check before
                    // changing the text.
                    view?.findViewById<TextView>(R.id.bubbleTextView) ?: return

                    requireView().findViewById<TextView>(R.id.bubbleTextView)
                        .text = getString(R.string.new_onboarding_text3)
                    // The text is swapped while it is hidden below, then dropped back in from
                    // above.
                    animateBubbleTextViewFromUp()
                }

                override fun onAnimationCancel(animation: Animator?) {
                }

                override fun onAnimationStart(animation: Animator?) {
                }
            })
            start()
        }
    }

    /**
     * Same keyframes as animateFromUpBubbleTextView; its end starts the scene-three container
     * instead of the phone.
     */
    private fun animateBubbleTextViewFromUp() {
        view?.findViewById<TextView>(R.id.bubbleTextView) ?: return

        ObjectAnimator.ofFloat(
            requireView().findViewById<TextView>(R.id.bubbleTextView),
            "translationY",
            -requireView().findViewById<TextView>(R.id.bubbleTextView).height.toFloat(),
            30f,
            -10f,
            0f
        ).apply {
            duration = 300
            addListener(object : Animator.AnimatorListener {
                override fun onAnimationRepeat(animation: Animator?) {
                }

                override fun onAnimationEnd(animation: Animator?) {
                    animateSceneAppearance()
                }

                override fun onAnimationCancel(animation: Animator?) {
                }

                override fun onAnimationStart(animation: Animator?) {
                }
            })
            start()
        }
    }

    /**
     * Start offset is -(mainContainer width - own left): with width 1080 and left 200 the avatar
     * starts 880 px to the left and slides to its layout position.
     */
    private fun animateAvatarView() {
        view?.findViewById<AvatarView>(R.id.womanAvatarView) ?: return
        requireView().findViewById<AvatarView>(R.id.womanAvatarView).visibility = View.VISIBLE

        AnimatorSet().apply {
            playTogether(
                ObjectAnimator.ofFloat(
                    requireView().findViewById<AvatarView>(R.id.womanAvatarView),
                    "translationX",
                    -(
                        requireView().findViewById<ConstraintLayout>(R.id.mainContainer).width -
                            requireView().findViewById<AvatarView>(R.id.womanAvatarView).left
                        ).toFloat(),
                    0f
                )
            )
            duration = 500
            addListener(object : Animator.AnimatorListener {
                override fun onAnimationRepeat(animation: Animator?) {
                }

                override fun onAnimationEnd(animation: Animator?) {
                    // The time bar waits until the avatar has arrived.
                    animateDatetimeBar()
                }

                override fun onAnimationCancel(animation: Animator?) {
                }

                override fun onAnimationStart(animation: Animator?) {
                }
            })
            start()
        }
    }

    /**
     * Last step of scene three: it uses the same offset formula as the avatar and has no listener,
     * so the chain ends here.
     */
    private fun animateDatetimeBar() {
        view?.findViewById<ConstraintLayout>(R.id.timeContainer) ?: return
        requireView().findViewById<ConstraintLayout>(R.id.timeContainer).visibility = View.VISIBLE

        AnimatorSet().apply {
            playTogether(
                ObjectAnimator.ofFloat(
                    requireView().findViewById<ConstraintLayout>(R.id.timeContainer),
                    "translationX",
                    -(
                        requireView().findViewById<ConstraintLayout>(R.id.mainContainer).width -
                            requireView().findViewById<ConstraintLayout>(R.id.timeContainer).left
                        ).toFloat(),
                    0f
                )
            )
            duration = 500
            start()
        }
    }

    companion object {
        /**
         * Used only by the two scene-one bounce animations; the other steps set their own
         * durations.
         */
        private const val DURATION = 800L
    }
}
