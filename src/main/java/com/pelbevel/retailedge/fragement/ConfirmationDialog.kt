package com.pelbevel.retailedge.fragement

import android.Manifest
import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment

/** Shows an [AlertDialog] with a given text message.  */
class ConfirmationDialog(private val PermissionRequestCode: Int, private val Message: String) : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val alertDialog =
                AlertDialog.Builder(activity)
                        .setMessage(Message)
                        .setPositiveButton(android.R.string.ok) { dialog, which ->
                            this@ConfirmationDialog.parentFragment?.requestPermissions(
                                arrayOf(Manifest.permission.CAMERA),
                                PermissionRequestCode
                            )
                        }
                        .setNegativeButton(android.R.string.cancel) { dialog, which ->
                            parentFragment?.activity?.finish() }
                        .create()

        return alertDialog
    }
}
