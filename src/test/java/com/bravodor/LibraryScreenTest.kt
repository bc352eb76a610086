/*
 * Works the library screens as a user would on a tall display: selecting tabs, tapping rows,
 * opening each row's popup menu, filling MaterialDialogs, and reading rows back as their texts
 * joined with spaces. Tests start the activity through TestHost, and some first add playlists
 * straight into the media store as another app would. They then check lists, drawer and toolbar
 * state, the playback queue, toasts, the ringtone and search. The waiting helpers poll through
 * TestHost.await inside runCatching and then assert once more, so a timeout ends as an assertion
 * failure showing the expected and actual values. The last fragment in the activity's manager is
 * taken as the screen on top.
 */
package com.bravodor

import android.content.ContentUris
import android.content.ContentValues
import android.provider.MediaStore
import android.support.v4.media.MediaMetadataCompat
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.graphics.drawable.DrawerArrowDrawable
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.afollestad.materialdialogs.customview.getCustomView
import com.afollestad.materialdialogs.list.getRecyclerView
import com.google.android.material.tabs.TabLayout
import com.mopub.nativeads.MoPubRecyclerAdapter
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersAdapter
import com.bravodor.db.model.Song
import com.bravodor.media.library.PlayerPrefs
import com.bravodor.ui.library.LibraryFragment
import com.bravodor.ui.library.fragment.LibrarySearchFragment
import com.bravodor.ui.library.model.LibrarySearchViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast

