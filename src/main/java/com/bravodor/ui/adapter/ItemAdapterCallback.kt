package com.bravodor.ui.adapter

import com.mikepenz.fastadapter.IItem
import com.mikepenz.fastadapter.adapters.ItemFilter
import com.mikepenz.fastadapter.adapters.ModelAdapter

/**
 * The search list's filter: narrows the adapter's items to those its predicate keeps for the query
 * and reports each result to its listener.
 */
class ItemAdapterCallback<Model, Item : IItem<*, *>>(adapter: ModelAdapter<Model, Item>) : ItemFilter<Model, Item>(adapter)
