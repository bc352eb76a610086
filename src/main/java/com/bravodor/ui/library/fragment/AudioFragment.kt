/*
 * Shows one library list and handles its actions. In onViewCreated the fragment reads the
 * arguments written by newInstance, picks a view model by list type, builds the RecyclerView
 * adapter (wrapped for MoPub ads once the ad-free time has expired) and observes the view model's
 * audio list. Each emitted list is filtered by album, date and favourites on a worker thread, then
 * sorted, mapped to items and diffed into the ItemAdapter on the UI thread. A tap either opens a
 * nested AudioFragment or starts playback. The item menus queue, rename, delete, add to playlists,
 * set album art or set the ringtone, and deletions run on a background thread followed by a
 * reload.
 */
package com.bravodor.ui.library.fragment

import android.app.Activity
import android.content.ContentUris
import android.content.Intent
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.provider.Settings
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.widget.SearchView
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView
import com.afollestad.materialdialogs.list.listItems
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.mikepenz.fastadapter.FastAdapter
import com.mikepenz.fastadapter.adapters.ItemAdapter
import com.mikepenz.fastadapter.commons.utils.FastAdapterDiffUtil
import com.mikepenz.fastadapter_extensions.drag.ItemTouchCallback
import com.mikepenz.fastadapter_extensions.drag.SimpleDragCallback
import com.mikepenz.fastadapter_extensions.utilities.DragDropUtil
import com.mopub.nativeads.MoPubRecyclerAdapter
import com.bravodor.BaseMainFragment
import com.bravodor.MediaPlayerController
import com.bravodor.R
import com.bravodor.db.model.Album
import com.bravodor.db.model.Artist
import com.bravodor.db.model.Audio
import com.bravodor.db.model.Genre
import com.bravodor.db.model.GenreMember
import com.bravodor.db.model.Playlist
import com.bravodor.db.model.PlaylistMember
import com.bravodor.db.model.Song
import com.bravodor.b.LibraryItemCallback
import com.bravodor.media.library.PlayerPrefs
import com.bravodor.ui.adapter.AdAwareAdapter
import com.bravodor.ui.adapter.SortOrder
import com.bravodor.ui.library.item.AlbumItem
import com.bravodor.ui.library.item.ArtistItem
import com.bravodor.ui.library.item.GenreItem
import com.bravodor.ui.library.item.GenreMemberItem
import com.bravodor.ui.library.item.LibraryItem
import com.bravodor.ui.library.item.PlaylistItem
import com.bravodor.ui.library.item.PlaylistMemberItem
import com.bravodor.ui.library.item.SongItem
import com.bravodor.ui.library.model.AudioViewModel
import kotlin.concurrent.thread

/**
 * One library list. Types: 0 songs (of an album, recently added or favourites when so filtered),
 * 1 albums (of an artist), 2 artists, 3 playlists, 4 genres, 5 playlist members, 6 genre members.
 */
class AudioFragment : BaseMainFragment() {

    /**
     * Holds the list type from the class comment. It also picks the view model, the layout manager
     * and whether drag is offered.
     */
    private var audioType = 0
    private var album: Album? = null
    private var artist: Artist? = null
    private var playlist: Playlist? = null
    private var genre: Genre? = null
    /**
     * Both filters apply only when audioType is 0. openItem sets them for the two fixed playlist
     * rows.
     */
    private var isDateFiltered = false
    private var isQueueFiltered = false
    /**
     * Applied to every new list in AudioListObserver. SORT_NONE keeps the view model's order.
     */
    private var sortOrder = SortOrder.SORT_NONE
    /**
     * Remembers which item asked for album art while the image picker is open. onActivityResult
     * reads it back.
     */
    private var albumArtTarget: Audio? = null

