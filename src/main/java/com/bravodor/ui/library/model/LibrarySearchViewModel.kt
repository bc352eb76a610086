/*
 * Supplies a library search screen with the song, album, artist, playlist and genre lists, each
 * exposed as its database's LiveData. Once attach registers it on a lifecycle, each resume starts
 * a ClearAudioTask only for lists that are still null or empty. On destroy it unregisters itself.
 */
package com.bravodor.ui.library.model

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ViewModel
import com.bravodor.db.database.AlbumDB
import com.bravodor.db.database.ArtistDB
import com.bravodor.db.database.GenreDB
import com.bravodor.db.database.PlaylistDB
import com.bravodor.db.database.SongDB
import com.bravodor.ui.task.ClearAudioTask

class LibrarySearchViewModel(
    private val songDB : SongDB,
    private val albumDB : AlbumDB,
    private val artistDB : ArtistDB,
    private val playlistDB : PlaylistDB,
    private val genreDB : GenreDB
) : ViewModel(), LifecycleObserver {

    /**
     * Nullable so that detach can drop a destroyed screen.
     */
    private var lifecycleOwner: LifecycleOwner? = null

    val songsLiveData = songDB.audiosLiveData
    val albumsLiveData = albumDB.audiosLiveData
    val artistsLiveData = artistDB.audiosLiveData
    val playlistsLiveData = playlistDB.audiosLiveData
    val genresLiveData = genreDB.audiosLiveData

    fun attach(lifecycleOwner: LifecycleOwner) {
        this.lifecycleOwner = lifecycleOwner
        lifecycleOwner.lifecycle.addObserver(this)
    }

    /**
     * Lets go of a destroyed screen, so the view model does not keep it.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun detach(owner: LifecycleOwner) {
        owner.lifecycle.removeObserver(this)
        // The identity check keeps a newer owner passed to attach from being cleared when an older
        // screen is destroyed.
        if (lifecycleOwner === owner) lifecycleOwner = null
    }

    /**
     * Lists already filled are not reloaded: with 10 songs loaded and no albums yet, only the
     * album task runs.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    fun workGetAudios() {
        if (songsLiveData.value.isNullOrEmpty())
            ClearAudioTask(songDB).execute()

        if (albumsLiveData.value.isNullOrEmpty())
            ClearAudioTask(albumDB).execute()

        if (artistsLiveData.value.isNullOrEmpty())
            ClearAudioTask(artistDB).execute()

        if (playlistsLiveData.value.isNullOrEmpty())
            ClearAudioTask(playlistDB).execute()

        if (genresLiveData.value.isNullOrEmpty())
            ClearAudioTask(genreDB).execute()
    }
}
