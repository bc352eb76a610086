/*
 * Shows a tabbed library screen where a TabLayout and a ViewPager track each other in both
 * directions. Each page is an AudioFragment whose list type equals its page position. The number
 * of pages is read from the tabs declared in the inflated layout.
 */
package com.bravodor.ui.library

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import com.google.android.material.tabs.TabLayout
import com.bravodor.BaseMainFragment
import com.bravodor.R
import com.bravodor.ui.library.fragment.AudioFragment
import kotlinx.android.synthetic.main.library_fragment.*

class LibraryFragment : BaseMainFragment() {

    private val tabListener = object : TabLayout.OnTabSelectedListener {
        override fun onTabReselected(tab: TabLayout.Tab?) {
        }

        override fun onTabUnselected(tab: TabLayout.Tab?) {
        }

        override fun onTabSelected(tab: TabLayout.Tab?) {
            // A null tab falls back to the first page. The page change listener added in
            // onViewCreated moves the tab strip in the other direction.
            vpSlider.currentItem = tab?.position ?: 0
        }

    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.library_fragment, container,false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The count has to be read after inflation because the tabs come from the layout. With
        // zero tabs the pager has no pages.
        val tabCount = tlLibrary.tabCount

        vpSlider.adapter = LibraryPagerAdapter(tabCount)
        vpSlider.addOnPageChangeListener(TabLayout.TabLayoutOnPageChangeListener(tlLibrary))
        tlLibrary.addOnTabSelectedListener(tabListener)
    }

    override fun onDestroyView() {
        super.onDestroyView()

    }

    // Pages are made through childFragmentManager, so they belong to this fragment.
    // FragmentPagerAdapter asks getItem only when a page is first needed. For example, position 3
    // yields the playlists list.
    inner class LibraryPagerAdapter(private val tabCount: Int): FragmentPagerAdapter(childFragmentManager) {
        override fun getItem(position: Int): Fragment {
            // positions outside the five known tabs fall back to type 0
            return when (position) {
                0 -> AudioFragment.newInstance(0)
                1 -> AudioFragment.newInstance(1)
                2 -> AudioFragment.newInstance(2)
                3 -> AudioFragment.newInstance(3)
                4 -> AudioFragment.newInstance(4)
                else -> AudioFragment.newInstance(0)
            }
        }

        override fun getCount(): Int {
            return tabCount
        }

    }

}
