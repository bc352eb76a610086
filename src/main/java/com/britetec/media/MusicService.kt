/*
 * Runs background music playback as a media browser service around one media session, with an
 * ExoPlayer attached through MediaSessionConnector along with a preparer, metadata provider, queue
 * navigator and queue editor over one PlaybackQueue. A controller on the service's own session
 * listens for changes. Playback state changes then drive the notification, foreground status, the
 * becoming-noisy receiver, a delayed self-stop and a sleep timer that pauses playback after a set
 * time. Custom commands from clients set the sleep timer, read and change the equalizer, bass
 * boost and reverb, and return the audio session id. Effects are rebuilt from saved settings JSON
 * whenever the player reports an audio session id.
 */
package com.britetec.media

import android.app.PendingIntent
import android.content.Intent
import android.media.audiofx.BassBoost
import android.media.audiofx.Equalizer
import android.media.audiofx.PresetReverb
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.ResultReceiver
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.widget.Toast
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.media.MediaBrowserServiceCompat
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.analytics.AnalyticsListener
import com.google.android.exoplayer2.audio.AudioAttributes
import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.util.Util
import com.google.gson.Gson
import com.bravodor.media.library.EqualizerSettings
import com.bravodor.media.library.PlaybackQueue
import com.bravodor.media.library.PlayerPrefs
import com.bravodor.media.library.PlaylistCatalog
import java.util.Timer
import java.util.TimerTask

class MusicService : MediaBrowserServiceCompat() {
    /**
     * Guards startSleepTimer and cancelSleepTimer so that only one scheduled task exists at a
     * time. It is set when a task is scheduled and cleared on cancel, which can also happen on the
     * timer's own thread when the task fires.
     */
    private var sleepTimerRunning: Boolean = false

    private lateinit var mediaSession: MediaSessionCompat

    private lateinit var mediaController: MediaControllerCompat

    private lateinit var becomingNoisyReceiver: BecomingNoisyReceiver

    private lateinit var notificationManager: NotificationManagerCompat

    private lateinit var notificationBuilder: MediaNotificationBuilder

    private lateinit var musicSource: PlaybackQueue

    private lateinit var mediaSessionConnector: MediaSessionConnector

    private lateinit var sharedCenter: PlayerPrefs

    /**
     * Stays null until initAudioEffects succeeds. Command branches that need it then fall through
     * to the final return false.
     */
    private var equalizer : Equalizer? = null

    private var bassBoost : BassBoost? = null

    private var presetReverb : PresetReverb? = null

    /**
     * Tracks whether startForeground is in effect, so post promotes the service once while playing
     * and demotes it once when playback leaves that state.
     */
    private var isForeground = false

    /**
     * Holds the player's current id, read directly when the player is built and updated by the
     * analytics listener. It is the value returned by get_audio_session_id.
     */
    private var audioSessionId = 0

    /**
     * A fresh Timer is created on each start, because a cancelled java.util.Timer cannot schedule
     * again.
     */
    private var sleepTimer = Timer()

    /**
     * One-shot duration in milliseconds, set when the timer is chosen without repeat; -1 means
     * none. It is used at the next STATE_PLAYING and then reset to -1, while a repeating duration
     * lives in sharedCenter and persists.
     */
    private var sleepTimerDuration: Long = -1

    /**
     * Carries the delayed stopSelf posted at STATE_NONE. Buffering, playing and onDestroy clear
     * it.
     */
    private var handler = Handler()

    /**
     * Passed to the player with handleAudioFocus set to true, so the player manages audio focus
     * for music.
     */
    private val audioAttributes = AudioAttributes.Builder()
        .setContentType(C.CONTENT_TYPE_MUSIC)
        .setUsage(C.USAGE_MEDIA)
        .build()

