/*
 * Base for ViewPager2 adapters whose page count comes from subclasses, keeping weak references to
 * WebFragment pages so callers can look up a page's instance without keeping it alive.
 */
package com.pelbevel.retailedge.navigation

import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.pelbevel.retailedge.fragement.WebFragment
import java.lang.ref.WeakReference

abstract class BasePagerAdapter(fragmentActivity: FragmentActivity) : FragmentStateAdapter(fragmentActivity) {

    abstract val mItemCount: Int

    /**
     * Lazy because mItemCount is abstract and not yet set during construction; every slot starts
     * null.
     */
    private val instantiatedFragments: Array<WeakReference<WebFragment>?> by lazy {
        arrayOfNulls(mItemCount)
    }

    fun getItemInstance(position: Int): WebFragment? {
        return instantiatedFragments[position]?.get()
    }

    fun createFragment(fragment: WebFragment, position: Int) {
        instantiatedFragments[position] = WeakReference(fragment)
    }

    override fun getItemCount(): Int = mItemCount
}
