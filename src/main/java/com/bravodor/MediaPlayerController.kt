/*
 * Wraps a MediaSessionConnection so UI code can drive playback with plain calls. Reads return the
 * connection's current state or its LiveData, and commands go through the session's transport
 * controls. Queue, equalizer, effect and sleep-timer requests go to connection methods. Song lists
 * are turned into Gson JSON before they are handed over. Replies to the audio-session and
 * equalizer queries arrive through ResultReceivers, each of which checks its own result code
 * before calling back.
 */
package com.bravodor

import android.net.Uri
import android.os.Bundle
import android.os.ResultReceiver
import android.support.v4.media.MediaDescriptionCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import androidx.core.os.bundleOf
import androidx.lifecycle.MutableLiveData
import com.google.gson.Gson
import com.bravodor.db.model.Song
import com.bravodor.media.playback.MediaSessionConnection

class MediaPlayerController(private val connection: MediaSessionConnection) {
    
    // LiveData properties - delegated to connection
    val playbackStateLiveData: MutableLiveData<PlaybackStateCompat> = connection.getPlaybackState()
    val metadataLiveData: MutableLiveData<MediaMetadataCompat> = connection.getMetadata()
    val queueLiveData: MutableLiveData<List<MediaSessionCompat.QueueItem>> = connection.getQueue()
    val repeatModeLiveData: MutableLiveData<Int> = connection.getRepeatMode()
    val shuffleModeLiveData: MutableLiveData<Int> = connection.getShuffleMode()
    val isConnectedLiveData: MutableLiveData<Boolean> = connection.isConnectedLiveData
    
    // Getters
    fun getPlaybackState(): PlaybackStateCompat? = connection.getCurrentPlaybackState()
    fun getQueue(): List<MediaSessionCompat.QueueItem>? = connection.getQueueItems()
    fun getMetadata(): MediaMetadataCompat? = connection.getCurrentMetadata()
    private fun getTransportControls() = connection.getTransportControls()
    fun getRepeatMode(): Int? = connection.getCurrentRepeatMode()
    private fun getShuffleMode(): Int? = connection.getCurrentShuffleMode()
    private fun isConnected(): Boolean = connection.isConnected
    
    // Transport Controls
    fun play() {
        // This and the other transport commands do nothing when the connection returns no
        // transport controls.
        getTransportControls()?.play()
    }
    
    fun preparePlayback() {
        getTransportControls()?.prepare()
    }

    fun pause() {
        getTransportControls()?.pause()
    }
    
    fun stop() {
        getTransportControls()?.stop()
    }
    
    fun skipToNext() {
        getTransportControls()?.skipToNext()
    }
    
    fun skipToPrevious() {
        getTransportControls()?.skipToPrevious()
    }
    
    /**
     * Songs, when given, go as one JSON string under the "songs" extra, and an empty list sends no
     * extras at all. If the session is not connected, connect is called and the same request is
     * issued from the callback passed to it. This is the only command here that connects on
     * demand.
     */
    fun playFromMediaId(mediaId: String, songs: List<Song> = emptyList()) {
        val extras = if (songs.isNotEmpty()) {
            val gson = Gson()
            val songsJson = gson.toJson(songs)
            bundleOf("songs" to songsJson)
        } else null
        
        if (isConnected()) {
            getTransportControls()?.playFromMediaId(mediaId, extras)
        } else {
            connection.connect {
                getTransportControls()?.playFromMediaId(mediaId, extras)
            }
        }
    }
    
    fun playFromUri(uri: Uri) {
        getTransportControls()?.playFromUri(uri, null)
    }
    
    fun seekTo(position: Long) {
        getTransportControls()?.seekTo(position)
    }

    fun cycleRepeatMode() {
        val currentRepeatMode = getRepeatMode()
        // Off (0) goes to one (1), one to all (2), and every other value, including null, back to
        // off, so the cycle is 0, 1, 2, 0.
        val nextRepeatMode = when (currentRepeatMode) {
            PlaybackStateCompat.REPEAT_MODE_NONE -> PlaybackStateCompat.REPEAT_MODE_ONE
            PlaybackStateCompat.REPEAT_MODE_ONE -> PlaybackStateCompat.REPEAT_MODE_ALL
            else -> PlaybackStateCompat.REPEAT_MODE_NONE
        }
        getTransportControls()?.setRepeatMode(nextRepeatMode)
    }

    fun setRepeatMode(repeatMode: Int) {
        getTransportControls()?.setRepeatMode(repeatMode)
    }

