/*
 * Lists artists from MediaStore sorted by artist name and builds an Artist, with its album count,
 * from each row. It also hands out SongDB instances filtered by one or more artist ids. Removing
 * and updating go through helpers pointed at the songs table and keyed by ARTIST_ID.
 */
package com.bravodor.db.database

import android.content.Context
import android.database.Cursor
import android.provider.MediaStore

import com.bravodor.a.DbLogTag
import com.bravodor.db.a.FileRemover
import com.bravodor.db.a.MediaStoreUpdater
import com.bravodor.db.model.Artist
import com.bravodor.db.model.Audio
import com.bravodor.db.query.AudioQueries

class ArtistDB(context: Context) : AudioDB(
    context,
    MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI,
    null,
    null,
    null,
    AudioQueries.withUnicodeCollation(MediaStore.Audio.ArtistColumns.ARTIST)
) {
    init {
        setupLoaders(context)
    }

    private fun setupLoaders(context: Context) {
        remover = FileRemover(context, logger, MediaStore.Audio.Media.ARTIST_ID, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI)
        updater =
            MediaStoreUpdater(logger, context, MediaStore.Audio.Media.ARTIST_ID, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI)
        logger.logCreated(DbLogTag.TAG_ARTIST_DB)
    }

    override fun readRow(columnCache: CursorColumnCache, result: Cursor?): Audio {
        val id = getIntColumn(columnCache.getColumnIndex(result,
            MediaStore.Audio.Artists._ID
        ), result)
        val artistName = getStringColumn(columnCache.getColumnIndex(result, MediaStore.Audio.ArtistColumns.ARTIST), result)
        val albumCount = getIntColumn(columnCache.getColumnIndex(result, MediaStore.Audio.ArtistColumns.NUMBER_OF_ALBUMS), result)

        val artist = Artist(id, artistName, albumCount)
        this.logger.logNewAudio(artist)
        return artist
    }

    fun getSongs(artistId: Int = -1, artistIdList: List<Int> = mutableListOf()): SongDB {
        // An empty list, the default, means the single artistId is used, and that defaults to -1.
        // A non-empty list overrides artistId entirely.
        val selection: String = if (artistIdList == listOf<Int>()) {
            AudioQueries.buildSingleInClause(MediaStore.Audio.Media.ARTIST_ID, artistId)
        }
        else {
            AudioQueries.buildInClause(MediaStore.Audio.Media.ARTIST_ID, artistIdList)
        }

        // No sort order is passed, so the returned SongDB does not sort by title the way SongDB's
        // one-argument constructor does.
        return SongDB(
            context,
            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
            null,
            selection,
            null,
            null
        )
    }
}