    private lateinit var audioVM: AudioViewModel
    private lateinit var mainViewModel: MediaPlayerController
    /**
     * Holds the rows on screen. Each diff in AudioListObserver replaces its contents.
     */
    private val itemAdapter = ItemAdapter<LibraryItem>()
    private lateinit var fastAdapter: FastAdapter<LibraryItem>
    /**
     * Created only for type 5. For every other type it stays null, so the drag steps in
     * createAudioItem and notifyAudiosChanged have nothing to act on.
     */
    private var touchHelper: ItemTouchHelper? = null

    // Recently added: songs whose date added (seconds) is at or after the stored time (millis).
    private val dateFilter = object {
        // For example, a stored 1,700,000,000,000 ms gives a cutoff of 1,700,000,000 s.
        fun getCutoffTime(): Long = PlayerPrefs.getInstance(mActivity).recentlyAddedTime / 1000
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.audio_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setHasOptionsMenu(true)
        // The order of these calls matters. readArguments sets audioType, which createViewModel
        // and setupRecyclerView read. The observer comes last so that the adapter exists before
        // the first list arrives.
        readArguments()
        mainViewModel = mActivity.mainViewModel
        audioVM = createViewModel()
        audioVM.attach(viewLifecycleOwner)
        setupRecyclerView(savedInstanceState)
        audioVM.audiosLiveData.observe(viewLifecycleOwner, AudioListObserver())
    }

    private fun readArguments() {
        // Without arguments every field keeps its default, which gives an unfiltered song list.
        val args = arguments ?: return
        val gson = Gson()
        audioType = args.getInt(ARG_TYPE)
        // Models arrive as Gson JSON strings. A missing key leaves the field null.
        album = args.getString(ARG_ALBUM)?.let { gson.fromJson<Album>(it, AlbumTypeToken().type) }
        artist = args.getString(ARG_ARTIST)?.let { gson.fromJson<Artist>(it, ArtistTypeToken().type) }
        playlist = args.getString(ARG_PLAYLIST)?.let { gson.fromJson<Playlist>(it, PlaylistTypeToken().type) }
        genre = args.getString(ARG_GENRE)?.let { gson.fromJson<Genre>(it, GenreTypeToken().type) }
        isDateFiltered = args.getBoolean(ARG_DATE_FILTERED)
        isQueueFiltered = args.getBoolean(ARG_QUEUE_FILTERED)
    }

    private fun createViewModel(): AudioViewModel = mActivity.serviceLocator.run {
        when (audioType) {
            // With an artist, the list shows that artist's albums. Otherwise the shared album view
            // model is used.
            1 -> artist?.let { createAlbumViewModel(it.id) } ?: albumViewModel
            2 -> artistViewModel
            3 -> playlistViewModel
            4 -> genreViewModel
            // Types 5 and 6 need the playlist or genre argument. Without it the !! throws.
            5 -> createPlaylistViewModel(playlist!!.id)
            6 -> createGenreViewModel(genre!!.id)
            else -> songViewModel
        }
    }

