/*
 * Expands audio entries into songs on a background thread and posts only the songs that match the
 * entries' ids to an optional LiveData.
 */
package com.bravodor.ui.task

import android.os.AsyncTask
import androidx.lifecycle.MutableLiveData
import com.bravodor.db.database.AlbumDB
import com.bravodor.db.database.ArtistDB
import com.bravodor.db.database.AudioDB
import com.bravodor.db.database.SongDB
import com.bravodor.db.model.Audio
import com.bravodor.db.model.Song
import com.bravodor.db.query.AudioQueries

class LoadSongsTask(private val audioDB: AudioDB, private val audioList: List<Audio>, private val liveResult: MutableLiveData<List<Song>>?) :AsyncTask<Void, Void, Void?>() {
    override fun doInBackground(vararg params: Void?): Void? {
        val songList = AudioQueries.toSongs(this.audioList, this.audioDB)
        val audioIds = AudioQueries.extractIds(this.audioList)
        val filteredSongList = songList.filter {
            // Which field is compared depends on the database kind: the song id for SongDB, the
            // album id for AlbumDB and the artist id for ArtistDB. Any other kind matches nothing,
            // so an empty list is posted.
            when (audioDB) {
                is SongDB -> audioIds.contains(it.id)
                is AlbumDB -> audioIds.contains(it.albumId)
                is ArtistDB -> audioIds.contains(it.artistId)
                else -> false
            }
        }
        liveResult?.postValue(filteredSongList)
        return null
    }
}
