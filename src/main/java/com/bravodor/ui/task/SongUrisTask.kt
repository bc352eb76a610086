/*
 * Expands audio entries into songs in the background and posts one Uri per song, built from its
 * data field, to the given LiveData.
 */
package com.bravodor.ui.task

import android.net.Uri
import android.os.AsyncTask
import androidx.lifecycle.MutableLiveData
import com.bravodor.db.database.AudioDB
import com.bravodor.db.model.Audio
import com.bravodor.db.model.Song
import com.bravodor.db.query.AudioQueries

class SongUrisTask(private val audioDB: AudioDB, private val audioList: List<Audio>, private val liveGetSongUris: MutableLiveData<List<Uri>>) :AsyncTask<Void, Void, Void?>() {
    override fun doInBackground(vararg params: Void?): Void? {
        val songs = AudioQueries.toSongs(this.audioList, this.audioDB)
        val songUris = songs.map { SongUriMapper.toUri(it) }
        liveGetSongUris.postValue(songUris)
        return null
    }

    object SongUriMapper {
        fun toUri(song: Song?) : Uri {
            // A null song maps to Uri.EMPTY, so the list keeps one entry per song.
            return if (song is Song) Uri.parse(song.data) else Uri.EMPTY
        }
    }
}
