/*
 * Shows one song as a row in custom_song_layout, with its title, its artist and a popup menu that
 * includes a ringtone entry. getType gives songs their own view type, and getViewHolder builds the
 * SongItemViewHolder whose bindView fills the row. Drag registration happens inside the visible
 * branch, and getDragView returns the holder's handle for DragDropUtil.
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
import com.bravodor.db.model.Song
import com.bravodor.ui.util.ThemeColors

class SongItem(val song: Song): LibraryItem(song) {
    override fun getViewHolder(view: View): ViewHolder = createViewHolder(view)

    override fun getDragView(holder: ViewHolder?): View? =
        getDragHandle(holder)

    override fun getLayoutRes(): Int = R.layout.custom_song_layout

    /**
     * This resource id separates song rows from other row types in the adapter.
     */
    override fun getType(): Int = R.id.song_item_id

    fun createViewHolder(view: View): ViewHolder = SongItemViewHolder(view)


    /**
     * The holder passed in must be a SongItemViewHolder, or the cast throws.
     */
    fun getDragHandle(holder: ViewHolder?): ImageView = (holder as SongItemViewHolder).getDragHandle()


    inner class SongItemViewHolder(view: View): ViewHolder(view) {

        private var dragHandle: ImageView = view.findViewById(R.id.ivDrag)
        private val playView: ImageView = view.findViewById(R.id.ivPlay)
        private var titleView: TextView = view.findViewById(R.id.tvSongTitle)
        private var artistView: TextView = view.findViewById(R.id.tvSongArtist)
        private var contentImage: ImageView = view.findViewById(R.id.ivContent)
        private var itemContent: View = view.findViewById(R.id.item_content)

        // unbindView is empty, so whatever must differ between songs has to be set here on each
        // bind.
        override fun bindView(item: LibraryItem, payloads: List<Any>) {
            if (item is SongItem) {
                val context = itemView.context

                if (item.isVisible()) {
                    contentImage.visibility = View.VISIBLE
                    val menu = PopupMenu(context, contentImage)
                    menu.menu.also {
                        menu.menuInflater.inflate(R.menu.library_menu, it)
                        // Set as ringtone and Edit label are forced visible; other entries keep
                        // the visibility from library_menu.
                        it.findItem(R.id.lmSetAsRingtone).isVisible = true
                        it.findItem(R.id.lmEditLabel).isVisible = true
                    }

                    menu.setOnMenuItemClickListener { menuItem: MenuItem ->
                        item.getContentListener()(menuItem, item)
                        // The click is reported as handled after the content listener runs.
                        true
                    }
                    contentImage.setOnClickListener {
                        menu.show()
                    }
                    // Drag registration happens only when the item is both visible and draggable.
                    // This file never changes dragHandle's visibility, so the layout's setting
                    // stays.
                    if (item.isDraggable) DragDropUtil.bindDragHandle(this@SongItemViewHolder, item)
                } else contentImage.visibility = View.GONE

                // The play icon is set on both branches, so a recycled row never keeps the icon of
                // an expanded song.
                if (item.isExpanded) playView.visibility = View.VISIBLE else playView.visibility = View.GONE

                item.run {
                    StringHolder(song.name).applyTo(titleView)
                    StringHolder(song.artist).applyTo(artistView)

                    this@SongItem.applySelectedFill(this@SongItem.getListItemBackgroundColor(context), itemContent)
                    // The fill and stroke go on item_content rather than the whole row, and the
                    // stroke width in pixels is truncated to an int.
                    this@SongItem.applySelectedStroke(context.resources.getDimension(R.dimen.layout_selected_item_stroke_width).toInt(), ThemeColors.themePrimaryColor(context), itemContent)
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
