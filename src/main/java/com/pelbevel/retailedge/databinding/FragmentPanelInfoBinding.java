/*
 * Binds the fragment_panel_info layout, a LinearLayout holding five buttons: close, delete,
 * download_dev_build, launch and update. inflate loads the layout and optionally attaches it to a
 * parent before calling bind. bind looks the buttons up in a fixed order and builds the binding
 * only when all five exist.
 */
package com.pelbevel.retailedge.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelbevel.retailedge.R;

public final class FragmentPanelInfoBinding implements ViewBinding {
    public final Button close;
    public final Button delete;
    public final Button downloadDevBuild;
    public final Button launch;
    private final LinearLayout rootView;
    public final Button update;

    private FragmentPanelInfoBinding(LinearLayout rootView, Button close, Button delete, Button downloadDevBuild, Button launch, Button update) {
        this.rootView = rootView;
        this.close = close;
        this.delete = delete;
        this.downloadDevBuild = downloadDevBuild;
        this.launch = launch;
        this.update = update;
    }

    @Override
    public LinearLayout getRoot() {
        return this.rootView;
    }

    public static FragmentPanelInfoBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, (ViewGroup) null, false);
    }

    /**
     * The inflater gets the parent but does not attach; the manual addView below does, so parent
     * must be non-null when attachToParent is true.
     */
    public static FragmentPanelInfoBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.fragment_panel_info, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static FragmentPanelInfoBinding bind(View rootView) {
        // Each step sets id before its lookup, so the chain stops at the first missing button and
        // the exception names it: if close and delete exist but download_dev_build does not, the
        // message names download_dev_build and launch and update are never checked.
        int id = R.id.close;
        Button close = ViewBindings.findChildViewById(rootView, R.id.close);
        if (close != null) {
            id = R.id.delete;
            Button delete = ViewBindings.findChildViewById(rootView, R.id.delete);
            if (delete != null) {
                id = R.id.download_dev_build;
                Button downloadDevBuild = ViewBindings.findChildViewById(rootView, R.id.download_dev_build);
                if (downloadDevBuild != null) {
                    id = R.id.launch;
                    Button launch = ViewBindings.findChildViewById(rootView, R.id.launch);
                    if (launch != null) {
                        id = R.id.update;
                        Button update = ViewBindings.findChildViewById(rootView, R.id.update);
                        if (update != null) {
                            // The root is cast to LinearLayout here, so a different root type
                            // fails with a ClassCastException even when every button was found.
                            return new FragmentPanelInfoBinding((LinearLayout) rootView, close, delete, downloadDevBuild, launch, update);
                        }
                    }
                }
            }
        }
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
}
