/*
 * Shows one genre member as a row in custom_song_layout, with a popup menu, a swipe action and an
 * optional drag handle. The adapter gets a GenreMemberItemViewHolder through getViewHolder, and
 * bindView then sets each view's visibility and text from the item's flags and fields. Menu clicks
 * go to the item's content listener, and swipe-action clicks run the item's runnable. Drag support
 * runs both ways: bindView passes the holder to DragDropUtil, and getDragView hands back that
 * holder's handle.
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
import com.bravodor.db.model.GenreMember
import com.bravodor.ui.util.ThemeColors

class GenreMemberItem(val genreMember: GenreMember): LibraryItem(genreMember) {
    override fun getViewHolder(view: View): ViewHolder = createViewHolder(view)

    override fun getDragView(holder: ViewHolder?): View? =
        getDragHandle(holder)

    override fun getLayoutRes(): Int = R.layout.custom_song_layout

    fun createViewHolder(view: View): ViewHolder = GenreMemberItemViewHolder(view)

    /**
     * The holder must be a GenreMemberItemViewHolder; a null holder or one of another class makes
     * the cast throw.
     */
    fun getDragHandle(holder: ViewHolder?): ImageView = (holder as GenreMemberItemViewHolder).getDragHandle()

    inner class GenreMemberItemViewHolder(view: View): ViewHolder(view) {
        private var dragHandle: ImageView = view.findViewById(R.id.ivDrag)
        private val playView: ImageView = view.findViewById(R.id.ivPlay)
        private val titleView: TextView = view.findViewById(R.id.tvSongTitle)
        private val artistView: TextView = view.findViewById(R.id.tvSongArtist)
        private val contentImage: ImageView = view.findViewById(R.id.ivContent)
        private val swipeContent: View = view.findViewById(R.id.swipe_result_content)
        private val  itemContent: View = view.findViewById(R.id.item_content)
        private val swipedActionView: TextView = view.findViewById(R.id.tvSwipedAction)

        // Each view's visibility is set on both branches, so a recycled holder keeps nothing from
        // its last item. This matters because unbindView resets nothing.
        override fun bindView(item: LibraryItem, payloads: List<Any>) {
            if (item is GenreMemberItem) {
                val context = itemView.context

                if (item.isVisible()) {
                    contentImage.visibility = View.VISIBLE
                    // A new PopupMenu is built on every bind, and its listener replaces the one
                    // from the previous bind.
                    val menu = PopupMenu(context, contentImage)
                    menu.menu.also {
                        menu.menuInflater.inflate(R.menu.library_menu, it)
                        // Only these three entries are changed; every other entry keeps the
                        // visibility declared in library_menu.
                        it.findItem(R.id.lmRemove).isVisible = true
                        it.findItem(R.id.lmDelete).isVisible = false
                        it.findItem(R.id.lmEditLabel).isVisible = true
                    }
                    menu.setOnMenuItemClickListener { menuItem: MenuItem ->
                        item.getContentListener()(menuItem, item)
                        // Returning true marks the click as handled.
                        true
                    }
                    contentImage.setOnClickListener {
                        menu.show()
                    }
                } else contentImage.visibility = View.GONE

                swipedActionView.setOnClickListener {
                    // When runnable is null, the click does nothing.
                    item.runnable?.run()
                }

                item.run {
                    if (isDraggable) {
                        dragHandle.visibility = View.VISIBLE
                        // DragDropUtil gets the item, whose getDragView gives back this holder's
                        // dragHandle.
                        DragDropUtil.bindDragHandle(this@GenreMemberItemViewHolder, item)
                    } else dragHandle.visibility = View.GONE
                    if (isExpanded) playView.visibility = View.VISIBLE else playView.visibility = View.GONE
                    StringHolder(genreMember.name).applyTo(titleView)
                    StringHolder(genreMember.artist).applyTo(artistView)
                    // Exactly one of the two views shows. For example, index 0 shows item_content
                    // and hides the swipe result, while index 1 or any other value shows the swipe
                    // result.
                    swipeContent.visibility = if (index != 0) View.VISIBLE else View.GONE
                    itemContent.visibility = if (index == 0) View.VISIBLE else View.GONE
                    this@GenreMemberItem.applySelectedFill(this@GenreMemberItem.getListItemBackgroundColor(context), itemContent)
                    // getDimension returns pixels as a float, and toInt cuts off the fraction, so
                    // 2.75 becomes a 2-pixel stroke.
                    this@GenreMemberItem.applySelectedStroke(context.resources.getDimension(R.dimen.layout_selected_item_stroke_width).toInt(), ThemeColors.themePrimaryColor(context), itemContent)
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
