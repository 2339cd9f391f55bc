/*
 * Registers ColorsViewModel with Koin, which resolves its one constructor argument from the
 * container.
 */
package kz.evtedor.onlook.feature.colors

import kz.evtedor.onlook.feature.colors.ui.ColorsViewModel

import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module

val colorsModule = module {
    viewModel { ColorsViewModel(get()) }
}
