/*
 * Shows the user's personal settings and sends each row tap either to the view model or to a
 * system intent. onViewCreated registers the state observer and all click listeners first, then
 * asks the view model to load the account, so the Loading state and the result both reach a live
 * observer. Loading opens the progress dialog, and HideLoading, Toast or Account close it. Once
 * the account has been shown, the two switches write every change straight back through the view
 * model.
 */
package kz.evtedor.onlook.feature.profile_settings.ui

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.SwitchCompat
import androidx.lifecycle.Observer

import org.koin.androidx.viewmodel.ext.android.viewModel

import kz.evtedor.onlook.R
import kz.evtedor.onlook.common.basement.BaseFragment
import kz.evtedor.onlook.common.models.Profile
import kz.evtedor.onlook.common.ui.AvatarView
import kz.evtedor.onlook.utils.AnalyticsUtils
import kz.evtedor.onlook.utils.Constants

// Экран персональных настроек
class SettingsProfileFragment : BaseFragment() {
    /**
     * Provided by Koin and kept across view recreation, so uiState replays its last value to each
     * new view that observes it.
     */
    private val viewModel: SettingsProfileViewModel by viewModel()

    override var layout: Int = R.layout.fragment_profile_settings

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Observed with viewLifecycleOwner, so callbacks stop when the view is destroyed and
        // requireView inside them still has a view to return.
        viewModel.uiState.observe(
            viewLifecycleOwner,
            Observer { state ->
                when (state) {
                    is SettingsProfileViewModel.SettingsProfileState.Loading -> showProgressDialog()
                    is SettingsProfileViewModel.SettingsProfileState.Account -> setUserInformation(
                        state.account,
                        state.isSubscriptionActive
                    )
                    is SettingsProfileViewModel.SettingsProfileState.HideLoading -> dismissProgressDialog()
                    is SettingsProfileViewModel.SettingsProfileState.Toast -> {
                        // A Toast can arrive while the Loading dialog is still open, so the dialog
                        // is closed before the message is shown.
                        dismissProgressDialog()
                        showToast(state.message)
                    }
                    else -> {}
                }
            }
        )

        // Опция рейтинга в плеймаркете
        requireView().findViewById<RelativeLayout>(R.id.rateAppLayoutView).setOnClickListener {
            rateApp()
        }

        // Пользовательское соглашение
        requireView().findViewById<RelativeLayout>(R.id.termsConditionLayoutView)
            .setOnClickListener {
                // The analytics event is tagged with "settings" as its source and is sent before
                // navigation.
                AnalyticsUtils.sendAmplitudeEventByObject(
                    Constants.Events.EVENT_FROM,
                    "settings",
                    Constants.Events.TERMS_PRESSED
                )
                // The page opens through the view model's Browser screen, not in an external app.
                viewModel.navigateToBrowser("https://termsfeed.com/terms-conditions/6cb991dc6caefa85dc2e588128b93d80")
            }

        // Опция поделиться приложением
        requireView().findViewById<RelativeLayout>(R.id.shareAppLayoutView).setOnClickListener {
            shareApp()
        }

        // Политика приватности
        requireView().findViewById<RelativeLayout>(R.id.privacyPolicyLayoutView)
            .setOnClickListener {
                AnalyticsUtils.sendAmplitudeEventByObject(
                    Constants.Events.EVENT_FROM,
                    "settings",
                    Constants.Events.PRIVACY_PRESSED
                )
                viewModel.navigateToBrowser("https://termsfeed.com/privacy-policy/93216936773592deffdb4fef34170206")
            }

        // Кнопка для закрытия экрана
        requireView().findViewById<TextView>(R.id.closeTextView).setOnClickListener {
            viewModel.navigateToBack()
        }

        // Переход к списку мест
        requireView().findViewById<RelativeLayout>(R.id.placesLayoutView).setOnClickListener {
            // Navigation to places is passed as the callback to checkPartyPermission, together
            // with a string key.
            checkPartyPermission("getListGrantedPlace") {
                viewModel.navigateToPlacesFragment()
            }
        }

