/*
 * Lists songs from the media table. The one-argument constructor gives all songs sorted by title;
 * the full constructor gives a caller-filtered set, such as the one AlbumDB and ArtistDB build in
 * getSongs. The caller's filter is kept as baseSelection and joined with buildSelection each time
 * load runs, including once from init. Each row becomes a Song with its formatted duration, album
 * art and date added, and removing and updating are keyed by the media table's _ID.
 */
package com.bravodor.db.database

import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.provider.MediaStore

import com.bravodor.b.TimeFormatter
import com.bravodor.a.DbLogTag
import com.bravodor.db.a.FileRemover
import com.bravodor.db.a.MediaStoreUpdater
import com.bravodor.db.model.Audio
import com.bravodor.db.model.Song
import com.bravodor.db.query.AudioQueries

class SongDB(context: Context, uri: Uri, projection: Array<String>?, private val baseSelection: String?, selectionArgs: Array<String>?, sortOrder: String?) : SongListDB(
    context,
    uri,
    projection,
    baseSelection,
    selectionArgs,
    sortOrder
) {
    /**
     * This gives all songs, with no base filter, sorted by title.
     */
    constructor(context: Context) : this(
        context,
        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
        null,
        null,
        null,
        AudioQueries.withUnicodeCollation(MediaStore.Audio.Media.TITLE)
    )

    init {
        setupLoaders(context)
    }

    private fun setupLoaders(context: Context) {
        remover = FileRemover(context, logger, MediaStore.Audio.Media._ID, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI)
        updater = MediaStoreUpdater(logger, context, MediaStore.Audio.Media._ID, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI)
        // load runs here so that the combined selection is in place before the first query. Until
        // then, selection holds only the base filter passed to the superclass.
        load()
        logger.logCreated(DbLogTag.TAG_SONG_DB)
    }

    // The caller's part, such as the album or artist filter passed in by getSongs, is kept on
    // every reload.
    override fun load() {
        // For example, a base filter X and a built part Y give X AND (Y). The parentheses stop any
        // OR inside Y from escaping the AND.
        selection = if (baseSelection != null) {
            "$baseSelection AND (${buildSelection()})"
        }
        else {
            buildSelection()
        }
    }

    override fun readRow(columnCache: CursorColumnCache, result: Cursor?): Audio {
        val song = buildSong(columnCache, result)
        this.logger.logNewAudio(song)

        return song
    }

    private fun buildSong(cache: CursorColumnCache, result: Cursor?): Audio {
        val id = getIntColumn(cache.getColumnIndex(result, MediaStore.Audio.AudioColumns._ID), result)
        val title = getStringColumn(cache.getColumnIndex(result, MediaStore.Audio.AudioColumns.TITLE), result)
        val duration = getIntColumn(cache.getColumnIndex(result, MediaStore.Audio.AudioColumns.DURATION), result)
        val durationFormatted = TimeFormatter.formatDuration(duration.toLong())
        val album = getStringColumn(cache.getColumnIndex(result, MediaStore.Audio.AudioColumns.ALBUM), result)
        val albumId = getIntColumn(cache.getColumnIndex(result, MediaStore.Audio.AudioColumns.ALBUM_ID), result)
        val artistId = getIntColumn(cache.getColumnIndex(result, MediaStore.Audio.AudioColumns.ARTIST_ID), result)
        val artist = getStringColumn(cache.getColumnIndex(result, MediaStore.Audio.AudioColumns.ARTIST), result)
        val data    = getStringColumn(cache.getColumnIndex(result, MediaStore.Audio.AudioColumns.DATA), result)
        val dateAdded = getIntColumn(cache.getColumnIndex(result, MediaStore.Audio.AudioColumns.DATE_ADDED), result)
        // ALBUM_ID is read again for the art lookup, and it equals albumId above.
        val albumArt = getAlbumArt(getIntColumn(cache.getColumnIndex(result, MediaStore.Audio.AudioColumns.ALBUM_ID), result))

        return Song(id, title, duration, durationFormatted, album, artist, data, albumArt, albumId, artistId, dateAdded)
    }
}
