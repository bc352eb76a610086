/*
 * Shows a search screen over the music library that filters songs, albums, artists, playlists and
 * genres by name as the user types. The view model's five LiveData lists are each converted once
 * into list items by itemAdapter's interceptor and added through its item filter. SearchView text
 * changes call filter, and the filter listener swaps in a no-result layout when nothing matches.
 * fastAdapter is wrapped by wrapperAdapter, which also backs the sticky header decoration. A click
 * either plays a song with the listed songs as its queue or opens AudioFragment for the chosen
 * group.
 */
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
import com.mikepenz.fastadapter.FastAdapter
import com.mikepenz.fastadapter.IAdapter
import com.mikepenz.fastadapter.IInterceptor
import com.mikepenz.fastadapter.IItemAdapter
import com.mikepenz.fastadapter.adapters.ModelAdapter
import com.mikepenz.fastadapter.listeners.ItemFilterListener
import com.mikepenz.fastadapter.listeners.OnClickListener
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersDecoration
import com.bravodor.BaseMainFragment
import com.bravodor.MediaPlayerController
import com.bravodor.R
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

    /**
     * Set in initViewModel; as a lateinit it must be assigned before observeSearchResults or
     * removeObservers touch it.
     */
    private lateinit var librarySearchVM: LibrarySearchViewModel
    private lateinit var mainViewModel: MediaPlayerController
    /**
     * Query taken from the action bar title; it seeds the SearchView and is shown as the title
     * again on resume.
     */
    private var searchQuery: String = ""

    /**
     * Maps each Audio model to its list item by runtime type, giving each type its own header text
     * and a position value from 1 for songs to 5 for genres; any other Audio subtype yields null.
     */
    private val itemAdapter = ModelAdapter<Audio, LibraryItem>(
        object : IInterceptor<Audio, LibraryItem> {
            override fun intercept(audio: Audio?): LibraryItem? {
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

    /**
     * Holds only itemAdapter, so every row comes from the intercepted search results.
     */
    private val fastAdapter: FastAdapter<LibraryItem> = FastAdapter.with(arrayListOf(itemAdapter))

    private val wrapperAdapter = WrapperAdapter<LibraryItem>()

    /**
     * Built on the wrapper rather than on fastAdapter, so headers are read through the same
     * adapter the RecyclerView is given in setupRecyclerView.
     */
    private val stickyHeaderDecoration = StickyRecyclerHeadersDecoration(wrapperAdapter)

    override fun onResume() {
        mActivity.hideKeyboard()
        // Restores the title that loadSearchQuery cleared, so the action bar shows the query while
        // this screen is visible.
        mActivity.setActionBarTitle(searchQuery)
        super.onResume()
    }

    override fun onDestroyView() {
        // Observers stay until the view goes, so lists loaded after the first resume still arrive.
        removeObservers()
        super.onDestroyView()
    }

    private fun removeObservers() {
        librarySearchVM.songsLiveData.removeObservers(this)
        librarySearchVM.albumsLiveData.removeObservers(this)
        librarySearchVM.artistsLiveData.removeObservers(this)
        librarySearchVM.playlistsLiveData.removeObservers(this)
        librarySearchVM.genresLiveData.removeObservers(this)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Drops whatever items the menu already holds before inflating the search menu.
        menu.clear()
        inflater.inflate(R.menu.library_search, menu)

        val searchManager = mActivity.getSystemService(Context.SEARCH_SERVICE) as SearchManager
        val searchView = menu.findItem(R.id.smSearch)?.actionView as SearchView
        searchView.setSearchableInfo(searchManager.getSearchableInfo(mActivity.componentName))
        searchView.setIconifiedByDefault(false)
        searchView.queryHint = getString(R.string.search_library)
        searchView.requestFocus()

        // The listener is attached before setQuery below, so placing the carried-over query in the
        // field already fires onQueryTextChange and filters the list.
        searchView.setOnQueryTextListener(object: SearchView.OnQueryTextListener {
            // Returning true marks the query as handled, so SearchView skips its default submit
            // action; submit and change filter in the same way.
            override fun onQueryTextSubmit(query: String): Boolean {
                itemAdapter.filter(query)
                return true
            }
            override fun onQueryTextChange(newText: String): Boolean {
                itemAdapter.filter(newText)
                return true
            }
        })
        // The query typed in the library is the first filter.
        searchView.setQuery(searchQuery, false)

        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_library_search, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The order matters: the query and view model must exist before observing, and the
        // adapters are configured before the RecyclerView receives them.
        setHasOptionsMenu(true)
        loadSearchQuery()
        initViewModel()
        observeSearchResults()
        setupAdapters(savedInstanceState)
        setupRecyclerView()
    }

    private fun setupRecyclerView() {
        requireView().findViewById<RecyclerView>(R.id.rvSearchResult).apply {
            tag = "searchresult"
            // The RecyclerView gets the wrapper around fastAdapter, the same object the header
            // decoration reads.
            adapter = wrapperAdapter.wrap(fastAdapter)
            addItemDecoration(stickyHeaderDecoration)
            layoutManager = LinearLayoutManager(mActivity)
        }
    }

    private fun setupAdapters(savedInstanceState: Bundle?) {
        fastAdapter.withSavedInstanceState(savedInstanceState)
        fastAdapter.hasStableIds()

        fastAdapter.withOnClickListener(object : OnClickListener<LibraryItem> {
            override fun onClick(v: View?, adapter: IAdapter<LibraryItem>?, audioItem: LibraryItem?, position: Int): Boolean {
                // Returning true consumes the click once navigation has been started.
                navigateToItem(audioItem!!)
                return true
            }
        })

        wrapperAdapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onChanged() {
                // After a full data change the decoration's cached headers no longer fit the rows,
                // so they are dropped to be recomputed.
                stickyHeaderDecoration.invalidateHeaders()
            }
        })

        itemAdapter.withItemFilter(ItemAdapterCallback(itemAdapter))
        // Matching is done by SearchNameFilter, on item names only.
        itemAdapter.itemFilter.withFilterPredicate(SearchNameFilter)
        itemAdapter.itemFilter.withItemFilterListener(object : ItemFilterListener<LibraryItem> {
            override fun onReset() {}
            override fun itemsFiltered(prefix: CharSequence?, results: MutableList<LibraryItem>?) {
                // A null result list counts as not empty and keeps the list shown; a query
                // matching no names gives an empty list, and the no-result layout replaces the
                // RecyclerView.
                showEmptyState(results?.isEmpty() ?: false)
            }
        })
    }

    /**
     * Exactly one of the two views is visible after each call.
     */
    private fun showEmptyState(empty: Boolean) {
        if (empty) {
            requireView().findViewById<View>(R.id.noResultLayout).visibility = View.VISIBLE
            requireView().findViewById<RecyclerView>(R.id.rvSearchResult).visibility = View.GONE
        } else {
            requireView().findViewById<View>(R.id.noResultLayout).visibility = View.GONE
            requireView().findViewById<RecyclerView>(R.id.rvSearchResult).visibility = View.VISIBLE
        }
    }

    private fun initViewModel() {
        // The view model comes from the activity's service locator rather than being created here,
        // and attach hands it this fragment.
        librarySearchVM = mActivity.serviceLocator.searchViewModel
        librarySearchVM.attach(this)
        mainViewModel = mActivity.mainViewModel
    }

    private fun observeSearchResults() {
        // Each result list is added to the adapter only on its first emission
        // A new view starts from an empty adapter, so the kept lists are not added twice.
        itemAdapter.itemFilter.clear()
        // These flags are local to this call and captured by the observers below, so each new view
        // starts with all five unset.
        var observedAlbum = false
        var observedArtist = false
        var observedSong = false
        var observedPlaylist = false
        var observedGenre = false

        librarySearchVM.songsLiveData.observe(this, Observer {
            if (!observedSong) {
                observedSong = true
                // The emitted list is converted by the interceptor and added through the item
                // filter, then the whole data set is reported as changed.
                itemAdapter.itemFilter.add(itemAdapter.intercept(it))
                fastAdapter.notifyAdapterDataSetChanged()
            }
        })
        librarySearchVM.albumsLiveData.observe(this, Observer {
            if (!observedAlbum) {
                observedAlbum = true
                itemAdapter.itemFilter.add(itemAdapter.intercept(it))
                fastAdapter.notifyAdapterDataSetChanged()
            }
        })
        librarySearchVM.artistsLiveData.observe(this, Observer {
            if (!observedArtist) {
                observedArtist = true
                itemAdapter.itemFilter.add(itemAdapter.intercept(it))
                fastAdapter.notifyAdapterDataSetChanged()
            }
        })
        librarySearchVM.playlistsLiveData.observe(this, Observer {
            if (!observedPlaylist) {
                observedPlaylist = true
                itemAdapter.itemFilter.add(itemAdapter.intercept(it))
                fastAdapter.notifyAdapterDataSetChanged()
            }
        })
        librarySearchVM.genresLiveData.observe(this, Observer {
            if (!observedGenre) {
                observedGenre = true
                itemAdapter.itemFilter.add(itemAdapter.intercept(it))
                fastAdapter.notifyAdapterDataSetChanged()
            }
        })
    }

    private fun navigateToItem(item: LibraryItem) {
        if (item is SongItem) {
            // The queue is built from the song items the adapter currently holds, in their order.
            // For example, a query matching three songs plays the tapped one within a three-song
            // list.
            val songList = itemAdapter.adapterItems.mapNotNull { (it as? SongItem)?.song }
            mainViewModel.playFromMediaId(item.audio.id.toString(), songList)
        } else if (item is AlbumItem) {
            // Each non-song item opens AudioFragment, passing the number, the model in its own
            // argument slot and a back-stack tag as they stand.
            mActivity.showFragment(AudioFragment.newInstance(0, item.audio as Album), true, "song")
        } else if (item is ArtistItem) {
            mActivity.showFragment(AudioFragment.newInstance(1, null, item.audio as Artist), true, "album")
        } else if (item is GenreItem) {
            mActivity.showFragment(AudioFragment.newInstance(6, null, null, null, item.audio as Genre), true, "genre_member")
        } else if (item is PlaylistItem) {
            mActivity.showFragment(AudioFragment.newInstance(5, null, null,
                item.audio as Playlist, null), true, "playlist_member")
        }
    }

    private fun loadSearchQuery() {
        // Whatever the action bar title holds at this point is taken as the query, and the title
        // stays cleared until onResume sets it again.
        searchQuery = mActivity.getActionBarTitle()
        mActivity.setActionBarTitle("")
    }

    /**
     * Case-insensitive substring match on the item name in the default locale: the constraint
     * "BEAT" keeps "The Beatles", because "the beatles" contains "beat". An empty constraint is
     * contained in every name, so it keeps all items.
     */
    private object SearchNameFilter : IItemAdapter.Predicate<LibraryItem> {
        override fun filter(item: LibraryItem?, constraint: CharSequence?): Boolean {
            return item!!.audio.name.lowercase(Locale.getDefault())
                .contains(constraint!!.toString().lowercase(Locale.getDefault()))
        }
    }

}
