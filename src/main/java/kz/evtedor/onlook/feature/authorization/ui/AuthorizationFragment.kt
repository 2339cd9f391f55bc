/*
 * Runs a sign-up screen where the user gives a name and an optional photo, or signs in through
 * Facebook, and hands each result to AuthorizationViewModel. Clicks call into the view model. Its
 * uiState LiveData then drives the progress dialog and the error snackbar. Photo hooks from
 * BaseSelectPhotoFragment send a captured photo to cropping, and show a picked URI while passing
 * the encoded image to the view model. A Facebook login creates a CallbackManager that
 * onActivityResult feeds. A Facebook error only sets a flag, which onResume turns into a message.
 */
package kz.evtedor.onlook.feature.authorization.ui

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatEditText
import androidx.lifecycle.Observer

import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookAuthorizationException
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.FacebookSdk
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult

import org.koin.androidx.viewmodel.ext.android.viewModel

import kz.evtedor.onlook.R
import kz.evtedor.onlook.common.ui.AvatarView
import kz.evtedor.onlook.feature.profile.ui.BaseSelectPhotoFragment
import kz.evtedor.onlook.network.NetworkUtils
import kz.evtedor.onlook.utils.AnalyticsUtils
import kz.evtedor.onlook.utils.Constants
import kz.evtedor.onlook.utils.ErrorMessageHandler
import kz.evtedor.onlook.utils.fromBitmapToString
import kz.evtedor.onlook.utils.getPathOfCapturedPhoto

class AuthorizationFragment : BaseSelectPhotoFragment() {

    private val viewModel: AuthorizationViewModel by viewModel()
    override var layout = R.layout.fragment_authorization
    private lateinit var callbackManager: CallbackManager
    /**
     * Set by the Facebook onError callback and reset in onResume once the message is shown, so
     * each error is reported a single time when the fragment returns to the foreground.
     */
    private var isFacebookException = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Initialises the Facebook SDK before any LoginManager call made in facebookLoginClicked.
        FacebookSdk.sdkInitialize(context)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        AnalyticsUtils.sendAmplitudeEvent(Constants.Events.AUTHORIZATION_SCREEN_SHOWN)

        requireView().findViewById<TextView>(R.id.nextTextView).setOnClickListener {
            AnalyticsUtils.sendAmplitudeEvent(Constants.Events.PROFILE_NEXT_BUTTON_PRESSED)
            viewModel.sendAccountInformation(requireView().findViewById<AppCompatEditText>(R.id.nameEditText).text.toString().trim(), "device")
        }

        requireView().findViewById<RelativeLayout>(R.id.photoLayoutView).setOnClickListener {
            showMenu()
        }

        requireView().findViewById<TextView>(R.id.addTextView).setOnClickListener {
            showMenu()
        }

        requireView().findViewById<TextView>(R.id.facebookTextView).setOnClickListener {
            facebookLoginClicked()
        }

        // Observed with viewLifecycleOwner, so the observer lives only as long as the view. The
        // Error state also dismisses the dialog, because Loading may still be showing it.
        viewModel.uiState.observe(viewLifecycleOwner, Observer { state ->

            when (state) {

                is AuthorizationViewModel.AuthState.Loading -> {
                    showProgressDialog()
                }

                is AuthorizationViewModel.AuthState.HideLoading -> {
                    dismissProgressDialog()
                }

                is AuthorizationViewModel.AuthState.Error -> {
                    dismissProgressDialog()
                    // ErrorMessageHandler maps the throwable to a string resource id, and
                    // getString resolves that id.
                    showSnackBar(getString(ErrorMessageHandler.getErrorMessage(state.e)))
                }

            }

        })

        requireView().findViewById<TextView>(R.id.addTextView).visibility = View.VISIBLE

    }

    override fun photoFromUri(uri: Uri) {
        requireView().findViewById<AvatarView>(R.id.avatarView).uri = uri

        requireView().findViewById<LinearLayout>(R.id.addPhotoLayoutView).visibility = View.GONE
        requireView().findViewById<TextView>(R.id.addTextView).setText(R.string.edit)

        // The avatar already shows the URI. Here the full image is decoded through the content
        // resolver and only its string form is stored in the view model.
        val bitmap  = MediaStore.Images.Media.getBitmap(context?.contentResolver, uri);
        viewModel.setPhoto(fromBitmapToString(bitmap))
    }

    override fun getPathCapturedPhoto(data: Intent) {
        // Sends the captured photo's path on to cropping. Nothing happens if the fragment has no
        // context.
        context?.let { toCrop(getPathOfCapturedPhoto(data, it)) }
    }


    /**
     * Reverses photoFromUri: clears the avatar, restores the add label and placeholder, and tells
     * the view model to drop the photo.
     */
    override fun deletePhoto() {
        requireView().findViewById<AvatarView>(R.id.avatarView).deletePhoto()
        requireView().findViewById<TextView>(R.id.addTextView).setText(R.string.add)
        requireView().findViewById<LinearLayout>(R.id.addPhotoLayoutView).visibility = View.VISIBLE
        viewModel.deletePhoto()
    }


    private fun facebookLoginClicked() {
        // On success the dialog stays up until the view model's uiState hides it. Cancel and error
        // dismiss it in the callback below.
        showProgressDialog()
        AnalyticsUtils.sendAmplitudeEvent(Constants.Events.FACEBOOK_SIGN_IN_BUTTON_PRESSED)
        // A new CallbackManager is made on every click and registered with the shared
        // LoginManager, so onActivityResult routes results to the latest one.
        callbackManager = CallbackManager.Factory.create()

        LoginManager.getInstance().logInWithReadPermissions(this, listOf("public_profile"))
        LoginManager.getInstance().registerCallback(callbackManager, object : FacebookCallback<LoginResult> {

            override fun onSuccess(loginResult: LoginResult) {
                AnalyticsUtils.sendAmplitudeEvent(Constants.Events.FACEBOOK_SIGN_IN_CONFIRM)
                val token = loginResult.accessToken.token

                viewModel.sendFacebookToken(token)
            }

            override fun onCancel() {
                dismissProgressDialog()
            }

            override fun onError(error: FacebookException) {
                dismissProgressDialog()
                // Only records the error, because onResume later shows either a no-connection
                // snackbar or an error dialog.
                isFacebookException = true

                if (error is FacebookAuthorizationException){
                    // For an authorization failure with a stored token, logging out clears that
                    // token so the next attempt starts without it.
                    if (AccessToken.getCurrentAccessToken() != null){
                        LoginManager.getInstance().logOut()

                    }
                }

            }

        })

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // callbackManager is lateinit and exists only after a Facebook click. Activity results
        // that arrive before that would otherwise throw UninitializedPropertyAccessException.
        if (::callbackManager.isInitialized)
            callbackManager.onActivityResult(requestCode, resultCode, data)
    }

    override fun onResume() {
        super.onResume()

        if (isFacebookException){
            // Chooses the message by connectivity at resume time, not at the time of the error.
            if (!NetworkUtils.isConnected(context)) {
                showSnackBar(getString(R.string.no_internet_connection))
            } else {
                showErrorDialog(R.string.unsuccessful_authorization)
            }
            isFacebookException = false
        }
    }

}
