/*
 * Koin module that builds DevicesViewModel, resolving its constructor argument with get().
 */
package kz.evtedor.onlook.feature.devices

import kz.evtedor.onlook.feature.devices.ui.DevicesViewModel

import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module

val devicesModule = module {

    viewModel { DevicesViewModel(get()) }
}