        // Переход к редактированию профиля
        requireView().findViewById<RelativeLayout>(R.id.profileLayoutView).setOnClickListener {
            viewModel.navigateToEditProfileFragment()
        }

        // Переход к странице связи с разработчиками
        requireView().findViewById<RelativeLayout>(R.id.writeToDeveloperLayoutView)
            .setOnClickListener {
                // Uses the same browser route as terms and privacy, but sends no analytics event.
                viewModel.navigateToBrowser("http://developer.example/#contactus")
            }

        // Runs on every view creation and after the observer exists, so returning to this screen
        // refetches the account and its Loading and Account states reach this view.
        viewModel.getAccountInformation()
    }

    // Вносит данные о пользователе
    private fun setUserInformation(account: Profile, isSubscriptionActive: Boolean) {
        // Closes the dialog opened by Loading, because a successful fetch posts Account and no
        // separate HideLoading.
        dismissProgressDialog()
        requireView().findViewById<TextView>(R.id.nameTextView).text = account.name
        requireView().findViewById<AvatarView>(R.id.photoAvatarView).photo = account.photo
        // The switches are filled before their listeners are attached below, so the first fill
        // does not send a settings patch.
        requireView().findViewById<SwitchCompat>(R.id.batterySwitchCompat).isChecked =
            account.showBattery
        requireView().findViewById<SwitchCompat>(R.id.geoLocationSwitchCompat).isChecked =
            account.geoShare
        requireView().findViewById<AvatarView>(R.id.photoAvatarView).setName(account.name)
        requireView().findViewById<AvatarView>(R.id.photoAvatarView).photo = account.photo
        // Active subscribers get the premium banner hidden; everyone else sees it.
        if (isSubscriptionActive)
            requireView().findViewById<RelativeLayout>(R.id.premiumStatusLayoutView).visibility =
                View.GONE
        else
            requireView().findViewById<RelativeLayout>(R.id.premiumStatusLayoutView).visibility =
                View.VISIBLE
        requireView().findViewById<TextView>(R.id.startFreeTextView).setOnClickListener {
            viewModel.navigateToSubscriptionFragment()
        }

        // Each switch change goes to the server at once through the view model; there is no
        // separate save step.
        requireView().findViewById<SwitchCompat>(R.id.geoLocationSwitchCompat)
            .setOnCheckedChangeListener { _, isChecked ->
                viewModel.setGeoShareValue(isChecked)
            }
        requireView().findViewById<SwitchCompat>(R.id.batterySwitchCompat)
            .setOnCheckedChangeListener { _, isChecked ->
                viewModel.setBatteryValue(isChecked)
            }
    }

    // Переводит пользователя на страницу приложения
    private fun rateApp() {
        AnalyticsUtils.sendAmplitudeEvent(Constants.Events.RATE_APP_BUTTON_PRESSED)
        // Tries the store app's market URI first. If no app handles it, startActivity throws
        // ActivityNotFoundException and the same listing opens as a web link. With no context,
        // both calls do nothing.
        try {
            context?.startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=com.family.tracker.kids.gps.locator.phone.free")
                )
            )
        } catch (anfe: ActivityNotFoundException) {
            context?.startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=com.family.tracker.kids.gps.locator.phone.free")
                )
            )
        }
    }

    // Делится приложением
    private fun shareApp() {
        AnalyticsUtils.sendAmplitudeEvent(Constants.Events.APP_SHARE_PRESSED)
        // The message is the share_app_message resource with the app name and store link filled
        // in; both values are null if the fragment has no context.
        val appName = context?.getString(R.string.app_name)
        val url =
            context?.getString(
                R.string.share_app_message,
                appName,
                "https://play.google.com/store/apps/details?id=com.family.tracker.kids.gps.locator.phone.free"
            )
        val share = Intent()
        share.action = Intent.ACTION_SEND
        share.putExtra(Intent.EXTRA_TEXT, url)
        share.type = "text/plain"
        // The chooser lets the user pick any app that accepts plain text.
        context?.startActivity(Intent.createChooser(share, getString(R.string.share)))
    }
}
