/*
 * Prepares ExoPlayer for the play and prepare requests that MediaSessionConnector forwards from
 * controllers. Every path sets playWhenReady first and then waits until musicSource is ready or
 * has been refilled. It then takes the media source from musicSource as a BaseMediaCatalog,
 * prepares the player and seeks to the start of one window. The window index is the song's
 * position in musicSource.toList(), so that list must follow the same order as the media source's
 * windows.
 */
package com.britetec.media

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.os.ResultReceiver
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.util.Log
import com.bravodor.media.library.BaseMediaCatalog
import com.bravodor.media.library.PlaybackQueue
import com.bravodor.media.library.PlayerPrefs
import com.bravodor.media.library.model.SongMedia
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector

class MusicPlaybackPreparer(
    private val context: Context,
    private val musicSource: PlaybackQueue,
    private val exoPlayer: ExoPlayer)
    : MediaSessionConnector.PlaybackPreparer {

    /**
     * MediaSessionConnector advertises these bits to controllers and routes the matching requests
     * to the methods below.
     */
    override fun getSupportedPrepareActions(): Long = PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID or
            PlaybackStateCompat.ACTION_PREPARE_FROM_MEDIA_ID or
            PlaybackStateCompat.ACTION_PLAY_FROM_SEARCH or
            PlaybackStateCompat.ACTION_PREPARE_FROM_SEARCH or
            PlaybackStateCompat.ACTION_PLAY_FROM_URI or
            PlaybackStateCompat.ACTION_PREPARE_FROM_URI or
            PlaybackStateCompat.ACTION_PREPARE

    override fun onPrepare(playWhenReady: Boolean) {
        // Set before preparing, so playback starts once the player is ready, or the player stays
        // paused when this is false.
        exoPlayer.playWhenReady = playWhenReady
        musicSource.whenReady {
            val songs = musicSource.toList()
            // An empty queue leaves the player unprepared.
            if (songs.isEmpty()) return@whenReady

            // The cast throws unless musicSource is a BaseMediaCatalog, and the same holds in
            // every prepare path.
            val mediaSource = (musicSource as BaseMediaCatalog).getMediaSource()
            val prefs = PlayerPrefs.getInstance(context)
            // A stale saved index is reset: with 5 songs, a saved 7 becomes 0, while 3 stays 3.
            val initialWindowIndex = prefs.playingMediaPos.let { if (it >= songs.size) 0 else it }
            val shuffleMode = prefs.shuffleMode
            val repeatMode = prefs.repeatMode

            /* Set Exoplayer */
            exoPlayer.prepare(mediaSource)
            // Seeks to the start of the window, so only the saved track is restored, not the
            // position within it.
            exoPlayer.seekTo(initialWindowIndex, 0)
            exoPlayer.repeatMode = repeatMode
            // Only SHUFFLE_MODE_ALL turns shuffle on, and any other saved mode turns it off.
            exoPlayer.shuffleModeEnabled = shuffleMode == PlaybackStateCompat.SHUFFLE_MODE_ALL
        }
    }

    override fun onPrepareFromMediaId(mediaId: String, playWhenReady: Boolean, extras: Bundle?) {
        exoPlayer.playWhenReady = playWhenReady
        // A JSON song list under "songs" replaces the queue before the id is looked up; without
        // it, the current queue is searched.
        val json = extras?.getString("songs")
        if (json != null) {
            // The TypeToken subclass keeps the List<SongMedia> element type, which Gson needs in
            // order to build SongMedia objects.
            val type = PrepareSongListType().type
            val songs = com.google.gson.Gson().fromJson<List<SongMedia>>(json, type)
            musicSource.replaceQueueThen(songs) {
                prepareFromMediaId(mediaId)
            }
        } else {
            prepareFromMediaId(mediaId)
        }
    }

    private fun prepareFromMediaId(mediaId: String?) {
        val item = musicSource.firstOrNull { it.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID) == mediaId }
        // An unknown id only logs, and the player is left as it was.
        if (item == null) Log.w("MediaSessionHelper", "Content not found: MediaID=$mediaId")
        else {
            val songs = musicSource.toList()
            val initialWindowIndex = songs.indexOf(item)
            val mediaSource = (musicSource as BaseMediaCatalog).getMediaSource()

            /* Set Exoplayer */
            exoPlayer.prepare(mediaSource)
            exoPlayer.seekTo(initialWindowIndex, 0)
        }
    }

    override fun onPrepareFromSearch(query: String, playWhenReady: Boolean, extras: Bundle?) {
        exoPlayer.playWhenReady = playWhenReady
        // The queue is cleared first, and the search runs in the callback once the replacement is
        // done.
        musicSource.replaceQueueThen(emptyList()) {
            val musicsFiltered = musicSource.search(query, extras ?: Bundle.EMPTY)
            // No match leaves the player unprepared.
            if (musicsFiltered.isNotEmpty()) {
                val mediaSource = (musicSource as BaseMediaCatalog).getMediaSource()
                exoPlayer.prepare(mediaSource)
                // Playback starts at the first match.
                exoPlayer.seekTo(musicSource.indexOf(musicsFiltered.first()), 0)
            }
        }
    }

    override fun onPrepareFromUri(uri: Uri, playWhenReady: Boolean, extras: Bundle?) {
        exoPlayer.playWhenReady = playWhenReady
        musicSource.replaceQueueThen(emptyList()) {

            var musicFiltered: MediaMetadataCompat? = null
            when {
                // A uri of another scheme matches neither branch and falls back to onPrepare.
                uri.toString().contains("file://") -> {
                    val path = uri.path
                    musicFiltered = musicSource.firstOrNull { it.description.mediaUri.toString() == path; }
                }
                uri.toString().contains("content://") -> {
                    val list = uri.toString().split("/")
                    val mediaId = list.last()
                    musicFiltered = musicSource.firstOrNull { it.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID) == mediaId }
                }
            }


            if (musicFiltered == null) {
                Log.w("MediaSessionHelper", "Content not found: MediaID=$uri")
                // No match reloads from the saved preferences, as onPrepare does.
                onPrepare(playWhenReady)
            }
            else {
                val songs = musicSource.toList()
                val initialWindowIndex = songs.indexOf(musicFiltered)
                val mediaSource = (musicSource as BaseMediaCatalog).getMediaSource()

                /* Set Exoplayer */
                exoPlayer.prepare(mediaSource)
                exoPlayer.seekTo(initialWindowIndex, 0)
            }
        }
    }

    /**
     * Returning false reports every custom command as not handled here.
     */
    override fun onCommand(
        player: Player,
        command: String,
        extras: Bundle?,
        cb: ResultReceiver?
    ) = false

    class PrepareSongListType : com.google.gson.reflect.TypeToken<List<SongMedia>>()
}
