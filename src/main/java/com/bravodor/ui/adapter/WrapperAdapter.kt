package com.bravodor.ui.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.mikepenz.fastadapter.FastAdapter
import com.mikepenz.fastadapter.IItem
import com.mikepenz.fastadapter.commons.adapters.AbstractWrapAdapter
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersAdapter
import com.bravodor.R
import com.bravodor.ui.library.item.LibraryItem

/**
 * Wraps the search list's adapter, inserting no rows of its own, and gives each row the sticky
 * header of its group: the item's position (1 songs .. 5 genres) is the header id, its header
 * string the text.
 */
class WrapperAdapter<Item : IItem<*, *>> : AbstractWrapAdapter<Item>(ArrayList()),
        StickyRecyclerHeadersAdapter<RecyclerView.ViewHolder> {

    /**
     * No rows are inserted, so a position here is the same position in the wrapped adapter. The
     * header lookups below rely on that.
     */
    override fun shouldInsertItemAtPosition(position: Int): Boolean = false

    override fun itemInsertedBeforeCount(position: Int): Int = 0

    /**
     * Null when the wrapped adapter is not a FastAdapter or the row is not a LibraryItem.
     */
    private fun itemAt(position: Int): LibraryItem? = (adapter as? FastAdapter<*>)?.getItem(position) as? LibraryItem

    /**
     * Rows with the same id share one header. Rows that are not library items get -1.
     */
    override fun getHeaderId(position: Int): Long = itemAt(position)?.getPosition()?.toLong() ?: -1L

    override fun onCreateHeaderViewHolder(parent: ViewGroup): RecyclerView.ViewHolder =
        object : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.search_header, parent, false)) {}

    override fun onBindHeaderViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        holder.itemView.findViewById<TextView>(R.id.tvHeader).text = itemAt(position)?.getHeader()
    }
}
