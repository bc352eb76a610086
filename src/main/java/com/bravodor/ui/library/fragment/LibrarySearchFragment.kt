package com.bravodor.ui.library.fragment

import android.app.SearchManager
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.SearchView
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.a.a.c_2
import com.mikepenz.a.b_2
import com.mikepenz.a.e.d
import com.mikepenz.a.e.h
import com.mikepenz.a.k
import com.mikepenz.a.m
import com.bravodor.BaseMainFragment
import com.bravodor.MediaPlayerController
import com.bravodor.R
import com.bravodor.R.id as ViewIds
import com.bravodor.db.model.Album
import com.bravodor.db.model.Artist
import com.bravodor.db.model.Audio
import com.bravodor.db.model.Genre
import com.bravodor.db.model.Playlist
import com.bravodor.db.model.Song
import com.bravodor.ui.adapter.ItemAdapterCallback
import com.bravodor.ui.adapter.WrapperAdapter
import com.bravodor.ui.library.item.AlbumItem
import com.bravodor.ui.library.item.ArtistItem
import com.bravodor.ui.library.item.GenreItem
import com.bravodor.ui.library.item.LibraryItem
import com.bravodor.ui.library.item.PlaylistItem
import com.bravodor.ui.library.item.SongItem
import com.bravodor.ui.library.model.LibrarySearchViewModel
import java.util.Locale

class LibrarySearchFragment : BaseMainFragment() {

    private lateinit var librarySearchVM: LibrarySearchViewModel
    private lateinit var mainViewModel: MediaPlayerController
    private var searchQuery: String = ""

    private val itemAdapter = com.mikepenz.a.a.c<Audio, LibraryItem>(
        object : k<Audio, LibraryItem> {
            // Each item gets a header string and a position from 1 to 5, which group results by
            // type under sticky headers; any other Audio type maps to null.
            override fun a(audio: Audio?): LibraryItem? {
                return when (audio) {
                    is Song -> SongItem(audio)
                        .setHeader(getString(R.string.songs))
                        .setPosition(1).setVisible(false)
                    is Album -> AlbumItem(audio)
                        .setLinear(true)
                        .setHeader(getString(R.string.albums))
                        .setPosition(2).setVisible(false)
                    is Artist -> ArtistItem(audio)
                        .setHeader(getString(R.string.artists))
                        .setPosition(3).setVisible(false)
                    is Playlist -> PlaylistItem(audio)
                        .setHeader(getString(R.string.playlists))
                        .setPosition(4).setVisible(false)
                    is Genre -> GenreItem(audio)
                        .setHeader(getString(R.string.genres))
                        .setPosition(5).setVisible(false)
                    else -> null
                }
            }
        }
    )

    private val fastAdapter = b_2.a(arrayListOf(itemAdapter))

    private val wrapperAdapter = WrapperAdapter<LibraryItem>()

    private val stickyHeaderDecoration = c_2(wrapperAdapter)

    override fun onResume() {
        mainActivity.hideKeyboard()
        mainActivity.setActionBarTitle(searchQuery)
        // Observers are dropped on every resume, so lists emitted after the first resume never
        // reach the adapter; results already added stay and are only filtered from then on.
        removeObservers()
        super.onResume()
    }

