/*
 * Koin module that supplies DefaultSubscriptionViewModel through viewModel, building it from four
 * dependencies resolved by type.
 */
package kz.evtedor.onlook.feature.subscription.s_default

import kz.evtedor.onlook.feature.subscription.s_default.ui.DefaultSubscriptionViewModel
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module

val defaultSubscriptionModule = module {
    viewModel {
        // Each get() is resolved by parameter type, so every type must be declared in a loaded
        // module.
        DefaultSubscriptionViewModel(get(), get(), get(), get())
    }
}