    private fun setupRecyclerView(savedInstanceState: Bundle?) {
        val rv = requireView().findViewById<RecyclerView>(R.id.rvAudio)
        // Ads are placed only while the ad-free time is over.
        val showAds = mActivity.isRemoveAdsExpired()
        // With ads, itemAdapter sits at order 0 inside an AdAwareAdapter, and the RecyclerView
        // gets a MoPubRecyclerAdapter around it. That wrapper is handed back through
        // setMoPubAdapter.
        fastAdapter = if (showAds) AdAwareAdapter<LibraryItem>().addAdapter(0, itemAdapter) else FastAdapter.with(itemAdapter)
        // Restores FastAdapter's saved state. The state is null on first creation.
        fastAdapter.withSavedInstanceState(savedInstanceState)
        // Returning true marks the click as handled.
        fastAdapter.withOnClickListener { _, _, item, _ ->
            openItem(item)
            true
        }
        rv.adapter = if (showAds) {
            MoPubRecyclerAdapter(mActivity, fastAdapter).also { (fastAdapter as AdAwareAdapter<*>).setMoPubAdapter(it) }
        } else fastAdapter
        // Albums (type 1) use a two-column grid. Every other type uses a single column.
        rv.layoutManager = if (audioType == 1) GridLayoutManager(mActivity, 2) else LinearLayoutManager(mActivity)
        // Playlist members are reordered by dragging; the playlist follows on drop.
        if (audioType == 5) {
            touchHelper = ItemTouchHelper(SimpleDragCallback(object : ItemTouchCallback {
                override fun itemTouchOnMove(oldPosition: Int, newPosition: Int): Boolean {
                    // Moves the row in itemAdapter at each step so the list follows the finger.
                    // The stored order changes only on drop.
                    DragDropUtil.onMove(itemAdapter, oldPosition, newPosition)
                    return true
                }

                override fun itemTouchDropped(oldPosition: Int, newPosition: Int) {
                    // A drop at the start position does nothing. Any other drop writes the move on
                    // a background thread.
                    if (oldPosition != newPosition) thread { audioVM.moveItem(oldPosition, newPosition) }
                }
            })).apply { attachToRecyclerView(rv) }
        }
    }

    private fun createAudioItem(audio: Audio): LibraryItem {
        val item = when (audio) {
            is Song -> SongItem(audio)
            is Album -> AlbumItem(audio)
            is Artist -> ArtistItem(audio)
            is Playlist -> PlaylistItem(audio).apply {
                // The fixed lists have no menu and no count.
                if (audio.id < -1) { setVisible(false); setCountVisible(false) }
            }
            is PlaylistMember -> PlaylistMemberItem(audio).withIsDraggable(true).withTouchHelper(touchHelper)
            is Genre -> GenreItem(audio)
            else -> GenreMemberItem(audio as GenreMember)
        }
        // Every item takes the audio id as its identifier and shares the one menu handler,
        // contentListener.
        return item.withIdentifier(audio.id.toLong()).setContentListener(contentListener)
    }

    private fun sorted(audios: List<Audio>): List<Audio> = when (sortOrder) {
        // Sorting uses the lowercased name, so case doesn't split the order. For example, "beta"
        // and "Alpha" sort to "Alpha", "beta".
        SortOrder.SORT_ASCENDING -> audios.sortedBy { it.name.lowercase() }
        SortOrder.SORT_DESCENDING -> audios.sortedByDescending { it.name.lowercase() }
        SortOrder.SORT_NONE -> audios
    }

    private fun notifyAudiosChanged() {
        // A drag is only offered while the playlist has something to reorder.
        touchHelper?.attachToRecyclerView(if (itemAdapter.adapterItemCount > 1) view?.findViewById<RecyclerView>(R.id.rvAudio) else null)
    }

    private fun updateEmptyState() {
        // The empty text replaces the list whenever no rows remain, for example after the last
        // item is deleted.
        val empty = itemAdapter.adapterItemCount == 0
        view?.findViewById<View>(R.id.tvEmpty)?.visibility = if (empty) View.VISIBLE else View.GONE
        view?.findViewById<View>(R.id.rvAudio)?.visibility = if (empty) View.GONE else View.VISIBLE
    }

