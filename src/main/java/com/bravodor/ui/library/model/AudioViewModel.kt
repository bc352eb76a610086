/*
 * Wraps one AudioDB for a library screen, exposing its live list and load state and passing
 * rename, delete, playlist, album-art and reorder requests to it. attach must run first: it stores
 * the lifecycle owner that the callback-style methods observe on, and it hooks the resume and
 * pause handlers. On resume the media-store observer is registered and the lists are reloaded
 * through ClearAudioTask; on pause the observer is removed. playlistDB is a separate dependency
 * that must be assigned before the first resume and before any playlist call.
 */
package com.bravodor.ui.library.model

import android.content.ContentResolver
import android.content.ContentValues
import android.database.ContentObserver
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Environment
import android.os.Handler
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.OnLifecycleEvent
import com.bravodor.db.database.AlbumDB
import com.bravodor.db.database.ArtistDB
import com.bravodor.db.database.AudioDB
import com.bravodor.db.database.GenreDB
import com.bravodor.db.database.PlaylistDB
import com.bravodor.db.database.PlaylistMemberDB
import com.bravodor.db.database.SongDB
import com.bravodor.db.database.SongListDB
import com.bravodor.db.model.Audio
import com.bravodor.db.model.Song
import com.bravodor.db.query.AudioQueries
import com.bravodor.ui.task.AddToPlaylistTask
import com.bravodor.ui.task.ClearAudioTask
import com.bravodor.ui.task.LoadSongsTask
import com.bravodor.ui.task.SongUrisTask
import java.io.File
import java.io.FileOutputStream

class AudioViewModel(audioDB: AudioDB) : LifecycleObserver {

    /**
     * Set by attach; exportUris, loadSongs and addAudiosToPlaylist read it, so calling them before
     * attach throws.
     */
    private lateinit var lifecycleOwner: LifecycleOwner

    val audiosLiveData = audioDB.audiosLiveData
    val loadState = audioDB.loadState

    private val db: AudioDB = audioDB
    private val contentResolver = audioDB.contentResolver
    /**
     * Must be assigned before the first ON_RESUME, because workGetAudios reloads it for any
     * non-playlist database, and before createPlaylist or addAudiosToPlaylist.
     */
    lateinit var playlistDB: PlaylistDB

    // Column written when an item of this database is renamed
    private val nameColumn = when (audioDB) {
        is SongDB -> "title"
        is AlbumDB -> "album"
        is ArtistDB -> "artist"
        is GenreDB -> "name"
        is PlaylistDB -> "name"
        else -> null
    }

    /**
     * Handler() binds to the looper of the thread that builds this object, so onChange runs on
     * that thread.
     */
    private val mediaObserver = object : ContentObserver(Handler()) {
        override fun onChange(self: Boolean, uri: Uri?) {
            super.onChange(self, uri)

            println("uri = $uri ,self change = $self db = ${db}")
            // Reacts only to the exact audio-media root URI. Both lists reload, the playlist one
            // even when db is itself the playlist database.
            if (Uri.parse("content://media/external/audio/media") == uri) {
                loadAudios()
                loadPlaylistAudios()
            }

        }
    }

