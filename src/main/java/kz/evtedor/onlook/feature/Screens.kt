/*
 * Navigation destinations for Cicerone, each a SupportAppScreen whose getFragment builds a new
 * fragment every time it is called. Screens that need no input are singleton objects. Screens that
 * need input are classes holding a Bundle, which is set as the new fragment's arguments. Callers
 * hand these screens to a Router, as BaseViewModel does with Map, and the fragment is built when
 * the navigator applies the command. CreatePlace, PlacesMenu and CreateParty take a nullable
 * Bundle and set arguments only when one is given.
 */
package kz.evtedor.onlook.feature

import android.os.Bundle

import androidx.fragment.app.Fragment

import kz.evtedor.onlook.feature.authorization.ui.AuthorizationFragment
import kz.evtedor.onlook.feature.browser.ui.BrowserFragment
import kz.evtedor.onlook.feature.colors.ui.ColorsFragment
import kz.evtedor.onlook.feature.devices.ui.DevicesFragment
import kz.evtedor.onlook.feature.invite.InviteByTextFragment
import kz.evtedor.onlook.feature.invite.InviteNameFragment
import kz.evtedor.onlook.feature.invite.InvitePhotoFragment
import kz.evtedor.onlook.feature.join_create.ui.JoinCreatePartyFragment
import kz.evtedor.onlook.feature.map.ui.MapFragment
import kz.evtedor.onlook.feature.members.add_members.AddMembersFragment
import kz.evtedor.onlook.feature.members.members.MembersFragment
import kz.evtedor.onlook.feature.my_places.create.CreatePlaceFragment
import kz.evtedor.onlook.feature.my_places.detail.DetailPlaceFragment
import kz.evtedor.onlook.feature.my_places.places_menu.PlacesMenuFragment
import kz.evtedor.onlook.feature.my_places.settings.PlaceIconChoosingFragment
import kz.evtedor.onlook.feature.my_places.settings.PlaceSettingsFragment
import kz.evtedor.onlook.feature.onboarding.ui.OnboardingFragment
import kz.evtedor.onlook.feature.party.create_party.CreatePartyFragment
import kz.evtedor.onlook.feature.party.edit_party.PartyEditFragment
import kz.evtedor.onlook.feature.party.join_party.JoinPartyFragment
import kz.evtedor.onlook.feature.profile.PermissionsFragment
import kz.evtedor.onlook.feature.profile.profile_edit.ui.EditProfileFragment
import kz.evtedor.onlook.feature.profile_settings.ui.SettingsProfileFragment
import kz.evtedor.onlook.feature.sos.create.ui.CreateSosFragment
import kz.evtedor.onlook.feature.sos.created.ui.SosCreatedFragment
import kz.evtedor.onlook.feature.splash.ui.SplashFragment
import kz.evtedor.onlook.feature.subscription.s_default.ui.DefaultSubscriptionFragment
import kz.evtedor.onlook.feature.subscription.s_on_start.ui.OnStartSubscriptionFragment

import ru.terrakok.cicerone.android.support.SupportAppScreen

object Screens {
    /**
     * Screens with no input are singleton objects, yet getFragment still returns a new
     * SplashFragment on every call, so no fragment state is shared between navigations.
     */
    object Splash : SupportAppScreen() {
        override fun getFragment(): Fragment = SplashFragment()
    }

    object Authorization : SupportAppScreen() {
        override fun getFragment(): Fragment = AuthorizationFragment()
    }


    /**
     * Screens with input are classes so that each navigation carries its own Bundle, which becomes
     * the new fragment's arguments. The Bundle is non-null here, so a caller must always supply
     * one.
     */
    class Browser(val bundle: Bundle) : SupportAppScreen() {
        override fun getFragment(): Fragment = BrowserFragment().apply {
            arguments = bundle
        }
    }
    class Colors(val bundle: Bundle) : SupportAppScreen() {
        override fun getFragment(): Fragment = ColorsFragment().apply {
            arguments = bundle
        }
    }

    object Devices : SupportAppScreen() {
        override fun getFragment(): Fragment = DevicesFragment()
    }


    class InviteByText(val bundle: Bundle) : SupportAppScreen() {
        override fun getFragment(): Fragment {
            return InviteByTextFragment().apply {
                arguments = bundle
            }
        }
    }

    class InviteName(val bundle: Bundle) : SupportAppScreen() {
        override fun getFragment(): Fragment {
            return InviteNameFragment().apply {
                arguments = bundle
            }
        }
    }

    /**
     * Takes no Bundle, unlike InviteByText and InviteName, so the fragment receives no arguments
     * from navigation.
     */
    object InvitePhoto : SupportAppScreen() {
        override fun getFragment(): Fragment {
            return InvitePhotoFragment()
        }
    }

