/*
 * Registers the authorization view model with Koin, resolving its three constructor arguments from
 * the graph.
 */
package kz.evtedor.onlook.feature.authorization

import kz.evtedor.onlook.feature.authorization.ui.AuthorizationViewModel
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module

val authModule = module {
    viewModel { AuthorizationViewModel(get(), get(), get()) }
}