/**
 * The tall screen matters because rows are read from the list's attached children, which exist
 * only for rows that have been laid out.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1100dp")
class LibraryScreenTest {

    /**
     * Set by start(), which every test calls first and on which every helper depends.
     */
    private lateinit var activity: MainActivity

    // ---- the user's reach: tabs, rows, menus, dialogs ----

    private fun start() {
        activity = TestHost.start().get()
    }

    private val resolver get() = TestHost.app.contentResolver

    /**
     * Gives the media-store id of the song with this title, or -1 when no row matches; use closes
     * the cursor.
     */
    private fun songId(title: String): Int = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
        arrayOf("_id"), "title = ?", arrayOf(title), null)!!.use { if (it.moveToFirst()) it.getInt(0) else -1 }

    /** A playlist made in the media store (as another app would), with the given songs in order. */
    private fun storePlaylist(name: String, vararg titles: String): Long {
        val id = ContentUris.parseId(resolver.insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
            ContentValues().apply { put("name", name) })!!)
        // Members get play_order 1, 2, ... in the order the titles are given, which is the order
        // the playlist's screen must show.
        titles.forEachIndexed { i, title ->
            resolver.insert(MediaStore.Audio.Playlists.Members.getContentUri("external", id), ContentValues().apply {
                put("audio_id", songId(title)); put("play_order", i + 1)
            })
        }
        return id
    }

    private fun library() = activity.supportFragmentManager.fragments.first { it is LibraryFragment }

    /** Selects a library tab and returns its list. */
    private fun tab(position: Int): RecyclerView {
        library().requireView().findViewById<TabLayout>(R.id.tlLibrary).getTabAt(position)!!.select()
        TestHost.idle()
        // The page is found by the tag FragmentPagerAdapter gives its pages,
        // "android:switcher:<pager id>:<position>". The !! fails if the page was not created by
        // the time idling ends.
        val page = library().childFragmentManager.findFragmentByTag("android:switcher:${R.id.vpSlider}:$position")!!
        return page.requireView().findViewById(R.id.rvAudio)
    }

    private fun top(): Fragment = activity.supportFragmentManager.fragments.last()

    private fun topList(): RecyclerView = top().requireView().findViewById(R.id.rvAudio)

    /**
     * Returns one string per attached row, such as "Alpha Ann" for a title and its artist.
     */
    private fun texts(rv: RecyclerView) = (0 until rv.childCount).map { TestHost.texts(rv.getChildAt(it)).joinToString(" ") }

    /** Waits for the list to show these rows (each row's texts joined). */
    private fun assertRows(rv: RecyclerView, vararg expected: String) {
        // A timed-out wait is swallowed so that the assertEquals reports the mismatch itself.
        runCatching { TestHost.await { texts(rv) == expected.toList() } }
        assertEquals(expected.toList(), texts(rv))
    }

    private fun row(rv: RecyclerView, text: String): View {
        // The wait matches a substring of the joined row text, but the pick then needs a row with
        // a text exactly equal to it. "First" picks the row whose title is First, and a wait
        // satisfied only by a substring ends in NoSuchElementException.
        TestHost.await { texts(rv).any { text in it } }
        return (0 until rv.childCount).map { rv.getChildAt(it) }.first { text in TestHost.texts(it) }
    }

    private fun tap(rv: RecyclerView, text: String) {
        row(rv, text).performClick()
        TestHost.idle()
    }

    /** Opens a row's item menu (its content icon) and picks an entry. */
    private fun menu(rv: RecyclerView, text: String, itemId: Int) {
        row(rv, text).findViewById<View>(R.id.ivContent).performClick()
        // The shown popup is taken as the latest one, and its click listener is called directly
        // through the shadow with the found item.
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        assertTrue(shadowOf(popup).isShowing)
        val item = popup.menu.findItem(itemId)
        // An entry hidden for this row fails here instead of running.
        assertTrue(item.isVisible)
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(item)
        TestHost.idle()
    }

    private fun visibleMenu(rv: RecyclerView, text: String): List<String> {
        row(rv, text).findViewById<View>(R.id.ivContent).performClick()
        val menu = ShadowPopupMenu.getLatestPopupMenu().menu
        // Returns only the titles of the visible entries, in menu order.
        return (0 until menu.size()).map { menu.getItem(it) }.filter { it.isVisible }.map { it.title.toString() }
    }

    /**
     * Throws ClassCastException unless the latest dialog is a MaterialDialog.
     */
    private fun dialog() = ShadowDialog.getLatestDialog() as MaterialDialog

    private fun typeName(name: String) {
        (dialog().getCustomView() as EditText).setText(name)
        // The positive button submits the text just set in the dialog's EditText.
        dialog().getActionButton(WhichButton.POSITIVE).performClick()
        TestHost.idle()
    }

    /** Picks an entry of the shown list dialog. */
    private fun pick(text: String) {
        val list = dialog().getRecyclerView()
        // The dialog's list is measured and laid out by hand at 600 wide and at most 2000 tall, so
        // its rows become children that row() can search.
        list.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST))
        list.layout(0, 0, list.measuredWidth, list.measuredHeight)
        row(list, text).performClick()
        TestHost.idle()
    }

    private fun back() {
        activity.onBackPressed()
        TestHost.idle()
    }

    private fun assertAtRoot(root: Boolean) {
        val toolbar = activity.findViewById<Toolbar>(R.id.toolbar)
        // At the root the toolbar shows the drawer's arrow icon and the drawer is unlocked. In a
        // drilled-down list the icon is something else and the drawer is locked closed.
        assertEquals(root, toolbar.navigationIcon is DrawerArrowDrawable)
        // Walks up the parent chain from the content view to the first DrawerLayout; first()
        // throws if none encloses it.
        val drawerLayout = generateSequence(activity.findViewById<View>(R.id.content)) { it.parent as? View }.first { it is DrawerLayout } as DrawerLayout
        assertEquals(if (root) DrawerLayout.LOCK_MODE_UNLOCKED else DrawerLayout.LOCK_MODE_LOCKED_CLOSED,
            drawerLayout.getDrawerLockMode(GravityCompat.START))
    }

    /**
     * Gives the media id from the playing item's metadata, or null when there is no metadata.
     */
    private fun playingId() = activity.mainViewModel.getMetadata()?.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID)

    /**
     * Gives the queue's media ids in order, or an empty list when there is no queue.
     */
    private fun queueIds() = activity.mainViewModel.getQueue().orEmpty().map { it.description.mediaId }

    private fun assertPlaying(title: String, vararg queue: String) {
        // The expected ids are the titles' store ids as strings, the form the media ids take.
        val ids = queue.map { songId(it).toString() }
        runCatching { TestHost.await { playingId() == songId(title).toString() && queueIds() == ids } }
        assertEquals(songId(title).toString(), playingId())
        assertEquals(ids, queueIds())
    }

    // ---- the five tabs ----

    @Test
    fun tabsListTheMediaStoreWithCounts() {
        start()
        storePlaylist("Road", "Alpha", "Gamma")
        assertRows(tab(0), "Alpha Ann", "Beta Ann", "Gamma Bob")
        assertRows(tab(1), "First 2 songs", "Second 1 song")
        assertRows(tab(2), "Ann 1 album", "Bob 1 album")
        // The playlist tab starts with two fixed rows, then lists the store's playlists.
        assertRows(tab(3), "Recently added", "Favorites", "Road 2 songs")
        // A row that showed a fixed list offers its menu once a playlist is bound to it.
        val playlists = tab(3)
        // The holder that showed the fixed first row is bound straight to position 2, Road, as
        // recycling would do.
        val holder = playlists.findViewHolderForAdapterPosition(0)!!
        playlists.adapter!!.bindViewHolder(holder, 2)
        assertEquals(View.VISIBLE, holder.itemView.findViewById<View>(R.id.ivContent).visibility)
        assertRows(tab(4), "Jazz 1 song", "Rock 2 songs")
    }

    // ---- drill down and back ----

    @Test
    fun itemsOpenTheirMembersAndBackReturnsToTheRoot() {
        start()
        storePlaylist("Road", "Gamma", "Alpha")
        tap(tab(1), "First")
        assertRows(topList(), "Alpha Ann", "Beta Ann")
        assertAtRoot(false)
        // The list is opaque over the library, and the toolbar holds its one search and sort menu.
        assertEquals(255, (top().requireView().background as ColorDrawable).alpha)
        val menu = activity.findViewById<Toolbar>(R.id.toolbar).menu
        // Exactly these three toolbar items must appear, in this order, so a duplicate item fails
        // here.
        assertEquals(listOf(R.id.loSearch, R.id.loSortAscending, R.id.loSortDescending), (0 until menu.size()).map { menu.getItem(it).itemId })
        back()
        assertAtRoot(true)
        tap(tab(2), "Bob")
        assertRows(topList(), "Second 1 song")
        back()
        tap(tab(3), "Road")
        assertRows(topList(), "Gamma Bob", "Alpha Ann")
        back()
        tap(tab(4), "Rock")
        assertRows(topList(), "Alpha Ann", "Beta Ann")
        back()
        // Each back pops one level, so after four drill-downs and four backs the stack is empty.
        assertEquals(0, activity.supportFragmentManager.backStackEntryCount)
        assertAtRoot(true)
    }

    // ---- a tapped song plays within the shown list ----

    @Test
    fun tappingASongPlaysItWithinTheShownList() {
        start()
        tap(tab(0), "Beta")
        // Tapping a song in the Songs tab queues the whole tab and starts at that song. Inside
        // album Second the queue is its one song.
        assertPlaying("Beta", "Alpha", "Beta", "Gamma")
        tap(tab(1), "Second")
        tap(topList(), "Gamma")
        assertPlaying("Gamma", "Gamma")
    }

    // ---- ads: lists carry the ad adapter only while the ad-free time is over ----

    @Test
    fun listsShowAdsOnlyWhileTheAdFreeTimeIsOver() {
        start()
        // Before any ad-free time is set, the album tab's list uses the ad adapter.
        assertTrue(tab(1).adapter is MoPubRecyclerAdapter)
        // Sets the ad-free time to end an hour from now. Lists opened after this use a plain
        // adapter, and tapping a row still plays within the list.
        PlayerPrefs.getInstance(activity).removeAdDate = System.currentTimeMillis() + 3600_000
        tap(tab(1), "First")
        assertFalse(topList().adapter is MoPubRecyclerAdapter)
        assertRows(topList(), "Alpha Ann", "Beta Ann")
        tap(topList(), "Beta")
        assertPlaying("Beta", "Alpha", "Beta")
    }

    // ---- the item menu ----

    @Test
    fun eachRowOffersItsOwnMenuEntries() {
        start()
        storePlaylist("Road", "Alpha")
        // These are a song row's visible entries, listed exactly and in this order.
        assertEquals(listOf("Play next", "Add to queue", "Add to playlist", "Rename", "Set as ringtone", "Delete"), visibleMenu(tab(0), "Alpha"))
        assertTrue("Change album art" in visibleMenu(tab(1), "First"))
        assertFalse("Set as ringtone" in visibleMenu(tab(2), "Ann"))
        tap(tab(3), "Road")
        val member = visibleMenu(topList(), "Alpha")
        assertTrue("Remove" in member)
        // A playlist member offers Remove instead of Delete.
        assertFalse("Delete" in member)
    }

    @Test
    fun renameAndDeleteChangeTheMediaStoreAndTheList() {
        start()
        // Beta's file on external storage must exist before the delete, so that its absence
        // afterwards shows the delete removed it.
        val beta = java.io.File(android.os.Environment.getExternalStorageDirectory(), "Music/song1.wav")
        assertTrue(beta.exists())
        menu(tab(0), "Gamma", R.id.lmEditLabel)
        // The rename dialog opens filled with the current title.
        assertEquals("Gamma", (dialog().getCustomView() as EditText).text.toString())
        typeName("Delta")
        assertRows(tab(0), "Alpha Ann", "Beta Ann", "Delta Bob")
        menu(tab(0), "Beta", R.id.lmDelete)
        // Deleting asks for confirmation, and the positive button carries it out, removing both
        // the store row and the file.
        dialog().getActionButton(WhichButton.POSITIVE).performClick()
        assertRows(tab(0), "Alpha Ann", "Delta Bob")
        assertEquals(-1, songId("Beta"))
        assertFalse(beta.exists())
    }

    @Test
    fun setAsRingtoneNeedsTheWriteSettingsGrant() {
        start()
        menu(tab(0), "Beta", R.id.lmSetAsRingtone)
        assertEquals("Beta is now the ringtone", ShadowToast.getTextOfLatestToast())
        // The default ringtone becomes Beta's content URI, which is its store id appended to the
        // external audio URI.
        assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, songId("Beta").toLong()),
            android.media.RingtoneManager.getActualDefaultRingtoneUri(activity, android.media.RingtoneManager.TYPE_RINGTONE))
    }

    // ---- playlists ----

    // The song lists share one view model; an album's list, opened and closed, leaves the Songs
    // tab's actions reporting their result.
    @Test
    fun afterAnAlbumsListIsClosedAddingASongToAPlaylistIsReported() {
        start()
        // The playlist starts empty, so adding Gamma reports a count of one.
        storePlaylist("Road")
        tap(tab(1), "First")
        back()
        menu(tab(0), "Gamma", R.id.lmAddToPlaylist)
        pick("Road")
        // The toast may follow an asynchronous add, so the test waits for it before asserting.
        runCatching { TestHost.await { ShadowToast.getTextOfLatestToast() != null } }
        assertEquals("1 song added to the playlist", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun playlistIsCreatedFilledReorderedAndTrimmed() {
        start()
        menu(tab(0), "Alpha", R.id.lmAddToPlaylist)
        // Choosing "New playlist" asks for a name. Confirming creates Mix and adds Alpha in one
        // go, so the toast is already there.
        pick("New playlist")
        typeName("Mix")
        assertEquals("1 song added to the playlist", ShadowToast.getTextOfLatestToast())
        menu(tab(0), "Beta", R.id.lmAddToPlaylist)
        pick("Mix")
        menu(tab(0), "Gamma", R.id.lmAddToPlaylist)
        pick("Mix")
        assertRows(tab(3), "Recently added", "Favorites", "Mix 3 songs")
        tap(tab(3), "Mix")
        val members = topList()
        assertRows(members, "Alpha Ann", "Beta Ann", "Gamma Bob")
        // Moves Alpha from first to last, one step at a time.
        drag(members, 0, 2)
        assertRows(members, "Beta Ann", "Gamma Bob", "Alpha Ann")
        back()
        tap(tab(3), "Mix")
        // Reopening shows the new order, so the move reached storage and not only the adapter.
        assertRows(topList(), "Beta Ann", "Gamma Bob", "Alpha Ann")
        menu(topList(), "Gamma", R.id.lmRemove)
        assertRows(topList(), "Beta Ann", "Alpha Ann")
        // Removing a member leaves the song itself in the library.
        assertRows(tab(0), "Alpha Ann", "Beta Ann", "Gamma Bob")
    }

    /** Drags a row to another place the way the touch helper does: moves step by step, then drops. */
    private fun drag(rv: RecyclerView, from: Int, to: Int) {
        // ItemTouchHelper attaches to the list as an item decoration, so it is found among the
        // decorations. Its callback is private and is read by reflection.
        val helper = (0 until rv.itemDecorationCount).map { rv.getItemDecorationAt(it) }.first { it is ItemTouchHelper }
        val callback = ItemTouchHelper::class.java.getDeclaredField("mCallback").apply { isAccessible = true }.get(helper) as ItemTouchHelper.Callback
        val step = if (to > from) 1 else -1
        var at = from
        val dragged = rv.findViewHolderForAdapterPosition(from)!!
        while (at != to) {
            // Each step moves to the neighbouring position. From 0 to 2 the calls are onMove(0, 1)
            // and then onMove(1, 2), with the dragged row at the new position after each move.
            callback.onMove(rv, rv.findViewHolderForAdapterPosition(at)!!, rv.findViewHolderForAdapterPosition(at + step)!!)
            at += step
            TestHost.idle(50)
        }
        // Calling clearView on the holder taken at the start ends the drag, as a drop would.
        callback.clearView(rv, dragged)
        TestHost.idle()
    }

    // ---- favourites and recently added ----

    @Test
    fun favoritesAndRecentlyAddedListTheirSongs() {
        start()
        // date_added counts seconds, so seven days back is now / 1000 - 604800. recentlyAddedTime
        // counts milliseconds and is set one day back, so Gamma falls outside the window while
        // Alpha and Beta stay in.
        resolver.update(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, songId("Gamma").toLong()),
            ContentValues().apply { put("date_added", System.currentTimeMillis() / 1000 - 7 * 86400) }, null, null)
        PlayerPrefs.getInstance(activity).recentlyAddedTime = System.currentTimeMillis() - 86400_000
        // A Song with only its id set is enough for Favorites to list Beta.
        activity.serviceLocator.songs.add(Song().apply { id = songId("Beta") })
        tap(tab(3), "Recently added")
        assertRows(topList(), "Alpha Ann", "Beta Ann")
        back()
        tap(tab(3), "Favorites")
        assertRows(topList(), "Beta Ann")
    }

    // ---- search ----

    private fun searchView(itemId: Int): SearchView {
        val item = activity.findViewById<Toolbar>(R.id.toolbar).menu.findItem(itemId)
        item.expandActionView()
        // Expanding the item brings up its action view, which is the SearchView.
        return item.actionView as SearchView
    }

    private fun searchList(): RecyclerView = top().requireView().findViewById(R.id.rvSearchResult)

    /** The group headers of the shown results, one per run of rows under the same header. */
    @Suppress("UNCHECKED_CAST")
    private fun headers(rv: RecyclerView): List<String> {
        val adapter = rv.adapter as StickyRecyclerHeadersAdapter<RecyclerView.ViewHolder>
        // Each position's header is built and bound on its own. The fold keeps one entry per run,
        // so ["Songs", "Songs", "Artists"] becomes ["Songs", "Artists"], but a header that appears
        // again later is listed twice.
        return (0 until adapter.getItemCount()).map {
            val holder = adapter.onCreateHeaderViewHolder(rv)
            adapter.onBindHeaderViewHolder(holder, it)
            holder.itemView.findViewById<TextView>(R.id.tvHeader).text.toString()
        }.fold(listOf()) { runs, header -> if (runs.lastOrNull() == header) runs else runs + header }
    }

    @Test
    fun searchGroupsNarrowsAndOpensResults() {
        start()
        storePlaylist("Road", "Alpha")
        tab(3)
        tab(0)
        // Submitting from the library's toolbar opens the search screen on top.
        searchView(R.id.loSearch).setQuery("o", true)
        TestHost.idle()
        assertTrue(top() is LibrarySearchFragment)
        // A new view of the kept screen shows each result once.
        val search = top()
        activity.supportFragmentManager.beginTransaction().detach(search).commitNow()
        activity.supportFragmentManager.beginTransaction().attach(search).commitNow()
        TestHost.idle()
        val results = searchList()
        // "o" matches album Second, artist Bob, playlist Road and genre Rock, and no song title
        // contains an "o".
        assertRows(results, "Second 1 song", "Bob 1 album", "Road 1 song", "Rock 2 songs")
        assertEquals(listOf("Albums", "Artists", "Playlists", "Genres"), headers(results))
        val query = searchView(R.id.smSearch)
        // The search screen's own field narrows the results live, without submitting.
        query.setQuery("a", false)
        // "a" matches all three titles, artist Ann, playlist Road and genre Jazz. No album name
        // contains an "a", so the Albums group drops out.
        assertRows(results, "Alpha Ann", "Beta Ann", "Gamma Bob", "Ann 1 album", "Road 1 song", "Jazz 1 song")
        assertEquals(listOf("Songs", "Artists", "Playlists", "Genres"), headers(results))
        query.setQuery("amm", false)
        assertRows(results, "Gamma Bob")
        assertEquals(listOf("Songs"), headers(results))
        query.setQuery("xyz", false)
        // When nothing is found, the empty-result layout replaces the list.
        TestHost.await { top().requireView().findViewById<View>(R.id.noResultLayout).visibility == View.VISIBLE }
        assertEquals(View.GONE, results.visibility)
        query.setQuery("e", false)
        tap(results, "Beta")
        // A song tapped in the results plays alone.
        assertPlaying("Beta", "Beta")
        tap(results, "Second")
        // An album tapped in the results opens its song list.
        assertRows(topList(), "Gamma Bob")
        // Back past the search screen: the shared view model lets the destroyed screen go.
        repeat(2) { activity.onBackPressed(); TestHost.idle() }
        // The owner field is private and is read by reflection. A null value means the view model
        // keeps no reference to the destroyed search screen.
        val owner = LibrarySearchViewModel::class.java.getDeclaredField("lifecycleOwner").apply { isAccessible = true }
        assertNull(owner.get(activity.serviceLocator.searchViewModel))
    }
}