    fun toggleShuffleMode() {
        val currentShuffleMode = getShuffleMode()
        // Shuffle toggles between off and on: 0 to 1, anything else, including null, to 0.
        val nextShuffleMode = when (currentShuffleMode) {
            PlaybackStateCompat.SHUFFLE_MODE_NONE -> PlaybackStateCompat.SHUFFLE_MODE_ALL
            else -> PlaybackStateCompat.SHUFFLE_MODE_NONE
        }
        getTransportControls()?.setShuffleMode(nextShuffleMode)
    }

    fun setShuffleMode(shuffleMode: Int) {
        getTransportControls()?.setShuffleMode(shuffleMode)
    }

    // Queue management
    fun addQueueItem(description: MediaDescriptionCompat) {
        connection.addQueueItem(description)
    }

    fun removeQueueItem(description: MediaDescriptionCompat) {
        connection.removeQueueItem(description)
    }

    fun moveQueueItem(from: Int, to: Int) {
        connection.moveQueueItem(from, to)
    }

    /**
     * With playNext false, the index is null and the position is left to addSongsAt. With it true,
     * the index follows the media id of the current metadata. Example: for the queue a, b, c with
     * b playing, the search finds 1 and passes 2, right after b. A null queue also gives a null
     * index.
     */
    fun addQueueItemAt(songs: List<Song>, playNext: Boolean) {
        val queue = if (playNext) getQueue() else null
        // Insert after the current item; -1 (current item not found) is passed on unchanged
        val index = queue?.indexOfFirst { it.description.mediaId == getMetadata()?.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID)
        }?.let { if (it == -1) it else it + 1 }
        // The songs travel as one JSON string, the same encoding playFromMediaId uses for its
        // extras.
        val serializedSongs = Gson().toJson(songs)
        connection.addSongsAt(serializedSongs, index)
    }

    // Removes these songs from the session's queue.
    fun removeSongs(songs: List<Song>) {
        val serializedSongs = Gson().toJson(songs)
        connection.removeSongs(serializedSongs)
    }

    /**
     * Calls onComplete only for result code 0, passing null when the id is 0 or the bundle is
     * missing; other codes never call back. With a null Handler, onReceiveResult runs on whichever
     * thread delivers the result, so callers that touch views must switch threads themselves.
     */
    fun getAudioSessionId(onComplete: (Int?) -> Unit) {
        connection.getAudioSessionId(object : ResultReceiver(null) {
            override fun onReceiveResult(resultCode: Int, resultData: Bundle?) {
                if (resultCode == 0) {
                    val id = resultData?.getInt("get_audio_session_id")
                    onComplete(id.takeIf { it != 0 })
                }
            }
        })
    }

    /**
     * Only result code 2 is answered, and a reply without band levels yields an empty array rather
     * than null.
     */
    fun getEqualizerBandLevels(onComplete: (ShortArray) -> Unit) {
        connection.getEqualizerBandLevel(object : ResultReceiver(null) {
            override fun onReceiveResult(resultCode: Int, resultData: Bundle?) {
                if (resultCode == 2) {
                    val bandLevels = resultData?.getShortArray("key_equalizer_band_levels") ?: shortArrayOf()
                    onComplete(bandLevels)
                }
            }
        })
    }

    /**
     * Only result code 1 is answered, and all three values come from that one reply. Each missing
     * value becomes empty, so callers should check sizes before indexing bands or presets.
     */
    fun getEqualizerInfo(onComplete: (ShortArray, ShortArray, ArrayList<String>) -> Unit) {
        connection.getEqualizerInitValues(object : ResultReceiver(null) {
            override fun onReceiveResult(resultCode: Int, resultData: Bundle?) {
                if (resultCode == 1) {
                    val freqRanges = resultData?.getShortArray("key_equalizer_band_level_ranges") ?: shortArrayOf()
                    val centerFreqs = resultData?.getShortArray("key_equalizer_center_frequencies") ?: shortArrayOf()
                    val presetNames = resultData?.getStringArrayList("key_equalizer_preset_names") ?: arrayListOf()
                    onComplete(freqRanges, centerFreqs, presetNames)
                }
            }
        })
    }

    /**
     * This and the remaining setters pass their arguments to the connection unchanged, with no
     * range checks here.
     */
    fun setSleepTimer(duration: Long, repeat: Boolean) {
        connection.setSleepTimer(duration, repeat)
    }

    fun setEqualizerEnabled(isEnabled: Boolean) {
        connection.setEqualizerEnabled(isEnabled)
    }

    fun setEqualizerPreset(preset: Short) {
        connection.useEqualizerPreset(preset)
    }

    fun setBandLevel(band: Short, level: Short) {
        connection.setEqualizerBandLevel(band, level)
    }

    fun setBassBoostStrength(strength: Short) {
        connection.setBassStrength(strength)
    }

    fun setPresetReverb(presetReverb: Short) {
        connection.setPresetReverb(presetReverb)
    }
}
