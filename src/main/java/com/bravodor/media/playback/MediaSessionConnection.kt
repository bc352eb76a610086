package com.bravodor.media.playback

import android.content.ComponentName
import android.content.Context
import android.os.ResultReceiver
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaDescriptionCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import androidx.core.os.bundleOf
import androidx.lifecycle.MutableLiveData

/**
 * Class that manages a connection to a [MediaBrowserServiceCompat] instance and exposes
 * the session's playback state, metadata, queue and modes as live data.
 *
 * @param context The context of the application.
 * @param serviceComponent The [ComponentName] of the [MediaBrowserServiceCompat].
 **/
class MediaSessionConnection(
    context: Context,
    serviceComponent: ComponentName
) {
    private var callback: (() -> Unit)? = null

    /**
     * Seeded with the defaults, and the controller callback falls back to the same defaults on
     * null, so these holders are never given null from there.
     */
    private val playbackState = MutableLiveData<PlaybackStateCompat>().apply { postValue(defaultPlaybackState) }
    private val metadata = MutableLiveData<MediaMetadataCompat>().apply { postValue(defaultMetadata) }
    /**
     * No starting value; the callback replaces a null queue with an empty list.
     */
    private val queue = MutableLiveData<List<MediaSessionCompat.QueueItem>>()
    private val repeatMode = MutableLiveData<Int>()
    private val shuffleMode = MutableLiveData<Int>()

    private val connected = MutableLiveData<Boolean>()

    private val connectionCallback = BrowserConnectionCallback(context)

    /**
     * connect() is called once here at construction and again from connect() whenever the browser is
     * not connected.
     */
    private val mediaBrowser = MediaBrowserCompat(
        context,
        serviceComponent,
        connectionCallback,
        null
    ).apply { connect() }

    /**
     * Assigned only in BrowserConnectionCallback.onConnected(); every method below reads it only behind an
     * isConnected check.
     */
    private lateinit var mediaController: MediaControllerCompat

    /**
     * True from a browser connect until it reports connected or failed; connecting again meanwhile
     * would throw, so connect() then only keeps the callback.
     */
    private var isBrowserConnecting = true

    val isConnected get() = mediaBrowser.isConnected
    fun getPlaybackState(): MutableLiveData<PlaybackStateCompat> = playbackState
    fun getMetadata(): MutableLiveData<MediaMetadataCompat> = metadata
    fun getQueue(): MutableLiveData<List<MediaSessionCompat.QueueItem>> = queue
    fun getRepeatMode() = repeatMode
    fun getShuffleMode() = shuffleMode

    /**
     * Set to true in BrowserConnectionCallback.onConnected() and to false in its
     * onConnectionSuspended() and onConnectionFailed().
     */
    val isConnectedLiveData: MutableLiveData<Boolean> get() = connected

    // Convenience methods.
    fun getQueueItems(): MutableList<MediaSessionCompat.QueueItem>? = if (isConnected) mediaController.queue else null
    /**
     * Each of these returns null while not connected instead of reading the controller.
     */
    fun getCurrentMetadata(): MediaMetadataCompat? = if (isConnected) mediaController.metadata else null
    fun getCurrentPlaybackState(): PlaybackStateCompat? = if (isConnected) mediaController.playbackState else null
    fun getPlaybackInfo(): MediaControllerCompat.PlaybackInfo? = if (isConnected) mediaController.playbackInfo else null
    fun getCurrentRepeatMode(): Int? = if (isConnected) mediaController.repeatMode else null
    fun getCurrentShuffleMode(): Int? = if (isConnected) mediaController.shuffleMode else null
    fun getTransportControls(): MediaControllerCompat.TransportControls? = if (isConnected) mediaController.transportControls else null

    /**
     * Commands go out with no result receiver and are dropped without notice while not connected;
     * a null index is still put in the bundle.
     */
    fun addSongsAt(songStr: String, index: Int?) {
        if (isConnected) mediaController.sendCommand(
            "exo_add_all",
            bundleOf(
                "key_index" to index,
                "key_songs" to songStr
            ),
            null
        )
    }

    fun removeSongs(songStr: String) {
        if (isConnected) mediaController.sendCommand(
            "exo_remove_all",
            bundleOf("key_songs" to songStr),
            null
        )
    }

    fun addQueueItem(description: MediaDescriptionCompat) {
        if (isConnected) mediaController.addQueueItem(description)
    }

    fun removeQueueItem(description: MediaDescriptionCompat) {
        if (isConnected) mediaController.removeQueueItem(description)
    }

    fun moveQueueItem(
        fromIndex: Int,
        toIndex: Int
    ) {
        if (isConnected) mediaController.sendCommand(
            "exo_move_window",
            bundleOf(
                "from_index" to fromIndex,
                "to_index" to toIndex
            ),
            null
        )
    }

    /**
     * cb is never called when not connected.
     */
    fun getAudioSessionId(cb: ResultReceiver) {
        if (isConnected) mediaController.sendCommand(
            "get_audio_session_id",
            null,
            cb
        )
    }

    fun setSleepTimer(
        duration: Long,
        repeat: Boolean
    ) {
        if (isConnected) mediaController.sendCommand(
            "set_sleep_timer",
            bundleOf(
                "key_sleep_timer_duration" to duration,
                "key_sleep_timer_repeat" to repeat
            ),
            null
        )
    }

    /**
     * If already connected, onConnectComplete is neither stored nor invoked; a second call while
     * not connected replaces the pending callback.
     */
    fun connect(onConnectComplete: () -> Unit) {
        if (!mediaBrowser.isConnected) {
            callback = onConnectComplete
            if (!isBrowserConnecting) mediaBrowser.connect()
            isBrowserConnecting = true
        }
    }

    //equalizer
    fun setEqualizerEnabled(isEnabled: Boolean) {
        if (isConnected) mediaController.sendCommand(
            "command_equalizer_enabled",
            bundleOf("key_equalizer_enabled" to isEnabled),
            null
        )
    }

    fun getEqualizerInitValues(cb: ResultReceiver) {
        if (isConnected) mediaController.sendCommand(
            "command_get_equalizer_init_values",
            null,
            cb
        )
    }

    fun setEqualizerBandLevel(
        band: Short,
        level: Short
    ) {
        if (isConnected) mediaController.sendCommand(
            "command_set_equalizer_band_level",
            bundleOf(
                "key_equalizer_band" to band,
                "key_equalizer_level" to level
            ),
            null
        )
    }

    fun setBassStrength(strength: Short) {
        if (isConnected) mediaController.sendCommand(
            "command_bass_strength",
            bundleOf("key_bass_strength" to strength),
            null
        )
    }

    fun setPresetReverb(presetReverb: Short) {
        if (isConnected) mediaController.sendCommand(
            "command_set_presetreverb_preset",
            bundleOf("key_presetreverb_preset" to presetReverb),
            null
        )
    }

    fun useEqualizerPreset(presetPosition: Short) {
        if (isConnected) mediaController.sendCommand(
            "command_equalizer_use_preset",
            bundleOf("key_use_preset" to presetPosition),
            null
        )
    }

    fun getEqualizerBandLevel(cb: ResultReceiver) {
        if (isConnected) mediaController.sendCommand(
            "command_get_equalizer_band_level",
            null,
            cb
        )
    }

    private inner class BrowserConnectionCallback(private val context: Context) : MediaBrowserCompat.ConnectionCallback() {
        /**
         * Invoked after [MediaBrowserCompat.connect] had successfully
         * connected to the [MediaBrowserServiceCompat].
         */
        override fun onConnected() {
            isBrowserConnecting = false
            isConnectedLiveData.postValue(true)

            // Get a MediaController for the MediaSession.
            mediaController = MediaControllerCompat(context, mediaBrowser.sessionToken).apply {
                registerCallback(ControllerCallback())
            }

            // onConnectComplete runs once mediaController is assigned, so it can send commands.
            callback?.invoke()
            // Cleared so each stored callback runs at most once.
            callback = null

            // Sync existing MediaSession state.
            getPlaybackState().postValue(mediaController.playbackState)
            getQueue().postValue(mediaController.queue)
        }

        /**
         * Invoked when the client is disconnected from the media browser.
         */
        override fun onConnectionSuspended() = isConnectedLiveData.postValue(false)

        /**
         * Invoked when the connection to the media browser failed.
         */
        override fun onConnectionFailed() {
            isBrowserConnecting = false
            isConnectedLiveData.postValue(false)
        }
    }

    /**
     * Null values from the session are replaced by the defaults or by an empty list.
     */
    private inner class ControllerCallback() : MediaControllerCompat.Callback() {
        override fun onPlaybackStateChanged(state: PlaybackStateCompat?) {
            playbackState.postValue(state ?: defaultPlaybackState)
        }

        override fun onMetadataChanged(info: MediaMetadataCompat?) {
            metadata.postValue(info ?: defaultMetadata)
        }

        override fun onQueueChanged(items: List<MediaSessionCompat.QueueItem>?) {
            queue.postValue(items ?: emptyList())
        }

        override fun onRepeatModeChanged(mode: Int) {
            repeatMode.postValue(mode)
        }

        override fun onShuffleModeChanged(mode: Int) {
            shuffleMode.postValue(mode)
        }

        /**
         * Forwards to the connection callback's onConnectionSuspended(), which sets isConnectedLiveData to
         * false.
         */
        override fun onSessionDestroyed() = connectionCallback.onConnectionSuspended()
    }

    /**
     * The first caller's context and component are kept for the life of the instance; arguments
     * from later calls are ignored.
     */
    companion object MusicBrowserFactory {
        @Volatile
        private var instance: MediaSessionConnection? = null

        /**
         * Returns the shared instance, creating it on first use.
         */
        fun getInstance(context: Context, serviceComponent: ComponentName) =
            instance ?: synchronized(this) {
                // The second check under the lock stops two threads that both saw null from
                // creating two instances.
                instance ?: MediaSessionConnection(context, serviceComponent).also { instance = it }
            }
    }
}
