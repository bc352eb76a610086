/*
 * Shows one playlist member as a row that uses the same song layout as the genre and song rows.
 * The row has a popup menu for removing or relabeling the entry, a swipe-result area with a
 * tappable action, and a drag handle for reordering. getViewHolder builds a
 * PlaylistMemberItemViewHolder, and its bindView sets each view from the item's flags. The drag
 * handle links both ways: getDragView casts the holder back to reach its handle, and bindView
 * registers that holder with DragDropUtil.
 */
package com.bravodor.ui.library.item

import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.TextView
import com.mikepenz.fastadapter_extensions.utilities.DragDropUtil
import com.mikepenz.materialize.holder.StringHolder
import com.bravodor.R
import com.bravodor.db.model.PlaylistMember
import com.bravodor.ui.util.ThemeColors

class PlaylistMemberItem(val playlistMember: PlaylistMember): LibraryItem(playlistMember) {
    override fun getViewHolder(view: View): ViewHolder = createViewHolder(view)


    /**
     * DragDropUtil calls this to find the view that starts a drag. It works only with holders
     * built by createViewHolder.
     */
    override fun getDragView(holder: ViewHolder?): View? = getDragHandle(holder)

    override fun getLayoutRes(): Int = R.layout.custom_song_layout

    fun createViewHolder(view: View): ViewHolder = PlaylistMemberItemViewHolder(view)

    /**
     * This throws if the holder is null or comes from another item class.
     */
    fun getDragHandle(holder: ViewHolder?): ImageView = (holder as PlaylistMemberItemViewHolder).getDragHandle()

    inner class PlaylistMemberItemViewHolder(view: View): LibraryItem.ViewHolder(view) {
        private var dragHandle: ImageView = view.findViewById(R.id.ivDrag)
        private val playView: ImageView = view.findViewById(R.id.ivPlay)
        private val titleView: TextView = view.findViewById(R.id.tvSongTitle)
        private val artistView: TextView = view.findViewById(R.id.tvSongArtist)
        private val contentImage: ImageView = view.findViewById(R.id.ivContent)
        private val swipeContent: View = view.findViewById(R.id.swipe_result_content)
        private val  itemContent: View = view.findViewById(R.id.item_content)
        private val swipedActionView: TextView = view.findViewById(R.id.tvSwipedAction)

        // Each visibility is set on both branches, so a recycled holder starts clean even though
        // unbindView does nothing.
        override fun bindView(item: LibraryItem, payloads: List<Any>) {
            if (item is PlaylistMemberItem) {
                val context = itemView.context

                if (item.isVisible()) {
                    contentImage.visibility = View.VISIBLE
                    // The menu and its click listener are rebuilt on every bind and anchored to
                    // contentImage.
                    val menu = PopupMenu(context, contentImage)
                    menu.menu.also {
                        menu.menuInflater.inflate(R.menu.library_menu, it)
                        // Remove is shown and Delete hidden, so the menu offers to take the song
                        // out of the playlist rather than delete it. Edit label is also shown.
                        it.findItem(R.id.lmRemove).isVisible = true
                        it.findItem(R.id.lmDelete).isVisible = false
                        it.findItem(R.id.lmEditLabel).isVisible = true
                    }
                    menu.setOnMenuItemClickListener { menuItem: MenuItem ->
                        item.getContentListener()(menuItem, item)
                        // Returning true consumes the menu click once the content listener has
                        // run.
                        true
                    }
                    contentImage.setOnClickListener {
                        menu.show()
                    }
                } else contentImage.visibility = View.GONE

                swipedActionView.setOnClickListener {
                    // The swipe action does nothing when runnable is null.
                    item.runnable?.run()
                }

                item.run {
                    // The handle shows, and drag setup runs, only for draggable items.
                    if (isDraggable) {
                        dragHandle.visibility = View.VISIBLE
                        DragDropUtil.bindDragHandle(this@PlaylistMemberItemViewHolder, item)
                    } else dragHandle.visibility = View.GONE
                    // The play icon follows isExpanded and hides again when a recycled row is
                    // bound to a collapsed item.
                    if (isExpanded) playView.visibility = View.VISIBLE else playView.visibility = View.GONE
                    StringHolder(playlistMember.name).applyTo(titleView)
                    StringHolder(playlistMember.artist).applyTo(artistView)
                    // The two visibility lines together make swipe_result_content and item_content
                    // exclusive. Index 0 shows only the normal content, and index 2, for example,
                    // shows only the swipe result.
                    swipeContent.visibility = if (index != 0) View.VISIBLE else View.GONE
                    itemContent.visibility = if (index == 0) View.VISIBLE else View.GONE
                    this@PlaylistMemberItem.applySelectedFill(this@PlaylistMemberItem.getListItemBackgroundColor(context), itemContent)
                    // The stroke width is a dimension in pixels, truncated by toInt, and it is
                    // drawn in the theme's primary color on item_content.
                    this@PlaylistMemberItem.applySelectedStroke(context.resources.getDimension(R.dimen.layout_selected_item_stroke_width).toInt(), ThemeColors.themePrimaryColor(context), itemContent)
                }
            }
        }

        override fun unbindView(item: LibraryItem) {
        }

        fun getDragHandle(): ImageView {
            return dragHandle
        }
    }
}
