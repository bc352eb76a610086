/*
 * Lists albums from MediaStore, either all of them or one artist's, sorted by album name, and
 * turns each cursor row into an Album in readRow. Removing and updating go to helpers aimed at the
 * songs table and keyed by album id. updateAlbumArt rewrites an album's art row through the
 * content resolver, and getSongs opens a SongDB filtered to one or more albums.
 */
package com.bravodor.db.database

import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.provider.MediaStore

import com.bravodor.a.DbLogTag
import com.bravodor.db.a.FileRemover
import com.bravodor.db.a.MediaStoreUpdater
import com.bravodor.db.model.Album
import com.bravodor.db.model.Audio
import com.bravodor.db.query.AudioQueries

/**
 * Any artistId above -1, including 0, selects that artist's albums, and the default -1 selects all
 * albums. For example, artistId 7 queries only the albums of artist 7.
 */
class AlbumDB(context: Context, artistId: Int = -1) : AudioDB(
        context,
        if (artistId > -1) {
            MediaStore.Audio.Artists.Albums.getContentUri(
                "external",
                artistId.toLong()
            )
        }
        else {
            MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI
        },
    null,
    null,
    null,
    AudioQueries.withUnicodeCollation(MediaStore.Audio.AlbumColumns.ALBUM)
) {
    init {
        setupLoaders(context)
    }

    // This runs from init, so it replaces the default remover that the base class built. Both
    // helpers get the songs table and its ALBUM_ID column, not the albums uri queried here.
    private fun setupLoaders(context: Context) {
        remover = FileRemover(context, logger, MediaStore.Audio.Media.ALBUM_ID, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI)
        updater = MediaStoreUpdater(logger, context, MediaStore.Audio.Media.ALBUM_ID, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI)
        logger.logCreated(DbLogTag.TAG_ALBUM_DB)
    }

    fun updateAlbumArt(albumId: Int, values: ContentValues?): Boolean {
        var result: Boolean = false
        if (values != null && values.size() > 0) {
            // This writes into the caller's ContentValues, so the album id stays in that object
            // after the call.
            values.put(MediaStore.Audio.Media.ALBUM_ID, albumId)
            val uri = ContentUris.withAppendedId(
                Uri.parse("content://media/external/audio/albumart"),
                albumId.toLong()
            )

            // The old art row is deleted first and its count is ignored, so result reflects only
            // the insert. For albumId 12, the row deleted is the one at the albumart uri ending in
            // /12.
            contentResolver.delete(uri, null, null)
            result = contentResolver.insert(
                Uri.parse("content://media/external/audio/albumart"), values) != null
            AudioQueries.notifyAudioChanged(result, contentResolver)
            logger.logAlbumArtUpdateResult(result, values)
        }
        else {
            // Null or empty values are rejected as a failed update.
            logger.logUpdateAllFailure()
        }
        return result
    }

    override fun readRow(columnCache: CursorColumnCache, result: Cursor?): Audio {
        val id = getIntColumn(
            columnCache.getColumnIndex(result,
                MediaStore.Audio.Albums._ID
            ),
            result
        )
        val albumName = getStringColumn(
            columnCache.getColumnIndex(result,
                MediaStore.Audio.AlbumColumns.ALBUM
            ),
            result
        )
        val artist = getStringColumn(
            columnCache.getColumnIndex(result,
                MediaStore.Audio.AlbumColumns.ARTIST
            ),
            result
        )
        val numberOfSongs = getIntColumn(
            columnCache.getColumnIndex(result,
                MediaStore.Audio.AlbumColumns.NUMBER_OF_SONGS
            ),
            result
        )
        val albumArt = getStringColumn(
            columnCache.getColumnIndex(result,
                MediaStore.Audio.AlbumColumns.ALBUM_ART
            ),
            result
        )

        val album = Album(id, albumName, artist, numberOfSongs, albumArt)
        this.logger.logNewAudio(album)
        return album
    }

    fun getSongs(albumId: Int = -1, albumIdList: List<Int> = mutableListOf()): SongDB {
        // An empty list, the default, falls back to the single albumId, which itself defaults to
        // -1. Any non-empty list takes over, and albumId is then ignored.
        val selection: String = if (albumIdList == listOf<Int>()) {
            AudioQueries.buildSingleInClause(MediaStore.Audio.Media.ALBUM_ID, albumId)
        }
        else {
            AudioQueries.buildInClause(MediaStore.Audio.Media.ALBUM_ID, albumIdList)
        }
        // The returned SongDB covers the whole media table, narrowed only by the album clause, and
        // it gets no sort order.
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
