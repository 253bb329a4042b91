package com.pelbevel.retailedge.navigation

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.pelbevel.retailedge.RetailEdge
import com.pelbevel.retailedge.fragement.WebFragment

/**
 * Implementation of login adapter
 */
class LoginPagerAdapter(fragmentActivity: FragmentActivity) : FragmentStateAdapter(fragmentActivity) {

    companion object {
        /**
         * initialUrl replaces the login link for the first fragment created only.
         */
        fun create(fragmentActivity: FragmentActivity, initialUrl: String?) : LoginPagerAdapter {
            val result = LoginPagerAdapter(fragmentActivity)
            result.initialUrl = initialUrl
            return result
        }
    }

    /**
     * Initial url passed here; used once instead of the login link.
     */
    private var initialUrl: String? = null

    /**
     * Position of items
     */
    enum class Item {
        Login
    }

    /**
     * Retrieve the link at the given position
     * @param position Item position
     * @return URL
     */
    private fun getItemLink(position: Int): String {
        // Only position 0 exists, which matches getItemCount returning 1.
        if (position == Item.Login.ordinal) {
            return "${RetailEdge.config().wwwRoot}${RetailEdge.config().urlLogin}"
        }

        throw Exception("Position out of range")
    }

    override fun createFragment(position: Int): Fragment {
        // Retrieve or generate URL link
        val result = WebFragment.create(initialUrl
            ?: getItemLink(position),
            false)
        // Cleared so a recreated fragment loads the login link instead of the initial url.
        initialUrl = null

        return result
    }

    override fun getItemCount() = 1

}
