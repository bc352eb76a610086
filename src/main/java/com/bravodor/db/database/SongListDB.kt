/*
 * Base for song lists that query the audio media store through AudioDB. Subclasses supply load.
 * They can build their selection from the audio types saved in the player preferences, and look up
 * an album's art path by album id.
 */
package com.bravodor.db.database

import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.provider.MediaStore
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.bravodor.db.query.AudioQueries
import com.bravodor.media.library.PlayerPrefs

abstract class SongListDB(
    context: Context,
    uri: Uri,
    projection: Array<String>?,
    selection: String?,
    selectionArgs: Array<String>?,
    sortOrder: String?
) : AudioDB(context, uri, projection, selection, selectionArgs, sortOrder) {
    abstract fun load()

    // Joins the selections of the audio types chosen in the preferences with OR
    fun buildSelection(): String {
        // Stays empty when the saved array has no entries.
        var selection: String = ""
        val filterAudioTypes = PlayerPrefs.getInstance(context).filterAudioTypes
        // The preference holds a JSON array of type codes; for example [0,1] becomes "is_music ==
        // 1 OR is_podcast == 1".
        val types =
            Gson().fromJson<List<Int>>(filterAudioTypes, object : TypeToken<List<Int?>?>() {}.type)
        for ((index, type) in types.withIndex()) {
            selection = if (index == 0) {
                selectionForType(type)
            } else {
                "$selection OR " + selectionForType(type)
            }
        }
        return selection
    }

    // Unknown filter types fall back to music
    private fun selectionForType(type: Int): String {
        // Code 2 has no case of its own, so it also yields the music clause.
        return when (type) {
            0 -> "is_music == 1"
            1 -> "is_podcast == 1"
            3 -> "is_alarm == 1"
            4 -> "is_ringtone == 1"
            5 -> "is_notification == 1"
            else -> "is_music == 1"
        }
    }

    fun getAlbumArt(albumId: Int): String? {
        var albumArt: String? = null
        // The where clause comes from AudioQueries, built on the album _ID column and albumId.
        val cursor: Cursor? = contentResolver.query(
            MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
            null,
            AudioQueries.buildSingleInClause(MediaStore.Audio.Albums._ID, albumId),
            null,
            null
        )
        // A null cursor or no matching row leaves the result null, and the cursor is closed only
        // when it is non-null.
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                albumArt = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.AlbumColumns.ALBUM_ART))
            }
            cursor.close()
        }
        return albumArt
    }
}
