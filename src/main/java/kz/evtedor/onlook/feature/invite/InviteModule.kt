/*
 * Declares four Koin modules, each registering one invite ViewModel whose constructor dependencies
 * are resolved from the container when that ViewModel is requested.
 */
package kz.evtedor.onlook.feature.invite

import kz.evtedor.onlook.common.CommonInfoInteractor
import kz.evtedor.onlook.common.preferences.Preferences
import kz.evtedor.onlook.network.repository.AuthRepository
import kz.evtedor.onlook.network.repository.PartyRepository
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module

/**
 * Explicit type arguments on get match what inference gives in the other modules; every requested
 * type must be bound in a loaded module, or creation fails.
 */
val inviteModule = module {
    viewModel {
        InviteNameViewModel(
            authRepository = get<AuthRepository>(),
            commonInfoInteractor = get<CommonInfoInteractor>(),
            preferences = get<Preferences>(),
            partyRepository = get<PartyRepository>()
        )
    }
}

val inviteByTextModule = module {
    viewModel {
        InviteByTextViewModel(
            partyRepository = get()
        )
    }
}

val inviteControlModule = module {
    viewModel {
        InviteControlViewModel(
            preferences = get()
        )
    }
}

/**
 * Both get calls infer their type from the constructor parameters.
 */
val invitePhotoModule = module {
    viewModel {
        InvitePhotoViewModel(
            preferences = get(),
            authRepository = get()
        )
    }
}
