/*
 * Registers a Koin module that builds SettingsProfileViewModel, resolving its three constructor
 * arguments from the container.
 */
package kz.evtedor.onlook.feature.profile_settings

import kz.evtedor.onlook.feature.profile_settings.ui.SettingsProfileViewModel
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module

val settingsProfileModule = module {
    viewModel { SettingsProfileViewModel(get(), get(), get()) }
}
