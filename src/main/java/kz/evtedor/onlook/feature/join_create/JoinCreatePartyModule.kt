/*
 * Registers a Koin factory that builds JoinCreatePartyViewModel, resolving its single dependency
 * with get().
 */
package kz.evtedor.onlook.feature.join_create

import kz.evtedor.onlook.feature.join_create.ui.JoinCreatePartyViewModel

import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module

val joinCreatePartyModule = module {
    viewModel {
        JoinCreatePartyViewModel(get())
    }
}
