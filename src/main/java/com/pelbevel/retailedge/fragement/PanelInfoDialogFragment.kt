/*
 * A bottom sheet for one module, built by create with the module code and an update status stored
 * as the enum's ordinal. When the view is created, the ordinal is turned back into a status. The
 * status decides whether the update button shows and whether the launch button is hidden. Internal
 * builds also show a dev-build download button.
 */
package com.pelbevel.retailedge.fragement

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.pelbevel.retailedge.BuildConfig
import com.pelbevel.retailedge.R
import com.pelbevel.retailedge.enums.OfflineModuleUpdateStatus

class PanelInfoDialogFragment : BottomSheetDialogFragment() {

    var moduleCode: String? = null

    companion object {
        const val EXTRA_MODULECODE = "EXTRA_MODULECODE"
        const val EXTRA_UPDATE_STATUS = "EXTRA_UPDATE_STATUS"

        fun create(
            moduleCode: String, updateRequired: OfflineModuleUpdateStatus = OfflineModuleUpdateStatus.None
        ): PanelInfoDialogFragment {
            return PanelInfoDialogFragment().apply {
                arguments = Bundle().apply {
                    putString(EXTRA_MODULECODE, moduleCode)
                    // The ordinal is stored rather than the enum, so reordering the enum's
                    // constants changes which status a saved sheet restores.
                    putInt(EXTRA_UPDATE_STATUS, updateRequired.ordinal)
                }
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {

        moduleCode = arguments?.getString(EXTRA_MODULECODE)

        // Inflating with a null parent drops the layout's own layout parameters, and the sheet
        // hosts the returned view.
        val v = View.inflate(context, R.layout.fragment_panel_info, null)
        // This throws if no arguments were set. If the key is absent, getInt returns 0.
        val updateStatus = arguments!!.getInt(EXTRA_UPDATE_STATUS)

        // A Required status shows update and hides launch; Warning and Available only show update.
        when(OfflineModuleUpdateStatus(updateStatus)){
            OfflineModuleUpdateStatus.Warning,OfflineModuleUpdateStatus.Available ->{
                v.findViewById<Button>(R.id.update).visibility = View.VISIBLE
            }
            OfflineModuleUpdateStatus.Required ->{
                v.findViewById<Button>(R.id.update).visibility = View.VISIBLE
                v.findViewById<Button>(R.id.launch).visibility = View.GONE
            }
            // None, or a conversion result of null, leaves the layout's default button visibility.
            OfflineModuleUpdateStatus.None, null ->{
            }
        }

        // The button appears only when the build type is exactly internal.
        if(BuildConfig.BUILD_TYPE.contentEquals("internal")){
            v.findViewById<Button>(R.id.download_dev_build).visibility = View.VISIBLE
        }
        return v
    }
}
