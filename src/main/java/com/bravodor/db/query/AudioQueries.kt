/*
 * AudioQueries is a stateless helper that builds SQL text fragments, signals media-store changes
 * and flattens audio models into Song lists. Its centre is toSongs, which picks a strategy from
 * the runtime type of the AudioDB: song lists pass through as-is, album and artist databases query
 * songs by the collected ids, and playlist and genre databases load each container's members and
 * concatenate them. Member databases map each row straight to a Song. Missing member fields become
 * defaults: -1 for ids, an empty string for text, and "0" for the formatted duration.
 */
package com.bravodor.db.query

import android.content.ContentResolver
import android.net.Uri
import com.google.common.collect.FluentIterable
import com.bravodor.db.database.AlbumDB
import com.bravodor.db.database.ArtistDB
import com.bravodor.db.database.AudioDB
import com.bravodor.db.database.GenreDB
import com.bravodor.db.database.GenreMemberDB
import com.bravodor.db.database.PlaylistDB
import com.bravodor.db.database.PlaylistMemberDB
import com.bravodor.db.database.SongDB
import com.bravodor.db.model.Audio
import com.bravodor.db.model.GenreMember
import com.bravodor.db.model.PlaylistMember
import com.bravodor.db.model.Song
import java.util.ArrayList

/**
 * Helpers for audio-related queries.
 */
object AudioQueries {

    /**
     * Extracts list of IDs from a list of audio models.
     */
    fun extractIds(audios: List<Audio>): List<Int> =
        FluentIterable.from(audios).transform<Int> { it.id }.toList()

    /**
     * Notifies content resolver of audio changes if enabled.
     */
    fun notifyAudioChanged(notify: Boolean, resolver: ContentResolver) {
        // Nothing happens when notify is false; otherwise the fixed external audio media Uri is
        // signalled with a null observer.
        if (notify) resolver.notifyChange(Uri.parse("content://media/external/audio/media"), null)
    }

    /**
     * Wraps a column name with UNICODE COLLATION for SQLite sorting.
     */
    fun withUnicodeCollation(column: String): String = "$column COLLATE UNICODE"

    /**
     * Builds a SQL IN clause for the given IDs.
     */
    fun buildInClause(column: String, ids: List<Int>): String =
        StringBuilder().apply {
            // For example, buildInClause("_id", listOf(3, 7)) produces "_id IN ( 3 , 7 ) ", the
            // same spacing that buildSingleInClause uses.
            append("$column IN ( ")
            // The first id is written bare and each later id is prefixed with " , ", so no
            // trailing separator remains.
            ids.forEachIndexed { i, id ->
                if (i == 0) append(id) else append(" , $id")
            }
            // The trailing space is kept so the fragment matches the single-value form character
            // for character.
            append(" ) ")
        }.toString()

    /**
     * Builds a SQL IN clause for a single value.
     */
    fun buildSingleInClause(column: String, value: Int): String = "$column IN ( $value ) "

    /**
     * Converts audio models into songs according to the database they came from.
     */
    @Suppress("UNCHECKED_CAST")
    fun toSongs(audioList: List<Audio>, audioDB: AudioDB): List<Song> {
        // The branches are tested in order, and any AudioDB type not listed yields an empty list.
        // The result is held as List<*> because the branches build differently typed lists before
        // the final cast.
        val songs: List<*> = when (audioDB) {
            is SongDB -> audioList
            is AlbumDB -> audioDB.getSongs(albumIdList = audioList.map { it.id }).loadAudios() as List<Song>
            is ArtistDB -> audioDB.getSongs(artistIdList = audioList.map { it.id }).loadAudios() as List<Song>
            is PlaylistDB -> FluentIterable.from(audioList)
                .transformAndConcat<PlaylistMember> {
                    // A null audio looks up id -1. Each playlist's members are loaded separately
                    // and appended in order, so a song present in two playlists appears twice in
                    // the result.
                    audioDB.getMembers(it?.id ?: -1).loadAudios() as List<PlaylistMember>
                }
                .transform<Song> { member ->
                    Song(
                        member?.audioId ?: -1,
                        member?.name ?: "",
                        member?.duration ?: 0,
                        member?.formattedDuration ?: "0",
                        member?.album ?: "",
                        member?.artist ?: "",
                        member?.data ?: "",
                        member?.albumArtPath,
                        member?.albumId ?: -1,
                        member?.artistId ?: -1,
                        0
                    )
                }
                .toList()
            is PlaylistMemberDB -> FluentIterable.from(audioList)
                .transform<Song> {
                    // Every element is cast to PlaylistMember, so an element of any other type
                    // throws ClassCastException here. The name is read from the original element,
                    // while the other fields come through the cast.
                    val member = it as PlaylistMember?
                    Song(
                        member?.audioId ?: -1,
                        it?.name ?: "",
                        member?.duration ?: 0,
                        member?.formattedDuration ?: "0",
                        member?.album ?: "",
                        member?.artist ?: "",
                        member?.data ?: "",
                        member?.albumArtPath,
                        member?.albumId ?: -1,
                        member?.artistId ?: -1,
                        0
                    )
                }
                .toList()
            is GenreDB -> FluentIterable.from(audioList)
                .transformAndConcat<GenreMember> {
                    // Mirrors the playlist branch: genre members are loaded per genre id, with -1
                    // for a null audio, and concatenated without removing duplicates.
                    audioDB.getMembers(it?.id ?: -1).loadAudios() as List<GenreMember>
                }
                .transform<Song> { member ->
                    Song(
                        member?.audioId ?: -1,
                        member?.name ?: "",
                        member?.duration ?: 0,
                        member?.formattedDuration ?: "0",
                        member?.album ?: "",
                        member?.artist ?: "",
                        member?.data ?: "",
                        member?.albumArtPath,
                        member?.albumId ?: -1,
                        member?.artistId ?: -1,
                        0
                    )
                }
                .toList()
            is GenreMemberDB -> FluentIterable.from(audioList)
                .transform<Song> {
                    // Each element must be a GenreMember or the cast throws ClassCastException.
                    // The mapping is otherwise identical to the playlist-member branch.
                    val member = it as GenreMember?
                    Song(
                        member?.audioId ?: -1,
                        it?.name ?: "",
                        member?.duration ?: 0,
                        member?.formattedDuration ?: "0",
                        member?.album ?: "",
                        member?.artist ?: "",
                        member?.data ?: "",
                        member?.albumArtPath,
                        member?.albumId ?: -1,
                        member?.artistId ?: -1,
                        0
                    )
                }
                .toList()
            else -> ArrayList<Song>()
        }
        // The cast is unchecked, so the SongDB branch returns audioList with whatever element
        // types it already held.
        return songs as List<Song>
    }

}
