/*
 * Exercises MainActivity under Robolectric through its visible UI and its mainViewModel. It covers
 * the storage permission prompt, the drawer's screens, restoring the saved queue, the mini player
 * and the remove-ads flow. Most tests start the activity through TestHost, wait for the session's
 * metadata or playback state with await, and only then assert. Private helpers locate views by
 * walking the window's view tree, because items such as the drawer list and the rvAudio lists are
 * reached by type or id rather than through the activity's fields.
 */
package com.bravodor

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.os.Environment
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.bravodor.db.model.Song
import com.bravodor.media.library.PlayerPrefs
import com.bravodor.ui.SleepTimerFragment
import com.bravodor.ui.cutter.CutterFragment
import com.bravodor.ui.library.LibraryFragment
import com.bravodor.ui.queue.PlayerQueueFragment
import com.bravodor.ui.settings.SettingsFragment
import com.bravodor.ui.theme.ThemeFragment
import com.mikepenz.fastadapter.FastAdapter
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem
import com.mopub.common.MoPubReward
import com.mopub.nativeads.MoPubRecyclerAdapter
import com.bravodor.TestHost.await
import com.bravodor.TestHost.run
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import com.mikepenz.materialdrawer.R as DrawerR

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * Builds the library and binds the music service but grants no storage permission, so the
     * activity has to ask for it. The activity is set up fully and then idled so that its
     * permission dialog is already showing when this returns.
     */
    private fun startWithoutPermission(): MainActivity {
        TestHost.defaultLibrary()
        TestHost.bindMusicService()
        return Robolectric.buildActivity(MainActivity::class.java).setup().get().also { TestHost.idle() }
    }

    @Test
    fun askingForStoragePermissionThenGrantedOpensTheLibrary() {
        val activity = startWithoutPermission()
        // The latest dialog is the permission prompt; it must not be cancelable, so the user can
        // only answer it.
        val dialog = ShadowDialog.getLatestDialog() as MaterialDialog
        assertTrue(dialog.isShowing)
        assertFalse(dialog.cancelable)
        TestHost.grantStorage()
        // The request code and permission are passed straight to the callback rather than through
        // a system prompt. The grant above makes the permission check that follows succeed as
        // well.
        activity.onRequestPermissionsResult(0, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), intArrayOf(PackageManager.PERMISSION_GRANTED))
        TestHost.idle()
        assertTrue(activity.supportFragmentManager.fragments.any { it is LibraryFragment })
        assertEquals("Library", activity.supportActionBar!!.title)
    }

    @Test
    fun deniedPermissionClosesTheActivity() {
        val activity = startWithoutPermission()
        // With no grant at all, a denial alone must finish the activity.
        activity.onRequestPermissionsResult(0, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertTrue(activity.isFinishing)
    }

    // The drawer's list, with the drawer opened as a user would.
    private fun drawerList(activity: MainActivity): RecyclerView {
        // The drawer is opened without animation so its item views are laid out; otherwise
        // clickDrawerItem could find no view holder for a position.
        views(activity.window.decorView, DrawerLayout::class.java).first().openDrawer(GravityCompat.START, false)
        TestHost.idle()
        return activity.findViewById(DrawerR.id.material_drawer_recycler_view)
    }

    private fun clickDrawerItem(activity: MainActivity, identifier: Long) {
        val list = drawerList(activity)
        val adapter = list.adapter as FastAdapter<*>
        // Finds the adapter position whose item carries the given identifier; first throws if no
        // item has it, which fails the test.
        val position = (0 until adapter.itemCount).first { adapter.getItem(it)?.identifier == identifier }
        list.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        // Advances time so the drawer's click can finish its fragment transaction before the
        // caller checks the result.
        run(500)
    }

    /**
     * Collects every view of the given type in depth-first order, the root before its children and
     * children in index order. It recurses into each ViewGroup, and a root that is not of the type
     * contributes nothing itself.
     */
    private fun <T : View> views(root: View, type: Class<T>): List<T> =
        listOfNotNull(root.takeIf { type.isInstance(it) }?.let { type.cast(it) }) +
            ((root as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it), type) } } ?: emptyList())

    /**
     * Whatever fragment currently occupies the content container, which is the screen the user
     * sees.
     */
    private fun topFragment(activity: MainActivity) = activity.supportFragmentManager.findFragmentById(R.id.content)

    private fun latestDialog() = ShadowDialog.getLatestDialog() as MaterialDialog

    private fun mediaId(activity: MainActivity) =
        activity.mainViewModel.getMetadata()?.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID)

    private fun state(activity: MainActivity) = activity.mainViewModel.getPlaybackState()?.state

    /** Plays the song of that title within the library's song list (with that album art); returns the list. */
    private fun play(activity: MainActivity, title: String, art: File? = null): List<Song> {
        // The song list loads asynchronously, so it is awaited to be non-empty before it is read.
        val audios = activity.serviceLocator.songViewModel.audiosLiveData
        await { audios.value?.isNotEmpty() == true }
        // Only Song entries are kept, since the list may hold other items. When art is given, each
        // copy gets that album art path, so the player can show it.
        val songs = audios.value!!.filterIsInstance<Song>().map { it.copy(albumArtPath = art?.path ?: it.albumArtPath) }
        val id = songs.first { it.name == title }.id.toString()
        activity.mainViewModel.playFromMediaId(id, songs)
        // Playback has started once the session's metadata reports the chosen id.
        await { mediaId(activity) == id }
        return songs
    }

    @Test
    fun drawerItemsOpenTheirScreens() {
        val activity = TestHost.start().get()
        play(activity, "Alpha")
        val list = drawerList(activity)
        // The drawer's visible labels, in order.
        assertEquals(listOf("Library", "Equalizer", "Themes", "Driver mode", "Cut music", "Sleep timer", "Remove ads", "Settings"),
            TestHost.texts(list))
        val adapter = list.adapter as FastAdapter<*>
        // Identifiers in display order: Sleep timer uses 9 although it sits between 4 and 5.
        // mapNotNull skips entries that are not PrimaryDrawerItem.
        assertEquals(listOf(0L, 1L, 2L, 3L, 4L, 9L, 5L, 6L),
            (0 until adapter.itemCount).mapNotNull { (adapter.getItem(it) as? PrimaryDrawerItem)?.identifier })
        // Each pair maps a drawer identifier to the fragment class it must open; the equalizer is
        // named by string only.
        for ((identifier, screen) in listOf(1L to "com.bravodor.ui.equalizer.EqualizerFragment",
                2L to ThemeFragment::class.java.name, 3L to PlayerQueueFragment::class.java.name,
                4L to CutterFragment::class.java.name, 9L to SleepTimerFragment::class.java.name,
                6L to SettingsFragment::class.java.name)) {
            clickDrawerItem(activity, identifier)
            await { topFragment(activity)?.javaClass?.name == screen }
            // Each screen is pushed as exactly one back stack entry over the library, so one back
            // press returns.
            assertEquals(1, activity.supportFragmentManager.backStackEntryCount)
            // Each tool screen is opaque over the library and takes its own touches; cut music has no menu.
            val shown = topFragment(activity)!!.requireView()
            // Driver mode (identifier 3) is left out of the opacity check. Every other screen must
            // take clicks and have a fully opaque ColorDrawable background.
            if (identifier != 3L) assertTrue(shown.isClickable && (shown.background as ColorDrawable).alpha == 255)
            if (identifier == 4L) assertEquals(0, activity.findViewById<Toolbar>(R.id.toolbar).menu.size())
            // The drawer stays open over a screen opened by an item that is not selectable; it is swiped away.
            views(activity.window.decorView, DrawerLayout::class.java).first().closeDrawer(GravityCompat.START, false)
            activity.onBackPressed()
            run(300)
            // Back pops the single entry, leaving the library as the top screen for the next item.
            assertEquals(0, activity.supportFragmentManager.backStackEntryCount)
        }
        // Identifier 5 (Remove ads) opens a dialog, not a screen.
        clickDrawerItem(activity, 5)
        assertTrue(latestDialog().isShowing)
        assertTrue("Watch a short video to use the app without ads for a while." in TestHost.texts(latestDialog().window!!.decorView))
        latestDialog().dismiss()
        val root = topFragment(activity)
        clickDrawerItem(activity, 0)
        assertTrue(topFragment(activity) is LibraryFragment)
        // Choosing Library again replaces the root with a new LibraryFragment instance, not the
        // one shown before.
        assertNotSame(root, topFragment(activity))
    }

    /** A red image as album art, written where the media store keeps art files. */
    private fun artFile(): File {
        val art = File(Environment.getExternalStorageDirectory(), "Music/art.png")
        // A 64 by 64 RGB image; every pixel is set to 0xFF0000, full red and no green or blue.
        val image = BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until 64) for (y in 0 until 64) image.setRGB(x, y, 0xFF0000)
        ImageIO.write(image, "png", art)
        return art
    }

    // A start loads the saved queue, its song, repeat and shuffle, paused until play is tapped.
    @Test
    fun aStartLoadsTheSavedQueuePausedUntilPlayIsTapped() {
        // The songs are a minute long, so playback does not end while the test is running.
        val first = TestHost.start(millis = 60000)
        val vm = first.get().mainViewModel
        val songs = play(first.get(), "Beta")
        vm.setRepeatMode(PlaybackStateCompat.REPEAT_MODE_ALL)
        vm.setShuffleMode(PlaybackStateCompat.SHUFFLE_MODE_ALL)
        vm.pause()
        // The three settings are applied asynchronously through the session, so all are awaited
        // before the activity is torn down; shuffle value 1 means shuffle is on.
        await { state(first.get()) == PlaybackStateCompat.STATE_PAUSED && vm.getRepeatMode() == PlaybackStateCompat.REPEAT_MODE_ALL && vm.shuffleModeLiveData.value == 1 }
        // Runs the full lifecycle down to destroy, so anything the app saves on the way out is
        // written.
        first.pause().stop().destroy()

        // After the reset a fresh service and activity start, so whatever carries over must come
        // from what was saved.
        TestHost.reset()
        TestHost.bindMusicService()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val player = activity.findViewById<View>(R.id.player)
        await { player.findViewById<TextView>(R.id.tvNowSongTitle).text.toString() == "Beta" && activity.mainViewModel.shuffleModeLiveData.value == 1 }
        // Extra time lets any unwanted autoplay begin, so the paused assertion below is
        // meaningful.
        run(500)
        assertEquals(PlaybackStateCompat.STATE_PAUSED, state(activity))
        // The restored queue, ordered by queueId, must list every song of the saved list in its
        // original order.
        assertEquals(songs.map { it.id.toString() }, activity.mainViewModel.getQueue()!!.sortedBy { it.queueId }.map { it.description.mediaId })
        assertEquals(PlaybackStateCompat.REPEAT_MODE_ALL, activity.mainViewModel.getRepeatMode())
        // Only this tap starts playback.
        player.findViewById<View>(R.id.ivPlay).performClick()
        await { state(activity) == PlaybackStateCompat.STATE_PLAYING }
    }

    @Test
    fun miniPlayerShowsThePlayingSongAndDrivesTheSession() {
        val activity = TestHost.start(millis = 60000).get()
        val player = activity.findViewById<View>(R.id.player)
        val title = player.findViewById<TextView>(R.id.tvNowSongTitle)
        val art = player.findViewById<ImageView>(R.id.ivAlbum)
        val songs = play(activity, "Alpha", artFile())
        await { title.text.toString() == "Alpha" && player.visibility == View.VISIBLE }
        await { state(activity) == PlaybackStateCompat.STATE_PLAYING }
        // The album art replaces the placeholder the layout starts with.
        await { art.drawable is BitmapDrawable && shadowOf(art.drawable).createdFromResId != R.drawable.ic_outline_album_grey }

        // The skip checks below use alpha + 1, so Alpha must not be the last song in the list.
        val alpha = songs.indexOfFirst { it.name == "Alpha" }
        player.findViewById<View>(R.id.ivPlay).performClick()
        await { state(activity) == PlaybackStateCompat.STATE_PAUSED }
        player.findViewById<View>(R.id.ivSkipNext).performClick()
        // Skip next works while paused and moves both the session and the mini player's title to
        // the following song.
        await { mediaId(activity) == songs[alpha + 1].id.toString() && title.text.toString() == songs[alpha + 1].name }
        player.findViewById<View>(R.id.ivSkipPrevious).performClick()
        await { mediaId(activity) == songs[alpha].id.toString() && title.text.toString() == "Alpha" }
        player.findViewById<View>(R.id.ivPlay).performClick()
        await { state(activity) == PlaybackStateCompat.STATE_PLAYING }

        // The player screen hides the mini player; back at the library it shows again.
        player.performClick()
        TestHost.idle()
        assertTrue(topFragment(activity) is PlayerQueueFragment)
        assertEquals(View.GONE, player.visibility)
        // Its colours come from the red album art, not the theme's teal.
        val main = topFragment(activity)!!.requireView().findViewById<View>(R.id.main)
        // A missing background counts as 0 and fails. A strongly red colour needs red above 200
        // with green and blue below 60.
        await { ((main.background as? ColorDrawable)?.color ?: 0).let { Color.red(it) > 200 && Color.green(it) < 60 && Color.blue(it) < 60 } }
        activity.onBackPressed()
        TestHost.idle()
        assertEquals(View.VISIBLE, player.visibility)
        clickDrawerItem(activity, 6)
        // Identifier 6 opens Settings, which also hides the mini player.
        assertEquals(View.GONE, player.visibility)
    }

    private fun adsShown(activity: MainActivity): Boolean {
        // Every song list with id rvAudio in the window; at least one must exist.
        val lists = views(activity.window.decorView, RecyclerView::class.java).filter { it.id == R.id.rvAudio }
        assertTrue(lists.isNotEmpty())
        // Ads are shown when each list's adapter is a MoPubRecyclerAdapter. The check also asserts
        // that the lists are never mixed, some wrapped and some not.
        return lists.all { it.adapter is MoPubRecyclerAdapter }.also { shown ->
            assertTrue(shown || lists.none { it.adapter is MoPubRecyclerAdapter })
        }
    }

    @Test
    fun removeAdsDialogVideoAndReward() {
        val controller = TestHost.start()
        val activity = controller.get()
        assertTrue(adsShown(activity))
        val prefs = PlayerPrefs.getInstance(activity)
        // Ad-free until 53 h 30 min from now, that is (2×24+5)×60+30 = 3210 minutes, or
        // 192,600,000 ms. The dialog shows only days and hours, so it reads 2 days 5 hours.
        prefs.removeAdDate = System.currentTimeMillis() + ((2 * 24 + 5) * 60 + 30) * 60 * 1000L
        clickDrawerItem(activity, 5)
        val dialog = latestDialog()
        assertTrue(TestHost.texts(dialog.window!!.decorView).any { it.endsWith("Time left without ads: 2 days 5 hours") })

        // The positive button tries to load a rewarded video and shows a progress dialog.
        dialog.getActionButton(WhichButton.POSITIVE).performClick()
        val progress = latestDialog()
        assertNotSame(dialog, progress)
        TestHost.idle()
        // The video cannot load here, so the error toast appears and the progress dialog is
        // closed.
        assertEquals("Something went wrong", ShadowToast.getTextOfLatestToast())
        assertFalse(progress.isShowing)

        // A zero date lies in the past, so the reward must count from now and not extend an older
        // date.
        prefs.removeAdDate = 0
        // The listener is called directly with a 24-hour reward, as if a video had been watched to
        // the end.
        MainActivity.RewardedVideoListener(activity, progress)
            .onRewardedVideoCompleted(setOf("rewarded-ad-unit"), MoPubReward.success("hours", 24))
        val success = latestDialog()
        assertTrue("Thank you! You get 24 more hours without ads." in TestHost.texts(success.window!!.decorView))
        val before = System.currentTimeMillis()
        success.getActionButton(WhichButton.POSITIVE).performClick()
        TestHost.idle()
        val after = System.currentTimeMillis()
        // The new date must be 24 hours after a moment between the two readings of the clock
        // around the click.
        assertTrue(prefs.removeAdDate in before + 24 * 3600_000L..after + 24 * 3600_000L)
        // The controller now holds a different activity, which shows that confirming the reward
        // recreated the activity.
        val restarted = controller.get()
        assertNotSame(activity, restarted)
        TestHost.idle(1000)
        // The recreated activity's song lists no longer wrap their adapters for ads.
        assertFalse(adsShown(restarted))
    }
}

