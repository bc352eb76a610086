/*
 * Keeps the play queue as a list of MediaMetadataCompat items in step with the inherited
 * concatenatedSource, so index i in both refers to the same track. The queue is restored from a
 * Gson JSON string in PlayerPrefs, and saveCatalog writes it back. Loading and inserting go
 * through SongLoader, whose callback replaces or extends the catalog later on the main thread, so
 * nothing has changed yet when load, replaceSongs or addSongsAt returns. Removals and moves edit
 * both lists only while their sizes match.
 */
package com.bravodor.media.library

import android.content.Context
import android.support.v4.media.MediaMetadataCompat
import com.bravodor.media.library.model.SongMedia
import com.bravodor.media.library.model.fillSong
import com.bravodor.media.source.toMediaSource
import com.google.android.exoplayer2.upstream.DataSource
import com.google.gson.Gson

class PlaylistCatalog(
        private val context: Context,
        private val dataSourceFactory: DataSource.Factory
) : BaseMediaCatalog(dataSourceFactory) {

    private var catalog: ArrayList<MediaMetadataCompat> = ArrayList()

    /**
     * Loads only while the catalog is empty; otherwise onComplete fires at once. If the loader
     * returns an empty list, the next call loads again.
     */
    override fun load(onComplete: () -> Unit) {
        if (catalog.isEmpty()) {
            val jsonQueue = PlayerPrefs.getInstance(context).queue
            // A missing queue gives an empty list, which SongLoader treats as a request to query
            // all device audio instead.
            val list: List<SongMedia> = if (jsonQueue != null) Gson().fromJson<List<SongMedia>>(jsonQueue, SongListTypeToken().type)
            else emptyList()
            val resolver = context.contentResolver
            SongLoader(resolver, songs = list) {

                catalog = it
                onComplete.invoke()

            }.execute()
        } else {
            onComplete.invoke()
        }
    }

    override fun iterator(): MutableIterator<MediaMetadataCompat> {
        return catalog.iterator()
    }

    /**
     * Replaces the whole catalog once SongLoader finishes; concatenatedSource is not changed here,
     * and an empty songs list loads device songs.
     */
    override fun replaceSongs(songs: List<SongMedia>, onComplete: () -> Unit) {
        val resolver = context.contentResolver
        SongLoader(resolver, songs) {

            catalog = it
            onComplete.invoke()

        }.execute()

    }

    override
    /**
     * An empty catalog stores null rather than an empty JSON array, so the next load falls back to
     * device songs.
     */
    fun saveCatalog() {
        if (catalog.isNotEmpty()) {
            val list = catalog.map {
                SongMedia().fillSong(it)
            }
            PlayerPrefs.getInstance(context).queue = Gson().toJson(list)
        } else PlayerPrefs.getInstance(context).queue = null
    }

    override
    fun removeAt(from: Int) {
        if (from > -1 && from < catalog.size) {
            val catalogSize = catalog.size
            val concatenatedSource = concatenatedSource
            // When the sizes differ or concatenatedSource is null, the call does nothing, so the
            // two lists never diverge through a removal.
            if (concatenatedSource != null && catalogSize == concatenatedSource.size) {
                this.concatenatedSource?.removeMediaSource(from)
                catalog.removeAt(from)
            }
        }
    }

    override
    fun removeSongs(songs: List<SongMedia>) {
        songs.forEach { song ->
            catalog.indexOfFirst {
                it.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID) == song.id
            }.apply {
                if (this != -1) removeAt(this)
            }
        }
    }

    override
    fun moveItem(from: Int, to: Int) {
        if (from > -1 && from < catalog.size && to > -1 && to < catalog.size) {
            val catalogSize = catalog.size
            val concatenatedSource = concatenatedSource
            // Example: with [a,b,c,d], from 1 and to 3, removing b gives [a,c,d] and inserting at
            // 3 gives [a,c,d,b].
            if (concatenatedSource != null && catalogSize == concatenatedSource.size) {
                this.concatenatedSource?.moveMediaSource(from, to)
                // Moved here the same way the source moves the item, so the two orders match.
                catalog.add(to, catalog.removeAt(from))
            }
        }
    }

    override fun addSongsAt(songs: List<SongMedia>, idx: Int?) {
        val resolver = context.contentResolver

        SongLoader(resolver, songs) {
            // Runs on the main thread, where the catalog's other edits and readers run.
            // remove existing from input
            removeExisting(it)

            // Sources are built from the filtered list, so each new source sits at the same
            // position as its catalog item.
            val mediaSources = it.map { song -> song.toMediaSource(dataSourceFactory) }
            // A null index, a negative one or one equal to the size appends at the end. If
            // concatenatedSource is null, only the catalog grows, leaving the sizes unequal, so
            // later removals and moves are skipped.
            if (idx != null && idx > -1 && idx < catalog.size) {
                concatenatedSource?.addMediaSources(idx, mediaSources)
                catalog.addAll(idx, it)
            } else {
                concatenatedSource?.addMediaSources(mediaSources)
                catalog.addAll(it)
            }
        }.execute()
    }

    /**
     * Drops from mediaItems every item whose media id is already in the catalog, so re-adding a
     * queued song has no effect; duplicates within mediaItems itself are kept.
     */
    private fun removeExisting(mediaItems: ArrayList<MediaMetadataCompat>) {
        val delete = arrayListOf<MediaMetadataCompat>()
        mediaItems.forEach { song ->
            catalog.indexOfFirst {
                it.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID) == song.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID)
            }.apply {
                if (this != -1) {
                    delete.add(song)
                }
            }
        }

        mediaItems.removeAll(delete)

    }

}
