/*
 * Shows a countdown screen before an SOS alert is sent. The profile and the alert come in through
 * the fragment arguments. A ten-second timer forwards each tick to the view model and sends the
 * alert when it finishes. The view model's state then drives the progress dialog, the error
 * snackbar and the timer text. initUI must run before timer.start() because initUI is what assigns
 * the lateinit timer, and pressing cancel stops the timer and leaves the screen.
 */
package kz.evtedor.onlook.feature.sos.create.ui

import android.annotation.SuppressLint
import android.os.Bundle
import android.os.CountDownTimer
import android.view.View
import android.widget.TextView
import androidx.lifecycle.Observer
import kz.evtedor.onlook.R
import kz.evtedor.onlook.common.basement.BaseFragment
import kz.evtedor.onlook.common.models.CreateAlert
import kz.evtedor.onlook.common.models.Profile
import kz.evtedor.onlook.common.ui.AvatarView
import kz.evtedor.onlook.common.ui.PulsatorLayout
import org.koin.androidx.viewmodel.ext.android.viewModel

class CreateSosFragment : BaseFragment() {

    private val viewModel: CreateSosViewModel by viewModel()
    override var layout: Int = R.layout.fragment_sos_create

    private lateinit var profile: Profile

    private lateinit var createAlert: CreateAlert

    private lateinit var timer: CountDownTimer

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initUI()
        // Started only after initUI has built it, since reading the lateinit timer earlier would
        // throw.
        timer.start()
        viewModel.uiState.observe(
            viewLifecycleOwner,
            Observer<CreateSosViewModel.CreateSosState> { state ->
                when (state) {
                    is CreateSosViewModel.CreateSosState.Loading -> {
                        showProgressDialog()
                    }
                    is CreateSosViewModel.CreateSosState.HideLoading -> {
                        dismissProgressDialog()
                    }
                    is CreateSosViewModel.CreateSosState.Error -> {
                        // Dismissed here as well because an error can end either request while the
                        // dialog is still showing.
                        dismissProgressDialog()
                        showSnackBar(state.e)
                    }
                    is CreateSosViewModel.CreateSosState.TimerTick -> {
                        // The text arrives already formatted as mm:ss by the view model, for
                        // example "00:09".
                        val timerView = requireView().findViewById<TextView>(R.id.timerTextView)
                        timerView.text = state.timer
                    }
                    else -> {}
                }
            }
        )

        requireView().findViewById<TextView>(R.id.cancelRequestTextView).setOnClickListener {
            // Cancelled before leaving so that onFinish cannot still send the alert after the user
            // has backed out.
            timer.cancel()
            viewModel.goBack()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops a countdown that is still running when the fragment is destroyed, so no alert is
        // sent afterwards.
        timer.cancel()
    }

    private fun initUI() {
        val pulsator = requireView().findViewById<PulsatorLayout>(R.id.pulsatorView)
        pulsator.start()

        arguments?.let {
            if (it.containsKey("PROFILE_DATA_TO_CREATE_SOS")) {
                // The profile is used only to fill the avatar's photo and name.
                profile = it.getSerializable("PROFILE_DATA_TO_CREATE_SOS") as Profile
                val avatarView = requireView().findViewById<AvatarView>(R.id.avatarView)
                avatarView.loadPhoto(profile.photo)
                avatarView.setName(profile.name)
            }
            if (it.containsKey("CREATE_SOS_DATA")) {
                // This is the alert that onFinish hands to the view model, and it is assigned only
                // when this argument is present.
                createAlert = it.getSerializable("CREATE_SOS_DATA") as CreateAlert
            }

        }

        // Counts down 10 seconds before the alert is sent
        timer = object : CountDownTimer(10000, 1000) {
            @SuppressLint("SetTextI18n")
            override fun onTick(millisUntilFinished: Long) {
                // Formatting happens in the view model, which posts the result back as a TimerTick
                // state for the observer above.
                viewModel.onTimerTick(millisUntilFinished)
            }

            override fun onFinish() {
                viewModel.createAlert(createAlert)
            }
        }

    }

}
