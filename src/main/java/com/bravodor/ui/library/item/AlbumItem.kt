/*
 * Renders one album in the library list as a grid card or, after setLinear(true), as a linear row,
 * with the flag choosing both the layout and the corner shape of the cover. The holder's bindView
 * fills in the title and a pluralized song count and, when the item is visible, wires an overflow
 * popup whose chosen entry is passed with the item to the item's content listener. It then loads
 * the cover through Glide. A successful load builds a palette from the image file, and its light
 * vibrant color becomes the background fill. A failed load or a missing path falls back to the
 * theme list background color. Selection state and draggability then decide the cover corners and
 * whether tapping the info area opens the menu.
 */
package com.bravodor.ui.library.item

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.view.View
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.TextView
import androidx.palette.graphics.Palette
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.makeramen.roundedimageview.RoundedImageView
import com.mikepenz.fastadapter.FastAdapter
import com.mikepenz.materialize.holder.StringHolder
import com.bravodor.R
import com.bravodor.db.model.Album
import com.bravodor.ui.util.GlideHelper
import com.bravodor.ui.util.ThemeColors

class AlbumItem(
        val album: Album,
) : LibraryItem(album) {

    /**
     * The holder is an inner class, so its corner and menu choices read the linear flag of the
     * item that created it.
     */
    override fun getViewHolder(view: View): AlbumViewHolder {
        return AlbumViewHolder(view)
    }

    /**
     * False by default, which selects the grid layout; getLayoutRes and the holder both read it.
     */
    private var linear = false

    override fun getType(): Int {
        return R.id.album_item_id
    }

    override fun getLayoutRes(): Int {
        return if (!linear) R.layout.custom_album_layout else R.layout.custom_album_linear_layout

    }

    /**
     * Returns this so it can be chained after construction.
     */
    fun setLinear(linear: Boolean): AlbumItem {
        this.linear = linear
        return this
    }

    inner class AlbumViewHolder(view: View) : LibraryItem.ViewHolder(view) {
        override fun unbindView(item: LibraryItem) {}

        override fun bindView(item: LibraryItem, payloads: List<Any>) {
            // Items that are not AlbumItem leave the view as it was.
            if (item is AlbumItem) {
                val context = title.context
                if (item.isVisible()) {
                    contentImage.visibility = View.VISIBLE
                    // A new popup, anchored to the overflow icon, is built on every bind.
                    val popUp = createPopupMenu(context, item)
                    contentImage.setOnClickListener {
                        popUp.show()
                    }
                } else {
                    // Holders are reused: the branch above shows the icon again for a visible item.
                    contentImage.visibility = View.GONE
                }
                StringHolder(item.album.name).applyTo(title)
                // For example, numberOfSongs 12 gives "12 " followed by the plural_song quantity
                // string chosen for 12.
                StringHolder("${item.album.numberOfSongs} ${context.resources.getQuantityString(R.plurals.plural_song, item.album.numberOfSongs)}").applyTo(songCount)
                val albumArtFilePath = item.album.albumArtPath
                // load album art using Glide
                val defaultImage = ThemeColors.tintedIcon(R.drawable.ic_outline_album, ThemeColors.listItemColor(context),
                        context)
                // A null or empty path skips Glide entirely and takes the icon branch below.
                if (albumArtFilePath != null && !albumArtFilePath.isEmpty()) {
                    GlideHelper.requestManager(context)
                            .asBitmap().loadString(albumArtFilePath).applyCenterCrop().setDiskCacheStrategy(DiskCacheStrategy.AUTOMATIC).setRequestListener(object : RequestListener<Bitmap> {

                                // On failure the fill returns to the plain theme color so a reused
                                // row drops the previous album's palette color. Returning false
                                // leaves Glide's normal failure handling in place.
                                override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Bitmap>?, isFirstResource: Boolean): Boolean {

                                    val color = getListItemBackgroundColor(context)
                                    applySelectedFill(color, itemView)
                                    return false
                                }

                                override fun onResourceReady(
                                        resource: Bitmap?, model: Any?,
                                        target: Target<Bitmap>?, dataSource: DataSource?,
                                        isFirstResource: Boolean
                                ): Boolean {
                                    //Get palette from bitmap
                                    val bm = BitmapFactory.decodeFile(albumArtFilePath)
                                    // The palette comes from a separate decode of the file, not
                                    // from the Glide resource. If that decode returns null, no
                                    // fill is applied on this path.
                                    if (null != bm) {
                                        // The listener form of generate runs off the bind call, so
                                        // the result can arrive after the holder has been rebound.
                                        Palette.from(bm).generate(object : Palette.PaletteAsyncListener {

                                            override fun onGenerated(palette: Palette?) {

                                                val defaultColor = getListItemBackgroundColor(context)
                                                var color = defaultColor
                                                // With no palette or no light vibrant swatch, the
                                                // fill stays the theme background color.
                                                if (null != palette) color = palette.getLightVibrantColor(defaultColor)
                                                // Only while this holder still shows the album.
                                                if (FastAdapter.getHolderAdapterItem<LibraryItem>(this@AlbumViewHolder) === item) applySelectedFill(color, itemView)
                                            }
                                        })
                                    }
                                    // Returning false lets Glide put the bitmap into albumArt as
                                    // usual.
                                    return false
                                }
                            }).placeholder(defaultImage).into(albumArt)

                } else {
                    // The tinted icon stands in for the cover, and the fill is reset just as on a
                    // failed load.
                    albumArt.setImageDrawable(defaultImage)
                    val color = getListItemBackgroundColor(context)
                    applySelectedFill(color, itemView)
                }

                if (itemView.isSelected) {
                    // set the large radius
                    val radius = context.resources.getDimension(R.dimen.layout_selected_item_large_radius)
                    // RoundedImageView takes top-left, top-right, bottom-left, bottom-right, so a
                    // selected row rounds only the top-right corner.
                    albumArt.setCornerRadius(0f, radius, 0f, 0f)
                } else {
                    // set the normal radius
                    val radius = context.resources.getDimension(R.dimen.layout_item_radius)
                    // Grid cards round the two top corners, while linear rows round the two left
                    // corners.
                    if(!linear){
                        albumArt.setCornerRadius(radius, radius, 0f, 0f)
                    }else{
                        albumArt.setCornerRadius(radius, 0f, radius, 0f)
                    }

                }
                // The stroke width dimension is truncated to whole pixels by toInt.
                val stroke = context.resources.getDimension(R.dimen.layout_selected_item_stroke_width).toInt()
                val strokeColor = ThemeColors.themePrimaryColor(context)
                applySelectedStroke(stroke, strokeColor, itemView)

                // Only grid cards change the info-area click. Non-draggable ones open the menu,
                // and draggable ones have the listener cleared so a tap does not open it. Linear
                // rows leave whatever listener the view already had.
                if (!linear && !item.isDraggable) {
                    val popUp = createPopupMenu(context, item)
                    infoLayout.setOnClickListener {
                        popUp.show()
                    }
                } else if (!linear && item.isDraggable) {
                    infoLayout.setOnClickListener(null)
                }
            }
        }

        /**
         * Views are looked up once per holder and reused on every bind.
         */
        private var title: TextView = view.findViewById(R.id.tvAlbumTitle)
        private var songCount: TextView = view.findViewById(R.id.tvNumberOfSongs)
        private var albumArt: RoundedImageView = view.findViewById(R.id.rivAlbum)
        private var contentImage: ImageView = view.findViewById(R.id.ivContent)
        private var infoLayout: View = view.findViewById(R.id.albumInfoLayout)

        /**
         * Inflates library_menu and shows the edit album art and edit label entries. The item's
         * content listener is fetched at click time, so it must have been set through
         * setContentListener before any click. Returning true marks the click as handled.
         */
        private fun createPopupMenu(context: Context, item: LibraryItem): PopupMenu {
            val popupMenu = PopupMenu(context, contentImage)
            val menu = popupMenu.menu
            popupMenu.menuInflater.inflate(R.menu.library_menu, menu)
            val editAlbumArt = menu.findItem(R.id.lmEditAlbumArt)
            editAlbumArt.isVisible = true
            val editLabel = menu.findItem(R.id.lmEditLabel)
            editLabel.isVisible = true

            popupMenu.setOnMenuItemClickListener { menuItem ->
                val contentListener = item.getContentListener()
                contentListener.invoke(menuItem, item)
                true
            }
            return popupMenu
        }

    }

}