    /**
     * The order matters: the session must exist before its token is published and before the
     * controller, noisy receiver and connector are built on it.
     */
    override fun onCreate() {
        super.onCreate()

        sharedCenter = PlayerPrefs.getInstance(this)

        // Opens the app's launch activity when the session or its notification is tapped.
        val sessionActivityPendingIntent =
            PendingIntent.getActivity(this, 0, packageManager?.getLaunchIntentForPackage(packageName), PendingIntent.FLAG_IMMUTABLE)


        // Creating the session for the media to be played
        // in the background / notification
        mediaSession = MediaSessionCompat(this, "MusicService")
            .apply {
                // Lets controllers add and remove queue items. Both MusicQueueEditor and the
                // removeQueueItem call in the error path rely on this.
                setFlags(MediaSessionCompat.FLAG_HANDLES_QUEUE_COMMANDS)

                setSessionActivity(sessionActivityPendingIntent)

                isActive = true
            }

        // Publishing the token is what lets MediaBrowser clients connect to this session.
        sessionToken = mediaSession.sessionToken

        // A controller on the service's own session. Its callback turns session changes into
        // notifications, foreground state, sleep-timer actions and saved preferences.
        mediaController = MediaControllerCompat(this, mediaSession).apply {
            registerCallback(MediaControllerCallback())
        }

        notificationBuilder = MediaNotificationBuilder(this@MusicService)
        notificationManager = NotificationManagerCompat.from(this@MusicService)

        becomingNoisyReceiver =
            BecomingNoisyReceiver(this, mediaSession.sessionToken)


        // The factory goes only to PlaylistCatalog, which builds the queue with it.
        val dataSourceFactory = DefaultDataSourceFactory(
            this,
            Util.getUserAgent(
                this,
                "tar.next"
            ),
            null
        )

        // Creating the MusicSource to put the songs in
        // a queue for playing
        musicSource = PlaylistCatalog(
            this,
            dataSourceFactory
        )

        // Glue between the ExoPlayer and MediaSession
        mediaSessionConnector = MediaSessionConnector(mediaSession)
            .apply {

                // This is the first access to the lazy exoPlayer, which builds the player and
                // applies audio effects for its first session id.
                setPlayer(exoPlayer)
                // Preparing the player for playback

                setPlaybackPreparer(
                    MusicPlaybackPreparer(
                        this@MusicService,
                        musicSource,
                        exoPlayer
                    )
                )

                setMediaMetadataProvider(
                    MusicMetadataProvider(
                        mediaSession
                    )
                )

                setQueueNavigator(
                    NowPlayingDescriptionAdapter(
                        mediaSession
                    )
                )

                // Queue edits go through the same musicSource that the playback preparer uses.
                setQueueEditor(MusicQueueEditor(musicSource))
            }

       // Routes custom commands from controllers to sessionCallback; onDestroy unregisters it.
       mediaSessionConnector.registerCustomCommandReceiver(sessionCallback)

    }

    /**
     * Cancels the sleep timer first so that no pending task pauses playback during teardown. The
     * effects are released before the player whose audio session they are attached to.
     */
    override fun onDestroy() {
        println("service-destroy")
        cancelSleepTimer()
        mediaSessionConnector.unregisterCustomCommandReceiver(sessionCallback)
        equalizer?.release()
        bassBoost?.release()
        presetReverb?.release()
        mediaSession.isActive = false
        mediaSession.release()
        becomingNoisyReceiver.unregister()
        // Drops a pending delayed stopSelf.
        handler.removeCallbacksAndMessages(null)
        exoPlayer.release()
    }

    /**
     * Built lazily on first use, which is setPlayer in onCreate. Each new audio session id
     * rebuilds the effects through initAudioEffects.
     */
    private val exoPlayer: ExoPlayer by lazy {
        ExoPlayer.Builder(this).build().apply {

            setAudioAttributes(this@MusicService.audioAttributes, true)

            this.addAnalyticsListener(object : AnalyticsListener {
                // Effects are bound to a single audio session id, so a new id needs new Equalizer,
                // BassBoost and PresetReverb instances.
                override fun onAudioSessionIdChanged(eventTime: AnalyticsListener.EventTime, audioSessionId: Int) {
                    println(audioSessionId)
                    this@MusicService.audioSessionId = audioSessionId
                    initAudioEffects(audioSessionId)
                }
            })

            // The id is made when the player is built and reported again only when it changes.
            this@MusicService.audioSessionId = this.audioSessionId
            initAudioEffects(this.audioSessionId)
        }
    }

    /**
     * Returns the same root for every caller, and onLoadChildren adds no items. Clients therefore
     * work through the session and its custom commands.
     */
    override fun onGetRoot(clientPackageName: String, clientUid: Int, rootHints: Bundle?) = MediaBrowserServiceCompat
        .BrowserRoot("@empty@", null)


    override fun onLoadChildren(parentMediaId: String, result: MediaBrowserServiceCompat.Result<MutableList<MediaBrowserCompat.MediaItem>>) {
    }

    /**
     * stopForeground(true) also removes the notification, unlike the stopForeground(false) used
     * when playback stops being active.
     */
    private fun stopForegroundNotification(){
        stopForeground(true)
    }

