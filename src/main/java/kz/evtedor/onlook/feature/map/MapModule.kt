/*
 * Registers MapViewModel with Koin, which resolves its five constructor arguments by type from the
 * graph.
 */
package kz.evtedor.onlook.feature.map

import kz.evtedor.onlook.feature.map.ui.MapViewModel
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module

val mapModule = module {
    viewModel {
        MapViewModel(
            get(),
            get(),
            get(),
            get(),
            get()
        )
    }
}
