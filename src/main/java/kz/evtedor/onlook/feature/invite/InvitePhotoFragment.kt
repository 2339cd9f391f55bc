/*
 * Photo step of the invite flow: shows the chosen image, hands it to InvitePhotoViewModel as a
 * string and lets the user continue. The change-photo text and the avatar both open the photo menu
 * from BaseSelectPhotoFragment, whose callbacks photoFromUri, deletePhoto and getPathCapturedPhoto
 * update the views and the view model's pending photo. The uiState observer turns Loading,
 * HideLoading and Error into the progress and error dialogs.
 */
package kz.evtedor.onlook.feature.invite

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.Observer
import kz.evtedor.onlook.R
import kz.evtedor.onlook.common.ui.AvatarView
import kz.evtedor.onlook.feature.profile.ui.BaseSelectPhotoFragment
import kz.evtedor.onlook.utils.getPathOfCapturedPhoto
import kz.evtedor.onlook.utils.ErrorMessageHandler
import kz.evtedor.onlook.utils.fromBitmapToString
import org.koin.androidx.viewmodel.ext.android.getViewModel

class InvitePhotoFragment : BaseSelectPhotoFragment() {

    override var layout: Int = R.layout.fragment_invite_photo

    /**
     * Resolved through Koin on first access, and the same instance is then reused by every click
     * and callback.
     */
    private val viewModel by lazy {
        getViewModel<InvitePhotoViewModel>()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<TextView>(R.id.changePhotoTextView).setOnClickListener {
            showMenu()
        }
        requireView().findViewById<AvatarView>(R.id.avatarView).setOnClickListener {
            showMenu()
        }

        requireView().findViewById<TextView>(R.id.continueTextView).setOnClickListener {
            // This sends whatever photo was last passed to setPhoto and not deleted since; if none
            // is left, the call still goes out.
            viewModel.sendAccountWithPhoto()
        }

        // Tied to viewLifecycleOwner, so the observer stops when the view is destroyed and is
        // added again with a new view.
        viewModel.uiState.observe(viewLifecycleOwner, Observer { uiState ->
            when (uiState) {
                is InvitePhotoViewModel.ProfilePhotoState.Loading -> {
                    showProgressDialog()
                }
                is InvitePhotoViewModel.ProfilePhotoState.HideLoading -> {
                    dismissProgressDialog()
                }
                is InvitePhotoViewModel.ProfilePhotoState.Error -> {
                    dismissProgressDialog()
                    // The throwable is first mapped to a string resource id, then to its text.
                    showErrorDialog(getString(ErrorMessageHandler.getErrorMessage(uiState.e)))
                }
            }
        })


    }

    override fun photoFromUri(uri: Uri) {
        requireView().findViewById<AvatarView>(R.id.avatarView).uri = uri
        // The add-photo prompt hides and the change-photo text shows; deletePhoto reverses both.
        requireView().findViewById<LinearLayout>(R.id.addPhotoLayoutView).visibility = View.GONE
        requireView().findViewById<TextView>(R.id.changePhotoTextView).visibility = View.VISIBLE
        // The bitmap is read from the content resolver on the calling thread before being turned
        // into a string for the view model.
        val bitmap = MediaStore.Images.Media.getBitmap(context?.contentResolver, uri)
        viewModel.setPhoto(fromBitmapToString(bitmap))
    }

    /**
     * Clears the views and the photo the view model would send.
     */
    override fun deletePhoto() {
        requireView().findViewById<AvatarView>(R.id.avatarView).deletePhoto()
        requireView().findViewById<TextView>(R.id.changePhotoTextView).visibility = View.GONE
        requireView().findViewById<LinearLayout>(R.id.addPhotoLayoutView).visibility = View.VISIBLE
        viewModel.deletePhoto()
    }

    override fun getPathCapturedPhoto(data: Intent) {
        // If the fragment has no context, the captured photo is ignored and cropping never starts.
        context?.let {
            toCrop(getPathOfCapturedPhoto(data, it))
        }
    }
}
