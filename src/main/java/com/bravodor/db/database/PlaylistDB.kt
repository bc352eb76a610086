/*
 * Lists playlists, and for each playlist row it builds a PlaylistMemberDB only to count its
 * members. Loading n playlists therefore runs n extra queries, and each of those member lists also
 * builds its own remover, inserter and mover.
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
import com.bravodor.db.model.Playlist
import com.bravodor.db.query.AudioQueries

/**
 * Lists playlists sorted by name; the playlist table's own ids are used for removing and updating.
 */
class PlaylistDB(context: Context) : AudioDB(
    context,
    MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
    null,
    null,
    null,
    AudioQueries.withUnicodeCollation(MediaStore.Audio.PlaylistsColumns.NAME)
) {
    init {
        setupLoaders(context)
    }

    private fun setupLoaders(context: Context) {
        remover = MediaStoreRemover(context, logger, uri, MediaStore.Audio.Playlists._ID)
        inserter = MediaStoreInserter(logger, context)
        updater = MediaStoreUpdater(logger, context, MediaStore.Audio.Playlists._ID, uri)
        logger.logCreated(DbLogTag.TAG_PLAYLIST_DB)
    }

    override fun readRow(columnCache: CursorColumnCache, result: Cursor?): Audio {
        val id = getIntColumn(columnCache.getColumnIndex(result, MediaStore.Audio.Playlists._ID), result)
        val name = getStringColumn(columnCache.getColumnIndex(result, MediaStore.Audio.PlaylistsColumns.NAME), result)
        val members = getMembers(id)
        // count queries the members table and closes the cursor. The PlaylistMemberDB is not kept
        // after that.
        val memberCount = members.count
        val playlist = Playlist(id, name, memberCount)
        this.logger.logNewAudio(playlist)

        return playlist
    }

    /**
     * Each call returns a fresh PlaylistMemberDB for the given playlist id, with its mover bound
     * to that id.
     */
    fun getMembers(playlistId: Int): PlaylistMemberDB {
        return PlaylistMemberDB(context, playlistId)
    }
}
