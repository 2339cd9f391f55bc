/*
 * Koin module that builds a new BrowserViewModel when a screen requests one.
 */
package kz.evtedor.onlook.feature.browser

import kz.evtedor.onlook.feature.browser.ui.BrowserViewModel
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module

val browserModule = module {
    viewModel { BrowserViewModel() }
}