    /**
     * Reacts to changes on the service's own session and turns them into notification updates,
     * saved preferences and sleep-timer starts and stops.
     */
    private inner class MediaControllerCallback : MediaControllerCompat.Callback() {

        /**
         * Also called from onPlaybackStateChanged on errors. With STATE_ERROR it shows a toast
         * and, for an unknown-error code, removes the failing item from the queue.
         */
        override fun onMetadataChanged(metadata: MediaMetadataCompat?) {
            mediaController.playbackState?.let { state ->
                if (state.state == PlaybackStateCompat.STATE_ERROR) {
                    Toast.makeText(baseContext, R.string.error_media_not_found, Toast.LENGTH_SHORT).show()
                    if (state.errorCode == PlaybackStateCompat.ERROR_CODE_UNKNOWN_ERROR) {
                        // Unknown error occurred.
                        mediaController.removeQueueItem(metadata?.description)
                    }
                }

                // Stopped, none and error states leave the saved index unchanged.
                if (state.state == PlaybackStateCompat.STATE_PLAYING || state.state == PlaybackStateCompat.STATE_PAUSED || state.state == PlaybackStateCompat.STATE_BUFFERING) {
                    // Stores the queue position so playback can resume at the same item later.
                    sharedCenter.playingMediaPos = exoPlayer.currentMediaItemIndex
                }

                // Refreshes the notification, because new metadata changes its content even when
                // the state stays the same.
                post(state)

            }

        }

        public override fun onPlaybackStateChanged(state: PlaybackStateCompat?) {

            // A player error leaves the metadata as it is, so the error handling there runs here.
            if (state?.state == PlaybackStateCompat.STATE_ERROR) onMetadataChanged(mediaController.metadata)
            state?.let {
                post(state)
            }

            // When playback starts, the one-shot duration is chosen first and the stored repeating
            // one second. The one-shot value is then cleared so it applies to a single play. For
            // example, a one-shot of 600000 with a stored 300000 starts a ten-minute timer, and
            // later plays use 300000.
            if (state?.state == PlaybackStateCompat.STATE_PLAYING) {

                var timer = -1L

                if (sleepTimerDuration > -1) {
                    timer = sleepTimerDuration
                } else if (sharedCenter.sleepTimerDuration > -1) {
                    timer = sharedCenter.sleepTimerDuration
                }

                if (timer > -1)
                    startSleepTimer(timer)

                sleepTimerDuration = -1L
            } else if (state?.state == PlaybackStateCompat.STATE_PAUSED) {
                // Pausing cancels the timer. Because the one-shot duration was already cleared,
                // resuming restarts only a repeating timer, at its full length.
                cancelSleepTimer()
            }
        }

        override fun onQueueChanged(queue: MutableList<MediaSessionCompat.QueueItem>?) {
            super.onQueueChanged(queue)
            musicSource.release()
        }

        override fun onShuffleModeChanged(shuffleMode: Int) {
            sharedCenter.shuffleMode = shuffleMode
        }

        override fun onRepeatModeChanged(repeatMode: Int) {
            sharedCenter.repeatMode = exoPlayer.repeatMode
        }

        /**
         * Chooses the notification and foreground status from the state. Buffering and playing
         * keep the service in the foreground, and any other state demotes it. STATE_NONE while not
         * in the foreground removes the notification and schedules stopSelf.
         */
        private fun post(state: PlaybackStateCompat){

            val updateNotification = state.state != PlaybackStateCompat.STATE_NONE

            // Skip building a notification when state is "none" or metadata is null.
            val notification = if (mediaController.metadata != null && updateNotification) {
                notificationBuilder.buildNotification(mediaSession.sessionToken)
            } else {
                null
            }

            when (state.state) {
                PlaybackStateCompat.STATE_BUFFERING,
                PlaybackStateCompat.STATE_PLAYING -> {
                    // The receiver is registered on every buffering or playing update and
                    // unregistered in every other state.
                    becomingNoisyReceiver.register()
                    if (notification != null) {
                        notificationManager.notify(NOTIFICATION_ID, notification)

                        if (!isForeground) {
                            // The service is started, not only bound, so it keeps running when
                            // clients unbind. startForeground follows straight away, as Android
                            // requires after startForegroundService.
                            ContextCompat.startForegroundService(
                                applicationContext,
                                Intent(
                                    applicationContext,
                                    this@MusicService.javaClass
                                )
                            )
                            startForeground(NOTIFICATION_ID, notification)
                            isForeground = true
                        }
                    }

                    // Drop a pending delayed stopSelf
                    handler.removeCallbacksAndMessages(null)
                }

                else -> {
                    becomingNoisyReceiver.unregister()

                    if (isForeground) {
                        // Passing false keeps the notification. It is then re-posted, or removed
                        // when no notification could be built.
                        stopForeground(false)

                        isForeground = false

                        if (notification != null) {
                            notificationManager.notify(
                                NOTIFICATION_ID,
                                notification
                            )
                        }
                        else
                            stopForegroundNotification()
                    } else if (state.state == PlaybackStateCompat.STATE_NONE) {
                        // Reached only for STATE_NONE when not in the foreground. The service
                        // stops itself after 60000 ms unless a buffering or playing update clears
                        // the handler first.
                        stopForegroundNotification()
                        handler.postDelayed({
                            stopSelf()
                        }, 60000)
                    }
                }
            }
        }

    }

