// Stand-in for MoPub's ad-placing recycler adapter. It places no ads: every call is handed
// through to the wrapped adapter, so positions are the wrapped adapter's own.
package com.mopub.nativeads

import android.app.Activity
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

/**
 * The activity argument is ignored in this stub, unlike the MoPub adapter, which uses it to load
 * native ads.
 */
@Suppress("UNCHECKED_CAST")
class MoPubRecyclerAdapter(activity: Activity, originalAdapter: RecyclerView.Adapter<*>) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val wrapped = originalAdapter as RecyclerView.Adapter<RecyclerView.ViewHolder>

    init {
        setHasStableIds(wrapped.hasStableIds())
        wrapped.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onChanged() = notifyDataSetChanged()
            override fun onItemRangeChanged(positionStart: Int, itemCount: Int) =
                notifyItemRangeChanged(positionStart, itemCount)
            override fun onItemRangeChanged(positionStart: Int, itemCount: Int, payload: Any?) =
                notifyItemRangeChanged(positionStart, itemCount, payload)
            override fun onItemRangeInserted(positionStart: Int, itemCount: Int) =
                notifyItemRangeInserted(positionStart, itemCount)
            override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) =
                notifyItemRangeRemoved(positionStart, itemCount)
            override fun onItemRangeMoved(fromPosition: Int, toPosition: Int, itemCount: Int) {
                notifyDataSetChanged()
            }
        })
    }

    /**
     * This stub returns the position unchanged, since it places no ads; the MoPub adapter
     * subtracts the ad rows placed before that position.
     */
    fun getOriginalPosition(position: Int) = position

    override fun getItemCount() = wrapped.itemCount

    override fun getItemViewType(position: Int) = wrapped.getItemViewType(position)

    override fun getItemId(position: Int) = wrapped.getItemId(position)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        wrapped.onCreateViewHolder(parent, viewType)

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) =
        wrapped.onBindViewHolder(holder, position)

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int, payloads: MutableList<Any>) =
        wrapped.onBindViewHolder(holder, position, payloads)

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) = wrapped.onViewRecycled(holder)

    override fun onViewAttachedToWindow(holder: RecyclerView.ViewHolder) =
        wrapped.onViewAttachedToWindow(holder)

    override fun onViewDetachedFromWindow(holder: RecyclerView.ViewHolder) =
        wrapped.onViewDetachedFromWindow(holder)

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) =
        wrapped.onAttachedToRecyclerView(recyclerView)

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) =
        wrapped.onDetachedFromRecyclerView(recyclerView)
}
