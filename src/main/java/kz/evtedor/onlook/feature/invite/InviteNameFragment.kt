/*
 * Shows an invitation (inviter name, party title and avatar) and lets the user continue either
 * with a typed name or by signing in with Facebook. The view model drives the screen through
 * uiState: loading states show or dismiss the progress dialog, invite data fills the views, and
 * error states open an error dialog. Facebook login runs through LoginManager and a
 * CallbackManager that only hears results because onActivityResult forwards them. A login error
 * only sets a flag, and onResume turns that flag into a message.
 */
package kz.evtedor.onlook.feature.invite

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View

import androidx.lifecycle.Observer

import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookAuthorizationException
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.FacebookSdk
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult

import kotlinx.android.synthetic.main.fragment_invite_name.view.*

import org.koin.androidx.viewmodel.ext.android.viewModel

import kz.evtedor.onlook.R
import kz.evtedor.onlook.common.basement.BaseFragment
import kz.evtedor.onlook.network.NetworkUtils
import kz.evtedor.onlook.utils.AnalyticsUtils
import kz.evtedor.onlook.utils.Constants
import kz.evtedor.onlook.utils.ErrorMessageHandler

class InviteNameFragment : BaseFragment() {

    override var layout = R.layout.fragment_invite_name
    private val inviteNameViewModel by viewModel<InviteNameViewModel>()
    /**
     * Stays null until the first Facebook click, so the safe call in onActivityResult forwards
     * nothing before then.
     */
    private var callbackManager: CallbackManager? = null
    /**
     * Set in onError, then read and cleared in onResume, so each login failure is reported once.
     */
    private var isFacebookException: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before the view exists, so the SDK is set up before the Facebook button can be
        // pressed.
        FacebookSdk.sdkInitialize(context)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        inviteNameViewModel.uiState.observe(this, Observer {
            when (it) {
                is InviteNameViewModel.InviteState.Loading -> {
                    showProgressDialog()
                }

                is InviteNameViewModel.InviteState.HideLoading -> {
                    dismissProgressDialog()
                }

                is InviteNameViewModel.InviteState.InviteData -> {
                    dismissProgressDialog()
                    requireView().nameTextView.text = it.data.inviterName
                    requireView().partyNameTextView.text = it.data.partyTitle
                    requireView().avatarView.setName(it.data.inviterName)
                    // TextUtils.isEmpty is true for null as well as "", so both skip loadPhoto and
                    // leave only what setName did.
                    if (!TextUtils.isEmpty(it.data.inviterPhoto)) {
                        requireView().avatarView.loadPhoto(it.data.inviterPhoto)
                    }
                    AnalyticsUtils.sendAmplitudeEvent(Constants.Events.AUTHORIZATION_POPUP_SHOWN)
                }

                is InviteNameViewModel.InviteState.Error -> {
                    dismissProgressDialog()
                    showErrorDialog(getString(ErrorMessageHandler.getErrorMessage(it.e)))
                }

                is InviteNameViewModel.InviteState.ErrorString -> {
                    dismissProgressDialog()
                    showErrorDialog(it.e)
                }
            }
        })

        requireView().continueTextView.setOnClickListener {
            // The name is trimmed, so " Ann " is sent as "Ann" and an all-space entry reaches the
            // view model as an empty string.
            inviteNameViewModel.sendAccountInformation(requireView().nameEditText.text.toString().trim(), "device")
        }

        requireView().facebookTextView.setOnClickListener {
            facebookLoginClicked()
        }

        // Called after the observer is attached, so the states this request produces reach the
        // when block above.
        inviteNameViewModel.getInviteData(arguments)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        AnalyticsUtils.sendAmplitudeEventByObject(Constants.Events.EVENT_NAME, Constants.Events.EVENT_ENTERED, Constants.Events.AUHTORIZATION_POPUP_PASSED)
    }

    private fun facebookLoginClicked() {
        // The dialog is dismissed by onCancel or onError, or after sendFacebookToken by a
        // view-model state that dismisses it.
        showProgressDialog()
        AnalyticsUtils.sendAmplitudeEvent(Constants.Events.FACEBOOK_SIGN_IN_BUTTON_PRESSED)
        // A fresh manager on every click replaces the one used by the previous attempt.
        callbackManager = CallbackManager.Factory.create()
        LoginManager.getInstance().logInWithReadPermissions(this, listOf("public_profile"))
        // Registering right after starting login still works because the result only arrives
        // later, through onActivityResult.
        LoginManager.getInstance().registerCallback(callbackManager, object : FacebookCallback<LoginResult> {
            override fun onSuccess(loginResult: LoginResult) {
                AnalyticsUtils.sendAmplitudeEvent(Constants.Events.FACEBOOK_SIGN_IN_CONFIRM)
                val token: String = loginResult.accessToken.token
                inviteNameViewModel.sendFacebookToken(token)
            }

            override fun onCancel() {
                dismissProgressDialog()
            }

            override fun onError(error: FacebookException) {
                dismissProgressDialog()
                isFacebookException = true
                // For authorization errors with a current token, the session is logged out before
                // the next attempt.
                if (error is FacebookAuthorizationException) {
                    if (AccessToken.getCurrentAccessToken() != null) {
                        LoginManager.getInstance().logOut()
                    }
                }
            }
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Without this forwarding, none of the callback methods registered in facebookLoginClicked
        // would be called.
        callbackManager?.onActivityResult(requestCode, resultCode, data)
    }

    override fun onResume() {
        super.onResume()
        // A failed Facebook login is reported once the fragment is back in front
        if (isFacebookException) {
            // No connection gives a snackbar; otherwise the failure is shown as an unsuccessful
            // authorization dialog.
            if (!NetworkUtils.isConnected(context)) {
                showSnackBar(getString(R.string.no_internet_connection))
            } else {
                showErrorDialog(R.string.unsuccessful_authorization)
            }
            isFacebookException = false
        }
    }

}
