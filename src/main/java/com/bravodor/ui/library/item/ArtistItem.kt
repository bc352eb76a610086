/*
 * Shows one artist in the library list with the artist's name and a pluralized album count. When
 * the item is visible, the overflow icon opens a popup built from library_menu with the edit label
 * entry shown, and the chosen entry is passed with the item to the item's content listener. Every
 * bind also resets the background fill to the theme list color and the selection stroke to the
 * theme primary color.
 */
package com.bravodor.ui.library.item

import android.view.View
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.TextView
import com.mikepenz.materialize.holder.StringHolder
import com.bravodor.R
import com.bravodor.db.model.Artist
import com.bravodor.ui.util.ThemeColors

class ArtistItem (
        var artist: Artist,
) : LibraryItem(artist) {

    override fun getViewHolder(view: View): LibraryItem.ViewHolder {
        return ArtistViewHolder(view)
    }

    override fun getType(): Int {
        return R.id.artist_item_id
    }

    override fun getLayoutRes(): Int {
        return R.layout.custom_artist_layout
    }

    inner class ArtistViewHolder(view: View) : LibraryItem.ViewHolder(view) {

        override fun unbindView(item: LibraryItem) {}

        /**
         * Items that are not ArtistItem leave the view as it was.
         */
        override fun bindView(item: LibraryItem, payloads: List<Any>) {
            if (item is ArtistItem) {
                val context = title.context
                var popUp: PopupMenu
                if (item.isVisible()) {
                    contentImage.visibility = View.VISIBLE
                    // The popup is rebuilt on every bind for a visible item and anchored to the
                    // overflow icon.
                    popUp = PopupMenu(context, contentImage)
                    val menu = popUp.menu
                    popUp.menuInflater.inflate(R.menu.library_menu, menu)
                    val editLabel = menu.findItem(R.id.lmEditLabel)
                    editLabel.isVisible = true
                    // The content listener is read when an entry is chosen and is lateinit, so it
                    // must be set before the first click. Returning true marks the click as
                    // handled.
                    popUp.setOnMenuItemClickListener { menuItem ->
                        val contentListener = item.getContentListener()
                        contentListener.invoke(menuItem, item)
                        true
                    }
                    contentImage.setOnClickListener {
                        popUp.show()
                    }
                } else {
                    // Hidden until a visible artist is bound to this recycled view again.
                    contentImage.visibility = View.GONE
                }
                StringHolder(item.artist.name).applyTo(title)
                // For example, numberOfAlbums 3 gives "3 " followed by the plural_album quantity
                // string chosen for 3.
                StringHolder("${item.artist.numberOfAlbums} ${context.resources.getQuantityString(R.plurals.plural_album, item.artist.numberOfAlbums)}").applyTo(albumCount)
                // Artists have no artwork, so the fill is always the theme background color.
                val color = getListItemBackgroundColor(context)
                applySelectedFill(color,itemView)
                // The stroke width dimension is truncated to whole pixels by toInt.
                val stroke = context.resources.getDimension(R.dimen.layout_selected_item_stroke_width).toInt()
                val strokeColor = ThemeColors.themePrimaryColor(context)
                applySelectedStroke(stroke,strokeColor,itemView)
            }
        }

        private var title: TextView = view.findViewById(R.id.tvArtistTitle)
        private var albumCount: TextView = view.findViewById(R.id.tvNumberOfAlbums)
        private var contentImage: ImageView = view.findViewById(R.id.ivContent)

    }

}
