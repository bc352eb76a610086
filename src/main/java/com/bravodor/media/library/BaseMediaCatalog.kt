package com.bravodor.media.library

import android.os.Bundle
import android.support.v4.media.MediaMetadataCompat
import com.bravodor.media.library.model.SongMedia
import com.bravodor.media.source.containsIgnoreCase
import com.bravodor.media.source.toMediaSource
import com.google.android.exoplayer2.source.ConcatenatingMediaSource
import com.google.android.exoplayer2.upstream.DataSource

/**
 * The queue the player plays: subclasses keep the songs, this class keeps the player's source
 * built from them and answers the [PlaybackQueue] calls with the subclass's edits.
 */
abstract class BaseMediaCatalog(private val dataSourceFactory: DataSource.Factory) : PlaybackQueue {

    /**
     * The source last handed to the player; edits are applied to it and to the songs together.
     */
    protected var concatenatedSource: ConcatenatingMediaSource? = null

    /**
     * Loads the songs, then calls onComplete; whenReady hands its callback straight to this.
     */
    abstract fun load(onComplete: () -> Unit)

    abstract fun replaceSongs(songs: List<SongMedia>, onComplete: () -> Unit)

    abstract fun addSongsAt(songs: List<SongMedia>, idx: Int?)

    abstract fun removeSongs(songs: List<SongMedia>)

    abstract fun saveCatalog()

    /**
     * Builds a new source for the player from the songs as they are now.
     */
    fun getMediaSource(): ConcatenatingMediaSource =
        toList().toMediaSource(dataSourceFactory).also { concatenatedSource = it }

    override fun whenReady(callback: () -> Unit) = load(callback)

    override fun removeFromQueue(songs: List<SongMedia>) = removeSongs(songs)

    override fun addToQueueAt(songs: List<SongMedia>, newIndex: Int?) = addSongsAt(songs, newIndex)

    override fun replaceQueueThen(songs: List<SongMedia>, callback: () -> Unit) = replaceSongs(songs, callback)

    /**
     * A song matches when its title, artist or album contains the query, ignoring case; extras are
     * not consulted.
     */
    override fun search(query: String, extras: Bundle): List<MediaMetadataCompat> = filter {
        containsIgnoreCase(it.getString(MediaMetadataCompat.METADATA_KEY_TITLE), query) ||
                containsIgnoreCase(it.getString(MediaMetadataCompat.METADATA_KEY_ARTIST), query) ||
                containsIgnoreCase(it.getString(MediaMetadataCompat.METADATA_KEY_ALBUM), query)
    }

    /**
     * Releasing the queue saves the catalog, so the saved state holds every edit made up to now.
     */
    override fun release() = saveCatalog()
}
