/*
 * Binds the activity_web layout to typed fields. inflate loads the layout and may attach it to a
 * parent, then hands the root to bind. bind looks up the bottom navigation bar and the view pager
 * and throws if either is absent. The result holds the root as a ConstraintLayout plus both child
 * views.
 */
package com.pelbevel.retailedge.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.pelbevel.retailedge.R;

public final class ActivityWebBinding implements ViewBinding {
    private final ConstraintLayout rootView;
    public final BottomNavigationView bottomNavigation;
    public final ViewPager2 viewPager;

    private ActivityWebBinding(ConstraintLayout rootView, BottomNavigationView bottomNavigation, ViewPager2 viewPager) {
        this.rootView = rootView;
        this.bottomNavigation = bottomNavigation;
        this.viewPager = viewPager;
    }

    @Override
    public ConstraintLayout getRoot() {
        return this.rootView;
    }

    public static ActivityWebBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, (ViewGroup) null, false);
    }

    /**
     * The parent is passed to the inflater only for layout parameters, and attaching is done by
     * the addView below, so parent must be non-null whenever attachToParent is true.
     */
    public static ActivityWebBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.activity_web, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ActivityWebBinding bind(View rootView) {
        // id is set before each lookup, so the exception names the first missing view: if
        // bottomNavigation is found but view_pager is not, the message names view_pager.
        int id = R.id.bottomNavigation;
        BottomNavigationView bottomNavigation = ViewBindings.findChildViewById(rootView, R.id.bottomNavigation);
        if (bottomNavigation != null) {
            id = R.id.view_pager;
            ViewPager2 viewPager = ViewBindings.findChildViewById(rootView, R.id.view_pager);
            if (viewPager != null) {
                // The root is cast to ConstraintLayout only after both lookups succeed, so a root
                // of another type fails here with a ClassCastException.
                return new ActivityWebBinding((ConstraintLayout) rootView, bottomNavigation, viewPager);
            }
        }
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
}
