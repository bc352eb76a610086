/*
 * Base for fragments hosted by MainActivity: onAttach casts the context to it, so any other host
 * throws, and findCachedView memoizes view lookups by id until onDestroyView clears them.
 */
package com.bravodor

import android.content.Context
import android.view.View
import androidx.fragment.app.Fragment

abstract class BaseMainFragment : Fragment() {
    lateinit var mActivity: MainActivity
    private var viewCache: HashMap<Int, View?>? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        mActivity = context as MainActivity
    }

    fun clearViewCache() {
        viewCache?.clear()
    }

    fun findCachedView(id: Int): View? {
        if (viewCache == null) {
            viewCache = HashMap()
        }
        // Returns null while no view exists, and ids that are not found are searched again on each
        // call.
        return viewCache?.get(id) ?: view?.let { root ->
            root.findViewById<View>(id).also { view ->
                viewCache?.put(id, view)
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }
}
