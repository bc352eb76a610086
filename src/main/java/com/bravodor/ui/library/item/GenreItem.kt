/*
 * Shows one genre in the library list with its name and a count of its members, labelled with the
 * song plural. When the item is visible, the overflow icon opens a popup built from library_menu
 * with the edit label entry shown, and the chosen entry is passed with the item to the item's
 * content listener. Every bind also resets the background fill to the theme list color and the
 * selection stroke to the theme primary color.
 */
package com.bravodor.ui.library.item

import android.view.View
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.TextView
import com.mikepenz.materialize.holder.StringHolder
import com.bravodor.R
import com.bravodor.db.model.Genre
import com.bravodor.ui.util.ThemeColors

class GenreItem(
        val genre: Genre,
) : LibraryItem(genre) {

    override fun getViewHolder(view: View): LibraryItem.ViewHolder {
        return GenreViewHolder(view)
    }

    override fun getType(): Int {
        return R.id.genre_item_id
    }

    override fun getLayoutRes(): Int {
        return R.layout.custom_genre_layout
    }


    inner class GenreViewHolder(view: View) : LibraryItem.ViewHolder(view) {

        override fun unbindView(item: LibraryItem) {}

        override fun bindView(item: LibraryItem, payloads: List<Any>) {
            // Items that are not GenreItem leave the view as it was.
            if (item is GenreItem) {
                val context = title.context
                if (item.isVisible()) {
                    contentImage.visibility = View.VISIBLE
                    // The popup is rebuilt on every bind for a visible item and anchored to the
                    // overflow icon.
                    val popUp = PopupMenu(context, contentImage)
                    val menu = popUp.menu
                    popUp.menuInflater.inflate(R.menu.library_menu, menu)
                    val editLabel = menu.findItem(R.id.lmEditLabel)
                    editLabel.isVisible = true
                    // The content listener is read only when an entry is chosen and is lateinit,
                    // so it must be set first. Returning true marks the click as handled.
                    popUp.setOnMenuItemClickListener { menuItem ->
                        val contentListener = item.getContentListener()
                        contentListener.invoke(menuItem, item)
                        true
                    }
                    contentImage.setOnClickListener {
                        popUp.show()
                    }
                } else {
                    // Hidden until a visible genre is bound to this recycled view again.
                    contentImage.visibility = View.GONE
                }
                StringHolder(item.genre.name).applyTo(title)
                // memberCount picks the plural_song form. For example, 1 gives "1 " followed by
                // the quantity string chosen for 1.
                StringHolder("${item.genre.memberCount} ${context.resources.getQuantityString(R.plurals.plural_song, item.genre.memberCount)}").applyTo(songCount)
                // Genres have no artwork, so the fill is always the theme background color.
                val color = getListItemBackgroundColor(context)
                applySelectedFill(color,itemView)
                // The stroke width dimension is truncated to whole pixels by toInt.
                val stroke = context.resources.getDimension(R.dimen.layout_selected_item_stroke_width).toInt()
                val strokeColor = ThemeColors.themePrimaryColor(context)
                applySelectedStroke(stroke,strokeColor,itemView)
            }
        }

        private var title: TextView = view.findViewById(R.id.tvGenreTitle)
        private var songCount: TextView = view.findViewById(R.id.tvNumberOfSongs)
        private var contentImage: ImageView = view.findViewById(R.id.ivContent)

    }

}
