/*
 * Shows a circle's join code and invite text from a Party passed in the fragment arguments, and
 * lets the user leave or share the invite link. The Party is read first, then the labels are
 * filled and both buttons wired. Cancel hands navigation to a BrowserViewModel, while send opens a
 * system share chooser carrying the invite URL. Amplitude events are logged on showing, cancelling
 * and sharing.
 */
package kz.evtedor.onlook.feature.members.add_members

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import kotlinx.android.synthetic.main.fragment_add_member.*
import kz.evtedor.onlook.R
import kz.evtedor.onlook.common.basement.BaseFragment
import kz.evtedor.onlook.common.models.Party
import kz.evtedor.onlook.feature.browser.ui.BrowserViewModel
import kz.evtedor.onlook.utils.AnalyticsUtils
import kz.evtedor.onlook.utils.Constants
import org.koin.androidx.viewmodel.ext.android.viewModel

class AddMembersFragment : BaseFragment() {
    override var layout: Int = R.layout.fragment_add_member

    private val viewModel: BrowserViewModel by viewModel()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        AnalyticsUtils.sendAmplitudeEvent(Constants.Events.CIRCLE_CODE_SCREEN_SHOWN)

        // A null bundle or missing key makes this cast throw, so callers must pass a Party under
        // exactly this key.
        val data = arguments?.getSerializable("party_settings_item") as Party

        initView(data)

        view.findViewById<TextView>(R.id.cancelTextView).setOnClickListener {
            AnalyticsUtils.sendAmplitudeEvent(Constants.Events.CIRCLE_CODES_SCREEN_PASSED)
            viewModel.navigateToBack()
        }

        view.findViewById<TextView>(R.id.sendCodeTextView).setOnClickListener {
            sendCodeClicked(data.inviteUrl)
        }
    }

    private fun initView(data: Party) {
        codeTextView.text = data.code
        partyNameTextView.text = getString(R.string.add_members_invite_to_circle, data.title)
        onlyPartyMembersTextView.text = getString(R.string.add_members_invite_text)
    }

    private fun sendCodeClicked(url: String) {
        AnalyticsUtils.sendAmplitudeEvent(Constants.Events.ADD_NEW_MEMBER_BUTTON_PRESSED)

        val sendIntent: Intent = Intent().apply {
            action = Intent.ACTION_SEND
            putExtra(Intent.EXTRA_TEXT, url)
            type = "text/plain"
        }
        val shareIntent = Intent.createChooser(sendIntent, getString(R.string.add_members_invite_to_own_circle))
        // When the fragment has no context, such as after detaching, no chooser is launched.
        context?.startActivity(shareIntent)

        AnalyticsUtils.sendAmplitudeEvent(Constants.Events.SHARING_SUCCESSFUL)
    }
}
