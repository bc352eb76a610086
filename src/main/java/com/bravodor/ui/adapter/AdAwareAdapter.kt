/*
 * Extends FastAdapter so that holder positions, which the MoPub recycler adapter shifts by
 * inserting ads, are mapped back to item positions.
 */
package com.bravodor.ui.adapter

import androidx.recyclerview.widget.RecyclerView
import com.mikepenz.fastadapter.FastAdapter
import com.mikepenz.fastadapter.IItem
import com.mopub.nativeads.MoPubRecyclerAdapter

class AdAwareAdapter<Item: IItem<*, *>> : FastAdapter<Item>() {

    private var moPubAdapter: MoPubRecyclerAdapter? = null

    init {
        this.withLegacyBindViewMode(true)
    }

    /**
     * Must run before any holder position is looked up, because getHolderAdapterPosition
     * dereferences moPubAdapter with !! and throws otherwise.
     */
    fun setMoPubAdapter(moPubAdAdapter: MoPubRecyclerAdapter) : AdAwareAdapter<*> {
        this.moPubAdapter = moPubAdAdapter
        return this
    }

    // Maps the position reported by the base adapter back to the position without ads
    override fun getHolderAdapterPosition(holder: RecyclerView.ViewHolder): Int {
        return this.moPubAdapter!!.getOriginalPosition(super.getHolderAdapterPosition(holder))
    }
}
