/*
 * Registers a Koin view-model definition that builds OnStartSubscriptionViewModel, resolving each
 * of its three constructor arguments from the container.
 */
package kz.evtedor.onlook.feature.subscription.s_on_start

import kz.evtedor.onlook.feature.subscription.s_on_start.ui.OnStartSubscriptionViewModel
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module

val onStartSubscriptionModule = module {
    viewModel {
        OnStartSubscriptionViewModel(
            get(),
            get(),
            get()
        )
    }
}