    private fun openItem(item: LibraryItem) {
        // Containers open a nested AudioFragment one level down. An album opens its songs (type 0
        // with the album filter), an artist its albums, a genre its members and a playlist its
        // members.
        when (val audio = item.audio) {
            is Album -> mActivity.showFragment(newInstance(0, audio), true, "song")
            is Artist -> mActivity.showFragment(newInstance(1, null, audio), true, "album")
            is Genre -> mActivity.showFragment(newInstance(6, null, null, null, audio), true, "genre_member")
            is Playlist -> when (audio.id) {
                // The fixed rows open the song list with the date or favourites filter instead of
                // a playlist's members.
                RECENTLY_ADDED_ID -> mActivity.showFragment(newInstance(0, isDateFiltered = true), true, "recently")
                FAVORITES_ID -> mActivity.showFragment(newInstance(0, isQueueFiltered = true), true, "favorite")
                else -> mActivity.showFragment(newInstance(5, null, null, audio), true, "playlist_member")
            }
            else -> {
                // A song plays with the shown list as its queue.
                val mediaId = (audio as? PlaylistMember)?.audioId ?: (audio as? GenreMember)?.audioId ?: audio.id
                // Members have their own row id, so the song id comes from audioId. The whole
                // shown list, in its current order, is converted and passed along with it.
                mainViewModel.playFromMediaId(mediaId.toString(), audioVM.toSongs(itemAdapter.adapterItems.map { it.audio }))
            }
        }
    }

