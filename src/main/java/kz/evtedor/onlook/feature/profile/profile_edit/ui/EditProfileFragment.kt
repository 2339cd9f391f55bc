/*
 * Shows and edits the user's profile, devices, logout and account deletion. Photo picking comes
 * from BaseSelectPhotoFragment, which calls back into photoFromUri, deletePhoto and
 * getPathCapturedPhoto. onViewCreated subscribes to uiState, for progress, toasts and device info,
 * and to data, for the profile fields, and only then requests the account and devices, so the
 * replies land in those observers. Buttons forward to the view model, with logout and deletion
 * first confirmed in a dialog.
 */
package kz.evtedor.onlook.feature.profile.profile_edit.ui

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.telephony.PhoneNumberFormattingTextWatcher
import android.view.View

import androidx.lifecycle.Observer

import kotlinx.android.synthetic.main.fragment_edit_profile.*

import org.koin.androidx.viewmodel.ext.android.viewModel

import kz.evtedor.onlook.R
import kz.evtedor.onlook.common.models.Device
import kz.evtedor.onlook.feature.profile.ui.BaseSelectPhotoFragment
import kz.evtedor.onlook.utils.AnalyticsUtils
import kz.evtedor.onlook.utils.Constants
import kz.evtedor.onlook.utils.fromBitmapToString
import kz.evtedor.onlook.utils.getPathOfCapturedPhoto

class EditProfileFragment : BaseSelectPhotoFragment() {

    override var layout = R.layout.fragment_edit_profile

    /**
     * Resolved lazily through Koin, from editProfileModule, on first access.
     */
    private val viewModel: EditProfileViewModel by viewModel()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        AnalyticsUtils.sendAmplitudeEvent(Constants.Events.PRORFILE_SCREEN_SHOWN)

        // The progress dialog shown by Loading is dismissed by every other handled state;
        // unhandled state types are ignored.
        viewModel.uiState.observe(viewLifecycleOwner, Observer {
            if (it is EditProfileViewModel.EditProfileState.OneDevice) {
                showOneDevice(it.device)
            }
            if (it is EditProfileViewModel.EditProfileState.ManyDevices) {
                showManyDevices(it.deviceList)
            }
            if (it is EditProfileViewModel.EditProfileState.ActionWasSuccessfFully) {
                dismissProgressDialog()
                showToast(getString(R.string.edit_profile_deleted_successfully))
            }
            if (it is EditProfileViewModel.EditProfileState.Toast) {
                dismissProgressDialog()
                showToast(it.msg)
            }
            if (it is EditProfileViewModel.EditProfileState.Loading) {
                showProgressDialog()
            }
            if (it is EditProfileViewModel.EditProfileState.HideLoading) {
                dismissProgressDialog()
            }
        })

        // Created once per view, outside the observer, so the removal below finds the same
        // instance added earlier.
        val phoneNumberWatcher = PhoneNumberFormattingTextWatcher()
        viewModel.data.observe(viewLifecycleOwner, Observer {
            nameTextView.setText(it.name)
            avatarView.setName(it.name)
            avatarView.photo = it.photo

            val phoneNumber = it.phone
            // The watcher is attached before setText so the loaded number is formatted too; it is
            // removed first, since the profile may come more than once for the same view.
            phoneNumberTextView?.removeTextChangedListener(phoneNumberWatcher)
            phoneNumberTextView?.addTextChangedListener(phoneNumberWatcher)
            phoneNumberTextView.setText(phoneNumber)
        })

        logoutLayoutView.setOnClickListener {
            showLogoutFromAccountAlertDialog()
        }

        deleteAccountLayoutView.setOnClickListener {
            showDeleteAccountAlertDialog()
        }

        saveTextView.setOnClickListener {
            // Trimming only strips the ends, so the phone keeps any separators the formatting
            // watcher put inside it.
            viewModel.editAccount(nameTextView.text.toString().trim(), phoneNumberTextView.text.toString().trim())
        }

        avatarView.setOnClickListener {
            showMenu()
        }

        backTextView.setOnClickListener {
            viewModel.navigateToBack()
        }

        // Called after both observers are registered, so results are rendered through them.
        viewModel.getAccountInformation()
        viewModel.getUserDevice()
    }

    override fun photoFromUri(uri: Uri) {
        avatarView.uri = uri
        // Decodes the whole image on the calling thread and passes it to the view model as a
        // string; the avatar itself shows the Uri.
        val imageBitmap = MediaStore.Images.Media.getBitmap(context?.contentResolver, uri)
        viewModel.setPhoto(fromBitmapToString(imageBitmap))
    }

    override fun deletePhoto() {
        avatarView.deletePhoto()
        viewModel.setPhoto("")
    }

    override fun getPathCapturedPhoto(data: Intent) {
        // Nothing happens without a context; otherwise the captured photo's path goes to the base
        // class crop step.
        context?.let { toCrop(getPathOfCapturedPhoto(data, it)) }
    }

    private fun showOneDevice(device: Device) {
        dismissProgressDialog()
        deviceInformationTextView.text = device.name
        arrowImageView.visibility = View.GONE
    }

    private fun showManyDevices(deviceList: List<Device>) {
        dismissProgressDialog()
        // Shows the count, for example "3" for three devices; only this state makes the row open
        // the device list.
        deviceInformationTextView.text = deviceList.size.toString()
        arrowImageView.visibility = View.VISIBLE
        devicesLayoutView.setOnClickListener {
            viewModel.navigateToDevicesFragment()
        }
    }

    private fun showDeleteAccountAlertDialog() {
        // Not cancelable, so back or an outside tap does not close it; Cancel, with a null
        // listener, only dismisses.
        AlertDialog.Builder(context, R.style.AppThemeAlertDialog)
            .setMessage(R.string.edit_profile_delete_account_notification)
            .setCancelable(false)
            .setPositiveButton(R.string.yes) { dialog, which ->
                viewModel.deleteAccount()
            }
            .setNegativeButton(R.string.cancel, null)
            .create()
            .show()
    }

    /**
     * Same confirmation pattern as account deletion, ending in logout on Yes.
     */
    private fun showLogoutFromAccountAlertDialog() {
        AlertDialog.Builder(context, R.style.AppThemeAlertDialog)
            .setMessage(R.string.edit_profile_logout_from_account_notification)
            .setCancelable(false)
            .setPositiveButton(R.string.yes) { dialog, which ->
                viewModel.logout()
            }
            .setNegativeButton(R.string.cancel, null)
            .create()
            .show()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Pairs with the shown event from onViewCreated and fires each time the view is destroyed,
        // including when the fragment goes to the back stack.
        AnalyticsUtils.sendAmplitudeEvent(Constants.Events.PROFILE_SCREEN_PASSED)

    }
}
