/*
 * Shows a dialog with a profile's avatar, name and a pulsating animation, plus one button that
 * reports to a DialogListener. It must be built through newInstance, which stores the Profile in
 * the arguments. onCreateDialog reads the Profile back before the view callbacks use it, and
 * onResume makes the back key close the dialog.
 */
package kz.evtedor.onlook.feature.location_permission_dialog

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

class LocationPermissionDialogFragment : DialogFragment() {

    interface DialogListener {
        fun onPositiveClicked()
    }

    companion object {

        /**
         * The key stores the whole serialized Profile, not only a photo address.
         */
        private const val ARG_PROFILE = "avatar_url"

        /**
         * This is the required way to create the fragment, because without these arguments the
         * cast in onCreateDialog throws.
         */
        fun newInstance(profile: Profile): LocationPermissionDialogFragment {
            val args = Bundle()
            args.putSerializable(ARG_PROFILE, profile)
            val fragment = LocationPermissionDialogFragment()
            fragment.arguments = args
            return fragment
        }

    }

    /**
     * Set by setListener; a dialog the system recreates has none, and its add button only closes it.
     */
    private var listener: DialogListener? = null
    /**
     * Assigned in onCreateDialog, which runs before onCreateView and onViewCreated, so it is set
     * by the time the views are bound.
     */
    private lateinit var profile: Profile

    fun setListener(dialogListener: DialogListener) {
        this.listener = dialogListener
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // setStyle has to run before super.onCreateDialog, since the dialog takes its theme when
        // it is built.
        setStyle(STYLE_NO_TITLE, R.style.MyTheme_TransparentDialog)
        profile = arguments?.getSerializable(ARG_PROFILE) as Profile
        return super.onCreateDialog(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_location_permission_dialog, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<AvatarView>(R.id.avatarView).loadPhoto(profile.photo)
        requireView().findViewById<AvatarView>(R.id.avatarView).setName(profile.name)
        requireView().findViewById<PulsatorLayout>(R.id.pulsatorView).start()
        requireView().findViewById<TextView>(R.id.addNewMemberTextView).setOnClickListener {
            // onPositiveClicked returns Unit, which is never null, so dismiss runs only without a
            // listener, and a set listener must close the dialog itself.
            listener?.onPositiveClicked() ?: dismiss()
        }
    }

    override fun onResume() {
        super.onResume()
        with(dialog) {
            // The back key event arrives for both press and release, so dismiss fires on the first
            // one. Returning true consumes it so the default back handling does not also run.
            this?.setOnKeyListener { _, keyCode, _ ->
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    this@LocationPermissionDialogFragment.dismiss()
                    true
                } else false
            }
        }
    }

}
