/*
 * Registers the SOS-creation view model with Koin, which fills its four constructor dependencies
 * by type.
 */
package kz.evtedor.onlook.feature.sos.create

import kz.evtedor.onlook.feature.sos.create.ui.CreateSosViewModel
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module

val createSosModule = module {
    viewModel { CreateSosViewModel(get(), get(), get(), get()) }
}
