/*
 * Lists genres, and for each genre row it builds a GenreMemberDB and counts that genre's members.
 * Loading n genres therefore runs n extra queries beyond the main one.
 */
package com.bravodor.db.database

import android.content.Context
import android.database.Cursor
import android.provider.MediaStore

import com.bravodor.a.DbLogTag
import com.bravodor.db.a.MediaStoreInserter
import com.bravodor.db.a.MediaStoreRemover
import com.bravodor.db.a.MediaStoreUpdater
import com.bravodor.db.model.Audio
import com.bravodor.db.model.Genre
import com.bravodor.db.query.AudioQueries

/**
 * Lists genres sorted by name; the genre table's own ids are used for removing and updating.
 */
class GenreDB(context: Context) : AudioDB(
    context,
    MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI,
    null,
    null,
    null,
    AudioQueries.withUnicodeCollation(MediaStore.Audio.GenresColumns.NAME)
) {
    init {
        setupLoaders(context)
    }

    private fun setupLoaders(context: Context) {
        remover = MediaStoreRemover(context, logger, uri, MediaStore.Audio.Genres._ID)
        inserter = MediaStoreInserter(logger, context)
        updater = MediaStoreUpdater(logger, context, MediaStore.Audio.Genres._ID, uri)
        logger.logCreated(DbLogTag.TAG_GENRE_DB)
    }

    override fun readRow(columnCache: CursorColumnCache, result: Cursor?): Audio {
        val id = getIntColumn(columnCache.getColumnIndex(result, MediaStore.Audio.Genres._ID), result)
        val name = getStringColumn(columnCache.getColumnIndex(result, MediaStore.Audio.GenresColumns.NAME), result)
        // count runs a query on the members table and closes it. The GenreMemberDB is dropped once
        // its count has been read.
        val members = getMembers(id)
        val memberCount = members.count
        val genre = Genre(id, name, memberCount)
        this.logger.logNewAudio(genre)

        return genre
    }

    /**
     * Each call creates a new GenreMemberDB, and its init sets its own remover, inserter and
     * selection.
     */
    fun getMembers(genreId: Int): GenreMemberDB {
        return GenreMemberDB(context, genreId)
    }
}
