package com.bravodor.b

import com.mikepenz.fastadapter.commons.utils.DiffCallback
import com.bravodor.ui.queue.QueueItem

/**
 * Same callback contract as LibraryItemCallback, applied to queue entries.
 */
class QueueItemCallback : DiffCallback<QueueItem> {
    override fun getChangePayload(
        oldItem: QueueItem?,
        oldItemPosition: Int,
        newItem: QueueItem?,
        newItemPosition: Int
    ): Any? {
        return null
    }

    override fun areContentsTheSame(oldItem: QueueItem?, newItem: QueueItem?): Boolean {
        // Content equality compares the title of each description, plus the isPlaying flag, so a
        // change in playback state alone causes a rebind.
        return (oldItem?.queueItem?.description?.title == newItem?.queueItem?.description?.title)
                && (oldItem?.isPlaying == newItem?.isPlaying)
    }

    override fun areItemsTheSame(oldItem: QueueItem?, newItem: QueueItem?): Boolean {
        return oldItem?.identifier == newItem?.identifier
    }

}
