/*
 * Shows a party's members and lets the user remove them. In onViewCreated it subscribes to the
 * view model's states, sets up the list, then passes the Party from the arguments to the view
 * model, which answers with a Data state that fills the list. Edit mode is kept here, and the
 * adapter only receives it at construction, so every change of mode or of the list rebuilds the
 * adapter through setAdapter. A removal runs from a row's delete icon through a permission check
 * and a confirm dialog to viewModel.deleteMember; the Success state that comes back removes that
 * member from the local list.
 */
package kz.evtedor.onlook.feature.members.members

import android.app.AlertDialog
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kz.evtedor.onlook.R
import kz.evtedor.onlook.common.basement.BaseFragment
import kz.evtedor.onlook.common.models.Member
import kz.evtedor.onlook.common.models.Party
import kz.evtedor.onlook.feature.map.adapter.CustomDividerItemDecoration
import org.koin.androidx.viewmodel.ext.android.viewModel

class MembersFragment : BaseFragment() {

    private val viewModel: MembersViewModel by viewModel()
    override var layout = R.layout.fragments_members
    private val members = ArrayList<Member>()
    private lateinit var membersAdapter: MembersAdapter
    private lateinit var party: Party
    private var isEditMode = false


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Observing with viewLifecycleOwner stops delivery once the view is destroyed, and a
        // recreated view receives the last posted state again.
        viewModel.uiState.observe(viewLifecycleOwner, Observer { state ->
            when (state) {
                MembersViewModel.MembersState.Loading -> {
                    showProgressDialog()
                }
                MembersViewModel.MembersState.HideLoading -> dismissProgressDialog()
                is MembersViewModel.MembersState.Success -> successfullyDeleted(state.member)
                is MembersViewModel.MembersState.Toast -> {
                    dismissProgressDialog()
                    showToast(state.msg)
                }
                is MembersViewModel.MembersState.Data -> showItems(state.members)
                else -> {}
            }

        })
        // getDimension returns pixels, so the dp_2 value is truncated to whole pixels and used as
        // the spacing between rows.
        val verticalSpaceHeight = resources.getDimension(R.dimen.dp_2).toInt()
        requireView().findViewById<RecyclerView>(R.id.membersRecyclerView).run {
            layoutManager = LinearLayoutManager(this@MembersFragment.context,
                LinearLayoutManager.VERTICAL, false)
            addItemDecoration(CustomDividerItemDecoration(
                CustomDividerItemDecoration.VERTICAL, verticalSpaceHeight
            ))
        }
        // The fragment must be opened with a Party under this key; if the argument is missing, the
        // cast of null to Party throws.
        party = arguments?.getSerializable("party_settings_item") as Party
        // setData reorders the members and posts Data, which reaches the observer registered
        // above.
        viewModel.setData(party)

        requireView().findViewById<TextView>(R.id.closeTextView).setOnClickListener {
            viewModel.navigateToBack()
        }

        requireView().findViewById<TextView>(R.id.editTextView).setOnClickListener {
            editClicked(party)
        }
    }

    private fun successfullyDeleted(member: Member) {
        dismissProgressDialog()
        showToast(getString(R.string.edit_profile_deleted_successfully))
        // Success carries the same Member instance that deleteMember got from this list, so remove
        // finds it even with reference equality.
        members.remove(member)
        // The adapter is rebuilt so that the list shows the removal.
        setAdapter()
    }

    private fun showItems(items: ArrayList<Member>) {
        // Replaces the list, since Data comes again each time the view is created.
        members.clear()
        members.addAll(items)
        setAdapter()

        // When party.isAdmin() is false, the screen opens already in edit mode, and the button
        // already reads ready, so the delete icons show as soon as the adapter is built.
        if(!party.isAdmin()){
            isEditMode = true
            requireView().findViewById<TextView>(R.id.editTextView).setText(R.string.ready)
        }

        // The edit button is only shown when there is someone besides the current user
        loop@for (item in items){
            // The me flag is set by the view model while it sorts the members.
            if(!item.me){
                requireView().findViewById<TextView>(R.id.editTextView).visibility = View.VISIBLE
                break@loop
            }
        }
    }


    private fun setAdapter() {
        // A new adapter is created each time because isEditMode is only passed in at construction.
        membersAdapter = MembersAdapter(
            {member->
                checkPartyPermission("kickParty") {
                    showDeleteConfirmDialog(member)
                }
            },
            isEditMode
        )
        membersAdapter.setItems(members)
        requireView().findViewById<RecyclerView>(R.id.membersRecyclerView).run {
            adapter = membersAdapter
        }
    }

    fun showDeleteConfirmDialog(member: Member) {
        val builder = AlertDialog.Builder(context)
        builder.setMessage(R.string.members_deletion_confirmation_notification)
        builder.setCancelable(true)
        // Only Yes starts the removal; No or a cancel closes the dialog and nothing else happens.
        builder.setPositiveButton(
            R.string.yes
        ){
                dialog, which ->
            viewModel.deleteMember(member)
        }
        builder.setNegativeButton(
            R.string.no,
            null
        )
        val alertDialog: AlertDialog = builder.create()
        alertDialog.show()
    }

    private fun editClicked(party: Party) {
        // The first press turns edit mode on, relabels the button ready and rebuilds the adapter
        // so the delete icons appear; a second press leaves the screen.
        if (isEditMode){
            viewModel.navigateToBack()
        }else{
            isEditMode = true
            requireView().findViewById<TextView>(R.id.editTextView).setText(R.string.ready)
            setAdapter()
        }
    }


}
