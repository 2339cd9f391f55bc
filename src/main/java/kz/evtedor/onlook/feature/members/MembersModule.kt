/*
 * Two Koin modules register the members and add-members view models, each built with one
 * dependency that Koin resolves through get().
 */
package kz.evtedor.onlook.feature.members

import kz.evtedor.onlook.feature.members.add_members.AddMembersViewModel
import kz.evtedor.onlook.feature.members.members.MembersViewModel
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module

val membersModule = module {
    viewModel { MembersViewModel(get()) }
}

val addMembersModule = module {
    viewModel { AddMembersViewModel(get()) }
}
