/*
 * Click handler that opens party creation only after MapFragment's createParty permission check
 * lets it through.
 */
package kz.evtedor.onlook.feature.map.ui

import android.view.View

internal class CreatePartyClickListener(private val fragment: MapFragment) : View.OnClickListener {
    override fun onClick(v: View?) {
        fragment.apply {
            checkPartyPermission("createParty") { viewModel.navigateToCreateParty() }
        }
    }
}
