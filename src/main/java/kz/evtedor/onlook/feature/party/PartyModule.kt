/*
 * Declares three Koin modules, each providing one party-screen view model whose constructor
 * arguments Koin resolves by type.
 */
package kz.evtedor.onlook.feature.party

import kz.evtedor.onlook.feature.party.create_party.CreatePartyViewModel
import kz.evtedor.onlook.feature.party.edit_party.PartyEditViewModel
import kz.evtedor.onlook.feature.party.join_party.JoinPartyViewModel
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module

val partyModule = module {
    viewModel { CreatePartyViewModel(get(), get()) }
}

val joinPartyModule = module {
    viewModel { JoinPartyViewModel(get(), get()) }
}

val editPartyModule = module {
    // Each get() needs a matching loaded definition, or creating this view model throws when
    // requested.
    viewModel { PartyEditViewModel(get(), get(), get()) }
}