    /**
     * Handles custom commands sent through the session, returning true when this receiver handled
     * the command. Replies to cb use result code 0 for the audio session id, 1 for equalizer init
     * values and 2 for band levels.
     */
    private val sessionCallback = object : MediaSessionConnector.CommandReceiver {

        override fun onCommand(
            player: Player,
            command: String,
            extras: Bundle?,
            cb: ResultReceiver?
        ): Boolean {
            // Commands that only ask for a result come without extras.
            val extras = extras ?: Bundle.EMPTY

            when(command){

                "set_sleep_timer" -> {
                    // Sleep timer duration
                    val duration = extras.getLong("key_sleep_timer_duration")
                    val repeat = extras.getBoolean("key_sleep_timer_repeat")

                    // Any running timer is stopped first, because startSleepTimer does nothing
                    // while one is running.
                    cancelSleepTimer()

                    // User has removed sleep timer
                    if (duration == -1L) {
                        println("sleep timer reset")
                        // Disable repeat duration if it is enabled
                        sharedCenter.sleepTimerDuration = -1L
                        sleepTimerDuration = -1
                        return true
                    }

                    // A repeating duration is stored in preferences and reused on every later
                    // play. A one-shot duration is kept in memory and clears any stored repeat.
                    // For example, 900000 without repeat sets sleepTimerDuration to 900000 and the
                    // stored value to -1.
                    when(repeat){
                        true -> sharedCenter.sleepTimerDuration = duration
                        false -> {
                            sleepTimerDuration = duration
                            sharedCenter.sleepTimerDuration = -1L
                        }
                    }

                    // Starts at once only if already playing; otherwise the next STATE_PLAYING
                    // starts it. A one-shot value set while playing stays in sleepTimerDuration
                    // and is consumed at the next STATE_PLAYING.
                    if (mediaController.playbackState.state == PlaybackStateCompat.STATE_PLAYING)
                        startSleepTimer(duration)
                    return true
                }

                "command_set_equalizer_band_level" ->{

                    // With no equalizer, the branch falls through to the final return false.
                    equalizer?.let {

                        val bandNumber = extras.getShort("key_equalizer_band")
                        val bandLevel  = extras.getShort("key_equalizer_level")

                        it.setBandLevel(bandNumber, bandLevel)

                        return true
                    }
                }

                "command_get_equalizer_init_values" ->{

                    equalizer?.let {

                        // Reads bands 0 to 4 and converts getCenterFreq's milliHertz to Hertz, so
                        // 60000 becomes 60.
                        val centerFrequencies =  ShortArray(5){i ->
                           (it.getCenterFreq(i.toShort()) / 1000).toShort()
                        }

                        // Lists the names of all presets in index order, so a client's chosen
                        // position can be sent back as key_use_preset.
                        val presetNames = ArrayList<String>(it.numberOfPresets.toInt()).apply {
                            for (i in 0 until it.numberOfPresets.toInt()){
                                add(it.getPresetName(i.toShort()))
                            }
                        }

                        // bandLevelRange holds the minimum and maximum band level in millibels,
                        // which bounds the values clients send as key_equalizer_level.
                        cb?.send(
                            1, bundleOf(
                                "key_equalizer_band_level_ranges" to it.bandLevelRange,
                                "key_equalizer_center_frequencies" to centerFrequencies,
                                "key_equalizer_preset_names" to presetNames
                            )
                        )
                        return true
                    }
                }

                "command_get_equalizer_band_level" ->{

                    equalizer?.let {

                        // Current levels of bands 0 to 4, in millibels.
                        val bandLevels =  ShortArray(5){ i ->
                            it.getBandLevel(i.toShort())
                        }

                        cb!!.send(
                            2, bundleOf(
                                "key_equalizer_band_levels" to bandLevels
                            )
                        )
                        return true
                    }
                }

                "command_equalizer_enabled" ->{

                    // One flag switches all three effects together, the same way initAudioEffects
                    // sets them from isEqualizerEnabled.
                    val enabled = extras.getBoolean("key_equalizer_enabled")

                    equalizer?.let {
                        it.setEnabled(enabled)
                    }

                    bassBoost?.let {
                        it.setEnabled(enabled)
                    }

                    presetReverb?.let {
                        it.setEnabled(enabled)
                    }

                    return true
                }

                "command_equalizer_use_preset" ->{
                    equalizer?.let {
                        val preset = extras.getShort("key_use_preset")
                        it.usePreset(preset)
                    }
                    return false
                }

                "command_bass_strength" -> {
                    bassBoost?.let {
                        // BassBoost accepts strengths from 0 to 1000.
                        val strength = extras.getShort("key_bass_strength")
                        it.setStrength(strength)
                        return true
                    }
                }

                "command_set_presetreverb_preset" -> {
                    presetReverb?.let {
                        val reverbPreset = extras.getShort("key_presetreverb_preset")
                        it.preset = reverbPreset
                    }
                }
                "get_audio_session_id" -> {
                    // Sends the id held in audioSessionId, or 0 if the player has not reported
                    // one.
                    cb?.send(
                        0, bundleOf("get_audio_session_id" to audioSessionId)
                    )
                    return true
                }

            }
            return false
        }

    }

