/*
 * Shows a failure layout whose retry button detaches this fragment from its parent scanner
 * fragment and then notifies the optional delegate.
 */
package com.pelbevel.retailedge.fragement

import android.os.Bundle
import android.view.View
import com.pelbevel.retailedge.R

class RXTBadgeScanFailureFragment: BaseFragment() {

    override fun getLayout(): Int = R.layout.fragment_rxt_badge_scan_failure

    var delegate: RXTBadgeScanFailureDelegate? = null

    private val retryClickListener = View.OnClickListener {
        (parentFragment as RXTBadgeScannerFragment).removeNestedFragment(this)
        delegate?.onDismiss()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        view.findViewById<View>(R.id.rxt_badge_scanner_failure_button_retry).setOnClickListener(retryClickListener)
        super.onViewCreated(view, savedInstanceState)
    }

}
