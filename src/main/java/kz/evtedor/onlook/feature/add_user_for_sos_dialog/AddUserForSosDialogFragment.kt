/*
 * Presents a transparent dialog with a profile's photo and name and a running pulse animation, and
 * forwards a tap on the add text to the registered listener. The profile travels through the
 * arguments bundle from newInstance to onCreateDialog. That runs before onViewCreated, so the
 * profile field is filled before the views read it. setListener has to be called before the dialog
 * can be tapped.
 */
package kz.evtedor.onlook.feature.add_user_for_sos_dialog

import android.app.Dialog
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import kz.evtedor.onlook.R
import kz.evtedor.onlook.common.models.Profile
import kz.evtedor.onlook.common.ui.AvatarView
import kz.evtedor.onlook.common.ui.PulsatorLayout

class AddUserForSosDialogFragment: DialogFragment() {

    private lateinit var listener: DialogListener
    private lateinit var profile: Profile

    interface DialogListener {
        fun onPositiveClicked()
    }

    companion object {
        /**
         * newInstance and onCreateDialog both use this key, so changing how one of them uses it
         * without the other loses the profile.
         */
        private const val ARG_PROFILE = "avatar_url"

        fun newInstance(profile: Profile): AddUserForSosDialogFragment {
            val args: Bundle = Bundle()
            args.putSerializable(ARG_PROFILE, profile)
            val fragment = AddUserForSosDialogFragment()
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        setStyle(STYLE_NO_TITLE, R.style.MyTheme_TransparentDialog)
        // The cast throws if the arguments hold no profile, so instances should come from
        // newInstance.
        profile = arguments?.getSerializable(ARG_PROFILE) as Profile
        return super.onCreateDialog(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_add_user_for_sos_dialog, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<AvatarView>(R.id.avatarView).loadPhoto(profile.photo)
        requireView().findViewById<AvatarView>(R.id.avatarView).setName(profile.name)

        requireView().findViewById<PulsatorLayout>(R.id.pulsatorView).start()

        requireView().findViewById<TextView>(R.id.addNewMemberTextView).setOnClickListener {
            listener.onPositiveClicked()
        }
    }

    override fun onResume() {
        super.onResume()
        // Attached in onResume, when the dialog exists. Returning true for back stops further
        // handling after dismiss, while false lets other keys through.
        dialog?.setOnKeyListener { _, keyCode, _ ->
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                dismiss()
                return@setOnKeyListener true
            } else false
        }
    }

    fun setListener(dialogListener: DialogListener) {
        this.listener = dialogListener
    }
}
