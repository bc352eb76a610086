/*
 * Checks the library's databases and view models against a Robolectric media store that
 * TestHost.library seeds with real files behind the rows. Most tests seed four songs and build a
 * fresh AppDependencies over the app. They then list through a view model's LiveData, act through
 * the view model or a database, and list again to see the store change. `listed` clears the
 * LiveData before loading, so its wait can only end on the new result. `attached` gives a view
 * model a resumed lifecycle for the loads that need one.
 */
package com.bravodor

import android.content.ContentValues
import android.net.Uri
import android.provider.MediaStore
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import com.bravodor.db.database.AlbumDB
import com.bravodor.db.database.ArtistDB
import com.bravodor.db.database.SongDB
import com.bravodor.db.model.Album
import com.bravodor.db.model.Audio
import com.bravodor.db.model.Playlist
import com.bravodor.db.model.Song
import com.bravodor.media.library.PlayerPrefs
import com.bravodor.ui.library.model.AudioViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

/** The library's data: its databases and view models over the media store with real indexed files. */
@RunWith(RobolectricTestRunner::class)
class LibraryDataTest {

    /**
     * A lifecycle owner set to RESUMED at construction and never moved on, so anything observing
     * through it stays active for the whole test.
     */
    private class Owner : LifecycleOwner {
        private val registry = LifecycleRegistry(this)
        init { registry.currentState = Lifecycle.State.RESUMED }
        override fun getLifecycle(): Lifecycle = registry
    }

    /** Four songs: two artists, three albums (First has two songs), two genres (Rock has three). */
    private fun fourSongs(): AppDependencies {
        // Each row gives title, artist, album and genre, in that order.
        TestHost.library(
            listOf("Alpha", "Ann", "First", "Rock"),
            listOf("Beta", "Ann", "First", "Rock"),
            listOf("Gamma", "Ann", "Second", "Rock"),
            listOf("Delta", "Bob", "Third", "Jazz")
        )
        return AppDependencies(TestHost.app)
    }

    /** Attached as a screen would do, with the loads its resume starts already landed. */
    private fun AudioViewModel.attached() = apply {
        attach(Owner())
        TestHost.await { audiosLiveData.value != null }
        // After the first list has arrived, 200 ms more of idling lets the remaining resume loads
        // finish, so none of them lands in the middle of a later listed().
        TestHost.idle(200)
    }

    private fun AudioViewModel.listed(): List<Audio> {
        // Clearing first matters: otherwise the wait would end at once on the previous list.
        audiosLiveData.value = null
        loadAudios()
        TestHost.await { audiosLiveData.value != null }
        return audiosLiveData.value!!
    }

    private fun List<Audio>.names() = map { it.name }

