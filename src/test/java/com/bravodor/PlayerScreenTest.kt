package com.bravodor

import android.media.session.ISession
import android.media.session.ISessionCallback
import android.media.session.ISessionController
import android.media.session.ISessionControllerCallback
import android.media.MediaMetadata
import android.media.session.PlaybackState
import android.content.pm.ParceledListSlice
import android.media.session.MediaController
import android.media.session.MediaSession
import android.media.session.MediaSessionManager
import android.media.session.ParcelableListBinder
import android.os.Binder
import android.os.Bundle
import android.os.Looper
import android.os.Process
import android.support.v4.media.MediaMetadataCompat.METADATA_KEY_TITLE
import android.support.v4.media.MediaMetadataCompat.METADATA_KEY_MEDIA_ID
import android.support.v4.media.session.PlaybackStateCompat.STATE_PAUSED
import android.support.v4.media.session.PlaybackStateCompat.STATE_PLAYING
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.bravodor.stubs.MediaStoreProvider
import com.bravodor.ui.queue.PlayerFragment
import com.bravodor.ui.queue.PlayerQueueFragment
import com.bravodor.ui.queue.QueueFragment
import com.bravodor.ui.queue.QueueItem
import com.mikepenz.fastadapter.FastAdapter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowMediaSessionManager
import java.lang.reflect.Method
import java.lang.reflect.Proxy
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class PlayerScreenTest {
    private lateinit var activity: MainActivity
    private val vm get() = activity.mainViewModel

    /**
     * The app's start as TestHost.start() makes it, with songs a minute long (the player runs far ahead
     * of the clock under Robolectric, so tests keep it paused but while they look at it playing).
     */
    private fun start() {
        TestHost.library()
        listOf("Alpha" to "Ann", "Beta" to "Ann", "Gamma" to "Bob").forEachIndexed { i, (title, artist) ->
            MediaStoreProvider.indexFile(TestHost.app, TestHost.wav("Music/long$i.wav", 60000), title, artist, "First", 60000, "audio/x-wav")
        }
        TestHost.grantStorage()
        TestHost.bindMusicService()
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        TestHost.idle()
    }

    private fun title() = vm.getMetadata()?.getString(METADATA_KEY_TITLE)
    private fun state() = vm.getPlaybackState()?.state
    private fun queueTitles() = vm.getQueue()?.map { it.description.title.toString() }

    /** Waits as TestHost.await does, letting the clock run on meanwhile, as the player's timing needs. */
    private fun await(timeoutMillis: Long = 5000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMillis
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "condition not met in $timeoutMillis ms" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(20)
        }
    }

    private fun find(view: View, test: (View) -> Boolean): View? = when {
        test(view) -> view
        view is ViewGroup -> (0 until view.childCount).asSequence().mapNotNull { find(view.getChildAt(it), test) }.firstOrNull()
        else -> null
    }

    private fun rows(rv: RecyclerView) = (0 until rv.childCount).map { rv.getChildAt(it) }

    private fun row(rv: RecyclerView, text: String): View {
        await { rows(rv).any { text in TestHost.texts(it) } }
        return rows(rv).first { text in TestHost.texts(it) }
    }

    /** Starts the app, plays the library's songs from the one titled title, tapped in the Songs tab, and pauses. */
    private fun play(title: String = "Alpha") {
        start()
        row(activity.findViewById(R.id.rvAudio), title).performClick()
        runCatching { await(15000) { state() == STATE_PLAYING && title() == title } }
        assertEquals(STATE_PLAYING to title, state() to title())
        vm.pause()
        await { state() == STATE_PAUSED }
    }

    /** The player page's view, of the player screen on top. */
    private lateinit var player: View

    /** Taps the mini player and returns the player screen. */
    private fun openPlayer(): PlayerQueueFragment {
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
    private fun icon(id: Int) = shadowOf(player.findViewById<ImageView>(id).drawable).createdFromResId

    private fun openFromDrawer(name: String) {
        val toolbar = activity.findViewById<Toolbar>(R.id.toolbar)
        (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.first { it is ImageButton }.performClick()
        TestHost.idle()
        var item: View = find(activity.window.decorView) { it is TextView && it.text.toString() == name }!!
        while (item.parent !is RecyclerView) item = item.parent as View
        item.performClick()
        TestHost.idle()
    }

    /** Taps a player button that opens a screen, checks the screen is on top, and goes back. */
    private fun opens(id: Int, screen: String) {
        tap(id)
        await { activity.supportFragmentManager.fragments.last().javaClass.simpleName == screen }
        activity.onBackPressed()
        TestHost.idle()
    }

    // Job 5: the player screen shows the song and drives the session.
    // Job 5: favourite on/off is kept in the favourites; equalizer, cut and sleep timer open their screens.
    @Test
    fun favouriteTogglesAndTheToolButtonsOpenTheirScreens() {
        play()
        openPlayer()
        val id = vm.getMetadata()!!.getString(METADATA_KEY_MEDIA_ID).toInt()
        assertEquals(R.drawable.ic_favorite_border, icon(R.id.ivFavorite))
        tap(R.id.ivFavorite)
        assertEquals(listOf(id), activity.serviceLocator.songs.map { it.id })
        assertEquals(R.drawable.ic_favorite, icon(R.id.ivFavorite))
        tap(R.id.ivFavorite)
        assertEquals(emptyList<Int>(), activity.serviceLocator.songs.map { it.id })
        assertEquals(R.drawable.ic_favorite_border, icon(R.id.ivFavorite))

        opens(R.id.ivEqualizer, "EqualizerFragment")
        opens(R.id.ivCutMusic, "CutterFragment")
        opens(R.id.ivSleepTimer, "SleepTimerFragment")
    }

    // Job 6: the queue tab lists the queue in order; tap plays, drag moves, remove removes; the session follows.
    @Test
    fun queueTabPlaysMovesAndRemovesItems() {
        play()
        val screen = openPlayer()
        screen.requireView().findViewById<TabLayout>(R.id.tlPlayerQueue).getTabAt(1)!!.select()
        TestHost.idle()
        val rv = screen.childFragmentManager.fragments.first { it is QueueFragment }.requireView().findViewById<RecyclerView>(R.id.rvQueue)
        fun shown() = rows(rv).map { TestHost.texts(it).joinToString(" ") }
        await { shown() == listOf("Alpha", "Beta", "Gamma") }

        row(rv, "Gamma").performClick()
        await { title() == "Gamma" }

        val first = rv.findViewHolderForAdapterPosition(0)!!
        val last = rv.findViewHolderForAdapterPosition(2)!!
        val touchHelper = (FastAdapter.getHolderAdapterItem<QueueItem>(first)).touchHelper!!
        val drag = ItemTouchHelper::class.java.getDeclaredField("mCallback").apply { isAccessible = true }.get(touchHelper) as ItemTouchHelper.Callback
        drag.onMove(rv, first, last)
        drag.clearView(rv, first)
        await { shown() == listOf("Beta", "Gamma", "Alpha") && queueTitles() == listOf("Beta", "Gamma", "Alpha") }

        row(rv, "Beta").findViewById<View>(R.id.ivClose).performClick()
        await { shown() == listOf("Gamma", "Alpha") && queueTitles() == listOf("Gamma", "Alpha") }
    }

    // Job 7: driver mode opens from the drawer only while something is loaded; its button switches layouts.
    @Test
    fun driverModeOpensWithSomethingLoadedAndSwitchesLayout() {
        start()
        row(activity.findViewById(R.id.rvAudio), "Alpha").performClick()
        await { title() == "Alpha" }
        openFromDrawer("Driver mode")
        val screen = activity.supportFragmentManager.fragments.last() as PlayerQueueFragment
        player = screen.childFragmentManager.fragments.first { it is PlayerFragment }.requireView()
        fun playSize() = player.findViewById<View>(R.id.ivPlay).layoutParams.width
        val auto = playSize()
        assertEquals(activity.resources.getDimensionPixelSize(R.dimen.player_auto_main_button_size), auto)
        tap(R.id.ivAuto)
        assertNotEquals(auto, playSize())
        tap(R.id.ivAuto)
        assertEquals(auto, playSize())
    }
}
