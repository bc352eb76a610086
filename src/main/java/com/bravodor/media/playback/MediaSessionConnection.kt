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
import androidx.lifecycle.n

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
    private val playbackState = n<PlaybackStateCompat>().apply { a(defaultPlaybackState) }
    private val metadata = n<MediaMetadataCompat>().apply { a(defaultMetadata) }
    /**
     * No starting value; the callback replaces a null queue with an empty list.
     */
    private val queue = n<List<MediaSessionCompat.QueueItem>>()
    private val repeatMode = n<Int>()
    private val shuffleMode = n<Int>()

    private val connected = n<Boolean>()

    private val connectionCallback = BrowserConnectionCallback(context)

    /**
     * a() is called once here at construction and again from connect() whenever c() is false.
     */
    private val mediaBrowser = MediaBrowserCompat(
        context,
        serviceComponent,
        connectionCallback,
        null
    ).apply { a() }

    /**
     * Assigned only in BrowserConnectionCallback.a(); every method below reads it only behind an
     * isConnected check.
     */
    private lateinit var mediaController: MediaControllerCompat

    val isConnected get() = mediaBrowser.c()
    fun getPlaybackState(): n<PlaybackStateCompat> = playbackState
    fun getMetadata(): n<MediaMetadataCompat> = metadata
    fun getQueue(): n<List<MediaSessionCompat.QueueItem>> = queue
    fun getRepeatMode() = repeatMode
    fun getShuffleMode() = shuffleMode

    /**
     * Set to true in BrowserConnectionCallback.a() and to false in its b() and c().
     */
    val isConnecting: n<Boolean> get() = connected

    // Convenience methods.
    fun getQueueItems(): MutableList<MediaSessionCompat.QueueItem>? = if (isConnected) mediaController.d() else null
    /**
     * Each of these returns null while not connected instead of reading the controller.
     */
    fun getCurrentMetadata(): MediaMetadataCompat? = if (isConnected) mediaController.c() else null
    fun getCurrentPlaybackState(): PlaybackStateCompat? = if (isConnected) mediaController.b() else null
    fun getPlaybackInfo(): MediaControllerCompat.g? = if (isConnected) mediaController.a() else null
    fun getCurrentRepeatMode(): Int? = if (isConnected) mediaController.f() else null
    fun getCurrentShuffleMode(): Int? = if (isConnected) mediaController.e() else null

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
        if (isConnected) mediaController.a(description)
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
     * If c() is already true, onConnectComplete is neither stored nor invoked; a second call while
     * c() is still false replaces the pending callback.
     */
    fun connect(onConnectComplete: () -> Unit) {
        if (!mediaBrowser.c()) {
            callback = onConnectComplete
            mediaBrowser.a()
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
         * Invoked after [MediaBrowserCompat.a] had successfully
         * connected to the [MediaBrowserServiceCompat].
         */
        override fun a() {
            // onConnectComplete runs before mediaController is assigned below.
            isConnecting.a(true)
            callback?.invoke()
            // Cleared so each stored callback runs at most once.
            callback = null

            // Get a MediaController for the MediaSession.
            mediaController = MediaControllerCompat(context, mediaBrowser.d()).apply {
                a(ControllerCallback())
            }

            // Sync existing MediaSession state.
            getPlaybackState().a(mediaController.b())
            getQueue().a(mediaController.d())
        }

        /**
         * Invoked when the client is disconnected from the media browser.
         */
        override fun b() = isConnecting.a(false)

        /**
         * Invoked when the connection to the media browser failed.
         */
        override fun c() = isConnecting.a(false)
    }

    /**
     * Null values from the session are replaced by the defaults or by an empty list.
     */
    private inner class ControllerCallback() : MediaControllerCompat.Callback() {
        override fun onPlaybackStateChanged(state: PlaybackStateCompat?) {
            playbackState.a(state ?: defaultPlaybackState)
        }

        override fun onMetadataChanged(info: MediaMetadataCompat?) {
            metadata.a(info ?: defaultMetadata)
        }

        override fun onQueueChanged(items: List<MediaSessionCompat.QueueItem>?) {
            queue.a(items ?: emptyList())
        }

        override fun b(mode: Int) {
            repeatMode.a(mode)
        }

        override fun a(mode: Int) {
            shuffleMode.a(mode)
        }

        /**
         * Forwards to the connection callback's b(), which sets isConnecting to false.
         */
        override fun b() = connectionCallback.b()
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