    object JoinCreate : SupportAppScreen() {
        override fun getFragment(): Fragment = JoinCreatePartyFragment()
    }

    /**
     * Used by BaseViewModel.navigateToMain as the new root of the back stack.
     */
    object Map : SupportAppScreen() {
        override fun getFragment(): Fragment = MapFragment()
    }

    class Members(val bundle: Bundle): SupportAppScreen() {
        override fun getFragment(): Fragment = MembersFragment().apply {
            arguments = bundle
        }
    }

    /**
     * The Bundle is optional here; with null the fragment keeps its default arguments, which for a
     * new Fragment is null.
     */
    class CreatePlace(val bundle: Bundle?) : SupportAppScreen() {
        override fun getFragment(): Fragment {
            return CreatePlaceFragment().apply {
                // For example, CreatePlace(null).getFragment() returns a CreatePlaceFragment whose
                // arguments are null, while CreatePlace(b) sets arguments to b.
                bundle?.let {
                    arguments = it
                }
            }
        }
    }

    class PlaceDetail(val bundle: Bundle): SupportAppScreen() {
        override fun getFragment(): Fragment = DetailPlaceFragment().apply {
            arguments = bundle
        }
    }

    class PlaceSettings(val bundle: Bundle): SupportAppScreen() {
        override fun getFragment(): Fragment = PlaceSettingsFragment().apply {
            arguments = bundle
        }
    }
    /**
     * Same optional-Bundle handling as CreatePlace: arguments are assigned only when a Bundle is
     * passed.
     */
    class PlacesMenu(val bundle: Bundle?): SupportAppScreen() {
        override fun getFragment(): Fragment {
            return PlacesMenuFragment().apply {
                bundle?.let {
                    arguments = it
                }
            }
        }
    }

    class PlaceIconChoosing(val bundle: Bundle) : SupportAppScreen() {
        override fun getFragment(): Fragment {
            return PlaceIconChoosingFragment().apply {
                arguments = bundle
            }
        }
    }

    object OnBoarding : SupportAppScreen() {
        override fun getFragment(): Fragment = OnboardingFragment()
    }
    /**
     * Optional Bundle as well; CreateParty(null) gives a CreatePartyFragment without arguments.
     */
    class CreateParty(val bundle: Bundle?) : SupportAppScreen() {
        override fun getFragment(): Fragment {
            return CreatePartyFragment().apply {
                bundle?.let { arguments = it }
            }
        }

    }
    /**
     * Unlike CreateParty, editing requires a Bundle.
     */
    class EditParty(val bundle: Bundle) : SupportAppScreen() {
        override fun getFragment(): Fragment = PartyEditFragment().apply {
            arguments = bundle
        }
    }
    object JoinParty : SupportAppScreen() {
        override fun getFragment(): Fragment = JoinPartyFragment()
    }
    object EditProfile : SupportAppScreen() {
        override fun getFragment(): Fragment = EditProfileFragment()
    }
    object Permissions : SupportAppScreen() {
        override fun getFragment(): Fragment = PermissionsFragment()
    }
    object SettingsProfile : SupportAppScreen() {
        override fun getFragment(): Fragment = SettingsProfileFragment()
    }
    object OnStartSubscription : SupportAppScreen() {
        override fun getFragment(): Fragment = OnStartSubscriptionFragment()
    }
    object DefaultSubscription : SupportAppScreen() {
        override fun getFragment(): Fragment = DefaultSubscriptionFragment()
    }
    class AddMembers(val bundle: Bundle) : SupportAppScreen() {
        override fun getFragment(): Fragment = AddMembersFragment().apply {
            arguments = bundle
        }
    }
    /**
     * Permissions and InvitePermission both build a PermissionsFragment with no arguments, so the
     * fragment cannot tell from its arguments which of the two entries opened it.
     */
    object InvitePermission : SupportAppScreen() {
        override fun getFragment(): Fragment = PermissionsFragment()
    }

    /**
     * Requires a Bundle, which becomes the arguments of the new CreateSosFragment.
     */
    class CreateAlert(val bundle: Bundle) : SupportAppScreen() {
        override fun getFragment(): Fragment {
            return CreateSosFragment().apply {
                arguments = bundle
            }
        }
    }

    /**
     * Requires a Bundle as well; it is set as the arguments of each SosCreatedFragment built.
     */
    class SosCreated(val bundle: Bundle) : SupportAppScreen() {
        override fun getFragment(): Fragment = SosCreatedFragment().apply {
            arguments = bundle
        }
    }

}
