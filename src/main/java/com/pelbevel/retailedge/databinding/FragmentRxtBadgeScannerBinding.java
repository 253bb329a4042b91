/*
 * Binds the fragment_rxt_badge_scanner layout. inflate loads it and may attach it to a parent,
 * then bind finds the camera torch button and the texture view and wraps them with the FrameLayout
 * root. The root doubles as rxtScanContainer, so that field and getRoot return the same view.
 */
package com.pelbevel.retailedge.databinding;

import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelbevel.retailedge.R;

public final class FragmentRxtBadgeScannerBinding implements ViewBinding {
    public final ImageButton cameraTorch;
    private final FrameLayout rootView;
    public final FrameLayout rxtScanContainer;
    public final TextureView texture;

    private FragmentRxtBadgeScannerBinding(FrameLayout rootView, ImageButton cameraTorch, FrameLayout rxtScanContainer, TextureView texture) {
        this.rootView = rootView;
        this.cameraTorch = cameraTorch;
        this.rxtScanContainer = rxtScanContainer;
        this.texture = texture;
    }

    @Override
    public FrameLayout getRoot() {
        return this.rootView;
    }

    public static FragmentRxtBadgeScannerBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, (ViewGroup) null, false);
    }

    /**
     * Parent must be non-null when attachToParent is true, because addView is called on it.
     */
    public static FragmentRxtBadgeScannerBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.fragment_rxt_badge_scanner, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static FragmentRxtBadgeScannerBinding bind(View rootView) {
        // id starts at camera_torch and moves to texture only after the texture lookup fails, so a
        // missing torch button reports camera_torch and a missing texture reports texture.
        int id = R.id.camera_torch;
        ImageButton cameraTorch = ViewBindings.findChildViewById(rootView, R.id.camera_torch);
        if (cameraTorch != null) {
            // The scan container is the root itself, not a looked-up child.
            FrameLayout frameLayout = (FrameLayout) rootView;
            TextureView texture = ViewBindings.findChildViewById(rootView, R.id.texture);
            if (texture != null) {
                return new FragmentRxtBadgeScannerBinding((FrameLayout) rootView, cameraTorch, frameLayout, texture);
            }
            id = R.id.texture;
        }
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
}