    private val contentListener: (MenuItem, LibraryItem) -> Unit = { menuItem, item ->
        val audio = item.audio
        when (menuItem.itemId) {
            // true goes with Play next and false with Add to queue. Both pass the item converted
            // to songs.
            R.id.lmPlayNext -> mainViewModel.addQueueItemAt(audioVM.toSongs(listOf(audio)), true)
            R.id.lmAddToQueue -> mainViewModel.addQueueItemAt(audioVM.toSongs(listOf(audio)), false)
            R.id.lmAddToPlaylist -> showAddToPlaylist(audio)
            R.id.lmEditLabel -> askName(R.string.rename, audio.name) { name ->
                if (audioVM.renameAudio(audio, name)) audioVM.loadAudios()
            }
            R.id.lmEditAlbumArt -> {
                albumArtTarget = audio
                // The picked image comes back in onActivityResult under REQUEST_ALBUM_ART.
                startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), REQUEST_ALBUM_ART)
            }
            R.id.lmDelete -> MaterialDialog(mActivity).show {
                title(text = audio.name)
                message(R.string.delete_message)
                // Delete asks for confirmation first. Remove below acts at once.
                positiveButton(R.string.delete) { removeAudio(audio) }
                negativeButton(android.R.string.cancel)
            }
            R.id.lmRemove -> removeAudio(audio)
            R.id.lmSetAsRingtone -> setAsRingtone(audio)
            else -> {}
        }
    }

    // Deletes the file and row, or for members takes them out of their playlist.
    private fun removeAudio(audio: Audio) {
        // Deletion and reload run in order on one worker thread, so the reload comes after the
        // deletion.
        thread {
            audioVM.deleteAudios(listOf(audio))
            audioVM.loadAudios()
        }
    }

    private fun setAsRingtone(audio: Audio) {
        // From API 23 on, setting the ringtone needs the write-settings permission. Without it the
        // user is sent to that settings page and must pick the action again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.System.canWrite(mActivity)) {
            startActivity(Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:${mActivity.packageName}")))
            return
        }
        // Nothing happens if the item converts to no songs.
        val song = audioVM.toSongs(listOf(audio)).firstOrNull() ?: return
        // The ringtone is the MediaStore external audio row for the song's id.
        val uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, song.id.toLong())
        RingtoneManager.setActualDefaultRingtoneUri(mActivity, RingtoneManager.TYPE_RINGTONE, uri)
        Toast.makeText(mActivity, getString(R.string.ringtone_set, song.name), Toast.LENGTH_SHORT).show()
    }

    private fun showAddToPlaylist(audio: Audio) {
        // Only playlists already held in the LiveData are listed. With none loaded, the dialog
        // shows just the new playlist row.
        val playlists = mActivity.serviceLocator.playlistDB.audiosLiveData.value.orEmpty()
        MaterialDialog(mActivity).show {
            title(R.string.add_to_playlist)
            // Row 0 is the new playlist entry, so row i maps to playlists[i - 1]. For example,
            // tapping row 2 adds the item to the second playlist.
            listItems(items = listOf(getString(R.string.new_playlist)) + playlists.map { it.name }) { _, index, _ ->
                if (index == 0) askName(R.string.new_playlist, "") { name ->
                    addToPlaylist(audio, audioVM.createPlaylist(name))
                } else addToPlaylist(audio, playlists[index - 1].id)
            }
        }
    }

    private fun addToPlaylist(audio: Audio, playlistId: Int) {
        // The song lists share one view model; the result is observed on this list's own view.
        audioVM.attach(viewLifecycleOwner)
        // count is the number of items added. It also picks the plural form of the message.
        audioVM.addAudiosToPlaylist(listOf(audio), playlistId) { count ->
            Toast.makeText(mActivity, resources.getQuantityString(R.plurals.plural_added_to_playlist, count, count), Toast.LENGTH_SHORT).show()
        }
    }

    private fun askName(titleRes: Int, prefill: String, onName: (String) -> Unit) {
        val input = EditText(mActivity).apply { setText(prefill); id = R.id.etName }
        MaterialDialog(mActivity).show {
            title(titleRes)
            customView(view = input)
            positiveButton(android.R.string.ok) {
                // Names are trimmed. Blank input closes the dialog without calling onName.
                val name = input.text.toString().trim()
                if (name.isNotEmpty()) onName(name)
            }
            negativeButton(android.R.string.cancel)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val target = albumArtTarget
        // Other request codes, a cancelled pick and a missing target are all ignored.
        if (requestCode == REQUEST_ALBUM_ART && resultCode == Activity.RESULT_OK && target != null) {
            // A non-null result reloads the list. A null result leaves it as it is.
            if (audioVM.setAlbumArt(target, data?.data) != null) audioVM.loadAudios()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // A list opened over another shows its own menu only.
        menu.clear()
        inflater.inflate(R.menu.library_options, menu)
        // Each list builds its own SearchView from the menu it inflates.
        val searchView = menu.findItem(R.id.loSearch).actionView as SearchView
        searchView.queryHint = getString(R.string.search_library)
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            // The search screen reads the typed query from the title.
            override fun onQueryTextSubmit(query: String): Boolean {
                mActivity.setActionBarTitle(query)
                mActivity.showFragment(LibrarySearchFragment())
                return true
            }

            // Only submit acts. Returning false leaves typing to the SearchView itself.
            override fun onQueryTextChange(newText: String): Boolean = false
        })
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Only the two sort items are handled here. Any other item returns through super before
        // sortOrder changes.
        sortOrder = when (item.itemId) {
            R.id.loSortAscending -> SortOrder.SORT_ASCENDING
            R.id.loSortDescending -> SortOrder.SORT_DESCENDING
            else -> return super.onOptionsItemSelected(item)
        }
        // Reruns the observer on the current list so the new order shows without a reload. Before
        // the first load the value is null and nothing happens.
        audioVM.audiosLiveData.value?.let { AudioListObserver().onChanged(it) }
        return true
    }

    /**
     * These TypeToken subclasses keep the generic type at runtime for the Gson reads in
     * readArguments.
     */
    class GenreTypeToken : TypeToken<Genre>()
    class IntListTypeToken : TypeToken<List<Int>>()
    class AlbumTypeToken : TypeToken<Album>()
    class ArtistTypeToken : TypeToken<Artist>()
    class PlaylistTypeToken : TypeToken<Playlist>()

    /**
     * Turns each emitted list into the rows on screen. onOptionsItemSelected also calls it
     * directly to re-sort.
     */
    inner class AudioListObserver: Observer<List<Audio>> {
        override fun onChanged(audios: List<Audio>) {
            // Filtering runs off the main thread; the diff and the adapter update go back to the
            // UI thread.
            thread {
                // Each run holds the fragment's lock, so lists arriving close together are
                // filtered one at a time and their UI posts are queued one at a time.
                synchronized(this@AudioFragment) {
                    var audioList = audios

                    // each filter narrows what the ones before it kept
                    if(audioType == 0 && album != null)
                        // Keeps only the opened album's songs, so any other audio kind is dropped
                        // too.
                        audioList = audios.filter { it is Song && it.albumId == album?.id }

                    if(audioType == 0 && isDateFiltered) {
                        var cutoffTime = dateFilter.getCutoffTime()
                        // For example, a cutoff of 1,700,000,000 keeps a song added at
                        // 1,700,000,500 and drops one added at 1,699,999,999.
                        audioList = audioList.filter { it is Song && it.dateAdded >= cutoffTime }
                    }

                    // Checked last, so it narrows the album and date results.
                    if(audioType == 0 && isQueueFiltered) {
                        val queueSongs = mActivity.serviceLocator.songs
                        // A song is kept only if an entry with the same id is in the favourites.
                        audioList = audioList.filter { audio -> audio is Song && queueSongs.indexOfFirst { it.id == audio.id } > -1 }
                    }

                    // Sorting happens before the fixed rows are prepended, so those rows stay on
                    // top.
                    audioList = sorted(audioList)
                    // The playlists tab starts with the fixed lists.
                    if (audioType == 3) audioList = listOf(Playlist(RECENTLY_ADDED_ID, mActivity.getString(R.string.recently_added), 0),
                            Playlist(FAVORITES_ID, mActivity.getString(R.string.favorites), 0)) + audioList

                    // Items are built on this worker thread. Only the diff below touches the
                    // adapter.
                    val libraryItems = audioList.map {
                        createAudioItem(it)
                    }

                    // The diff is taken on the UI thread against the adapter's current items, so an
                    // update still waiting there is counted.
                    mActivity.runOnUiThread {
                        // FastAdapterDiffUtil compares the current and new items using
                        // LibraryItemCallback and applies the changes to itemAdapter.
                        FastAdapterDiffUtil.set(itemAdapter, libraryItems, LibraryItemCallback())
                        // The drag state and the empty view both depend on the new count, so they
                        // run after the diff.
                        notifyAudiosChanged()
                        updateEmptyState()
                    }
                }
            }
        }
    }

    companion object {
        private const val ARG_TYPE = "type"
        private const val ARG_ALBUM = "album"
        private const val ARG_ARTIST = "artist"
        private const val ARG_PLAYLIST = "playlist"
        private const val ARG_GENRE = "genre"
        private const val ARG_DATE_FILTERED = "date_filtered"
        private const val ARG_QUEUE_FILTERED = "queue_filtered"
        /**
         * Request code that onActivityResult matches for the album art picker.
         */
        private const val REQUEST_ALBUM_ART = 1
        /**
         * Ids for the two fixed playlist rows. createAudioItem treats any id below -1 as fixed.
         */
        const val RECENTLY_ADDED_ID = -2
        const val FAVORITES_ID = -3

        /**
         * Only non-null models are written, so readArguments sees null for the rest. The type must
         * match the model given, for example type 5 needs a playlist.
         */
        fun newInstance(type: Int, album: Album? = null, artist: Artist? = null, playlist: Playlist? = null,
                        genre: Genre? = null, isDateFiltered: Boolean = false, isQueueFiltered: Boolean = false) =
            AudioFragment().apply {
                val gson = Gson()
                arguments = Bundle().apply {
                    putInt(ARG_TYPE, type)
                    album?.let { putString(ARG_ALBUM, gson.toJson(it)) }
                    artist?.let { putString(ARG_ARTIST, gson.toJson(it)) }
                    playlist?.let { putString(ARG_PLAYLIST, gson.toJson(it)) }
                    genre?.let { putString(ARG_GENRE, gson.toJson(it)) }
                    putBoolean(ARG_DATE_FILTERED, isDateFiltered)
                    putBoolean(ARG_QUEUE_FILTERED, isQueueFiltered)
                }
            }
    }
}
