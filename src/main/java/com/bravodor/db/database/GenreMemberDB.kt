/*
 * Lists the songs in one genre through that genre's members uri, sorted by title. Each row becomes
 * a GenreMember that carries both the member row id and the song's audio id. buildSelection fills
 * the selection in init and again on every load, replacing the null passed to the base class.
 * Removing is keyed by AUDIO_ID and inserting uses a MediaStoreInserter, while updating and moving
 * keep the base class defaults.
 */
package com.bravodor.db.database

import android.content.Context
import android.database.Cursor
import android.provider.MediaStore

import com.bravodor.b.TimeFormatter
import com.bravodor.a.DbLogTag
import com.bravodor.db.a.MediaStoreInserter
import com.bravodor.db.a.MediaStoreRemover
import com.bravodor.db.model.Audio
import com.bravodor.db.model.GenreMember
import com.bravodor.db.query.AudioQueries

class GenreMemberDB(context: Context, genreId: Int) : SongListDB(
    context,
    MediaStore.Audio.Genres.Members.getContentUri("external", genreId.toLong()),
    null,
    null,
    null,
    AudioQueries.withUnicodeCollation(MediaStore.Audio.Genres.Members.TITLE)
) {
    init {
        // Rows are removed by AUDIO_ID, which is the song's id, rather than by the members table's
        // own _ID.
        remover = MediaStoreRemover(context, logger, uri, MediaStore.Audio.Genres.Members.AUDIO_ID)
        inserter = MediaStoreInserter(logger, context)
        selection = buildSelection()
        logger.logCreated(DbLogTag.TAG_GENRE_MEMBER_DB)
    }

    /**
     * No query runs here. The new selection takes effect on the next count or loadAudios.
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
        val id = getIntColumn(cache.getColumnIndex(result, MediaStore.Audio.Genres.Members._ID), result)
        val title = getStringColumn(cache.getColumnIndex(result, MediaStore.Audio.Genres.Members.TITLE), result)
        val duration = getIntColumn(cache.getColumnIndex(result, MediaStore.Audio.Genres.Members.DURATION), result)
        val durationFormatted = TimeFormatter.formatDuration(duration.toLong())
        val album = getStringColumn(cache.getColumnIndex(result, MediaStore.Audio.Genres.Members.ALBUM), result)
        val albumId = getIntColumn(cache.getColumnIndex(result, MediaStore.Audio.Genres.Members.ALBUM_ID), result)
        val artistId = getIntColumn(cache.getColumnIndex(result, MediaStore.Audio.Genres.Members.ARTIST_ID), result)
        val artist = getStringColumn(cache.getColumnIndex(result, MediaStore.Audio.Genres.Members.ARTIST), result)
        val data    = getStringColumn(cache.getColumnIndex(result, MediaStore.Audio.Genres.Members.DATA), result)
        // ALBUM_ID is read a second time here for the art lookup, and it gives the same value as
        // albumId above.
        val albumArt = getAlbumArt(getIntColumn(cache.getColumnIndex(result, MediaStore.Audio.Genres.Members.ALBUM_ID), result))
        val audioId = getIntColumn(cache.getColumnIndex(result, MediaStore.Audio.Genres.Members.AUDIO_ID), result)
        val genreId = getIntColumn(cache.getColumnIndex(result, MediaStore.Audio.Genres.Members.GENRE_ID), result)

        return GenreMember(id, audioId, genreId, title, duration, durationFormatted, album, artist, data, albumArt, albumId, artistId)
    }
}
