package com.bravodor.media.library

import android.os.Bundle
import android.support.v4.media.MediaMetadataCompat
import com.bravodor.media.library.model.SongMedia

// A queue which supports index-based operations and can be iterated through.
interface PlaybackQueue : Iterable<MediaMetadataCompat> {
    /**
     * Removes the item at this queue index.
     */
    fun removeAt(index: Int)

    fun moveItem(fromIndex: Int, toIndex: Int)

    fun search(query: String, extras: Bundle): List<MediaMetadataCompat>

    /**
     * The callback runs once the queue can be used, possibly right away if it already can.
     */
    fun whenReady(callback: () -> Unit)

    // Removes these songs from the queue.
    fun removeFromQueue(songs: List<SongMedia>)

    // Adds the songs to the queue at the index (appends when there is none).
    fun addToQueueAt(songs: List<SongMedia>, newIndex: Int?)

    // Replaces the queue and informs the callback when it is complete.
    fun replaceQueueThen(songs: List<SongMedia>, callback: () -> Unit)

    /**
     * Frees what the queue holds; call when playback is torn down.
     */
    fun release()
}
