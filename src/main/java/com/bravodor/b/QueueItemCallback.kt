package com.bravodor.b

import com.mikepenz.a.b.b.a_2
import com.bravodor.ui.queue.QueueItem

/**
 * Same callback contract as LibraryItemCallback, applied to queue entries.
 */
class QueueItemCallback : a_2<QueueItem> {
    override fun a(
        oldItem: QueueItem?,
        oldItemPosition: Int,
        newItem: QueueItem?,
        newItemPosition: Int
    ): Any? {
        return null
    }

    override fun b(oldItem: QueueItem?, newItem: QueueItem?): Boolean {
        // Content equality compares b() on each description, plus the isPlaying flag, so a change
        // in playback state alone causes a rebind.
        return (oldItem?.queueItem?.description?.b() == newItem?.queueItem?.description?.b())
                && (oldItem?.isPlaying == newItem?.isPlaying)
    }

    override fun a(oldItem: QueueItem?, newItem: QueueItem?): Boolean {
        return oldItem?.identifier == newItem?.identifier
    }

}
