package com.bravodor.ui.adapter

import androidx.recyclerview.widget.RecyclerView
import com.mikepenz.a.b_2
import com.mikepenz.a.l
import com.mopub.nativeads.MoPubRecyclerAdapter

/**
 * Adapter whose reported positions skip the ad slots added by MoPub.
 */
class AdAwareAdapter<Item: l<*, *>> : b_2<Item>() {

    private var moPubAdapter: MoPubRecyclerAdapter? = null

    init {
        this.f(true)
    }

    fun setMoPubAdapter(moPubAdAdapter: MoPubRecyclerAdapter) : AdAwareAdapter<*> {
        this.moPubAdapter = moPubAdAdapter
        return this
    }

    // Maps the position reported by the base adapter back to the position without ads
    override fun a(holder: RecyclerView.w): Int {
        // setMoPubAdapter must be called before this runs, or the non-null assertion throws.
        return this.moPubAdapter!!.getOriginalPosition(super.a(holder))
    }
}
