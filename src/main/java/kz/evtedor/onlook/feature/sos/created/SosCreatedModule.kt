/*
 * Registers a Koin module that builds a SosCreatedViewModel, which takes no dependencies.
 */
package kz.evtedor.onlook.feature.sos.created

import kz.evtedor.onlook.feature.sos.created.ui.SosCreatedViewModel
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module

val sosCreatedModule = module {
    viewModel { SosCreatedViewModel() }
}
