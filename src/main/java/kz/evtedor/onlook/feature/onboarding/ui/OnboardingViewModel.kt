/*
 * Runs onboarding as a step counter. Each doOnboarding call logs an analytics event for the
 * current step, posts the matching animation state to uiState and advances the step. The fourth
 * call marks the first opening in Preferences and replaces the screen through the router, choosing
 * the screen by subscription status. getData separately posts the fixed page contents to data.
 */
package kz.evtedor.onlook.feature.onboarding.ui

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import kz.evtedor.onlook.R
import kz.evtedor.onlook.common.preferences.Preferences
import kz.evtedor.onlook.feature.BaseViewModel
import kz.evtedor.onlook.feature.Screens
import kz.evtedor.onlook.feature.onboarding.model.OnboardingItem
import kz.evtedor.onlook.utils.AnalyticsUtils
import kz.evtedor.onlook.utils.Constants

class OnboardingViewModel(
    private val preferences: Preferences
) : BaseViewModel() {
    /**
     * Starts at 1. Steps 1 to 3 choose an animation and 4 ends onboarding. Later values match no
     * branch but still increment.
     */
    private var step = 1

    private val mutableUiState = MutableLiveData<OnBoardingState>()
    val uiState: LiveData<OnBoardingState> get() = mutableUiState

    private val mutableData = MutableLiveData<List<OnboardingItem>>()
    val data: LiveData<List<OnboardingItem>> get() = mutableData

    fun doOnboarding() {
        when (step) {
            1 -> {
                AnalyticsUtils.sendAmplitudeEvent(Constants.Events.FIRST_INTRO_SCREEN_SHOWN)
                mutableUiState.postValue(OnBoardingState.FirstAnimation)
            }
            2 -> {
                AnalyticsUtils.sendAmplitudeEvent(Constants.Events.SECOND_INTRO_SCREEN_SHOWN)
                mutableUiState.postValue(OnBoardingState.SecondAnimation)

            }
            3 -> {
                AnalyticsUtils.sendAmplitudeEvent(Constants.Events.THIRD_INTRO_SCREEN_SHOWN)
                mutableUiState.postValue(OnBoardingState.ThirdAnimation)
            }
            4 -> {
                AnalyticsUtils.sendAmplitudeEvent(Constants.Events.ONBOARDING_PASSED)
                preferences.setFirstOpening()
                endOfOnBoarding()
            }
        }
        step++
    }

    fun getData() {
        // A fixed two-page list; postValue hands it to observers on the main thread, so this may
        // be called from any thread.
        val data = listOf(
            OnboardingItem(
                R.drawable.ic_img_onboarding1,
                R.string.onboarding_title1,
                R.string.onboarding_body1
            ),
            OnboardingItem(
                R.drawable.ic_img_onboarding2,
                R.string.onboarding_title2,
                R.string.onboarding_body2
            ),
        )
        mutableData.postValue(data)
    }

    fun endOfOnBoarding() {
        // With an active subscription the user goes to Authorization, otherwise to
        // OnStartSubscription; replaceScreen swaps out the current screen.
        if (preferences.isSubscriptionActive()) {
            router.replaceScreen(Screens.Authorization)
        } else {
            router.replaceScreen(Screens.OnStartSubscription)
        }
    }

    sealed class OnBoardingState {
        object FirstAnimation : OnBoardingState()
        object SecondAnimation : OnBoardingState()
        object ThirdAnimation : OnBoardingState()
        class Error(val e: Throwable) : OnBoardingState()
    }
}