    private fun setColumns(title: String, vararg values: Pair<String, Int>) {
        val cv = ContentValues().apply { values.forEach { (k, v) -> put(k, v) } }
        // Exactly one row must match, which holds because each seeded title is unique.
        assertEquals(1, TestHost.app.contentResolver.update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, cv, "title = ?", arrayOf(title)))
    }

    private fun newPlaylist(deps: AppDependencies, name: String, vararg songs: Audio): Int {
        val id = deps.playlistViewModel.createPlaylist(name)
        // Members get play_order 1, 2, ... in argument order. A playlist with no songs skips
        // bulkInsert, which refuses an empty array.
        val values = songs.mapIndexed { i, s -> ContentValues().apply { put("audio_id", s.id); put("play_order", i + 1) } }
        if (songs.isNotEmpty()) assertTrue(deps.playlistDB.getMembers(id).bulkInsert(values.toTypedArray()))
        return id
    }

    // Rename, change album art, delete file and row, add an album to a new playlist
    @Test
    fun songAndAlbumActionsReachTheStoreAndTheFiles() {
        val deps = fourSongs()
        val songVM = deps.songViewModel
        val alpha = songVM.listed().first { it.name == "Alpha" } as Song
        assertTrue(songVM.renameAudio(alpha, "Omega"))
        // Lists come back sorted by name, so the renamed song moves from first to last.
        assertEquals(listOf("Beta", "Delta", "Gamma", "Omega"), songVM.listed().names())

        val albumVM = deps.albumViewModel.attached()
        val first = albumVM.listed().first { it.name == "First" }
        val png = File(TestHost.app.cacheDir, "cover.png")
        // An 8 x 8 RGB image written as a real PNG file gives setAlbumArt a readable source.
        ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", png)
        val art = albumVM.setAlbumArt(first, Uri.fromFile(png))
        assertNotNull(art)
        assertTrue(File(art!!).length() > 0)
        assertEquals(art, (albumVM.listed().first { it.name == "First" } as Album).albumArtPath)
        // Beta belongs to album First, so its songs show the new art path too.
        assertEquals(art, (songVM.listed().first { it.name == "Beta" } as Song).albumArtPath)

        val playlist = albumVM.createPlaylist("From album")
        var added = -1
        albumVM.addAudiosToPlaylist(listOf(first), playlist) { added = it }
        TestHost.await { added != -1 }
        // Both of the album's songs are added. The count arrives through a callback, so the test
        // waits for it to replace the -1 sentinel.
        assertEquals(2, added)
        // The members are compared as a set because their order is not checked here.
        assertEquals(setOf("Omega", "Beta"), deps.createPlaylistViewModel(playlist).listed().names().toSet())

        // deleteAudios returns the ids it removed. The song's file is removed from disk, and its
        // playlist membership goes with it.
        assertEquals(listOf(alpha.id), songVM.deleteAudios(listOf(alpha)))
        assertFalse(File(alpha.data).exists())
        assertEquals(listOf("Beta", "Delta", "Gamma"), songVM.listed().names())
        assertEquals(listOf("Beta"), deps.createPlaylistViewModel(playlist).listed().names())
    }

    // Favourites kept across starts (the lists themselves are LibraryScreenTest's)
    @Test
    fun favouritesAreKeptAcrossStarts() {
        val first = TestHost.start()
        TestHost.await { first.get().serviceLocator.songViewModel.audiosLiveData.value != null }
        val beta = first.get().serviceLocator.songViewModel.audiosLiveData.value!!.first { it.name == "Beta" } as Song
        first.get().serviceLocator.songs.add(beta)
        // Pausing, stopping and destroying ends the first activity, so the next one can see Beta
        // only if the favourite was stored.
        first.pause().stop().destroy()

        val next = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        TestHost.idle()
        assertEquals(listOf(beta), next.serviceLocator.songs)
    }

    // Rules: the audio-type filter of song lists (buildSelection), kept with a caller's own selection
    @Test
    fun songListsKeepOnlyTheChosenAudioTypes() {
        val deps = fourSongs()
        // Beta and Gamma are flagged as something other than music. The default listing still
        // keeps Beta but drops Gamma.
        setColumns("Beta", "is_music" to 0, "is_podcast" to 1)
        setColumns("Gamma", "is_music" to 0, "is_alarm" to 1)
        val songVM = deps.songViewModel
        assertEquals(listOf("Alpha", "Beta", "Delta"), songVM.listed().names())

        // The filter is a list of type codes kept in prefs. Refreshing the song list applies it,
        // and the same setting narrows the genre and artist member lists below.
        PlayerPrefs.getInstance(TestHost.app).filterAudioTypes = "[3]"
        songVM.audiosLiveData.value = null
        songVM.refreshSongList()
        TestHost.await { songVM.audiosLiveData.value != null }
        assertEquals(listOf("Gamma"), songVM.audiosLiveData.value!!.names())
        val rock = deps.genreViewModel.listed().first { it.name == "Rock" }
        assertEquals(listOf("Gamma"), deps.createGenreViewModel(rock.id).listed().names())
        val ann = deps.artistViewModel.listed().first { it.name == "Ann" }
        assertEquals(listOf("Gamma"), ArtistDB(TestHost.app).getSongs(ann.id).loadAudios().names())

        PlayerPrefs.getInstance(TestHost.app).filterAudioTypes = "[0,5]"
        // Without any view model, SongDB alone applies the changed filter.
        assertEquals(listOf("Alpha", "Delta"), SongDB(TestHost.app).loadAudios().names())
    }

    // Rules: IN clauses over several ids (buildInClause) and the single-id form
    @Test
    fun inClausesSelectEveryGivenId() {
        val deps = fourSongs()
        val albums = AlbumDB(TestHost.app).loadAudios()
        // Destructured in load order, which the results below show is First, Second, Third.
        val (first, second, third) = albums
        // The several-id form selects every song whose album is in the list: First's Alpha and
        // Beta, plus Third's Delta.
        assertEquals(setOf("Alpha", "Beta", "Delta"),
            AlbumDB(TestHost.app).getSongs(albumIdList = listOf(first.id, third.id)).loadAudios().names().toSet())
        assertEquals(listOf("Gamma"), AlbumDB(TestHost.app).getSongs(second.id).loadAudios().names())
        val artists = ArtistDB(TestHost.app).loadAudios()
        // Passing every artist id must count all four songs.
        assertEquals(4, ArtistDB(TestHost.app).getSongs(artistIdList = artists.map { it.id }).count)

        val songs = deps.songViewModel.listed()
        // Three is made empty, so it exists only as a playlist row.
        newPlaylist(deps, "One", songs[0]); newPlaylist(deps, "Two", songs[1]); newPlaylist(deps, "Three")
        val playlists = deps.playlistViewModel.listed().filter { it.name != "Three" }
        // The returned ids match the two deleted playlists in order, and the empty playlist is
        // left.
        assertEquals(playlists.map { it.id }, deps.playlistViewModel.deleteAudios(playlists))
        assertEquals(listOf("Three"), deps.playlistViewModel.listed().names())
    }

    // Rules: members and containers become the songs they stand for (toSongs, loadSongs, exportUris)
    @Test
    fun membersAndContainersBecomeTheirSongs() {
        val deps = fourSongs()
        val songs = deps.songViewModel.listed().map { it as Song }.associateBy { it.name }
        // Delta is added before Alpha, so it gets the lower play_order even though Alpha sorts
        // first by name.
        val mix = newPlaylist(deps, "Mix", songs.getValue("Delta"), songs.getValue("Alpha"))
        val playlist = deps.playlistViewModel.listed().single()
        // Songs are compared as pairs of id and file path, which is enough to show each member
        // resolved to the right store row.
        val expected = listOf(songs.getValue("Delta"), songs.getValue("Alpha")).map { it.id to it.data }
        // Converting the playlist itself and converting its member rows must both give the same
        // songs, in play order.
        assertEquals(expected, deps.playlistViewModel.toSongs(listOf(playlist)).map { it.id to it.data })
        val memberVM = deps.createPlaylistViewModel(mix)
        assertEquals(expected, memberVM.toSongs(memberVM.listed()).map { it.id to it.data })

        val jazz = deps.genreViewModel.listed().first { it.name == "Jazz" }
        val delta = listOf(songs.getValue("Delta").id)
        assertEquals(delta, deps.genreViewModel.toSongs(listOf(jazz)).map { it.id })
        val genreVM = deps.createGenreViewModel(jazz.id)
        assertEquals(delta, genreVM.toSongs(genreVM.listed()).map { it.id })
        val bob = deps.artistViewModel.listed().first { it.name == "Bob" }
        assertEquals(delta, deps.artistViewModel.toSongs(listOf(bob)).map { it.id })

        val albumVM = deps.albumViewModel.attached()
        val third = albumVM.listed().first { it.name == "Third" }
        var loaded: List<Song>? = null
        albumVM.loadSongs(listOf(third)) { loaded = it }
        var uris: List<Uri>? = null
        albumVM.exportUris(listOf(third)) { uris = it }
        // loadSongs and exportUris answer through callbacks, so the test waits until both have set
        // their results.
        TestHost.await { loaded != null && uris != null }
        assertEquals(delta, loaded!!.map { it.id })
        assertEquals(listOf(Uri.parse(songs.getValue("Delta").data)), uris)
    }

    // Rules: empty or missing input is refused without touching the store
    @Test
    fun emptyInputsAreRefused() {
        val deps = fourSongs()
        val songs = deps.songViewModel.listed()
        val mix = newPlaylist(deps, "Mix", songs[0])
        assertEquals(emptyList<Int>(), deps.playlistViewModel.deleteAudios(emptyList()))
        assertEquals(emptyList<Int>(), deps.songViewModel.deleteAudios(emptyList()))
        // An insert with no values returns -1, while empty bulk inserts and empty or null updates
        // return false.
        assertEquals(-1, deps.playlistDB.insertAudio(ContentValues()))
        assertFalse(deps.playlistDB.getMembers(mix).bulkInsert(emptyArray()))
        assertFalse(SongDB(TestHost.app).updateAudio(songs[0], ContentValues()))
        val members = deps.createPlaylistViewModel(mix)
        // A playlist member cannot be renamed, and a move from position -1 is refused.
        assertFalse(members.renameAudio(members.listed().single(), "New"))
        assertFalse(members.moveItem(-1, 0))

        val albumDB = AlbumDB(TestHost.app)
        val album = albumDB.loadAudios().first()
        assertFalse(albumDB.updateAlbumArt(album.id, ContentValues()))
        assertFalse(albumDB.updateAlbumArt(album.id, null))
        assertNull(deps.albumViewModel.setAlbumArt(album, null))

        // None of the refused calls above changed the store: there are still four songs, Mix still
        // has its one member, and the album still has no art.
        assertEquals(4, deps.songViewModel.listed().size)
        assertEquals(listOf("Mix" to 1), deps.playlistViewModel.listed().map { it.name to (it as Playlist).memberCount })
        assertTrue((deps.albumViewModel.listed().first() as Album).albumArtPath.isNullOrEmpty())
    }
}
