/*
 * Lets the user pick an app theme from a four-column grid of color swatches. The themeColors list
 * feeds a FastAdapter ModelAdapter, whose interceptor turns each color into a ThemeItem and marks
 * the one that matches the saved style. A click moves the single selection to the tapped item and
 * stores that style in PlayerPrefs. It then restarts the activity so the new style takes effect.
 * As in SettingsFragment, the action bar title is swapped in onViewCreated and restored in
 * onPause.
 */
package com.bravodor.ui.theme

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.mikepenz.fastadapter.FastAdapter
import com.mikepenz.fastadapter.IAdapter
import com.mikepenz.fastadapter.IInterceptor
import com.mikepenz.fastadapter.adapters.ModelAdapter
import com.mikepenz.fastadapter.listeners.OnClickListener
import com.bravodor.BaseMainFragment
import com.bravodor.R
import com.bravodor.media.library.PlayerPrefs

class ThemeFragment : BaseMainFragment() {

    private var title = ""
    /**
     * This order is the grid order, left to right and then down.
     */
    private val themeColors = listOf(ThemeColor.RED, ThemeColor.PINK, ThemeColor.PURPLE,
        ThemeColor.DEEP_PURPLE, ThemeColor.INDIGO, ThemeColor.BLUE, ThemeColor.LIGHT_BLUE,
        ThemeColor.CYAN, ThemeColor.TEAL, ThemeColor.GREEN, ThemeColor.AMBER,
        ThemeColor.ORANGE, ThemeColor.DEEP_ORANGE, ThemeColor.BROWN)

    // Wraps each theme color in an item, marking the one matching the saved theme as selected
    private val itemAdapter: ModelAdapter<ThemeColor, ThemeItem> =
        ModelAdapter(object : IInterceptor<ThemeColor, ThemeItem> {
            override fun intercept(themeColor: ThemeColor): ThemeItem {
                val themeItem = ThemeItem(themeColor)
                // The selected style is read from PlayerPrefs once for each item, so the marks
                // always follow the stored value at the time of the set.
                themeItem.withSetSelected(themeColor.styleRes == getSelectedStyle())
                return themeItem
            }
        })

    private val fastAdapter: FastAdapter<ThemeItem> = FastAdapter.with(itemAdapter)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_theme, container, false)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        menu.clear()
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setHasOptionsMenu(true)
        // The title is captured before it is overwritten so onPause can put it back.
        setupTitle()
        setupItemClick()
        // The recycler is bound to the adapter before the items are set, so the first set shows up
        // straight away.
        setupRecycler()
        populateItems()
    }

    override fun onPause() {
        mActivity.setActionBarTitle(title)
        super.onPause()
    }

    private fun getSelectedStyle(): Int {
        val themeResId = PlayerPrefs.getInstance(mActivity).themeResId
        // -1 stands for no saved choice, and it maps to the base AppTheme, which is TEAL.
        return if (themeResId == -1) R.style.AppTheme else themeResId
    }

    private fun setupTitle() {
        title = mActivity.getActionBarTitle()
        mActivity.setActionBarTitle(getString(R.string.themes))
    }

    private fun setupItemClick() {
        fastAdapter.withOnClickListener(object : OnClickListener<ThemeItem> {
            override fun onClick(view: View?, adapter: IAdapter<ThemeItem>, item: ThemeItem, position: Int): Boolean {
                // Clears every item now marked, so at most one swatch shows a border after the
                // click.
                for ((index, themeItem) in adapter.adapterItems.withIndex()) {
                    if (themeItem.isSelected) {
                        themeItem.withSetSelected(false)
                        fastAdapter.notifyItemChanged(index)
                    }
                }

                item.withSetSelected(true)
                fastAdapter.notifyItemChanged(position)

                // The style is saved before the restart, so the recreated activity can apply the
                // chosen theme.
                PlayerPrefs.getInstance(mActivity).themeResId = item.themeColor.styleRes
                mActivity.restartActivity()

                // Returning true consumes the click so no other handler acts on it.
                return true
            }
        })
    }

    private fun populateItems() {
        itemAdapter.set(themeColors)
    }

    private fun setupRecycler() {
        val rvColors = requireView().findViewById<RecyclerView>(R.id.rvColors)
        rvColors.adapter = fastAdapter
        // With 14 colors and 4 columns, the grid has three full rows and a last row of 2.
        rvColors.layoutManager = GridLayoutManager(mActivity, 4)
    }
}
