/*
 * Lets a fragment subclass get a profile photo from the camera or gallery, or delete it, through a
 * three-item menu. Each source checks runtime permissions first, and onRequestPermissionsResult
 * resumes the same chain on a grant; the camera path needs CAMERA and then WRITE_EXTERNAL_STORAGE.
 * Gallery picks are resolved to a file path and cropped square with UCrop, and a successful crop's
 * uri goes to the subclass's photoFromUri.
 */
package kz.evtedor.onlook.feature.profile.ui

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.MediaStore
import android.text.Html
import android.text.TextUtils
import androidx.core.content.ContextCompat
import com.facebook.FacebookSdk
import com.yalantis.ucrop.UCrop
import java.io.File
import kz.evtedor.onlook.R
import kz.evtedor.onlook.common.basement.BaseFragment
import kz.evtedor.onlook.common.preferences.Preferences
import kz.evtedor.onlook.utils.AnalyticsUtils
import kz.evtedor.onlook.utils.Constants
import kz.evtedor.onlook.utils.getPath
import org.koin.android.ext.android.inject

abstract class BaseSelectPhotoFragment : BaseFragment() {

    /**
     * Its setters record that camera or gallery permission was granted.
     */
    private val preferences by inject<Preferences>()

    /**
     * Rebuilt on every read, parsing each photo_select_menu entry as HTML so markup in the strings
     * is rendered.
     */
    private val strings: Array<CharSequence?>
        get() {

            val array = resources.getStringArray(R.array.photo_select_menu)

            val stringsCharSequence = arrayOfNulls<CharSequence>(3)
            for (i in array.indices) {
                stringsCharSequence[i] = Html.fromHtml(array[i])
            }
            return stringsCharSequence
        }

    /**
     * Positions map to actions in resource order: 0 is camera, 1 is gallery and 2 is delete, so
     * reordering the string array changes what each label does.
     */
    fun showMenu() {


        AlertDialog.Builder(context)
                .setItems(strings) { _, which ->
                    when (which) {
                        0 -> {
                            selectedCamera()
                        }
                        1 -> {
                            pickPhoto()
                        }
                        2 -> {
                            deletePhoto()
                        }
                    }
                }
                .setNegativeButton(R.string.cancel, null)
                .show()
    }

    /**
     * If CAMERA is already held it goes straight to the storage check; otherwise the flow resumes
     * through CAMERA_PERMISSION_CODE.
     */
    private fun selectedCamera() {
        if (checkPermission(Manifest.permission.CAMERA)) {
            checkWriteExternalPermission()
        } else {
            requestPermissions(arrayOf(Manifest.permission.CAMERA), CAMERA_PERMISSION_CODE)
        }
    }

    /**
     * No output uri is attached, and the result comes back under CAMERA_REQUEST for
     * getPathCapturedPhoto.
     */
    private fun takePhoto() {
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        startActivityForResult(intent, CAMERA_REQUEST)
    }

