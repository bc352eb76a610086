/*
 * Serves as the base for every library list entry: it wraps an Audio and holds the per-item state
 * used by the FastAdapter drag and swipe extensions. Items are configured through chained setters
 * that return the item, covering the content listener, header, position, visibility, touch helper
 * and the swipe and drag flags. Subclass holders read the content listener when a menu entry is
 * chosen. They call applySelectedFill and applySelectedStroke to recolor the layers of the row's
 * state list background. New items start visible, neither swipeable nor draggable, with position
 * -1 and no header.
 */
package com.bravodor.ui.library.item

import android.content.Context
import android.graphics.drawable.DrawableContainer
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.view.MenuItem
import android.view.View
import androidx.recyclerview.widget.ItemTouchHelper
import com.mikepenz.fastadapter.FastAdapter
import com.mikepenz.fastadapter.IItem
import com.mikepenz.fastadapter.items.AbstractItem
import com.mikepenz.fastadapter_extensions.drag.IExtendedDraggable
import com.mikepenz.fastadapter_extensions.swipe.ISwipeable
import com.bravodor.R
import com.bravodor.db.model.Audio
import com.bravodor.ui.util.ThemeColors

abstract class LibraryItem(
        val audio: Audio
) : AbstractItem<LibraryItem, LibraryItem.ViewHolder>(),
        IExtendedDraggable<LibraryItem, LibraryItem.ViewHolder, IItem<LibraryItem, LibraryItem.ViewHolder>>,
        ISwipeable<LibraryItem, IItem<LibraryItem, LibraryItem.ViewHolder>> {

    var index = 0

    var runnable: Runnable? = null

    var isExpanded = false
        set(value) {
            field = value
        }

    /**
     * This property is lateinit, so getContentListener throws until setContentListener has been
     * called. Subclass popups call it on every menu click.
     */
    private lateinit var contentListener: (menuItem: MenuItem, item: LibraryItem) -> Unit

    /**
     * Subclasses use this theme color as the fill whenever no palette color applies.
     */
    protected fun getListItemBackgroundColor(context: Context): Int = ThemeColors.listItemBackgroundColor(context)

    fun setContentListener(contentListener: (menuItem: MenuItem, item: LibraryItem) -> Unit): LibraryItem {
        this.contentListener = contentListener
        return this
    }

    fun getContentListener(): (menuItem: MenuItem, item: LibraryItem) -> Unit = contentListener

    private var header: String? = null

    fun setHeader(header: String): LibraryItem {
        this.header = header
        return this
    }

    fun getHeader(): String? = header

    private var touchHelper: ItemTouchHelper? = null

    override fun withTouchHelper(touchHelper: ItemTouchHelper?): LibraryItem {
        this.touchHelper = touchHelper
        return this
    }

    override fun getTouchHelper(): ItemTouchHelper? {
        return this.touchHelper
    }

    /**
     * Stays -1 until setPosition is called.
     */
    private var position: Int = -1

    fun setPosition(position: Int): LibraryItem {
        this.position = position
        return this
    }

    fun getPosition(): Int = this.position

    /**
     * When false, subclass holders hide the overflow icon and attach no popup to it.
     */
    private var visible: Boolean = true

    fun setVisible(visible: Boolean): LibraryItem {
        this.visible = visible
        return this
    }

    protected fun isVisible(): Boolean = visible

    private var swipeable = false;

    override fun isSwipeable(): Boolean {
        return swipeable
    }

    override fun withIsSwipeable(swipeable: Boolean): LibraryItem {
        this.swipeable = swipeable
        return this
    }

    /**
     * AlbumItem reads this flag to decide whether tapping a grid card's info area opens its menu.
     */
    private var draggable = false

    override fun isDraggable(): Boolean {
        return draggable
    }

    override fun withIsDraggable(draggable: Boolean): LibraryItem {
        this.draggable = draggable
        return this
    }

    /**
     * Sets the fill color of the second layer of the view's state list background.
     */
    protected fun applySelectedFill(color: Int, view: View) {
        // The view background must be a StateListDrawable whose state holds a GradientDrawable at
        // index 1, or the casts fail. mutate() keeps the new color from spreading through shared
        // constant state to other drawables loaded from the same resource.
        val drawable = view.background as StateListDrawable
        val constantState = drawable.constantState as DrawableContainer.DrawableContainerState
        val children = constantState.children
        (children[1] as GradientDrawable).apply { mutate(); setColor(color) }
    }

    /**
     * Sets the stroke of the first layer of the view's state list background.
     */
    protected fun applySelectedStroke(width: Int, color: Int, view: View) {
        // This method casts the same way as applySelectedFill but needs a GradientDrawable at
        // index 0, and mutates it before setting the stroke.
        val drawable = view.background as StateListDrawable
        val constantState = drawable.constantState as DrawableContainer.DrawableContainerState
        val children = constantState.children
        (children[0] as GradientDrawable).apply { mutate(); setStroke(width, color) }
    }

    /**
     * Returns null, so no separate drag handle view is supplied.
     */
    override fun getDragView(holder: ViewHolder?): View? {
        return null
    }

    /**
     * This is the default view type, which each subclass overrides with its own id.
     */
    override fun getType(): Int {
        return R.id.audio_item_id
    }

    /**
     * This empty base lets one adapter hold the holders of every subclass under a single type.
     */
    abstract class ViewHolder(view : View): FastAdapter.ViewHolder<LibraryItem>(view) {

    }

}