    fun attach(lifecycleOwner: LifecycleOwner) {
        this.lifecycleOwner = lifecycleOwner
        lifecycleOwner.lifecycle.addObserver(this)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    fun registerContentResolver() {
        val uri = Uri.parse("content://media/external/audio/media")
        // Passing false means changes reported on item URIs below the root are not delivered. The
        // observer exists only from resume to pause, so changes made while paused are picked up by
        // the reload that workGetAudios does on the next resume.
        contentResolver.registerContentObserver(uri, false, mediaObserver)
    }


    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    fun workGetAudios() {
        loadAudios()
        // A PlaylistDB was already reloaded by loadAudios just above.
        if (db !is PlaylistDB) {
            loadPlaylistAudios()
        }
    }

    fun refreshSongList() {
        // Any other database type ignores this call.
        if (db is SongListDB) {
            db.load()
            workGetAudios()
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    fun unregisterContentResolver() {
        contentResolver.unregisterContentObserver(mediaObserver)
    }


    fun loadAudios() {
        ClearAudioTask(db).execute()
    }

    private fun loadPlaylistAudios() {
        ClearAudioTask(playlistDB).execute()
    }

    fun exportUris(audioList: List<Audio>, result: ((List<Uri>) -> Unit)) {
        val liveResult = MutableLiveData<List<Uri>>()
        // One-shot observer: it detaches on the first value so result runs once. LiveData delivers
        // only while the owner is at least started, so if the screen goes away first, result never
        // runs.
        liveResult.observe(lifecycleOwner, Observer {
            liveResult.removeObservers(lifecycleOwner)
            result(it)
        })
        SongUrisTask(db, audioList, liveResult)
                .execute()
    }

    fun loadSongs(audioList: List<Audio>, result: ((List<Song>) -> Unit)) {
        val liveResult = MutableLiveData<List<Song>>()

        // Same one-shot pattern as exportUris, with LoadSongsTask supplying the value.
        liveResult.observe(lifecycleOwner, Observer {
            liveResult.removeObservers(lifecycleOwner)
            result(it)
        })

        LoadSongsTask(db, audioList, liveResult)
                .execute()
    }

    /**
     * Returns false when this database type has no name column (see nameColumn), otherwise
     * whatever db.updateAudio reports.
     */
    fun renameAudio(audio: Audio, name: String) = run {
        if (nameColumn == null)
            false
        else {

            val value = ContentValues()
            value.put(nameColumn, name)
            db.updateAudio(audio, value)
        }
    }

    /**
     * Deletes the files and rows of songs, albums and artists, or removes playlists, genres and
     * playlist members; returns the ids that went.
     */
    fun deleteAudios(audioList: List<Audio>): List<Int> = db.deleteAudios(audioList)

    fun addAudiosToPlaylist(
        audios: List<Audio>,
        playlistId: Int,
        result: ((result: Int) -> Unit)
    ) {
        val liveResult = MutableLiveData<Int>()

        liveResult.observe(lifecycleOwner, Observer {
            liveResult.removeObservers(lifecycleOwner)
            result(it)
        })

        AddToPlaylistTask(db, playlistDB, audios, playlistId, liveResult).execute()
    }

    fun setAlbumArt(audio: Audio, uri: Uri?): String? {
        // Any other database throws here rather than returning null.
        if (db !is AlbumDB)
            throw Exception("Just album db is change album art")
        if (uri == null)
            return null

        val artDirectory =
            Environment.getExternalStorageDirectory()
                .toString() + "/Android/data/com.android.providers.media/albumthumbs"
        // The file is named by the current time in milliseconds, inside the album-thumbs folder on
        // external storage.
        val destination = "$artDirectory/${System.currentTimeMillis()}"

        val art = File(artDirectory)
        if (!art.exists())
            art.mkdirs()

        val inputStream =
            contentResolver.openInputStream(uri)
        val bitmap = inputStream.use { BitmapFactory.decodeStream(it) }
        val fStream = FileOutputStream(destination)
        // A null bitmap, when the stream cannot be decoded, leaves compressed false; JPEG quality
        // is 75 out of 100.
        val compressed =
            fStream.use { bitmap?.compress(Bitmap.CompressFormat.JPEG, 75, it) }
                ?: false

        return run {
            if (compressed) {

                val cv = ContentValues()
                // The new path goes into the _data column, and it is returned only if
                // updateAlbumArt reports success; otherwise the result is null.
                cv.put("_data", destination)

                return@run if ((db as AlbumDB).updateAlbumArt(audio.id, cv)) {
                    destination
                } else {
                    null
                }
            }
            null
        }

    }

    /**
     * Returns whatever playlistDB.insertAudio gives for the new row with this name.
     */
    fun createPlaylist(name: String): Int {
        val cv = ContentValues()
        cv.put("name", name)

        return playlistDB.insertAudio(cv)
    }

    /**
     * Only a PlaylistMemberDB can reorder; any other database throws.
     */
    fun moveItem(from: Int, to: Int): Boolean {

        return run {
            if (db is PlaylistMemberDB) {
                return@run db.moveItem(from, to)
            } else {
                throw Exception("Just playlistmemberdb is move item")
            }
        }
    }

    fun toSongs(audioList: List<Audio>) : List<Song> {
        return AudioQueries.toSongs(audioList, db)
    }
}
