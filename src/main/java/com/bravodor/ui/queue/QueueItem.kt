/*
 * Wraps one session queue entry as a list row that the queue screen can highlight, drag by a
 * handle and close. The screen fills in the drag flag, touch helper, identifier and close callback
 * before handing the item to the adapter, and the view holder reads them back when binding.
 */
package com.bravodor.ui.queue

import android.support.v4.media.session.MediaSessionCompat
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.ItemTouchHelper
import com.mikepenz.fastadapter.FastAdapter
import com.mikepenz.fastadapter.IItem
import com.mikepenz.fastadapter.items.AbstractItem
import com.mikepenz.fastadapter_extensions.drag.IExtendedDraggable
import com.mikepenz.fastadapter_extensions.swipe.ISwipeable
import com.mikepenz.fastadapter_extensions.utilities.DragDropUtil
import com.mikepenz.materialize.holder.StringHolder
import com.bravodor.R

class QueueItem(val queueItem: MediaSessionCompat.QueueItem) : AbstractItem<QueueItem, QueueItem.ItemViewHolder>(),
        ISwipeable<QueueItem, IItem<QueueItem, QueueItem.ItemViewHolder>>,
        IExtendedDraggable<QueueItem, QueueItem.ItemViewHolder, IItem<QueueItem, QueueItem.ItemViewHolder>> {
    /**
     * Returned through getTouchHelper so the drag utility can start a drag on this row's helper.
     */
    private var dragHelper: ItemTouchHelper? = null
    override fun withTouchHelper(touchHelper: ItemTouchHelper?): QueueItem {
        dragHelper = touchHelper
        return this
    }

    override fun getTouchHelper(): ItemTouchHelper? {
        return dragHelper
    }

    private var draggable = false
    /**
     * This flag controls whether the item can be dragged, and isDraggable returns it.
     */
    override fun withIsDraggable(draggable: Boolean): QueueItem {
        this.draggable = draggable
        return this
    }

    override fun isDraggable(): Boolean {
        return draggable
    }

    private var swipeable = false
    /**
     * Nothing calls withIsSwipeable, so swipeable stays false and swiping is always off.
     */
    override fun isSwipeable(): Boolean {
        return swipeable
    }

    override fun withIsSwipeable(swipeable: Boolean): QueueItem {
        this.swipeable = swipeable
        return this
    }

    override fun getLayoutRes(): Int {
        return R.layout.custom_queue_layout
    }

    override fun getType(): Int {
        // The layout resource id doubles as the view type, so all queue rows share one view type.
        return R.id.queue_item_id
    }

    /**
     * The drag is bound to this handle view only.
     */
    override fun getDragView(holder: QueueItem.ItemViewHolder?): ImageView? {
        return holder?.dragHandle
    }

    /**
     * Set by the queue screen to mark the playing track, and read when the row is bound.
     */
    var isPlaying = false
    /**
     * Receives the row's adapter position when its close button is tapped.
     */
    var closeCallback: ((Int) -> Unit)? = null

    override fun getViewHolder(v: View): ItemViewHolder {
        return ItemViewHolder(v)
    }

    inner class ItemViewHolder(itemView: View): FastAdapter.ViewHolder<QueueItem>(itemView) {
        var dragHandle: ImageView = itemView.findViewById(R.id.ivDrag)
            private set

        override fun bindView(item: QueueItem, payloads: MutableList<Any>) {
            // The handle is bound only for draggable items, so rows built with dragging off cannot
            // be picked up by it.
            if(item.isDraggable()) DragDropUtil.bindDragHandle(this, item)
            playButton.visibility = if(item.isPlaying) View.VISIBLE else View.GONE
            closeButton.setOnClickListener {
                // adapterPosition is read at tap time, so it reflects any moves made since the row
                // was bound.
                this@QueueItem.closeCallback?.invoke(adapterPosition)
            }
            StringHolder(item.queueItem.description.title).applyTo(titleView)
        }

        override fun unbindView(item: QueueItem) {
        }

        private var titleView: TextView = itemView.findViewById(R.id.tvSongTitle)
        private val playButton: ImageView = itemView.findViewById(R.id.ivPlay)
        private var closeButton: ImageView = itemView.findViewById(R.id.ivClose)
    }
}
