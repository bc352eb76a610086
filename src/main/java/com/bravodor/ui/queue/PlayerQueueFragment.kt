/*
 * Shows a paged screen with the player on one page and the editable queue on the other, with the
 * tabs and the pager kept in step. The auto-play flag goes from newInstance through the arguments
 * bundle into onCreate, and from there into every player page the adapter builds. A broadcast
 * receiver is registered once the view exists and unregistered in onDestroy. It recolors the
 * status bar, the root layout and the tab strip whenever a color broadcast arrives.
 */
package com.bravodor.ui.queue

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.bravodor.BaseMainFragment
import com.bravodor.R

class PlayerQueueFragment : BaseMainFragment() {
    /**
     * Read from the arguments in onCreate, and stays false when the fragment is built without
     * arguments.
     */
    private var autoPlayer = false
    /**
     * Holds the last muted color received, which is also applied to the status bar; it stays white
     * until the first broadcast.
     */
    var mutedColor: Int = Color.WHITE

    private val colorReceiver = object: BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            val extras = intent?.extras
            // getInt yields 0 for a missing key, so the null checks below only reject a broadcast
            // that has no extras at all.
            val newMutedColor = extras?.getInt("key_muted_color")
            val newVibrantColor = extras?.getInt("key_vibrant_color")
            if(newMutedColor!= null && newVibrantColor!= null){
                mutedColor = newMutedColor
                mActivity.setStatusBarColor(mutedColor)
                // The safe calls leave the views untouched when a broadcast arrives while no view
                // exists.
                view?.findViewById<ConstraintLayout>(R.id.main)?.setBackgroundColor(newVibrantColor)
                view?.findViewById<TabLayout>(R.id.tlPlayerQueue)?.setBackgroundColor(newVibrantColor)
            }
        }
    }

    override fun onDestroy() {
        // Pairs with the registration in onViewCreated, since the receiver is registered on the
        // activity rather than on this fragment.
        mActivity.unregisterReceiver(colorReceiver)
        super.onDestroy()
    }

    companion object {
        fun newInstance(autoPlayer: Boolean = false): PlayerQueueFragment {
            val fragment =  PlayerQueueFragment()
            fragment.arguments = bundleOf("key_is_auto_player" to autoPlayer)
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.apply {
            autoPlayer = getBoolean("key_is_auto_player")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.player_queue_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        registerColorReceiver()
        setupViews()
    }

    private fun registerColorReceiver(){
        val filter = IntentFilter().apply {
            addAction("key_background_color")
        }
        mActivity.registerReceiver(colorReceiver, filter)
    }

    private fun setupViews() {
        requireView().findViewById<ImageView>(R.id.ivBack).setOnClickListener {
            mActivity.onBackPressed()
        }

        val pager = requireView().findViewById<ViewPager>(R.id.vpPlayerQueue)
        with(requireView().findViewById<TabLayout>(R.id.tlPlayerQueue)){
            // The page count is taken from the tabs declared in the layout, so there is one page
            // per tab.
            pager.adapter = QueuePagerAdapter(tabCount)
            // Swiping the pager selects the matching tab, while tabListener does the reverse, so
            // either control drives the other.
            pager.addOnPageChangeListener(TabLayout.TabLayoutOnPageChangeListener(this))
            addOnTabSelectedListener(tabListener)
        }
    }

    inner class QueuePagerAdapter(private val tabCount: Int): FragmentPagerAdapter(childFragmentManager) {
        override fun getItem(position: Int): Fragment {
            return when(position){
                // Position 0 is the player and 1 is the queue; any further position, which exists
                // only if the layout declares more tabs, gets another player page.
                0 -> PlayerFragment.newInstance(autoPlayer)
                1 -> QueueFragment()
                else -> PlayerFragment.newInstance(autoPlayer)
            }
        }

        override fun getCount(): Int {
            return tabCount
        }

    }

    private val tabListener = object: TabLayout.OnTabSelectedListener {
        override fun onTabReselected(tab: TabLayout.Tab?) {

        }

        override fun onTabSelected(tab: TabLayout.Tab?) {
            val pager = requireView().findViewById<ViewPager>(R.id.vpPlayerQueue)
            // A null tab maps to the first page.
            pager.currentItem = tab?.position ?: 0
        }

        override fun onTabUnselected(tab: TabLayout.Tab?) {

        }
    }

}
