/*
 * Registers a Koin module whose view-model factory builds OnboardingViewModel, resolving its
 * Preferences argument with get().
 */
package kz.evtedor.onlook.feature.onboarding

import kz.evtedor.onlook.feature.onboarding.ui.OnboardingViewModel
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module

val onboardingModule = module {
    viewModel {
        OnboardingViewModel(get())
    }
}