    /**
     * Reads the saved settings JSON fresh on each call and builds all three effects on the given
     * session with priority 0, all enabled or disabled by isEqualizerEnabled. Missing settings
     * leave the effects disabled, band levels unchanged, strength at roundedStrength and reverb at
     * preset 0. An exception stops the remaining setup and is only printed.
     */
    private fun initAudioEffects(audioSessionId: Int) {


        val settingsJson = PlayerPrefs.getInstance(baseContext).equalizerSettings

        println(settingsJson)

        // Gson returns null for a null string, and the ?: defaults below cover that case.
        val settings = Gson().fromJson<EqualizerSettings>(settingsJson, EqualizerSettingsToken().type)
        try {
            // The effects of an earlier session id are let go before new ones take their place.
            equalizer?.release()
            bassBoost?.release()
            presetReverb?.release()
            equalizer = Equalizer(0, audioSessionId).apply {
                setEnabled(settings?.isEqualizerEnabled ?: false)

                // Saved positions are applied by their index as band numbers, so position 0 sets
                // band 0.
                settings?.seekbarpos?.forEachIndexed { index, level ->
                    setBandLevel(index.toShort(), level.toShort())
                }
            }

            bassBoost = BassBoost(0, audioSessionId).apply {
                setEnabled(settings?.isEqualizerEnabled ?: false)

                setStrength(settings?.bassStrength ?: roundedStrength)
            }

            presetReverb = PresetReverb(0, audioSessionId).apply {
                setEnabled(settings?.isEqualizerEnabled ?: false)

                preset = settings?.reverbPreset ?: 0
            }

        }catch (e: Exception){
            e.printStackTrace()
        }

    }

    /**
     * Schedules a single pause after duration milliseconds on a new Timer thread; for example,
     * 1800000 pauses after 30 minutes. A call while a timer is pending is ignored, so callers
     * cancel first to change the duration.
     */
    private fun startSleepTimer(duration: Long) {
        if (!sleepTimerRunning) {
            Toast.makeText(baseContext, R.string.sleep_timer_start_message, Toast.LENGTH_SHORT).show()
            println("sleep timer scheduler start")
            sleepTimer = Timer()

             sleepTimer.schedule(object : TimerTask() {
                // Runs on the Timer's thread. The PAUSED callback that follows the pause finds the
                // flag already cleared, so its cancel does nothing.
                override fun run() {
                    println("sleep timer run")
                    cancelSleepTimer()
                    mediaController.transportControls.pause()
                }
            }, duration)
            sleepTimerRunning = true
        }
    }

    /**
     * Posts its toast to the main looper because it is also called from the Timer thread. It does
     * nothing when no timer is running.
     */
    private fun cancelSleepTimer() {
        if (sleepTimerRunning) {
            Handler(Looper.getMainLooper()).post {
                Toast.makeText(baseContext, R.string.sleep_timer_cancel_message, Toast.LENGTH_SHORT).show()
            }
            println("sleep timer cancelled")
            sleepTimerRunning = false
            sleepTimer.cancel()
        }
    }
    companion object{
        /**
         * Every notify and startForeground call uses this id, so each update replaces the same
         * notification.
         */
        private const val NOTIFICATION_ID = 45881
    }
}
