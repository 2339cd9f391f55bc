/*
 * Builds, but does not show, a confirmation AlertDialog with the caller's message and positive
 * button. It also adds a negative button with the R.string.no label that cancels the dialog.
 */
package kz.evtedor.onlook.common.ui

import android.content.Context
import android.content.DialogInterface

import androidx.appcompat.app.AlertDialog

import kz.evtedor.onlook.R

object DialogFactory {
    fun createConfirmDialog(
        context: Context, message: String,
        btnMessage: String, onClickListener: DialogInterface.OnClickListener
    ): AlertDialog {
        val builder = AlertDialog.Builder(context)
            .setMessage(message)
            .setPositiveButton(btnMessage, onClickListener)
            .setNegativeButton(R.string.no,
                DialogInterface.OnClickListener { dialog, which ->
                    dialog.cancel()
                })
        return builder.create()
    }
}