    private fun removeObservers() {
        librarySearchVM.songsLiveData.removeObservers(this)
        librarySearchVM.albumsLiveData.removeObservers(this)
        librarySearchVM.artistsLiveData.removeObservers(this)
        librarySearchVM.playlistsLiveData.removeObservers(this)
        librarySearchVM.genresLiveData.removeObservers(this)
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        // The menu is cleared before inflating, so only the search menu shows while this fragment
        // is active.
        menu?.clear()
        inflater?.inflate(R.menu.library_search, menu)

        val searchManager = mainActivity.getSystemService(Context.SEARCH_SERVICE) as SearchManager
        val searchView = menu?.findItem(R.id.smSearch)?.actionView as SearchView
        searchView.setSearchableInfo(searchManager.getSearchableInfo(mainActivity.componentName))
        searchView.isIconifiedByDefault = false
        searchView.queryHint = getString(R.string.search_library)
        // The view is expanded by default and takes focus, so the search field is ready for input
        // as soon as the menu is built.
        searchView.requestFocus()

        searchView.setOnQueryTextListener(object: SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                // Submit and each text change both re-run the same filter, so typing narrows the
                // results live; returning true marks the event as handled here.
                itemAdapter.a(query)
                return true
            }
            override fun onQueryTextChange(newText: String): Boolean {
                itemAdapter.a(newText)
                return true
            }
        })

        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_library_search, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Options must be enabled here for onCreateOptionsMenu to be called.
        setHasOptionsMenu(true)
        // Loading the query first keeps the title value before it is cleared.
        loadSearchQuery()
        // The view model is set up before the observers that read its live data.
        initViewModel()
        observeSearchResults()
        setupAdapters(savedInstanceState)
        setupRecyclerView()
    }

    private fun setupRecyclerView() {
        requireView().findViewById<RecyclerView>(ViewIds.rvSearchResult).apply {
            tag = "searchresult"
            adapter = wrapperAdapter.wrap(fastAdapter)
            addItemDecoration(stickyHeaderDecoration)
            layoutManager = LinearLayoutManager(mainActivity)
        }
    }

    private fun setupAdapters(savedInstanceState: Bundle?) {
        // Saved state is passed to the adapter before listeners are attached.
        fastAdapter.a(savedInstanceState)
        fastAdapter.hasStableIds()

        fastAdapter.a(object : h<LibraryItem> {
            override fun a(v: View?, adapter: com.mikepenz.a.c_2<LibraryItem>?, audioItem: LibraryItem?, position: Int): Boolean {
                // The click listener assumes the clicked item is never null.
                navigateToItem(audioItem!!)
                return true
            }
        })

        // The sticky header decoration is refreshed on every full data change of the wrapper, so
        // headers track the filtered list.
        wrapperAdapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onChanged() {
                stickyHeaderDecoration.a()
            }
        })

        itemAdapter.a(ItemAdapterCallback(itemAdapter))
        itemAdapter.i().a(SearchNameFilter)
        itemAdapter.i().a(object : d<LibraryItem> {
            override fun a() {}
            // The empty state is driven by the filter result: an empty list hides the results view
            // and shows the no-result layout; a null list counts as not empty.
            override fun a(prefix: CharSequence?, results: MutableList<LibraryItem>?) {
                showEmptyState(results?.isEmpty() ?: false)
            }
        })
    }

    private fun showEmptyState(empty: Boolean) {
        if (empty) {
            requireView().findViewById<View>(ViewIds.noResultLayout).visibility = View.VISIBLE
            requireView().findViewById<RecyclerView>(ViewIds.rvSearchResult).visibility = View.GONE
        } else {
            requireView().findViewById<View>(ViewIds.noResultLayout).visibility = View.GONE
            requireView().findViewById<RecyclerView>(ViewIds.rvSearchResult).visibility = View.VISIBLE
        }
    }

    private fun initViewModel() {
        librarySearchVM = mainActivity.serviceLocator.librarySearchViewModel()
        librarySearchVM.attach(this)
        mainViewModel = mainActivity.mainViewModel
    }

    private fun observeSearchResults() {
        // Each result list is added to the adapter only on its first emission
        var observedAlbum = false
        var observedArtist = false
        var observedSong = false
        var observedPlaylist = false
        var observedGenre = false

        librarySearchVM.songsLiveData.observe(this, Observer {
            if (!observedSong) {
                observedSong = true
                itemAdapter.d(it)
                fastAdapter.i()
            }
        })
        librarySearchVM.albumsLiveData.observe(this, Observer {
            if (!observedAlbum) {
                observedAlbum = true
                itemAdapter.d(it)
                fastAdapter.i()
            }
        })
        librarySearchVM.artistsLiveData.observe(this, Observer {
            if (!observedArtist) {
                observedArtist = true
                itemAdapter.d(it)
                fastAdapter.i()
            }
        })
        librarySearchVM.playlistsLiveData.observe(this, Observer {
            if (!observedPlaylist) {
                observedPlaylist = true
                itemAdapter.d(it)
                fastAdapter.i()
            }
        })
        librarySearchVM.genresLiveData.observe(this, Observer {
            if (!observedGenre) {
                observedGenre = true
                itemAdapter.d(it)
                fastAdapter.i()
            }
        })
    }

    /**
     * Each non-song type opens AudioFragment with its own mode number and fragment tag.
     */
    private fun navigateToItem(item: LibraryItem) {
        if (item is SongItem) {
            // The play queue holds only the songs the filter currently keeps, in adapter order, so
            // the chosen song plays within the visible results.
            val songList = itemAdapter.f().c().mapNotNull { (it as? SongItem)?.audio }
            mainViewModel.playFromMediaId(item.audio.id.toString(), songList)
        } else if (item is AlbumItem) {
            mainActivity.showFragment(AudioFragment.newInstance(0, item.audio as Album), false, "song")
        } else if (item is ArtistItem) {
            mainActivity.showFragment(AudioFragment.newInstance(1, null, item.audio as Artist), false, "album")
        } else if (item is GenreItem) {
            mainActivity.showFragment(AudioFragment.newInstance(6, null, null, null, item.audio as Genre), false, "genre_member")
        } else if (item is PlaylistItem) {
            mainActivity.showFragment(AudioFragment.newInstance(5, null, null,
                item.audio as Playlist, null), false, "playlist_member")
        }
    }

    private fun loadSearchQuery() {
        // The query arrives through the action bar title, which is cleared here and restored in
        // onResume, so the title shows the query only while this fragment is resumed.
        searchQuery = mainActivity.actionBarTitle
        mainActivity.setActionBarTitle("")
    }

    /**
     * The filter is a single stateless object shared by all items.
     */
    private object SearchNameFilter : m.a_2<LibraryItem> {
        override fun a(item: LibraryItem?, constraint: CharSequence?): Boolean {
            // Both sides are lowercased with the default locale, so matching ignores case; for
            // example "Love" matches the query "lov". A null item or constraint throws.
            return item!!.audio.name.lowercase(Locale.getDefault())
                .contains(constraint!!.toString().lowercase(Locale.getDefault()))
        }
    }

}
