/*
 * Shows the splash screen and turns the splash view model's state into UI actions. On view
 * creation it subscribes to uiState first and then starts the client version check. Each state
 * either only logs, shows a blocking update prompt, closes the host activity, or shows an error
 * dialog. The update prompt sends the user to the app's store listing.
 */
package kz.evtedor.onlook.feature.splash.ui

import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import androidx.lifecycle.Observer
import kz.evtedor.onlook.R
import kz.evtedor.onlook.common.basement.BaseFragment
import kz.evtedor.onlook.utils.ErrorMessageHandler
import org.koin.androidx.viewmodel.ext.android.viewModel
import timber.log.Timber

class SplashFragment : BaseFragment() {


    private val viewModel: SplashViewModel by viewModel()
    override var layout: Int = R.layout.fragment_splash

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Observing with viewLifecycleOwner ties the subscription to the fragment's view, so it
        // stops when the view is destroyed and a recreated view does not pile up observers.
        viewModel.uiState.observe(viewLifecycleOwner,
            Observer { state ->
                when (state) {
                    is SplashViewModel.SplashState.Loading -> {
                        Timber.d("Loading")
                    }
                    is SplashViewModel.SplashState.NeedApplicationUpdate -> {
                        needToUpdate()
                    }
                    is SplashViewModel.SplashState.FinishActivity -> {
                        finish()
                    }
                    is SplashViewModel.SplashState.Error -> {
                        // ErrorMessageHandler maps the state's exception to a string resource id,
                        // which getString resolves into the dialog text.
                        showErrorDialog( getString(ErrorMessageHandler.getErrorMessage(state.e)))
                    }
                }
            }
        )

        // Runs after the observer is attached so that the states the check produces reach the UI;
        // the host activity is passed as the Context.
        viewModel.getClientVersion(activity as Context)
    }

    private fun needToUpdate() {
        val dialog = AlertDialog.Builder(context)
        dialog.setMessage(R.string.need_to_update)
        dialog.setPositiveButton(R.string.update
        ) { dialogInterface, _ ->
            try {
                // The market: scheme opens the store app; if no activity can handle it, the catch
                // retries with the web listing URL.
                startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=com.family.tracker.kids.gps.locator.phone.free")
                    )
                )
            } catch (e: ActivityNotFoundException) {
                startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=com.family.tracker.kids.gps.locator.phone.free")
                    )
                )
            }
        }
        // Along with the outside-touch setting below, this stops the prompt from being dismissed,
        // so with only a positive button the user is left with Update.
        dialog.setCancelable(false)
        val alertDialog = dialog.create()
        alertDialog?.setCanceledOnTouchOutside(false)
        showDialog(alertDialog)
    }

    private fun navigateToExperimentalScreen() {

    }

    private fun finish() {
        // activity is null once the fragment is detached, in which case this does nothing.
        activity?.finish()
    }

}
