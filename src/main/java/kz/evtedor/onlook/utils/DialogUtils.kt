/*
 * Keeps the activity that is resumed now, so dialogs can be built on a window even when callers
 * pass only an application context.
 */
package kz.evtedor.onlook.utils

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import androidx.annotation.StringRes
import kz.evtedor.onlook.R

/**
 * Shows error dialogs over the activity that is resumed now; MainActivity registers itself in
 * onResume and unregisters in onPause.
 */
object DialogUtils {

    /**
     * Only one activity is held. A later register replaces an earlier one.
     */
    private var activity: Activity? = null

    fun register(activity: Activity) {
        this.activity = activity
    }

    fun unregister(activity: Activity) {
        // The identity check stops an old activity's late onPause from clearing a newer one
        // already registered, as when A pauses after B has resumed.
        if (this.activity == activity) this.activity = null
    }

    /**
     * Does nothing while no activity is resumed.
     */
    fun displayError(context: Context, @StringRes message: Int) {
        // The text comes from the given context, but the dialog is built on the registered
        // activity.
        val current = activity ?: return
        AlertDialog.Builder(current)
            .setMessage(context.getString(message))
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }

    fun showErrorDialogWithRetry(
        context: Context?,
        @StringRes message: Int,
        retryListener: DialogInterface.OnClickListener,
        finishListener: DialogInterface.OnClickListener
    ) {
        // Uses the registered activity first, then the given context. With neither, it returns and
        // no dialog is shown.
        AlertDialog.Builder(activity ?: context ?: return)
            .setMessage(message)
            .setCancelable(false)
            .setPositiveButton(R.string.retry, retryListener)
            .setNegativeButton(R.string.cancel, finishListener)
            .show()
    }
}
