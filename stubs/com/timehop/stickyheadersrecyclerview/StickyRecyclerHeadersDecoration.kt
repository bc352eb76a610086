// Stand-in for the sticky-headers library's item decoration (the library is not served). It makes
// room above the first row of each header id and draws that header there; the header of the top
// row stays pinned at the top until the next one pushes it away. No click or scroll extras.
package com.timehop.stickyheadersrecyclerview

import android.graphics.Canvas
import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Lays out headers for vertical, non-reversed lists only, unlike the library, which also handles
 * horizontal and reversed layouts.
 */
@Suppress("UNCHECKED_CAST")
class StickyRecyclerHeadersDecoration(adapter: StickyRecyclerHeadersAdapter<*>) : RecyclerView.ItemDecoration() {

    private val adapter = adapter as StickyRecyclerHeadersAdapter<RecyclerView.ViewHolder>
    private val headers = HashMap<Long, View>()

    /** Drops the made header views, so they are bound again on the next draw. */
    fun invalidateHeaders() = headers.clear()

    private fun hasHeader(position: Int) = position != RecyclerView.NO_POSITION &&
            position < adapter.getItemCount() && adapter.getHeaderId(position) >= 0

    private fun startsGroup(position: Int) =
        position == 0 || adapter.getHeaderId(position) != adapter.getHeaderId(position - 1)

    private fun header(parent: RecyclerView, position: Int): View = headers.getOrPut(adapter.getHeaderId(position)) {
        val holder = adapter.onCreateHeaderViewHolder(parent)
        adapter.onBindHeaderViewHolder(holder, position)
        holder.itemView.apply {
            measure(View.MeasureSpec.makeMeasureSpec(parent.width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
            layout(0, 0, measuredWidth, measuredHeight)
        }
    }

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        if (hasHeader(position) && startsGroup(position)) outRect.top = header(parent, position).height
    }

    override fun onDrawOver(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            val position = parent.getChildAdapterPosition(child)
            if (!hasHeader(position) || (i > 0 && !startsGroup(position))) continue
            val header = header(parent, position)
            var top = if (i == 0) maxOf(0, child.top - header.height) else child.top - header.height
            if (i == 0 && i + 1 < parent.childCount) {
                val next = parent.getChildAt(i + 1)
                val nextPosition = parent.getChildAdapterPosition(next)
                if (hasHeader(nextPosition) && startsGroup(nextPosition))
                    top = minOf(top, next.top - header(parent, nextPosition).height - header.height)
            }
            canvas.save()
            canvas.translate(0f, top.toFloat())
            header.draw(canvas)
            canvas.restore()
        }
    }
}
