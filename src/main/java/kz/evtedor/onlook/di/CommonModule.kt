/*
 * Declares the app-wide Koin singletons: one Preferences backed by the Android context, shared by
 * the three interactors.
 */
package kz.evtedor.onlook.di

import kz.evtedor.onlook.common.ClientConfigInteractor
import kz.evtedor.onlook.common.CommonInfoInteractor
import kz.evtedor.onlook.common.PermissionsInteractor
import kz.evtedor.onlook.common.preferences.Preferences
import kz.evtedor.onlook.common.preferences.PreferencesImpl

import org.koin.android.ext.koin.androidContext
import org.koin.dsl.module

val commonModule = module {
    // Bound to the Preferences interface, so the get() calls below resolve to this single
    // PreferencesImpl.
    single<Preferences> {
        PreferencesImpl(androidContext())
    }
    single {
        CommonInfoInteractor(
            context = androidContext(),
            preferences = get()
        )
    }
    single { ClientConfigInteractor(get()) }
    single {
        PermissionsInteractor(
            preferences = get()
        )
    }
}
