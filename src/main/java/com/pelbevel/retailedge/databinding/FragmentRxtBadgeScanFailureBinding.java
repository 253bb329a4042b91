/*
 * Binds the fragment_rxt_badge_scan_failure layout, whose FrameLayout root must contain a retry
 * button. inflate loads the layout and may attach it to a parent, then bind finds the button and
 * wraps it with the root in this object.
 */
package com.pelbevel.retailedge.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelbevel.retailedge.R;

public final class FragmentRxtBadgeScanFailureBinding implements ViewBinding {
    private final FrameLayout rootView;
    public final Button rxtBadgeScannerFailureButtonRetry;

    private FragmentRxtBadgeScanFailureBinding(FrameLayout rootView, Button rxtBadgeScannerFailureButtonRetry) {
        this.rootView = rootView;
        this.rxtBadgeScannerFailureButtonRetry = rxtBadgeScannerFailureButtonRetry;
    }

    @Override
    public FrameLayout getRoot() {
        return this.rootView;
    }

    public static FragmentRxtBadgeScanFailureBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, (ViewGroup) null, false);
    }

    /**
     * Attaching happens through addView, not the inflater, so parent may be null only when
     * attachToParent is false.
     */
    public static FragmentRxtBadgeScanFailureBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.fragment_rxt_badge_scan_failure, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static FragmentRxtBadgeScanFailureBinding bind(View rootView) {
        // There is one required view, so no id is tracked: a missing retry button raises a
        // NullPointerException naming rxt_badge_scanner_failure_button_retry, and a root that is
        // not a FrameLayout fails the cast below.
        Button rxtBadgeScannerFailureButtonRetry = ViewBindings.findChildViewById(rootView, R.id.rxt_badge_scanner_failure_button_retry);
        if (rxtBadgeScannerFailureButtonRetry != null) {
            return new FragmentRxtBadgeScanFailureBinding((FrameLayout) rootView, rxtBadgeScannerFailureButtonRetry);
        }
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(R.id.rxt_badge_scanner_failure_button_retry)));
    }
}
