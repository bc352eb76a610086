package com.bravodor.ui.library.fragment

import androidx.lifecycle.Observer
import com.google.gson.reflect.TypeToken
import com.mikepenz.fastadapter.commons.utils.FastAdapterDiffUtil
import com.bravodor.db.model.Album
import com.bravodor.db.model.Artist
import com.bravodor.db.model.Audio
import com.bravodor.db.model.Genre
import com.bravodor.db.model.Playlist
import com.bravodor.db.model.Song
import com.bravodor.b.LibraryItemCallback
import kotlin.concurrent.thread

class AudioFragment {

    class GenreTypeToken : TypeToken<Genre>()
    class IntListTypeToken : TypeToken<List<Int>>()
    class AlbumTypeToken : TypeToken<Album>()
    class ArtistTypeToken : TypeToken<Artist>()
    class PlaylistTypeToken : TypeToken<Playlist>()

    inner class AudioListObserver: Observer<List<Audio>> {
        override fun onChanged(audios: List<Audio>) {
            // Filtering and diffing run off the main thread; only the adapter update goes back to
            // the UI thread.
            thread {
                // Locking on the fragment makes overlapping list updates run one at a time, so two
                // diffs never race on the same adapter.
                synchronized(this@AudioFragment) {
                    var audioList = audios

                    // every filter starts again from the full list
                    if(audioType == 0 && album != null)
                        audioList = audios.filter { it is Song && it.albumId == album?.id }

                    if(audioType == 0 && isDateFiltered) {
                        var cutoffTime = dateFilter.getCutoffTime()
                        audioList = audios.filter { it is Song && it.dateAdded >= cutoffTime }
                    }

                    // Checked last, so when several filters apply, the queue filter decides the
                    // result, then date, then album.
                    if(audioType == 0 && isQueueFiltered) {
                        val queueSongs = mainActivity.playbackQueue().songs()
                        // A song is kept only if an entry with the same id is in the playback
                        // queue.
                        audioList = audios.filter { audio -> audio is Song && queueSongs.indexOfFirst { it.id == audio.id } > -1 }
                    }

                    val libraryItems = audioList.map {
                        createAudioItem(it)
                    }

                    // The diff is taken against the adapter's current items, which only change on
                    // the UI thread below.
                    val result = FastAdapterDiffUtil.calculateDiff(playlist, libraryItems, LibraryItemCallback())

                    mainActivity.runOnUiThread {
                        FastAdapterDiffUtil.set(playlist, result)
                        notifyAudiosChanged()
                        updateEmptyState()
                    }
                }
            }
        }
    }
}
