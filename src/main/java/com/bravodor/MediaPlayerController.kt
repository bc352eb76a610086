package com.bravodor

import android.net.Uri
import android.os.Bundle
import android.os.ResultReceiver
import android.support.v4.media.MediaDescriptionCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import androidx.core.os.bundleOf
import androidx.lifecycle.n
import com.google.gson.Gson
import com.bravodor.db.model.Song
import com.bravodor.media.session.MediaSessionConnection

/**
 * Song lists cross to the session as Gson JSON strings, not parcelables, so both sides must agree
 * on the Song shape.
 */
class MediaPlayerController(private val connection: MediaSessionConnection) {
    
    // LiveData properties - delegated to connection
    val playbackStateLiveData: n<PlaybackStateCompat> = connection.playbackStateLiveData
    val metadataLiveData: n<MediaMetadataCompat> = connection.metadataLiveData
    val queueLiveData: n<List<MediaSessionCompat.QueueItem>> = connection.queueLiveData
    val repeatModeLiveData: n<Int?> = connection.repeatModeLiveData
    val shuffleModeLiveData: n<Int?> = connection.shuffleModeLiveData
    val isPlayingLiveData: n<Boolean> = connection.isPlayingLiveData
    
    // Getters
    fun getPlaybackState(): PlaybackStateCompat? = connection.getPlaybackState()
    fun getQueue(): List<MediaSessionCompat.QueueItem>? = connection.getQueue()
    fun getMetadata(): MediaMetadataCompat? = connection.getMetadata()
    private fun getTransportControls() = connection.getTransportControls()
    fun getRepeatMode(): Int? = connection.getRepeatMode()
    private fun getShuffleMode(): Int? = connection.getShuffleMode()
    private fun isConnected(): Boolean = connection.isConnected()
    
    // Transport Controls
    fun play() {
        getTransportControls()?.a()
    }
    
    fun pause() {
        getTransportControls()?.d()
    }
    
    fun stop() {
        getTransportControls()?.e()
    }
    
    fun skipToNext() {
        getTransportControls()?.b()
    }
    
    fun skipToPrevious() {
        getTransportControls()?.c()
    }
    
    fun playFromMediaId(mediaId: String, songs: List<Song> = emptyList()) {
        val extras = if (songs.isNotEmpty()) {
            val gson = Gson()
            val songsJson = gson.toJson(songs)
            bundleOf("songs" to songsJson)
        } else null
        
        // Commands sent before the session connects would be dropped, so this one is deferred
        // until connection; the other transport calls are not.
        if (isConnected()) {
            getTransportControls()?.a(mediaId, extras)
        } else {
            connection.whenConnected {
                getTransportControls()?.a(mediaId, extras)
            }
        }
    }
    
    fun playFromUri(uri: Uri) {
        getTransportControls()?.a(uri, null)
    }
    
    fun seekTo(position: Long) {
        getTransportControls()?.a(position)
    }

    fun cycleRepeatMode() {
        val currentRepeatMode = getRepeatMode()
        // Only mode 0 advances to 1; every other value, including null, goes back to 0, so the
        // cycle is 0, 1, 0.
        val nextRepeatMode = when (currentRepeatMode) {
            0 -> 1
            else -> 0
        }
        getTransportControls()?.b(nextRepeatMode)
    }

    fun setRepeatMode(repeatMode: Int) {
        getTransportControls()?.b(repeatMode)
    }

    fun toggleShuffleMode() {
        val currentShuffleMode = getShuffleMode()
        // Shuffle runs through three states: 0 to 1, 1 to 2, anything else, including null, to 0.
        val nextShuffleMode = when (currentShuffleMode) {
            0 -> 1
            1 -> 2
            else -> 0
        }
        getTransportControls()?.a(nextShuffleMode)
    }

    fun setShuffleMode(shuffleMode: Int) {
        getTransportControls()?.a(shuffleMode)
    }

    // Queue management
    fun addQueueItem(description: MediaDescriptionCompat) {
        connection.addQueueItem(description)
    }

    fun moveQueueItem(from: Int, to: Int) {
        connection.moveQueueItem(from, to)
    }

    fun addQueueItemAt(songs: List<Song>, playNext: Boolean) {
        // Without playNext the index stays null, and the connection is given null in place of a
        // position.
        val queue = if (playNext) getQueue() else null
        // Insert after the current item; -1 (current item not found) is passed on unchanged
        val index = queue?.indexOfFirst { it.a().a() == getMetadata()?.c(MediaMetadataCompat.METADATA_KEY_MEDIA_ID)
        }?.let { if (it == -1) it else it + 1 }
        val serializedSongs = Gson().toJson(songs)
        connection.addQueueItemAt(serializedSongs, index)
    }

    fun setQueue(songs: List<Song>) {
        val serializedSongs = Gson().toJson(songs)
        connection.setQueue(serializedSongs)
    }

    fun getAudioSessionId(onComplete: (Int?) -> Unit) {
        connection.getAudioSessionId(object : ResultReceiver(null) {
            override fun onReceiveResult(resultCode: Int, resultData: Bundle?) {
                // Replies with any other result code are ignored and onComplete is never called.
                if (resultCode == 0) {
                    val id = resultData?.getInt("get_audio_session_id")
                    // Zero is reported as null, so callers see no session id rather than id 0; a
                    // missing bundle also gives null.
                    onComplete(id.takeIf { it != 0 })
                }
            }
        })
    }

    fun getEqualizerBandLevels(onComplete: (ShortArray) -> Unit) {
        connection.getEqualizerBandLevels(object : ResultReceiver(null) {
            override fun onReceiveResult(resultCode: Int, resultData: Bundle?) {
                // This receiver answers only to result code 2; the info request below uses code 1.
                if (resultCode == 2) {
                    // A missing bundle or key yields an empty array rather than no callback.
                    val bandLevels = resultData?.getShortArray("key_equalizer_band_levels") ?: shortArrayOf()
                    onComplete(bandLevels)
                }
            }
        })
    }

    fun getEqualizerInfo(onComplete: (ShortArray, ShortArray, ArrayList<String>) -> Unit) {
        connection.getEqualizerInfo(object : ResultReceiver(null) {
            override fun onReceiveResult(resultCode: Int, resultData: Bundle?) {
                if (resultCode == 1) {
                    val freqRanges = resultData?.getShortArray("key_equalizer_band_level_ranges") ?: shortArrayOf()
                    val centerFreqs = resultData?.getShortArray("key_equalizer_center_frequencies") ?: shortArrayOf()
                    // Each missing field falls back to an empty value on its own, so the three
                    // arguments may differ in length.
                    val presetNames = resultData?.getStringArrayList("key_equalizer_preset_names") ?: arrayListOf()
                    onComplete(freqRanges, centerFreqs, presetNames)
                }
            }
        })
    }

    fun setPlaybackPositionFlag(id: Long, set: Boolean) {
        connection.setPlaybackPositionFlag(id, set)
    }

    fun setFlag(set: Boolean) {
        connection.setFlag(set)
    }

    fun setEqualizerPreset(preset: Short) {
        connection.setEqualizerPreset(preset)
    }

    fun setBandLevel(band: Short, level: Short) {
        connection.setBandLevel(band, level)
    }

    fun setBassBoostStrength(strength: Short) {
        connection.setBassBoostStrength(strength)
    }

    fun setVirtualizerStrength(strength: Short) {
        connection.setVirtualizerStrength(strength)
    }
}
