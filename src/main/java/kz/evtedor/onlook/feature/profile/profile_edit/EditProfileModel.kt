/*
 * Koin module that builds EditProfileViewModel for viewModel injection, resolving each of its five
 * constructor arguments by type with get().
 */
package kz.evtedor.onlook.feature.profile.profile_edit

import kz.evtedor.onlook.feature.profile.profile_edit.ui.EditProfileViewModel

import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module

val editProfileModule = module {
    viewModel {
        EditProfileViewModel(
            context = get(),
            preferences = get(),
            repository = get(),
            deviceRepository = get(),
            accountRepository = get()
        )
    }
}
