/*
 * Drives the player screen of a running app under Robolectric. Each test starts the app with a
 * library of minute-long songs, plays one from the Songs tab, opens the player from the mini
 * player, and checks both the views and the media session behind the view model. Helpers read the
 * session's title, state and queue through the view model, and find list rows by their shown text.
 * tap, text and icon all work on the player field, so openPlayer, or an assignment of player, must
 * run before them. Waits go through TestHost.await, which runs the looper and clock and throws
 * after its timeout, so a state that is never reached fails the test rather than hanging it.
 */
package com.bravodor

import android.support.v4.media.MediaMetadataCompat.METADATA_KEY_TITLE
import android.support.v4.media.MediaMetadataCompat.METADATA_KEY_MEDIA_ID
import android.support.v4.media.session.PlaybackStateCompat.STATE_PAUSED
import android.support.v4.media.session.PlaybackStateCompat.STATE_PLAYING
import android.view.View
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.bravodor.stubs.MediaStoreProvider
import com.bravodor.ui.queue.PlayerFragment
import com.bravodor.ui.queue.PlayerQueueFragment
import com.bravodor.ui.queue.QueueFragment
import com.bravodor.ui.queue.QueueItem
import com.mikepenz.fastadapter.FastAdapter
import com.bravodor.TestHost.await
import com.bravodor.TestHost.openFromDrawer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PlayerScreenTest {
    private lateinit var activity: MainActivity
    /**
     * A getter, so it reads the view model of whichever activity the field holds at the moment.
     */
    private val vm get() = activity.mainViewModel

    /** The app's start, with songs a minute long. */
    private fun start() {
        // With no songs given, TestHost.start indexes the default library (Alpha and Beta by Ann,
        // Gamma by Bob), grants storage, binds MusicService and sets up MainActivity. millis sets
        // each file's length and indexed duration, here 60000 ms.
        activity = TestHost.start(millis = 60000).get()
    }

    private fun title() = vm.getMetadata()?.getString(METADATA_KEY_TITLE)
    private fun state() = vm.getPlaybackState()?.state
    private fun queueTitles() = vm.getQueue()?.map { it.description.title.toString() }

    /**
     * Only the child views the RecyclerView has laid out, in screen order, not every item of its
     * adapter.
     */
    private fun rows(rv: RecyclerView) = (0 until rv.childCount).map { rv.getChildAt(it) }

    private fun row(rv: RecyclerView, text: String): View {
        // Waits first, since the list fills only after its data loads; the await throws if no row
        // shows the text in time.
        await { rows(rv).any { text in TestHost.texts(it) } }
        return rows(rv).first { text in TestHost.texts(it) }
    }

    /** Starts the app, plays the library's songs from the one titled title, tapped in the Songs tab, and pauses. */
    private fun play(title: String = "Alpha") {
        start()
        row(activity.findViewById(R.id.rvAudio), title).performClick()
        // The wait's timeout is swallowed so that the assertion below fails instead, showing the
        // state and title actually reached.
        runCatching { await { state() == STATE_PLAYING && title() == title } }
        assertEquals(STATE_PLAYING to title, state() to title())
        // Pausing keeps the position still, so later checks of position and seek bar see only what
        // the test itself does.
        vm.pause()
        await { state() == STATE_PAUSED }
    }

    /** The player page's view, of the player screen on top. */
    private lateinit var player: View

    /** Taps the mini player and returns the player screen. */
    private fun openPlayer(): PlayerQueueFragment {
        // Tapping the mini player pushes the player screen; the cast fails if any other fragment
        // ends up on top.
        activity.findViewById<View>(R.id.player).performClick()
        TestHost.idle()
        return (activity.supportFragmentManager.fragments.last() as PlayerQueueFragment).also { screen ->
            player = screen.childFragmentManager.fragments.first { it is PlayerFragment }.requireView()
        }
    }

    private fun tap(id: Int) {
        player.findViewById<View>(id).performClick()
        TestHost.idle()
    }

    private fun text(id: Int) = player.findViewById<TextView>(id).text.toString()
    /**
     * createdFromResId is Robolectric's record of the resource a drawable was loaded from, so icon
     * states compare as drawable ids.
     */
    private fun icon(id: Int) = shadowOf(player.findViewById<ImageView>(id).drawable).createdFromResId

    /** Taps a player button that opens a screen, checks the screen is on top, and goes back. */
    private fun opens(id: Int, screen: String) {
        tap(id)
        // Checked by class simple name, so any fragment class of that name on top passes.
        await { activity.supportFragmentManager.fragments.last().javaClass.simpleName == screen }
        activity.onBackPressed()
        TestHost.idle()
    }

    // The player screen shows the song and drives the session.
    @Test
    fun playerScreenShowsTheSongAndDrivesTheSession() {
        play()
        openPlayer()
        // 01:00 is the 60000 ms length shown as minutes and seconds, and the seek bar's max is
        // that same length in ms.
        assertEquals(listOf("Alpha", "Ann", "01:00"), listOf(text(R.id.tvSongTitle), text(R.id.tvArtistName), text(R.id.tvDuration)))
        val seek = player.findViewById<SeekBar>(R.id.sbSeek)
        assertEquals(60000, seek.max)
        assertEquals(R.drawable.ic_play_circle_filled, icon(R.id.ivPlay))
        // Setting progress from code runs no touch callbacks, so the stop-tracking callback is
        // called by hand to make the player seek to 1000 ms, shown as 00:01.
        seek.progress = 1000
        shadowOf(seek).onSeekBarChangeListener.onStopTrackingTouch(seek)
        await { vm.getPlaybackState()?.position == 1000L }
        assertEquals("00:01", text(R.id.tvCurrentPos))

        // Next goes from Alpha to Beta, the next song in library order, and previous goes back to
        // Alpha. Both the session and the title view are waited on.
        tap(R.id.ivSkipNext)
        await { title() == "Beta" && text(R.id.tvSongTitle) == "Beta" }
        tap(R.id.ivSkipPrevious)
        await { title() == "Alpha" && text(R.id.tvSongTitle) == "Alpha" }

        assertEquals(R.drawable.ic_repeat_off, icon(R.id.ivRepeat))
        // Each tap moves to the next repeat mode, with the icon following: 0 (none) to 1 (one) to
        // 2 (all) and back to 0, PlaybackStateCompat's values. Shuffle below flips between 1 (all)
        // and 0 (none).
        for ((mode, drawable) in listOf(1 to R.drawable.ic_repeat_one, 2 to R.drawable.ic_repeat_on, 0 to R.drawable.ic_repeat_off)) {
            tap(R.id.ivRepeat)
            await { vm.getRepeatMode() == mode && icon(R.id.ivRepeat) == drawable }
        }
        assertEquals(R.drawable.ic_shuffle_off, icon(R.id.ivShuffle))
        for ((mode, drawable) in listOf(1 to R.drawable.ic_shuffle_on, 0 to R.drawable.ic_shuffle_off)) {
            tap(R.id.ivShuffle)
            await { vm.shuffleModeLiveData.value == mode && icon(R.id.ivShuffle) == drawable }
        }

        tap(R.id.ivPlay)
        await { state() == STATE_PLAYING }
        assertEquals(R.drawable.ic_pause_circle_filled, icon(R.id.ivPlay))
        // Progress started at 1000, so passing 2000 needs more than a second of playback and shows
        // the seek bar following the playing position.
        await { seek.progress > 2000 }
        tap(R.id.ivPlay)
        await { state() == STATE_PAUSED && icon(R.id.ivPlay) == R.drawable.ic_play_circle_filled }
    }

    // Favourite on/off is kept in the favourites; equalizer, cut and sleep timer open their screens.
    @Test
    fun favouriteTogglesAndTheToolButtonsOpenTheirScreens() {
        play()
        openPlayer()
        // The media id is the song's id as text; the favourites are checked against it.
        val id = vm.getMetadata()!!.getString(METADATA_KEY_MEDIA_ID).toInt()
        assertEquals(R.drawable.ic_favorite_border, icon(R.id.ivFavorite))
        tap(R.id.ivFavorite)
        // Checked right after the tap, with no wait beyond tap's idle, so the favourite must be
        // saved by then.
        assertEquals(listOf(id), activity.serviceLocator.songs.map { it.id })
        assertEquals(R.drawable.ic_favorite, icon(R.id.ivFavorite))
        tap(R.id.ivFavorite)
        assertEquals(emptyList<Int>(), activity.serviceLocator.songs.map { it.id })
        assertEquals(R.drawable.ic_favorite_border, icon(R.id.ivFavorite))

        opens(R.id.ivEqualizer, "EqualizerFragment")
        opens(R.id.ivCutMusic, "CutterFragment")
        opens(R.id.ivSleepTimer, "SleepTimerFragment")
    }

    // The queue tab lists the queue in order; tap plays, drag moves, remove removes; the session follows.
    @Test
    fun queueTabPlaysMovesAndRemovesItems() {
        play()
        val screen = openPlayer()
        // Tab 1, the second tab, holds the queue.
        screen.requireView().findViewById<TabLayout>(R.id.tlPlayerQueue).getTabAt(1)!!.select()
        TestHost.idle()
        val rv = screen.childFragmentManager.fragments.first { it is QueueFragment }.requireView().findViewById<RecyclerView>(R.id.rvQueue)
        // A row's shown texts joined by spaces; the lists below compare equal only when each row
        // shows just its title.
        fun shown() = rows(rv).map { TestHost.texts(it).joinToString(" ") }
        await { shown() == listOf("Alpha", "Beta", "Gamma") }

        row(rv, "Gamma").performClick()
        await { title() == "Gamma" }

        val first = rv.findViewHolderForAdapterPosition(0)!!
        val last = rv.findViewHolderForAdapterPosition(2)!!
        // No touch events are sent. The drag callback is read from ItemTouchHelper's private
        // mCallback field, and its onMove and clearView run directly, as a drag from position 0 to
        // 2 would run them.
        val touchHelper = (FastAdapter.getHolderAdapterItem<QueueItem>(first)).touchHelper!!
        val drag = ItemTouchHelper::class.java.getDeclaredField("mCallback").apply { isAccessible = true }.get(touchHelper) as ItemTouchHelper.Callback
        drag.onMove(rv, first, last)
        // clearView ends the drag; afterwards both the list and the session's queue must read
        // Beta, Gamma, Alpha.
        drag.clearView(rv, first)
        await { shown() == listOf("Beta", "Gamma", "Alpha") && queueTitles() == listOf("Beta", "Gamma", "Alpha") }

        row(rv, "Beta").findViewById<View>(R.id.ivClose).performClick()
        await { shown() == listOf("Gamma", "Alpha") && queueTitles() == listOf("Gamma", "Alpha") }
    }

    // Driver mode opens from the drawer only while something is loaded; its button switches layouts.
    @Test
    fun driverModeOpensOnlyWhileSomethingIsLoadedAndSwitchesLayout() {
        // Set up by hand rather than with TestHost.start, so the media store is registered with no
        // songs and nothing can be loaded at first.
        TestHost.library()
        TestHost.grantStorage()
        TestHost.bindMusicService()
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        TestHost.idle()
        openFromDrawer(activity, "Driver mode")
        // With nothing loaded, choosing Driver mode pushes no screen, so the back stack stays
        // empty.
        assertEquals(0, activity.supportFragmentManager.backStackEntryCount)
        // A song indexed after start; row() waits until the Songs list shows it.
        MediaStoreProvider.indexFile(TestHost.app, TestHost.wav("Music/late.wav", 60000), "Late", "Ann", "First", 60000, "audio/x-wav")
        row(activity.findViewById(R.id.rvAudio), "Late").performClick()
        await { title() == "Late" }
        openFromDrawer(activity, "Driver mode")
        val screen = activity.supportFragmentManager.fragments.last() as PlayerQueueFragment
        player = screen.childFragmentManager.fragments.first { it is PlayerFragment }.requireView()
        fun playSize() = player.findViewById<View>(R.id.ivPlay).layoutParams.width
        val auto = playSize()
        // Driver mode opens in the auto layout, whose play button has the auto main size; ivAuto
        // switches away from that layout and back.
        assertEquals(activity.resources.getDimensionPixelSize(R.dimen.player_auto_main_button_size), auto)
        tap(R.id.ivAuto)
        assertNotEquals(auto, playSize())
        tap(R.id.ivAuto)
        assertEquals(auto, playSize())
    }
}
