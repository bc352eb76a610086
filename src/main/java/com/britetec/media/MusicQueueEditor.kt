/*
 * Applies queue edits from media controllers to musicSource for MediaSessionConnector. Removal of
 * a single item matches on media id. The custom commands carry their data in the extras Bundle,
 * either as JSON SongMedia lists read with Gson or as integer indexes. onCommand returns true only
 * for a command it acted on, except EXO_REMOVE_ALL, which reports true at once while its removal
 * runs on a separate thread.
 */
package com.britetec.media

import android.os.Bundle
import android.os.ResultReceiver
import android.support.v4.media.MediaDescriptionCompat
import android.support.v4.media.MediaMetadataCompat
import com.bravodor.media.library.PlaybackQueue
import com.bravodor.media.library.model.SongMedia
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector
import kotlin.concurrent.thread

class MusicQueueEditor(
    private val musicSource: PlaybackQueue
) : MediaSessionConnector.QueueEditor
{

    override fun onAddQueueItem(player: Player, description: MediaDescriptionCompat, index: Int) {
    }

    override fun onAddQueueItem(player: Player, description: MediaDescriptionCompat) {
        onAddQueueItem(player, description, player.currentTimeline.windowCount)
    }

    override fun onRemoveQueueItem(player: Player, description: MediaDescriptionCompat) {
        /* Update Play Queue */
        val index = musicSource.indexOfFirst { music -> music.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID) == description.mediaId }
        // indexOfFirst gives -1 when no item has the description's media id, and then nothing is
        // removed.
        if (index != -1) {
            /* Update Play Queue */
            musicSource.removeAt(index)
        }
    }

    override fun onCommand(
        player: Player,
        command: String,
        extras: Bundle?,
        cb: ResultReceiver?
    ): Boolean {
        when (command) {
            // Handled only when KEY_SONGS is present; otherwise the command falls through to
            // return false.
            EXO_ADD_ALL -> {
                val json = extras?.getString(KEY_SONGS)
                // This is null when extras is null, or -1 when the key is absent, and is passed to
                // addToQueueAt unchanged.
                val index = extras?.getInt(KEY_INDEX, -1)
                json?.let {
                    val type = AddAllSongListType().type
                    val songs = com.google.gson.Gson().fromJson<List<SongMedia>>(json, type)
                    musicSource.addToQueueAt(songs, index)
                    return true
                }
            }
            EXO_REMOVE_ALL -> {
                // Parsing and removing the songs runs on a background thread
                thread {
                    val json = extras?.getString(KEY_SONGS)
                    json?.let {
                        val type = RemoveAllSongListType().type
                        val songs = com.google.gson.Gson().fromJson<List<SongMedia>>(json, type)
                        musicSource.removeFromQueue(songs)
                    }
                }
                // Returns before the thread has parsed or removed anything, and also returns true
                // when KEY_SONGS is missing.
                return true
            }
            EXO_MOVE_ITEM -> {
                // Missing extras or keys give -1, and the move runs only when both indexes are
                // present, for example from_index 4 and to_index 0.
                val fromIndex = extras?.getInt("from_index", -1) ?: -1
                val toIndex = extras?.getInt("to_index", -1) ?: -1
                if (fromIndex != -1 && toIndex != -1) {
                    musicSource.moveItem(fromIndex, toIndex)
                    return true
                }
            }
        }

        // Unknown commands, and commands that lack their required extras, end here as not handled.
        return false
    }

    class AddAllSongListType : com.google.gson.reflect.TypeToken<List<SongMedia>>()
    class RemoveAllSongListType : com.google.gson.reflect.TypeToken<List<SongMedia>>()

    // These are the command names and extras keys that controllers must send verbatim;
    // EXO_MOVE_ITEM's value is "exo_move_window".
    companion object {
        const val EXO_REMOVE_ALL = "exo_remove_all"
        const val EXO_ADD_ALL = "exo_add_all"
        const val EXO_MOVE_ITEM = "exo_move_window"
        const val KEY_SONGS = "key_songs"
        const val KEY_INDEX = "key_index"
    }
}
