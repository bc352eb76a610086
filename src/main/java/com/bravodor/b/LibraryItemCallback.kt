package com.bravodor.b

import com.mikepenz.a.b.b.a_2
import com.bravodor.ui.library.item.LibraryItem

/**
 * The a overloads and b take nullable items. With the safe calls, two nulls compare as equal.
 */
class LibraryItemCallback : a_2<LibraryItem> {
    override fun a(
        oldItem: LibraryItem?,
        oldItemPosition: Int,
        newItem: LibraryItem?,
        newItemPosition: Int
    ): Any? {
        // Null means no change payload is sent for a changed item.
        return null
    }

    override fun b(oldItem: LibraryItem?, newItem: LibraryItem?): Boolean {
        // Content is equal only when both the audio and the expansion state match, so toggling
        // isExpanded alone causes a rebind.
        return oldItem?.audio == newItem?.audio
                && oldItem?.isExpanded == newItem?.isExpanded
    }

    override fun a(oldItem: LibraryItem?, newItem: LibraryItem?): Boolean {
        // Item identity rests only on identifier.
        return oldItem?.identifier == newItem?.identifier
    }
}
