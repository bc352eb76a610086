package com.bravodor.media.library

import android.os.Bundle
import android.support.v4.media.MediaMetadataCompat
import com.bravodor.media.library.model.SongMedia

// A queue which supports index-based operations and can be iterated through.
interface PlaybackQueue : Iterable<MediaMetadataCompat> {
    /**
     * Stores how the queue repeats; the int is one of the platform repeat-mode constants.
     */
    fun setRepeatMode(mode: Int)

    fun moveItem(fromIndex: Int, toIndex: Int)

    fun search(query: String, extras: Bundle): List<MediaMetadataCompat>

    /**
     * The callback runs once the queue can be used, possibly right away if it already can.
     */
    fun whenReady(callback: () -> Unit)

    // Replaces the queue.
    fun replaceQueue(songs: List<SongMedia>)

    // Replaces the queue and sets the index at the same time.
    fun replaceQueueAt(songs: List<SongMedia>, newIndex: Int?)

    // Replaces the queue and informs the callback when it is complete.
    fun replaceQueueThen(songs: List<SongMedia>, callback: () -> Unit)

    /**
     * Frees what the queue holds; call when playback is torn down.
     */
    fun release()
}
