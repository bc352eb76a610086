/*
 * Lists the songs in one playlist, in play order, through that playlist's members uri. Each row
 * becomes a PlaylistMember that holds the member row id, the song's audio id and the playlist id.
 * The selection comes from buildSelection in init and again on every load. getLastPlayOrder reads
 * the final row of the same ordered query to find the highest play order.
 */
package com.bravodor.db.database

import android.content.Context
import android.database.Cursor
import android.provider.MediaStore

import com.bravodor.b.TimeFormatter
import com.bravodor.a.DbLogTag
import com.bravodor.db.a.MediaStoreInserter
import com.bravodor.db.a.MediaStoreRemover
import com.bravodor.db.a.PlaylistMemberMover
import com.bravodor.db.model.Audio
import com.bravodor.db.model.PlaylistMember

/**
 * Sorting by PLAY_ORDER, which is ascending when no direction is given, is what lets
 * getLastPlayOrder treat the last row as the highest order.
 */
class PlaylistMemberDB(context: Context, playlistId: Int) : SongListDB(
    context,
    MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId.toLong()),
    null,
    null,
    null,
    MediaStore.Audio.Playlists.Members.PLAY_ORDER
) {
    init {
        // Removing uses the members table's own _ID, not AUDIO_ID.
        remover = MediaStoreRemover(context, logger, uri, MediaStore.Audio.Playlists.Members._ID)
        inserter = MediaStoreInserter(logger, context)
        selection = buildSelection()
        // Only this class replaces the no-op mover, so moveItem does real work only for
        // playlist members.
        mover = PlaylistMemberMover(context, playlistId.toLong(), logger)
        logger.logCreated(DbLogTag.TAG_PLAYLIST_MEMBER_DB)
    }

    /**
     * This only resets the selection. The next count, loadAudios or getLastPlayOrder query picks
     * it up.
     */
    override fun load() {
        selection = buildSelection()
    }

    override fun readRow(columnCache: CursorColumnCache, result: Cursor?): Audio {
        val member = buildMember(columnCache, result)
        this.logger.logNewAudio(member)

        return member
    }

    private fun buildMember(cache: CursorColumnCache, result: Cursor?): Audio {
        val id = getIntColumn(cache.getColumnIndex(result, MediaStore.Audio.Playlists.Members._ID), result)
        val title = getStringColumn(cache.getColumnIndex(result, MediaStore.Audio.Playlists.Members.TITLE), result)
        val duration = getIntColumn(cache.getColumnIndex(result, MediaStore.Audio.Playlists.Members.DURATION), result)
        val durationFormatted = TimeFormatter.formatDuration(duration.toLong())
        val album = getStringColumn(cache.getColumnIndex(result, MediaStore.Audio.Playlists.Members.ALBUM), result)
        val albumId = getIntColumn(cache.getColumnIndex(result, MediaStore.Audio.Playlists.Members.ALBUM_ID), result)
        val artistId = getIntColumn(cache.getColumnIndex(result, MediaStore.Audio.Playlists.Members.ARTIST_ID), result)
        val artist = getStringColumn(cache.getColumnIndex(result, MediaStore.Audio.Playlists.Members.ARTIST), result)
        val data    = getStringColumn(cache.getColumnIndex(result, MediaStore.Audio.Playlists.Members.DATA), result)
        // ALBUM_ID is read again here for the art lookup, and it matches albumId above.
        val albumArt = getAlbumArt(getIntColumn(cache.getColumnIndex(result, MediaStore.Audio.Playlists.Members.ALBUM_ID), result))
        val audioId = getIntColumn(cache.getColumnIndex(result, MediaStore.Audio.Playlists.Members.AUDIO_ID), result)
        val playlistId = getIntColumn(cache.getColumnIndex(result, MediaStore.Audio.Playlists.Members.PLAYLIST_ID), result)

        return PlaylistMember(id, audioId, playlistId, title, duration, durationFormatted, album, artist, data, albumArt, albumId, artistId)
    }

    /**
     * Returns the PLAY_ORDER of the last row under the current selection. For example, it returns
     * 5 when the rows have orders 1, 2 and 5, and it returns 0 for no rows or a null cursor.
     */
    fun getLastPlayOrder(): Int {
        val result = query()
        var lastPlayOrder = 0

        if (result?.moveToLast() == true) {
            // The index is taken straight from the cursor here, not from a CursorColumnCache.
            val idx = result.getColumnIndex(MediaStore.Audio.Playlists.Members.PLAY_ORDER)
            lastPlayOrder = getIntColumn(idx, result)
        }
        result?.close()
        return lastPlayOrder
    }
}
