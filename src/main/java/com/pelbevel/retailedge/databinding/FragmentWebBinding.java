/*
 * Binds the fragment_web layout, a ConstraintLayout holding a custom view container, an image
 * view, a loading view and a WebView. inflate loads the layout and may attach it to a parent, then
 * bind looks up the four children in order. bind returns the binding only when all four are
 * present, and the public final fields are set once in the private constructor.
 */
package com.pelbevel.retailedge.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelbevel.retailedge.R;

public final class FragmentWebBinding implements ViewBinding {
    public final FrameLayout customViewContainer;
    public final AppCompatImageView imageView;
    public final ConstraintLayout loadingView;
    private final ConstraintLayout rootView;
    public final WebView webView;

    private FragmentWebBinding(ConstraintLayout rootView, FrameLayout customViewContainer, AppCompatImageView imageView, ConstraintLayout loadingView, WebView webView) {
        this.rootView = rootView;
        this.customViewContainer = customViewContainer;
        this.imageView = imageView;
        this.loadingView = loadingView;
        this.webView = webView;
    }

    @Override
    public ConstraintLayout getRoot() {
        return this.rootView;
    }

    public static FragmentWebBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, (ViewGroup) null, false);
    }

    /**
     * The parent supplies layout parameters to the inflater; actual attachment is the addView
     * call, which needs a non-null parent when attachToParent is true.
     */
    public static FragmentWebBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.fragment_web, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static FragmentWebBinding bind(View rootView) {
        // id is advanced before each lookup, so the exception names the first absent view: with
        // the container and image found but loading_view missing, it reports loading_view and
        // never checks webView.
        int id = R.id.custom_view_container;
        FrameLayout customViewContainer = ViewBindings.findChildViewById(rootView, R.id.custom_view_container);
        if (customViewContainer != null) {
            id = R.id.imageView;
            AppCompatImageView imageView = ViewBindings.findChildViewById(rootView, R.id.imageView);
            if (imageView != null) {
                id = R.id.loading_view;
                ConstraintLayout loadingView = ViewBindings.findChildViewById(rootView, R.id.loading_view);
                if (loadingView != null) {
                    id = R.id.webView;
                    WebView webView = ViewBindings.findChildViewById(rootView, R.id.webView);
                    if (webView != null) {
                        // The root cast runs only after all four lookups succeed.
                        return new FragmentWebBinding((ConstraintLayout) rootView, customViewContainer, imageView, loadingView, webView);
                    }
                }
            }
        }
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
}
