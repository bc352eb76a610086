/*
 * Builds and holds the app's shared data objects from one Application: five database objects, one
 * AudioViewModel per database, a search view model over all five, and a favorites list read from
 * player preferences. The database fields are lazy, but the view model initializers below read
 * them during construction, so all five are created when this object is built. Kotlin runs
 * property initializers in declaration order, so the lazy fields must stay declared above those
 * initializers. Factory methods build view models scoped to an artist, playlist or genre id on
 * demand.
 */
package com.bravodor

import android.app.Application
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.bravodor.db.database.AlbumDB
import com.bravodor.db.database.ArtistDB
import com.bravodor.db.database.GenreDB
import com.bravodor.db.database.GenreMemberDB
import com.bravodor.db.database.PlaylistDB
import com.bravodor.db.database.PlaylistMemberDB
import com.bravodor.db.database.SongDB
import com.bravodor.db.model.Song
import com.bravodor.media.library.PlayerPrefs
import com.bravodor.ui.library.model.AudioViewModel
import com.bravodor.ui.library.model.LibrarySearchViewModel

/**
 * A service locator to manage dependencies within the app.
 */
class AppDependencies(private val app: Application) {

    // Lazy initialization for database components
    private val songDB by lazy { SongDB(app) }
    private val albumDB by lazy { AlbumDB(app) }
    private val artistDB by lazy { ArtistDB(app) }
    /**
     * Public and shared: every view model built here, including those from the factory methods,
     * gets this same PlaylistDB through its playlistDB property.
     */
    val playlistDB by lazy { PlaylistDB(app) }
    private val genreDB by lazy { GenreDB(app) }

    // Public properties for view models and data
    val songViewModel: AudioViewModel = AudioViewModel(songDB).apply { playlistDB = this@AppDependencies.playlistDB }
    val albumViewModel: AudioViewModel = AudioViewModel(albumDB).apply { playlistDB = this@AppDependencies.playlistDB }
    val artistViewModel = AudioViewModel(artistDB).apply { playlistDB = this@AppDependencies.playlistDB }
    val playlistViewModel = AudioViewModel(playlistDB).apply { playlistDB = this@AppDependencies.playlistDB }
    val genreViewModel = AudioViewModel(genreDB).apply { playlistDB = this@AppDependencies.playlistDB }
    val searchViewModel = LibrarySearchViewModel(songDB, albumDB, artistDB, playlistDB, genreDB)

    /**
     * Read once at construction from the JSON in favoriteList, so later changes to that preference
     * are not seen here; if Gson yields null, an empty list is used instead.
     */
    val songs: ArrayList<Song> = Gson().fromJson(
        PlayerPrefs.getInstance(app).favoriteList,
        object : TypeToken<ArrayList<Song>>() {}.type
    ) ?: arrayListOf()

    // Factory methods for dynamic dependencies
    fun createAlbumViewModel(artistId: Int): AudioViewModel =
        AudioViewModel(AlbumDB(app, artistId)).apply { playlistDB = this@AppDependencies.playlistDB }

    /**
     * Each call builds a new database object scoped to the given id, and nothing is cached between
     * calls.
     */
    fun createPlaylistViewModel(playlistId: Int): AudioViewModel =
        AudioViewModel(PlaylistMemberDB(app, playlistId)).apply { playlistDB = this@AppDependencies.playlistDB }

    fun createGenreViewModel(genreId: Int): AudioViewModel =
        AudioViewModel(GenreMemberDB(app, genreId)).apply { playlistDB = this@AppDependencies.playlistDB }
}
