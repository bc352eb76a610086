/*
 * Tells FastAdapter's diffing that library rows match by identifier, and that their content is
 * unchanged when audio and expansion state agree.
 */
package com.bravodor.b

import com.mikepenz.fastadapter.commons.utils.DiffCallback
import com.bravodor.ui.library.item.LibraryItem

/**
 * All three members take nullable items. With the safe calls, two nulls compare as equal.
 */
class LibraryItemCallback : DiffCallback<LibraryItem> {
    override fun getChangePayload(
        oldItem: LibraryItem?,
        oldItemPosition: Int,
        newItem: LibraryItem?,
        newItemPosition: Int
    ): Any? {
        // No payload is given, so a changed row is rebound in full.
        return null
    }

    override fun areContentsTheSame(oldItem: LibraryItem?, newItem: LibraryItem?): Boolean {
        // Audio equality rests on the Audio type's own equals, and toggling expansion alone counts
        // as a change.
        return oldItem?.audio == newItem?.audio
                && oldItem?.isExpanded == newItem?.isExpanded
    }

    override fun areItemsTheSame(oldItem: LibraryItem?, newItem: LibraryItem?): Boolean {
        return oldItem?.identifier == newItem?.identifier
    }
}
