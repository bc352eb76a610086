/*
 * Adds audio entries to a playlist on a background thread and posts a count to an optional
 * LiveData. doInBackground expands the entries into songs, addMissingSongs drops those already in
 * the playlist, and insertMembers bulk-inserts the rest after the last play order.
 */
package com.bravodor.ui.task

import android.content.ContentValues
import android.os.AsyncTask
import androidx.lifecycle.MutableLiveData
import com.bravodor.db.database.AudioDB
import com.bravodor.db.database.PlaylistDB
import com.bravodor.db.database.PlaylistMemberDB
import com.bravodor.db.model.Audio
import com.bravodor.db.model.PlaylistMember
import com.bravodor.db.query.AudioQueries

class AddToPlaylistTask(private val audioDB: AudioDB, private val playlistDB: PlaylistDB, private val audioList: List<Audio>, private val playlistId: Int, private val liveResult: MutableLiveData<Int>?) : AsyncTask<Void, Void, Void?>() {
    override fun doInBackground(vararg params: Void?): Void? {
        val itemList = AudioQueries.toSongs(this.audioList, this.audioDB)
        // Posts the size of the whole expanded list on success, not the inserted count: with 5
        // songs of which 2 are already members, 3 rows are inserted and 5 is posted.
        liveResult?.postValue(if (this.addMissingSongs(itemList, this.playlistId)) itemList.size else 0)
        return null
    }

    private fun addMissingSongs(songList: List<Audio>, playlistId: Int): Boolean {
        // A playlist id of -1 inserts nothing and leads to 0 being posted.
        if (playlistId == -1) {
            return false
        }

        val existingSongs = playlistDB.getMembers(playlistId)
        val members = existingSongs.loadAudios() as List<PlaylistMember>
        // Keep only songs that are not yet members of the playlist
        val distinctSongs = songList.filterNot {
            members.any { song -> it.id == song.audioId}
        }
        // Having nothing new to add still counts as success.
        return if (distinctSongs.isEmpty()) {
            true
        } else {
            this.insertMembers(distinctSongs, existingSongs)
        }
    }

    private fun insertMembers(songList: List<Audio>, members: PlaylistMemberDB): Boolean {
        // Numbering continues after the last play order: if that is 7, three songs get 8, 9 and
        // 10.
        val order = members.getLastPlayOrder() + 1
        val values = songList.mapIndexed { i, item ->
            ContentValues().apply {
                this.put("audio_id", item.id)
                this.put("play_order", i + order)
            }
        }.toTypedArray()

        return members.bulkInsert(values)
    }
}
