/*
 * Shows one playlist as a row in custom_playlist_layout, with its name, an optional song count and
 * a popup menu. getType gives playlist rows their own view type, and getViewHolder builds the
 * PlaylistItemViewHolder whose bindView fills the row. The countVisible flag is read only during
 * bindView, so a change takes effect on the next bind.
 */
package com.bravodor.ui.library.item

import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.TextView
import com.mikepenz.materialize.holder.StringHolder
import com.bravodor.R
import com.bravodor.db.model.Playlist
import com.bravodor.ui.util.ThemeColors

class PlaylistItem(val playlist: Playlist): LibraryItem(playlist) {
    override fun getViewHolder(view: View): ViewHolder = createViewHolder(view)
    // Controls whether the song count is shown
    private var countVisible = true
    /**
     * The row does not refresh itself; the new value shows only once the adapter binds the item
     * again.
     */
    fun setCountVisible(visible: Boolean) { countVisible = visible}

    override fun getLayoutRes(): Int = R.layout.custom_playlist_layout

    /**
     * This resource id is the view type the adapter uses to tell playlist rows from other library
     * rows.
     */
    override fun getType(): Int = R.id.playlist_item_id

    fun createViewHolder(view: View): ViewHolder = PlaylistItemViewHolder(view)

    fun isCountVisible(): Boolean = countVisible

    inner class PlaylistItemViewHolder(view: View): ViewHolder(view) {
        private var titleView: TextView = view.findViewById(R.id.tvPlaylistTitle)
        private var countView: TextView = view.findViewById(R.id.tvNumberOfSongs)
        private var thumbnailView: ImageView = view.findViewById(R.id.ivContent)

        override fun bindView(item: LibraryItem, payloads: List<Any>) {
            if (item is PlaylistItem) {
                val context = titleView.context
                if(item.isVisible()) {
                    thumbnailView.visibility = View.VISIBLE
                    // A new menu is built on each bind; only lmEditLabel is forced visible, and
                    // other entries keep their visibility from library_menu.
                    val menu = PopupMenu(context, thumbnailView)
                    menu.menu.also {
                        menu.menuInflater.inflate(R.menu.library_menu, it)
                        it.findItem(R.id.lmEditLabel).isVisible = true
                    }
                    menu.setOnMenuItemClickListener { menuItem: MenuItem ->
                        item.getContentListener()(menuItem, item)
                        // The click counts as handled once the item's content listener has been
                        // called.
                        true
                    }
                    thumbnailView.setOnClickListener {
                        menu.show()
                    }
                } else thumbnailView.visibility = View.GONE
                // The count view's visibility is set on both branches, so a recycled row does not
                // keep a hidden or shown state from a different playlist.
                countView.visibility = if (item.isCountVisible()) View.VISIBLE else View.GONE

                item.run {
                    StringHolder(playlist.name).applyTo(titleView)
                    // The count picks the plural form that matches it. For example, memberCount 1
                    // gives "1 " followed by the resource's singular form, and 3 gives "3 "
                    // followed by its plural form.
                    StringHolder("${playlist.memberCount} ${context.resources.getQuantityString(R.plurals.plural_song, playlist.memberCount)}").applyTo(countView)
                    this@PlaylistItem.applySelectedFill(this@PlaylistItem.getListItemBackgroundColor(context), itemView)
                    // Here the fill and stroke go on the whole itemView, since this layout has no
                    // separate content view. The stroke width in pixels is truncated to an int.
                    this@PlaylistItem.applySelectedStroke(context.resources.getDimension(R.dimen.layout_selected_item_stroke_width).toInt(), ThemeColors.themePrimaryColor(context), itemView)
                }
            }
        }
        override fun unbindView(item: LibraryItem) {
        }
    }
}
