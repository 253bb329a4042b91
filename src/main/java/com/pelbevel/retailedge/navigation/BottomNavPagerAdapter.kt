package com.pelbevel.retailedge.navigation

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.pelbevel.retailedge.RetailEdge
import com.pelbevel.retailedge.extension.siteCollection
import com.pelbevel.retailedge.fragement.WebFragment
import java.util.concurrent.atomic.AtomicLong

/**
 * Implementation of BottomNavigationView adapter
 */
class BottomNavPagerAdapter(private val fragmentActivity: FragmentActivity) :
    FragmentStateAdapter(fragmentActivity) {

    companion object {
        /**
         * initialUrl is set after construction and used by the first createFragment call only.
         */
        fun create(fragmentActivity: FragmentActivity, initialUrl: String?) : BottomNavPagerAdapter {
            val result = BottomNavPagerAdapter(fragmentActivity)
            result.initialUrl = initialUrl
            return result
        }
    }

    /**
     * Initial url passed here
     */
    private var initialUrl: String? = null

    /**
     * Position of bottom navigation items. Declaration order gives each item its ordinal, which is
     * its pager position; reordering moves pages, links and ids.
     */
    enum class NavItem {
        Home,
        Learn,
        Community,
        Offline,
        More;

        companion object{
            /**
             * Throws NoSuchElementException for any position outside 0..4.
             */
            fun valueByOrdinal(value: Int): NavItem{
                return values().first {
                    it.ordinal == value
                }
            }
        }
    }

    /**
     * Atomically increase the value to create unique ids to force recreation of the item
     */
    private val currentId = AtomicLong(Long.MIN_VALUE)

    /**
     * Important part of recreating of the fragment. When we want force recreation of the fragment,
     * we replace the old ID with a new one. Otherwise, ViewPager2 wouldn't be able to notice the
     * change of the item. This will force recreate the current WebView and load a new web page.
     */
    private fun nextId() = currentId.getAndIncrement()

    /**
     * Ids start at Long.MIN_VALUE, so Home gets MIN_VALUE and More gets MIN_VALUE + 4; each is
     * unique.
     */
    private val itemDict : MutableMap<NavItem, Long> = mutableMapOf(
        NavItem.Home to nextId(),
        NavItem.Learn to nextId(),
        NavItem.Community to nextId(),
        NavItem.Offline to nextId(),
        NavItem.More to nextId()
    )

    /**
     * Force recreation of the fragment at the given position
     * @param position Position of the item
     */
    fun recreateNavItem(position: Int) {
        // The new id makes containsItem reject the old one, so ViewPager2 drops that fragment and
        // calls createFragment again.
        itemDict[NavItem.valueByOrdinal(position)] = nextId()
        notifyItemChanged(position)
    }

    /**
     * Retrieve the link at the given position
     * @param position Position of bottom navigation item
     * @return URL
     */
    fun getItemLink(position: Int): String {
        if (position == NavItem.Home.ordinal) {
            // Config values are inserted before formatting, so any '%' in them is read as format
            // syntax.
            return String.format(
                "${RetailEdge.config().host}${RetailEdge.config().home}${RetailEdge.config().projectId}",
                fragmentActivity.siteCollection()
            )
        } else if (position == NavItem.Learn.ordinal) {
            return String.format(
                "${RetailEdge.config().host}${RetailEdge.config().learn}${RetailEdge.config().projectId}",
                fragmentActivity.siteCollection()
            )
        } else if (position == NavItem.Community.ordinal)  {
            return String.format(
                "${RetailEdge.config().host}${RetailEdge.config().community}${RetailEdge.config().projectId}",
                fragmentActivity.siteCollection()
            )
        } else if (position == NavItem.Offline.ordinal)  {
            // This is fixed URL without context
            return "${RetailEdge.config().wwwRoot}${RetailEdge.config().urlOffline}"
        } else if (position == NavItem.More.ordinal) {
            return String.format(
                "${RetailEdge.config().host}${RetailEdge.config().more}${RetailEdge.config().projectId}",
                fragmentActivity.siteCollection()
            )
        }

        // Reached for any position outside 0..4.
        throw Exception("Position out of range")
    }

    /**
     * initialUrl goes to whichever position is created first, not necessarily the selected one.
     * The second argument is false only for Offline.
     */
    override fun createFragment(position: Int): Fragment {
        // Retrieve or generate URL link
        // Offline section cannot go back
        val result = WebFragment.create(initialUrl
            ?: getItemLink(position),
            NavItem.Offline.ordinal != position)

        // Start page is loaded only once when bottom navigation view is created.
        // Selecting another icon will always start from the root
        initialUrl = null

        return result
    }

    override fun getItemCount() = itemDict.size

    /**
     * FragmentStateAdapter calls this to decide whether a saved fragment is still valid; ids
     * replaced by recreateNavItem return false.
     */
    override fun containsItem(itemId: Long): Boolean {
        if (itemDict.isEmpty()) {
            return false
        }

        itemDict.entries.forEach {
            if (it.value == itemId) {
                return true
            }
        }
        return false
    }

    /**
     * Must return the same ids that containsItem accepts, so both read itemDict.
     */
    override fun getItemId(position: Int): Long {
        return itemDict.getValue(NavItem.valueByOrdinal(position))
    }
}
