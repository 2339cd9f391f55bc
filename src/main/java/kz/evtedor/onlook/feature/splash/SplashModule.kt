/*
 * Registers the splash screen's view model with Koin, filling its three constructor arguments from
 * the container.
 */
package kz.evtedor.onlook.feature.splash

import kz.evtedor.onlook.feature.splash.ui.SplashViewModel
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module

val splashModule = module {
    viewModel { SplashViewModel(get(), get(), get()) }
}
