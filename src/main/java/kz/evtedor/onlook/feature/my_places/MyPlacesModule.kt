/*
 * Registers each view model of this feature as its own Koin module holding one viewModel
 * definition, whose constructor arguments get() resolves from other definitions by type when the
 * view model is requested. Those definitions must be loaded alongside these modules, or resolution
 * fails at that point.
 */
package kz.evtedor.onlook.feature.my_places

import kz.evtedor.onlook.feature.my_places.create.CreatePlaceViewModel
import kz.evtedor.onlook.feature.my_places.detail.DetailPlaceViewModel
import kz.evtedor.onlook.feature.my_places.places_menu.PlaceMenuViewModel
import kz.evtedor.onlook.feature.my_places.settings.PlaceIconChoosingViewModel
import kz.evtedor.onlook.feature.my_places.settings.PlaceSettingsViewModel
import org.koin.android.ext.koin.androidContext
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module

val myPlacesMenuModule = module {

    viewModel { PlaceMenuViewModel(get(), get()) }
}

val placeIconChoosing = module {

    viewModel { PlaceIconChoosingViewModel() }
}

val createPlaceModule = module {

    // androidContext() works only if Koin was started with an Android context.
    viewModel { CreatePlaceViewModel(androidContext(), get(), get(), get(), get()) }
}

val detailPlaceModule = module {

    viewModel { DetailPlaceViewModel(get(), get(), get(), get()) }
}

val settingPlaceModule = module {

    viewModel { PlaceSettingsViewModel(get(), get(), get(), get()) }
}
