/*
 * Shows the user's devices in a vertical list and lets the user delete a device after confirming
 * in a dialog. When the view is created it sets up the list, observes the view model's state and
 * data streams, and then requests the devices. The local devices list is what every adapter is
 * built from: fetched data replaces it, a successful deletion removes one entry, and each change
 * rebuilds the adapter. The edit flag is read only when an adapter is created, so turning on edit
 * mode also rebuilds the adapter.
 */
package kz.evtedor.onlook.feature.devices.ui

import android.app.AlertDialog
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kz.evtedor.onlook.R
import kz.evtedor.onlook.common.basement.BaseFragment
import kz.evtedor.onlook.common.models.Device
import kz.evtedor.onlook.feature.devices.ui.DevicesViewModel.DevicesState
import kz.evtedor.onlook.feature.map.adapter.CustomDividerItemDecoration
import org.koin.androidx.viewmodel.ext.android.viewModel

class DevicesFragment : BaseFragment() {

    private val viewModel: DevicesViewModel by viewModel()
    /**
     * Starts false and, once set true, stays true, because a second tap on the edit button closes
     * the screen instead.
     */
    private var isEditMode = false
    override var layout: Int = R.layout.fragment_devices
    private var devices = ArrayList<Device>()
    private lateinit var devicesAdapter: DevicesAdapter

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Assigning the field does not attach this adapter to the list; only setAdapter does that,
        // so the list stays empty until data arrives or edit mode is turned on.
        devicesAdapter = DevicesAdapter(
            listener = { deviceModel -> showDeletionConfirmDialog(deviceModel) },
            isEditMode = isEditMode
        )

        val devicesRecyclerView = requireView().findViewById<RecyclerView>(R.id.devicesRecyclerView)
        // Divider thickness in pixels from the dp_2 dimension; toInt drops any fractional part.
        val divider = resources.getDimension(R.dimen.dp_2).toInt()

        devicesRecyclerView.layoutManager =
            LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)

        devicesRecyclerView.addItemDecoration(
            CustomDividerItemDecoration(
                CustomDividerItemDecoration.VERTICAL,
                divider
            )
        )

        viewModel.uiState.observe(viewLifecycleOwner, Observer {
            when (it) {
                is DevicesState.Success -> {
                    dismissProgressDialog()
                    showToast(getString(R.string.edit_profile_deleted_successfully))
                    // remove drops the first element equal to the deleted device; if nothing
                    // matches, the list is left unchanged but is still rebuilt.
                    devices.remove(it.device)
                    setAdapter()
                }
                is DevicesState.Toast -> {
                    dismissProgressDialog()
                    showToast(it.msg)
                }
                is DevicesState.Loading -> {
                    showProgressDialog()
                }
                is DevicesState.HideLoading -> {
                    dismissProgressDialog()
                }
                else -> {}
            }
        })

        viewModel.data.observe(viewLifecycleOwner, Observer {
            // Replaces the list, since a recreated view gets the cached list again; this also hides
            // the progress dialog shown when the fetch subscribed.
            devices.clear()
            devices.addAll(it)
            setAdapter()
            dismissProgressDialog()
        })

        requireView().findViewById<TextView>(R.id.closeTextView).setOnClickListener {
            viewModel.navigateToBack()
        }

        requireView().findViewById<TextView>(R.id.editTextView).setOnClickListener {
            controlEditTextView()

        }

        // Runs on every view creation, so a recreated view starts a new fetch as well as receiving
        // the cached list.
        viewModel.getUserDevices()
    }

    /**
     * The first tap turns on edit mode, relabels the button and rebuilds the adapter so that rows
     * can show delete icons; a tap while editing closes the screen.
     */
    private fun controlEditTextView() {
        if (isEditMode) {
            viewModel.navigateToBack()
        } else {
            isEditMode = true
            requireView().findViewById<TextView>(R.id.editTextView)
                .setText(R.string.ready)
            setAdapter()
        }
    }

    private fun showDeletionConfirmDialog(deviceModel: Device) {
        val builder = AlertDialog.Builder(context)
        builder.setMessage(R.string.devices_deleteion_confirmation_notification)
        builder.setCancelable(true)

        // Only the yes button starts a deletion; its outcome comes back through uiState as
        // Success, Toast or HideLoading.
        builder.setPositiveButton(R.string.yes) { _, _ ->
            viewModel.deleteDevice(deviceModel)
        }

        builder.setNegativeButton(R.string.no, null)

        val alert = builder.create()
        alert.show()
    }

    /**
     * Creates a new adapter because the edit flag is fixed per adapter; swapping adapters rebinds
     * every row with the current flag and list.
     */
    private fun setAdapter() {
        devicesAdapter = DevicesAdapter(
            listener = { deviceModel -> showDeletionConfirmDialog(deviceModel) },
            isEditMode = isEditMode
        )

        devicesAdapter.setItems(devices)
        requireView().findViewById<RecyclerView>(R.id.devicesRecyclerView).adapter = devicesAdapter
    }
}
