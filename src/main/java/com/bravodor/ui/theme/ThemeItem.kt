/*
 * Draws one swatch in the theme picker as a round image filled with the theme's color. A border
 * marks the selected theme. The layout and view type are fixed resource ids, and the FastAdapter
 * uses them to inflate views and reuse holders.
 */
package com.bravodor.ui.theme

import android.view.View
import com.mikepenz.fastadapter.FastAdapter
import com.mikepenz.fastadapter.items.AbstractItem
import com.bravodor.R
import de.hdodenhof.circleimageview.CircleImageView

class ThemeItem(val themeColor: ThemeColor) : AbstractItem<ThemeItem, ThemeItem.ViewHolder>() {

    /**
     * All theme items share this one view type, so any holder can be reused for any color.
     */
    override fun getType(): Int = R.id.theme_item_id

    override fun getViewHolder(view: View): ViewHolder = createViewHolder(view)

    fun createViewHolder(view: View) = ViewHolder(view)

    override fun getLayoutRes(): Int = R.layout.custom_theme_layout

    inner class ViewHolder(view: View) : FastAdapter.ViewHolder<ThemeItem>(view) {

        private val circleImage = view.findViewById<CircleImageView>(R.id.civColor)!!

        override fun bindView(item: ThemeItem, payloads: List<Any?>) {
            val context = circleImage.context
            // Both branches set the border width, so a reused holder never keeps the border from
            // an item it showed earlier.
            if (item.isSelected) {
                circleImage.setBorderWidth(context.resources.getDimension(R.dimen.layout_space_small).toInt())
            } else {
                circleImage.setBorderWidth(0)
            }
            // A color resource passed here is drawn as a solid fill inside the circle.
            circleImage.setImageResource(item.themeColor.colorRes)
        }

        /**
         * Nothing to release, because bindView resets every property it sets.
         */
        override fun unbindView(item: ThemeItem) {
        }
    }
}
