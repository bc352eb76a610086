/*
 * Drives MusicService through MediaPlayerController over a MediaSessionConnection, as MainActivity
 * does. Each test first fills the media store and then asserts on both sides: what the session
 * reports and what the ExoPlayer inside the service does. That player is read by reflection from
 * the service's lazy property. Session changes reach the controller asynchronously, so every step
 * is followed by await on the expected state.
 */
package com.bravodor

import android.content.ComponentName
import com.britetec.media.MusicService
import com.bravodor.media.playback.MediaSessionConnection
import org.robolectric.Shadows.shadowOf
import android.provider.MediaStore
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.media.AudioManager
import android.net.Uri
import com.bravodor.db.model.Song
import com.bravodor.media.library.PlayerPrefs
import com.bravodor.stubs.MediaStoreProvider
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.Player
import com.bravodor.TestHost.await
import com.bravodor.TestHost.run
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowToast
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlaybackTest {
    /**
     * Read through getters, so each access uses TestHost's current app and preferences.
     */
    private val app get() = TestHost.app
    private val prefs get() = PlayerPrefs.getInstance(app)

    /** Songs of a minute each, indexed in the media store. */
    private fun library(count: Int = 3): List<File> = TestHost.library(*listOf("Alpha" to "Ann", "Beta" to "Ann", "Gamma" to "Bob",
        "Delta" to "Bob").take(count).map { (title, artist) -> listOf(title, artist, "First", "Rock") }.toTypedArray(), millis = 60000)

    /** The controller as MainActivity makes it, over a running MusicService. */
    private fun connect(): MediaPlayerController {
        TestHost.bindMusicService()
        // Uses the shared connection from getInstance and waits until it reports connected, so
        // commands issued next are not dropped.
        return MediaPlayerController(MediaSessionConnection.getInstance(app, ComponentName(app, MusicService::class.java)))
            .also { c -> await { c.isConnectedLiveData.value == true } }
    }

    /** The media store's songs, as the library lists them. */
    private fun songs(): List<Song> = app.contentResolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, "_id")!!.use { c ->
        generateSequence { if (c.moveToNext()) c else null }.map {
            // The duration text is fixed at "01:00", matching the one-minute songs; the trailing
            // fields are filled with null and zeros.
            Song(it.getInt(it.getColumnIndexOrThrow("_id")), it.getString(it.getColumnIndexOrThrow("title")),
                it.getInt(it.getColumnIndexOrThrow("duration")), "01:00", it.getString(it.getColumnIndexOrThrow("album")),
                it.getString(it.getColumnIndexOrThrow("artist")), it.getString(it.getColumnIndexOrThrow("_data")), null, 0, 0, 0)
        }.toList()
    }

    /**
     * A Kotlin by lazy property stores its Lazy in a field named with the $delegate suffix.
     * Reading value returns the service's ExoPlayer, creating it on first access.
     */
    private fun exo() = (MusicService::class.java.getDeclaredField("exoPlayer\$delegate").apply { isAccessible = true }
        .get(TestHost.service!!.get()) as Lazy<*>).value as ExoPlayer

    private fun MediaPlayerController.mediaId() = getMetadata()?.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID)
    private fun MediaPlayerController.state() = getPlaybackState()?.state
    /**
     * Media ids in queue order, sorted by queueId.
     */
    private fun MediaPlayerController.queueIds() = getQueue()?.sortedBy { it.queueId }?.map { it.description.mediaId }

    private fun MediaPlayerController.playing(mediaId: String, songs: List<Song>) {
        playFromMediaId(mediaId, songs)
        await { mediaId() == mediaId && state() == PlaybackStateCompat.STATE_PLAYING }
    }

    private fun MediaPlayerController.paused() {
        pause()
        await { state() == PlaybackStateCompat.STATE_PAUSED }
    }

    @Test
    fun playingASongOfAListPlaysItWithTheListAsQueueAndTransportReachesThePlayer() {
        library()
        val c = connect()
        // Playing id 2 from the whole list makes the whole list the queue, while Beta, the second
        // song, plays.
        c.playing("2", songs())
        val metadata = c.getMetadata()!!
        assertEquals("Beta", metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE))
        assertEquals("Ann", metadata.getString(MediaMetadataCompat.METADATA_KEY_ARTIST))
        assertEquals(60000L, metadata.getLong(MediaMetadataCompat.METADATA_KEY_DURATION))
        assertEquals(listOf("1", "2", "3"), c.queueIds())
        c.paused()
        assertTrue(!exo().playWhenReady)
        c.skipToNext()
        // Index 2 is the third item, so the session's id "3" and the player's index agree.
        await { c.mediaId() == "3" && exo().currentMediaItemIndex == 2 }
        c.skipToPrevious()
        await { c.mediaId() == "2" && exo().currentMediaItemIndex == 1 }
        c.seekTo(30000)
        // The seek must reach both the player and the position the session reports.
        await { exo().currentPosition == 30000L && c.getPlaybackState()!!.position == 30000L }
        c.play()
        // A position past 30000 shows playback actually resumed from the seek point.
        await { exo().playWhenReady && exo().currentPosition > 30000L }
        // A controller whose browser is still connecting plays once it connects.
        MediaPlayerController(MediaSessionConnection(app, ComponentName(app, MusicService::class.java))).playing("1", songs())
    }

    @Test
    fun playNextAddToQueueMoveAndRemoveEditThePlayersQueue() {
        library(4)
        val c = connect()
        val songs = songs()
        c.playing("1", songs.take(3))
        c.paused()
        // true inserts after the current song (1), giving 1, 4, 2, 3.
        c.addQueueItemAt(listOf(songs[3]), true)
        await { c.queueIds() == listOf("1", "4", "2", "3") }
        // Moving index 1 (song 4) to index 3 restores 1, 2, 3, 4.
        c.moveQueueItem(1, 3)
        await { c.queueIds() == listOf("1", "2", "3", "4") }
        c.removeQueueItem(c.getQueue()!!.first { it.description.mediaId == "2" }.description)
        await { c.queueIds() == listOf("1", "3", "4") }
        // false appends at the end: 1, 3, 4, 2. The next skip from 1 then goes to 3.
        c.addQueueItemAt(listOf(songs[1]), false)
        await { c.queueIds() == listOf("1", "3", "4", "2") }
        c.skipToNext()
        await { c.mediaId() == "3" }
    }

    @Test
    fun repeatCyclesOffOneAllAndShuffleTogglesOnThePlayer() {
        library()
        val c = connect()
        c.playing("1", songs())
        // Each cycle advances the repeat mode none → one → all → none, and the session mode must
        // match the player's.
        for ((session, player) in listOf(PlaybackStateCompat.REPEAT_MODE_ONE to Player.REPEAT_MODE_ONE,
                PlaybackStateCompat.REPEAT_MODE_ALL to Player.REPEAT_MODE_ALL, PlaybackStateCompat.REPEAT_MODE_NONE to Player.REPEAT_MODE_OFF)) {
            c.cycleRepeatMode()
            await { c.getRepeatMode() == session && exo().repeatMode == player }
        }
        for (on in listOf(true, false)) {
            c.toggleShuffleMode()
            await { c.shuffleModeLiveData.value == (if (on) 1 else 0) && exo().shuffleModeEnabled == on }
        }
    }

    @Test
    fun sleepTimerPausesOnceOrOnEveryPlayAndResetClearsIt() {
        library()
        val c = connect()
        c.playing("1", songs())
        c.setRepeatMode(PlaybackStateCompat.REPEAT_MODE_ONE)
        // One-shot timer of 1000 ms: it pauses once, and the saved duration goes back to -1.
        c.setSleepTimer(1000, false)
        await { c.state() == PlaybackStateCompat.STATE_PAUSED }
        assertEquals(-1L, prefs.sleepTimerDuration)
        c.play()
        // Playing 2.5 s more without a pause shows the one-shot timer did not rearm.
        run(2500)
        assertTrue(exo().playWhenReady)

        c.paused()
        // true makes the timer pause again after each play, so it is checked over two plays, and
        // the 1000 ms duration stays saved.
        c.setSleepTimer(1000, true)
        for (play in 1..2) {
            c.play()
            await { exo().playWhenReady }
            await { c.state() == PlaybackStateCompat.STATE_PAUSED && !exo().playWhenReady }
        }
        assertEquals(1000L, prefs.sleepTimerDuration)

        // -1 clears the timer; after that, playback continues past 2.5 s.
        c.setSleepTimer(-1, false)
        await { prefs.sleepTimerDuration == -1L }
        c.play()
        run(2500)
        assertTrue(exo().playWhenReady)
    }

    @Test
    fun whilePlayingAMediaNotificationShowsAndBecomingNoisyPauses() {
        library()
        val c = connect()
        c.playing("2", songs())
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        await { notifications.allNotifications.isNotEmpty() }
        val notification = notifications.allNotifications.single()
        assertEquals("Beta", notification.extras.getString(Notification.EXTRA_TITLE))
        // The notification shows Pause, not Play, because the song is playing.
        assertEquals(listOf("Previous", "Pause", "Next"), notification.actions.map { it.title.toString() })
        app.sendBroadcast(Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY))
        await { c.state() == PlaybackStateCompat.STATE_PAUSED && !exo().playWhenReady }
        // Destroying the service lets go of the player.
        val player = exo()
        TestHost.service!!.destroy()
        // Once the service is destroyed, the player it held stops its playback thread.
        await { !player.playbackLooper.thread.isAlive }
    }

    @Test
    fun startingWithAnAudioFilesUriPlaysIt() {
        val files = library()
        TestHost.grantStorage()
        TestHost.bindMusicService()
        // A VIEW intent with a file Uri to the third file must start playing the song with id 3.
        val activity = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.fromFile(files[2]))).setup().get()
        val c = activity.mainViewModel
        await { c.mediaId() == "3" && exo().currentPosition > 0 }
        assertEquals("Gamma", c.getMetadata()!!.getString(MediaMetadataCompat.METADATA_KEY_TITLE))
        // A file whose name the URI encodes plays too, and a search plays its first match.
        val odd = TestHost.wav("Music/Zeta #4.wav", 60000)
        MediaStoreProvider.indexFile(app, odd, "Zeta", "Dan", "Third", 60000, "audio/x-wav")
        c.playFromUri(Uri.fromFile(odd))
        await { c.getMetadata()?.getString(MediaMetadataCompat.METADATA_KEY_TITLE) == "Zeta" }
        // A search command sent straight through the session's transport controls.
        MediaSessionConnection.getInstance(app, ComponentName(app, MusicService::class.java)).getTransportControls()!!.playFromSearch("Beta", null)
        await { c.getMetadata()?.getString(MediaMetadataCompat.METADATA_KEY_TITLE) == "Beta" }
    }

    @Test
    fun anUnreadableItemIsDroppedFromTheQueueWithTheErrorToast() {
        val files = library()
        val c = connect()
        // The file's contents are replaced with text, so song 2 can no longer be decoded.
        files[1].writeText("not audio")
        c.playFromMediaId("2", songs())
        await { c.state() == PlaybackStateCompat.STATE_ERROR }
        assertEquals(app.getString(com.britetec.media.R.string.error_media_not_found), ShadowToast.getTextOfLatestToast())
        // The stopped player shows the new queue once it is prepared again.
        c.play()
        // Play prepares the player again, and the queue then lacks the unreadable song: 1, 3.
        await { c.queueIds() == listOf("1", "3") }
    }
}
