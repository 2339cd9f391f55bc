/*
 * Collects the app's Koin dependency modules into one list: the shared commonModule declared
 * beside it, the network module, and the modules for each feature such as splash, onboarding,
 * party, map, subscriptions, invites, places and SOS. Nothing here defines a binding itself; each
 * entry contributes its own definitions, and the whole list can be handed to Koin in a single
 * call.
 */
package kz.evtedor.onlook.di

import kz.evtedor.onlook.feature.authorization.authModule
import kz.evtedor.onlook.feature.browser.browserModule
import kz.evtedor.onlook.feature.colors.colorsModule
import kz.evtedor.onlook.feature.devices.devicesModule
import kz.evtedor.onlook.feature.invite.inviteByTextModule
import kz.evtedor.onlook.feature.invite.inviteControlModule
import kz.evtedor.onlook.feature.invite.inviteModule
import kz.evtedor.onlook.feature.invite.invitePhotoModule
import kz.evtedor.onlook.feature.join_create.joinCreatePartyModule
import kz.evtedor.onlook.feature.map.mapModule
import kz.evtedor.onlook.feature.members.addMembersModule
import kz.evtedor.onlook.feature.members.membersModule
import kz.evtedor.onlook.feature.my_places.createPlaceModule
import kz.evtedor.onlook.feature.my_places.detailPlaceModule
import kz.evtedor.onlook.feature.my_places.myPlacesMenuModule
import kz.evtedor.onlook.feature.my_places.placeIconChoosing
import kz.evtedor.onlook.feature.my_places.settingPlaceModule
import kz.evtedor.onlook.feature.onboarding.onboardingModule
import kz.evtedor.onlook.feature.party.editPartyModule
import kz.evtedor.onlook.feature.party.joinPartyModule
import kz.evtedor.onlook.feature.party.partyModule
import kz.evtedor.onlook.feature.profile.profile_edit.editProfileModule
import kz.evtedor.onlook.feature.profile_settings.settingsProfileModule
import kz.evtedor.onlook.feature.sos.create.createSosModule
import kz.evtedor.onlook.feature.sos.created.sosCreatedModule
import kz.evtedor.onlook.feature.splash.splashModule
import kz.evtedor.onlook.feature.subscription.s_default.defaultSubscriptionModule
import kz.evtedor.onlook.feature.subscription.s_on_start.onStartSubscriptionModule
import kz.evtedor.onlook.network.networkModule

import org.koin.core.module.Module

/**
 * Typed as List<Module> although built with mutableListOf, so holders of this reference see a
 * read-only view and cannot add modules through it. Koin resolves get() only against definitions
 * from loaded modules, so dropping an entry here, such as networkModule or a feature module, would
 * make any get() for a type declared only there fail when that dependency is resolved.
 */
val moduleList: List<Module> = mutableListOf(
    commonModule,
    networkModule,
    splashModule,
    onboardingModule,
    authModule,
    partyModule,
    joinPartyModule,
    mapModule,
    defaultSubscriptionModule,
    onStartSubscriptionModule,
    settingsProfileModule,
    editProfileModule,
    devicesModule,
    editPartyModule,
    membersModule,
    colorsModule,
    joinCreatePartyModule,
    inviteModule,
    inviteByTextModule,
    inviteControlModule,
    browserModule,
    invitePhotoModule,
    myPlacesMenuModule,
    createPlaceModule,
    detailPlaceModule,
    settingPlaceModule,
    createSosModule,
    sosCreatedModule,
    addMembersModule,
    placeIconChoosing,
)
