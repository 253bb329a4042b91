/*
 * A dialog that explains why camera access is needed. OK asks the parent fragment for the camera
 * permission under the code given at construction, so the result returns to that parent's
 * permission callback. Cancel finishes the parent's activity.
 */
package com.pelbevel.retailedge.fragement

import android.Manifest
import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment

/** Shows an [AlertDialog] with a given text message.  */
class ConfirmationDialog(private val permissionRequestCode: Int, private val message: String) : DialogFragment() {
    /**
     * If the dialog has no parent fragment, either button simply dismisses it without requesting
     * or finishing anything.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val alertDialog =
                AlertDialog.Builder(activity)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok) { dialog, which ->
                            this@ConfirmationDialog.parentFragment?.requestPermissions(
                                arrayOf(Manifest.permission.CAMERA),
                                permissionRequestCode
                            )
                        }
                        .setNegativeButton(android.R.string.cancel) { dialog, which ->
                            parentFragment?.activity?.finish() }
                        .create()

        return alertDialog
    }
}
