/*
 * Binds the fragment_code_scanner layout. inflate loads it and may attach it to a parent, then
 * bind casts the root to FrameLayout and finds the texture view, throwing if it is missing.
 */
package com.pelbevel.retailedge.databinding;

import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelbevel.retailedge.R;

public final class FragmentCodeScannerBinding implements ViewBinding {
    public final FrameLayout codeScannerContainer;
    private final FrameLayout rootView;
    public final TextureView texture;

    private FragmentCodeScannerBinding(FrameLayout rootView, FrameLayout codeScannerContainer, TextureView texture) {
        this.rootView = rootView;
        this.codeScannerContainer = codeScannerContainer;
        this.texture = texture;
    }

    @Override
    public FrameLayout getRoot() {
        return this.rootView;
    }

    public static FragmentCodeScannerBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, (ViewGroup) null, false);
    }

    /**
     * With attachToParent false the parent may be null; with true it must not be, since addView is
     * called on it.
     */
    public static FragmentCodeScannerBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.fragment_code_scanner, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static FragmentCodeScannerBinding bind(View rootView) {
        // The container field is the root itself, so codeScannerContainer and getRoot return the
        // same FrameLayout, and a root of any other type fails this cast.
        FrameLayout frameLayout = (FrameLayout) rootView;
        TextureView texture = ViewBindings.findChildViewById(rootView, R.id.texture);
        if (texture != null) {
            return new FragmentCodeScannerBinding((FrameLayout) rootView, frameLayout, texture);
        }
        // Only texture is looked up, so this error can only name texture.
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(R.id.texture)));
    }
}
