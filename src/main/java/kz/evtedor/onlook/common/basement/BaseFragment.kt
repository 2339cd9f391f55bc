/*
 * Base for fragments: it inflates the subclass's layout and offers shared UI helpers for progress,
 * snack bars, toasts, error dialogs and permission checks. It holds at most one progress dialog
 * and one other dialog at a time. Each helper replaces or dismisses the dialog it holds, and
 * onDestroyView dismisses both. Permission checks go to the injected PermissionsInteractor. In the
 * form that takes an action, a refusal opens the subscription screen through the app router
 * instead of running the action.
 */
package kz.evtedor.onlook.common.basement

import android.app.AlertDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment
import com.google.android.material.snackbar.Snackbar
import kz.evtedor.onlook.App
import kz.evtedor.onlook.R
import kz.evtedor.onlook.common.PermissionsInteractor
import kz.evtedor.onlook.feature.Screens
import kz.evtedor.onlook.utils.CustomSnackBar
import org.koin.android.ext.android.inject

abstract class BaseFragment : Fragment() {

    abstract var layout: Int

    private val permissionsInteractor: PermissionsInteractor by inject()
    private var progressDialog: AlertDialog? = null
    private var dialog: AlertDialog? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(layout, container, false)

    /**
     * Both dialogs are closed before the view goes, so neither stays on screen over a fragment
     * whose view no longer exists.
     */
    override fun onDestroyView() {
        dismissProgressDialog()
        dialog?.dismiss()
        super.onDestroyView()
    }

    fun showProgressDialog() {
        // A second call while the dialog shows keeps the first one, so repeated calls never stack
        // spinners that one dismiss could not close.
        if (progressDialog?.isShowing == true) return
        progressDialog = AlertDialog.Builder(requireContext())
            .setView(layoutInflater.inflate(R.layout.item_progress_dialog, null))
            .setCancelable(false)
            .show()
    }

    fun dismissProgressDialog() {
        progressDialog?.dismiss()
        progressDialog = null
    }

    fun showSnackBar(message: String) {
        CustomSnackBar.Builder(requireContext(), view)
            .message(message)
            .duration(Snackbar.LENGTH_LONG)
            .build()
            .show()
    }

    /**
     * A String receiver compiles to a first String parameter, so without its own JVM name this
     * would clash with showSnackBar(message: String).
     */
    @JvmName("showSnackBarOfText")
    fun String.showSnackBar() = showSnackBar(this)

    fun showToast(message: String) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show()
    }

    fun showErrorDialog(message: String) {
        showDialog(AlertDialog.Builder(requireContext()).setMessage(message).setPositiveButton(android.R.string.ok, null).create())
    }

    fun showErrorDialog(@StringRes message: Int) = showErrorDialog(getString(message))

    /**
     * Only the latest dialog is tracked, and any earlier one is dismissed first. Passing null
     * closes the current one and leaves none held.
     */
    fun showDialog(alertDialog: AlertDialog?) {
        dialog?.dismiss()
        dialog = alertDialog
        alertDialog?.show()
    }

    /**
     * True when the stored rights (the account's and the selected party's) hold the permission.
     */
    fun checkPartyPermission(permission: String): Boolean = permissionsInteractor.checkPermission(permission)

    /**
     * The action runs only when the permission is held. Otherwise restrictAccess runs instead, and
     * the action is dropped.
     */
    fun checkPartyPermission(permission: String, action: () -> Unit) {
        if (checkPartyPermission(permission)) action() else restrictAccess(permission)
    }

    /**
     * A refused right leads to the subscription screen, where the paid rights are offered.
     */
    fun restrictAccess(permission: String) {
        App.instance.router.navigateTo(Screens.DefaultSubscription)
    }
}