    private fun checkWriteExternalPermission() {
        if (checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            takePhoto()
        } else {
            requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), WRITE_EXTERNAL_PERMISSION_CODE)
        }
    }

    /**
     * Each branch matches the code of one requestPermissions call here, so a grant continues the
     * chain that asked for it.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String?>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            CAMERA_PERMISSION_CODE -> {
                AnalyticsUtils.sendAmplitudeEvent(Constants.Events.CAMERA_POPUP_SHOWN)
                // Each request asks for a single permission, so only the first result, if any, is read.
                // Denial ends the flow; the answer event is sent either way.
                val isAllowed = grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED

                if (isAllowed) {
                    preferences.setCameraPermission()
                    checkWriteExternalPermission()
                }
                AnalyticsUtils.sendAmplitudeEventByObject(Constants.Events.EVENT_ANSWER, isAllowed, Constants.Events.CAMERA_POPUP_PRESSED)
            }
            // Both analytics events fire even on denial; only a grant stores the flag and opens
            // the picker.
            GALLERY_PERMISSION_CODE -> {

                AnalyticsUtils.sendAmplitudeEvent(Constants.Events.CAMERA_ROLL_POPUP_SHOWN)
                val isAllowed = grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED
                if (isAllowed) {
                    preferences.setGalleryPermission()
                    pick()
                }

                AnalyticsUtils.sendAmplitudeEventByObject(Constants.Events.EVENT_ANSWER, isAllowed, Constants.Events.CAMERA_ROLL_POPUP_PRESSED)
            }
            // No analytics are sent here, and a denial silently ends the camera flow.
            WRITE_EXTERNAL_PERMISSION_CODE -> {
                if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
                    takePhoto()
                }
            }
        }
    }

    /**
     * A null data intent is ignored for every request, so these results are dropped.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        data ?: return
        when {
            requestCode == CAMERA_REQUEST && resultCode == Activity.RESULT_OK -> {
                getPathCapturedPhoto(data)
            }
            requestCode == PICK_IMAGE && resultCode == Activity.RESULT_OK -> {
                getPathPickedPhoto(data)
            }
            // A null output uri leaves the photo unchanged.
            requestCode == UCrop.REQUEST_CROP && resultCode == Activity.RESULT_OK -> {
                val resultUri = UCrop.getOutput(data)
                if (resultUri != null) {
                    photoFromUri(resultUri)
                }
            }
            resultCode == UCrop.RESULT_ERROR -> {
                val cropError = UCrop.getError(data)
                cropError!!.printStackTrace()
            }
        }
    }

    /**
     * An empty path does nothing. The output goes to a new file in the Facebook SDK cache
     * directory, named from the current time in milliseconds, and the crop is fixed at 1:1.
     */
    fun toCrop(path: String) {
        if (!TextUtils.isEmpty(path)) {
            val destinationUri = Uri.fromFile(File(FacebookSdk.getCacheDir(), "IMG_" + System.currentTimeMillis()))

            val options = UCrop.of(Uri.fromFile(File(path)), destinationUri)
            options
                    .withAspectRatio(1f, 1f)

            startActivityForResult(options.getIntent(context!!), UCrop.REQUEST_CROP)
        }
    }

    abstract fun photoFromUri(resultUri: Uri)

    abstract fun getPathCapturedPhoto(data: Intent)

    /**
     * The path comes from getPath; a detached fragment, a missing uri or an unresolved path drops
     * the pick with no feedback.
     */
    private fun getPathPickedPhoto(data: Intent) {
        var path: String? = null
        if (context!= null) {
            val uri = data.data
            if (uri != null) {
                path = getPath(context!!, uri)
            }
        }
        if (path != null) {
            toCrop(path)
        }
    }

    private fun pick() {
        val pickPhoto = Intent(Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        startActivityForResult(pickPhoto, PICK_IMAGE)
    }

    private fun pickPhoto() {
        if (checkPermission(Manifest.permission.READ_EXTERNAL_STORAGE)) {
            pick()
        } else {
            requestPermissions(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), GALLERY_PERMISSION_CODE)
        }

    }

    /**
     * Returns false when there is no activity, so callers then request the permission.
     */
    private fun checkPermission(permission: String): Boolean {
        return if (activity == null) {
            false
        } else {
            ContextCompat.checkSelfPermission(activity!!, permission) == PackageManager.PERMISSION_GRANTED
        }
    }

    abstract fun deletePhoto()

    /**
     * Permission codes and activity request codes have distinct values, so each callback can tell
     * its source apart.
     */
    companion object {
        private const val CAMERA_PERMISSION_CODE = 101
        private const val CAMERA_REQUEST = 100
        private const val PICK_IMAGE = 102
        private const val GALLERY_PERMISSION_CODE = 104
        private const val WRITE_EXTERNAL_PERMISSION_CODE = 105
    }
}
