// Stand-in for Android's media provider (authority "media"), which Robolectric lacks; the runs and
// the tests register it. It keeps audio rows in an in-memory SQLite database and answers only the
// URIs the app uses: external audio media, albums and artists derived from the audio rows, an
// artist's albums, genres and their members, playlists and their members (with
// Playlists.Members.moveItem), and album art. It scans nothing by itself: indexFile inserts the
// row for a real file, as the system scanner would.
package com.bravodor.stubs

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.UriMatcher
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import java.io.File
import java.io.FileNotFoundException

class MediaStoreProvider : ContentProvider() {

    private lateinit var helper: SQLiteOpenHelper

    override fun onCreate(): Boolean {
        // The database has no file name, so SQLite keeps it in memory and it is lost with the
        // provider; the real media provider keeps its index on disk across runs.
        helper = object : SQLiteOpenHelper(context, null, null, 1) {
            override fun onCreate(db: SQLiteDatabase) {
                db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, _display_name TEXT, _size INTEGER, mime_type TEXT, title TEXT, artist TEXT, album TEXT, album_id INTEGER, artist_id INTEGER, duration INTEGER, date_added INTEGER, date_modified INTEGER, track INTEGER, year INTEGER, is_music INTEGER DEFAULT 0, is_podcast INTEGER DEFAULT 0, is_alarm INTEGER DEFAULT 0, is_ringtone INTEGER DEFAULT 0, is_notification INTEGER DEFAULT 0)")
                db.execSQL("CREATE TABLE album_keys (_id INTEGER PRIMARY KEY AUTOINCREMENT, album TEXT UNIQUE)")
                db.execSQL("CREATE TABLE artist_keys (_id INTEGER PRIMARY KEY AUTOINCREMENT, artist TEXT UNIQUE)")
                db.execSQL("CREATE TABLE album_art (album_id INTEGER PRIMARY KEY, _data TEXT)")
                db.execSQL("CREATE TABLE playlists (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, _data TEXT, date_added INTEGER, date_modified INTEGER)")
                db.execSQL("CREATE TABLE playlist_map (_id INTEGER PRIMARY KEY AUTOINCREMENT, audio_id INTEGER, playlist_id INTEGER, play_order INTEGER)")
                db.execSQL("CREATE TABLE genres (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT)")
                db.execSQL("CREATE TABLE genre_map (_id INTEGER PRIMARY KEY AUTOINCREMENT, audio_id INTEGER, genre_id INTEGER)")
                db.execSQL("CREATE VIEW albums AS SELECT g.*, art._data AS album_art FROM (SELECT album_id AS _id, album_id, MAX(album) AS album, MAX(artist) AS artist, COUNT(*) AS numsongs, MIN(year) AS minyear, MAX(year) AS maxyear FROM audio GROUP BY album_id) g LEFT JOIN album_art art ON art.album_id = g._id")
                db.execSQL("CREATE VIEW artists AS SELECT artist_id AS _id, artist_id, MAX(artist) AS artist, COUNT(DISTINCT album_id) AS number_of_albums, COUNT(*) AS number_of_tracks FROM audio GROUP BY artist_id")
                db.execSQL("CREATE VIEW playlist_members AS SELECT m._id AS _id, m.audio_id AS audio_id, m.playlist_id AS playlist_id, m.play_order AS play_order, $AUDIO_COLUMNS FROM playlist_map m JOIN audio a ON a._id = m.audio_id")
                db.execSQL("CREATE VIEW genre_members AS SELECT a._id AS _id, a._id AS audio_id, m.genre_id AS genre_id, $AUDIO_COLUMNS FROM genre_map m JOIN audio a ON a._id = m.audio_id")
            }

            override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
        }
        return true
    }

    /**
     * No permission is checked here or in insert, update and delete; the real media provider
     * enforces the storage read and write permissions.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor? {
        val id = idOf(uri)
        val (table, fixed) = when (MATCHER.match(uri)) {
            AUDIO -> "audio" to null
            AUDIO_ID -> "audio" to "_id = $id"
            ALBUMS -> "albums" to null
            ALBUM_ID -> "albums" to "_id = $id"
            ARTISTS -> "artists" to null
            ARTIST_ID -> "artists" to "_id = $id"
            ARTIST_ALBUMS -> "albums" to "_id IN (SELECT album_id FROM audio WHERE artist_id = $id)"
            GENRES -> "genres" to null
            GENRE_ID -> "genres" to "_id = $id"
            GENRE_MEMBERS -> "genre_members" to "genre_id = $id"
            PLAYLISTS -> "playlists" to null
            PLAYLIST_ID -> "playlists" to "_id = $id"
            PLAYLIST_MEMBERS -> "playlist_members" to "playlist_id = $id"
            PLAYLIST_MEMBER_ID -> "playlist_members" to "playlist_id = $id AND _id = ${uri.lastPathSegment!!.toLong()}"
            ALBUM_ART_ID -> "album_art" to "album_id = $id"
            else -> return null
        }
        val cursor = helper.readableDatabase.query(table, projection, where(fixed, selection), selectionArgs, null, null, collate(sortOrder))
        cursor.setNotificationUri(context!!.contentResolver, uri)
        return cursor
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        val db = helper.writableDatabase
        val row = ContentValues(values ?: ContentValues())
        val id = idOf(uri)
        val inserted = when (MATCHER.match(uri)) {
            AUDIO -> {
                row.remove(MediaStore.Audio.Media._ID)
                if (!row.containsKey("album_id")) row.put("album_id", keyOf(db, "album", row.getAsString("album")))
                if (!row.containsKey("artist_id")) row.put("artist_id", keyOf(db, "artist", row.getAsString("artist")))
                if (!row.containsKey("date_added")) row.put("date_added", System.currentTimeMillis() / 1000)
                ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, db.insert("audio", null, row))
            }
            PLAYLISTS -> {
                if (!row.containsKey("date_added")) row.put("date_added", System.currentTimeMillis() / 1000)
                ContentUris.withAppendedId(uri, db.insert("playlists", null, row))
            }
            GENRES -> ContentUris.withAppendedId(uri, db.insert("genres", null, row))
            PLAYLIST_MEMBERS -> {
                row.put("playlist_id", id)
                ContentUris.withAppendedId(uri, db.insert("playlist_map", null, row))
            }
            GENRE_MEMBERS -> {
                row.put("genre_id", id)
                ContentUris.withAppendedId(uri, db.insert("genre_map", null, row))
            }
            ALBUM_ART -> {
                db.insertWithOnConflict("album_art", null, row, SQLiteDatabase.CONFLICT_REPLACE)
                ContentUris.withAppendedId(uri, row.getAsLong("album_id"))
            }
            else -> return null
        }
        // A failed SQLite insert gives row id -1.
        if (inserted.lastPathSegment == "-1") return null
        notifyChange(uri)
        return inserted
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int {
        val db = helper.writableDatabase
        val id = idOf(uri)
        val count = when (MATCHER.match(uri)) {
            AUDIO -> db.update("audio", values, collate(selection), selectionArgs)
            AUDIO_ID -> db.update("audio", values, where("_id = $id", selection), selectionArgs)
            PLAYLISTS -> db.update("playlists", values, collate(selection), selectionArgs)
            PLAYLIST_ID -> db.update("playlists", values, where("_id = $id", selection), selectionArgs)
            GENRES -> db.update("genres", values, collate(selection), selectionArgs)
            GENRE_ID -> db.update("genres", values, where("_id = $id", selection), selectionArgs)
            PLAYLIST_MEMBER_ID -> if (uri.getQueryParameter("move") == "true") {
                moveItem(db, id, uri.lastPathSegment!!.toInt(), values!!.getAsInteger(MediaStore.Audio.Playlists.Members.PLAY_ORDER)!!)
            } else {
                db.update("playlist_map", values, where("playlist_id = $id AND _id = ${uri.lastPathSegment!!.toLong()}", selection), selectionArgs)
            }
            else -> 0
        }
        if (count > 0) notifyChange(uri)
        return count
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int {
        val db = helper.writableDatabase
        val id = idOf(uri)
        val count = when (MATCHER.match(uri)) {
            AUDIO -> db.delete("audio", collate(selection), selectionArgs)
            AUDIO_ID -> db.delete("audio", where("_id = $id", selection), selectionArgs)
            PLAYLISTS -> db.delete("playlists", collate(selection), selectionArgs)
            PLAYLIST_ID -> db.delete("playlists", where("_id = $id", selection), selectionArgs)
            GENRES -> db.delete("genres", collate(selection), selectionArgs)
            GENRE_ID -> db.delete("genres", where("_id = $id", selection), selectionArgs)
            PLAYLIST_MEMBERS -> db.delete("playlist_map", "_id IN (SELECT _id FROM playlist_members WHERE ${where("playlist_id = $id", selection)})", selectionArgs)
            PLAYLIST_MEMBER_ID -> db.delete("playlist_map", where("playlist_id = $id AND _id = ${uri.lastPathSegment!!.toLong()}", selection), selectionArgs)
            GENRE_MEMBERS -> db.delete("genre_map", "genre_id = $id AND audio_id IN (SELECT audio_id FROM genre_members WHERE ${where("genre_id = $id", selection)})", selectionArgs)
            ALBUM_ART_ID -> db.delete("album_art", "album_id = $id", null)
            else -> 0
        }
        // Members of deleted songs, playlists and genres go with them.
        db.execSQL("DELETE FROM playlist_map WHERE audio_id NOT IN (SELECT _id FROM audio) OR playlist_id NOT IN (SELECT _id FROM playlists)")
        db.execSQL("DELETE FROM genre_map WHERE audio_id NOT IN (SELECT _id FROM audio) OR genre_id NOT IN (SELECT _id FROM genres)")
        if (count > 0) notifyChange(uri)
        return count
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor? {
        // Only album art can be opened, and every other URI throws FileNotFoundException; the real
        // media provider also opens the audio file behind a media URI.
        if (MATCHER.match(uri) != ALBUM_ART_ID) throw FileNotFoundException(uri.toString())
        val path = helper.readableDatabase.rawQuery("SELECT _data FROM album_art WHERE album_id = ?", arrayOf(idOf(uri).toString())).use {
            if (it.moveToFirst()) it.getString(0) else null
        }
        if (path == null || !File(path).exists()) throw FileNotFoundException(uri.toString())
        return ParcelFileDescriptor.open(File(path), ParcelFileDescriptor.MODE_READ_ONLY)
    }

    /**
     * Gives no MIME type for any URI, unlike the real media provider, which reports types for its
     * media URIs.
     */
    override fun getType(uri: Uri): String? = null

    /**
     * As the media provider does: the member at position from (in play order) takes the play order
     * of the member at position to, and the members between shift by one.
     */
    private fun moveItem(db: SQLiteDatabase, playlistId: Long, from: Int, to: Int): Int {
        val orders = db.rawQuery("SELECT play_order FROM playlist_map WHERE playlist_id = ? ORDER BY play_order", arrayOf(playlistId.toString())).use {
            generateSequence { if (it.moveToNext()) it.getInt(0) else null }.toList()
        }
        if (from == to || from !in orders.indices || to !in orders.indices) return 0
        val fromOrder = orders[from]
        val toOrder = orders[to]
        db.beginTransaction()
        try {
            val args = arrayOf<Any>(playlistId, fromOrder)
            db.execSQL("UPDATE playlist_map SET play_order = -1 WHERE playlist_id = ? AND play_order = ?", args)
            if (from < to) {
                db.execSQL("UPDATE playlist_map SET play_order = play_order - 1 WHERE playlist_id = ? AND play_order > ? AND play_order <= ?", arrayOf<Any>(playlistId, fromOrder, toOrder))
            } else {
                db.execSQL("UPDATE playlist_map SET play_order = play_order + 1 WHERE playlist_id = ? AND play_order < ? AND play_order >= ?", arrayOf<Any>(playlistId, fromOrder, toOrder))
            }
            db.execSQL("UPDATE playlist_map SET play_order = ? WHERE playlist_id = ? AND play_order = -1", arrayOf<Any>(toOrder, playlistId))
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
        return Math.abs(to - from) + 1
    }

    /** The id of an album or artist name, made on first use, as the scanner keys them. */
    private fun keyOf(db: SQLiteDatabase, column: String, name: String?): Long {
        val value = name ?: MediaStore.UNKNOWN_STRING
        db.execSQL("INSERT OR IGNORE INTO ${column}_keys ($column) VALUES (?)", arrayOf(value))
        return db.rawQuery("SELECT _id FROM ${column}_keys WHERE $column = ?", arrayOf(value)).use {
            it.moveToFirst()
            it.getLong(0)
        }
    }

    private fun idOf(uri: Uri): Long = uri.pathSegments.getOrNull(3)?.toLongOrNull() ?: -1

    private fun where(fixed: String?, selection: String?): String? = when {
        selection.isNullOrBlank() -> fixed
        fixed == null -> collate(selection)
        else -> "$fixed AND (${collate(selection)})"
    }

    // SQLite has no UNICODE collation here; case-insensitive order stands in for it.
    private fun collate(sql: String?): String? = sql?.replace(UNICODE, "COLLATE NOCASE")

    private fun notifyChange(uri: Uri) {
        context!!.contentResolver.notifyChange(uri, null)
    }

    companion object {
        private const val AUDIO_COLUMNS = "a._data AS _data, a._display_name AS _display_name, a._size AS _size, a.mime_type AS mime_type, a.title AS title, a.artist AS artist, a.album AS album, a.album_id AS album_id, a.artist_id AS artist_id, a.duration AS duration, a.date_added AS date_added, a.date_modified AS date_modified, a.track AS track, a.year AS year, a.is_music AS is_music, a.is_podcast AS is_podcast, a.is_alarm AS is_alarm, a.is_ringtone AS is_ringtone, a.is_notification AS is_notification"
        private val UNICODE = Regex("COLLATE\\s+UNICODE", RegexOption.IGNORE_CASE)

        private const val AUDIO = 1
        private const val AUDIO_ID = 2
        private const val ALBUMS = 3
        private const val ALBUM_ID = 4
        private const val ARTISTS = 5
        private const val ARTIST_ID = 6
        private const val ARTIST_ALBUMS = 7
        private const val GENRES = 8
        private const val GENRE_ID = 9
        private const val GENRE_MEMBERS = 10
        private const val PLAYLISTS = 11
        private const val PLAYLIST_ID = 12
        private const val PLAYLIST_MEMBERS = 13
        private const val PLAYLIST_MEMBER_ID = 14
        private const val ALBUM_ART = 15
        private const val ALBUM_ART_ID = 16

        private val MATCHER = UriMatcher(UriMatcher.NO_MATCH).apply {
            addURI("media", "external/audio/media", AUDIO)
            addURI("media", "external/audio/media/#", AUDIO_ID)
            addURI("media", "external/audio/albums", ALBUMS)
            addURI("media", "external/audio/albums/#", ALBUM_ID)
            addURI("media", "external/audio/artists", ARTISTS)
            addURI("media", "external/audio/artists/#", ARTIST_ID)
            addURI("media", "external/audio/artists/#/albums", ARTIST_ALBUMS)
            addURI("media", "external/audio/genres", GENRES)
            addURI("media", "external/audio/genres/#", GENRE_ID)
            addURI("media", "external/audio/genres/#/members", GENRE_MEMBERS)
            addURI("media", "external/audio/playlists", PLAYLISTS)
            addURI("media", "external/audio/playlists/#", PLAYLIST_ID)
            addURI("media", "external/audio/playlists/#/members", PLAYLIST_MEMBERS)
            addURI("media", "external/audio/playlists/#/members/#", PLAYLIST_MEMBER_ID)
            addURI("media", "external/audio/albumart", ALBUM_ART)
            addURI("media", "external/audio/albumart/#", ALBUM_ART_ID)
        }

        /**
         * Indexes a real file the way the scanner would: one music row with its tags, and its
         * genre (made on first use) when one is given. Returns the row's uri.
         */
        fun indexFile(context: Context, file: File, title: String, artist: String, album: String, durationMs: Long, mimeType: String, genre: String? = null): Uri? {
            val resolver = context.contentResolver
            val uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, ContentValues().apply {
                put(MediaStore.Audio.Media.DATA, file.absolutePath)
                put(MediaStore.Audio.Media.DISPLAY_NAME, file.name)
                put(MediaStore.Audio.Media.SIZE, file.length())
                put(MediaStore.Audio.Media.TITLE, title)
                put(MediaStore.Audio.Media.ARTIST, artist)
                put(MediaStore.Audio.Media.ALBUM, album)
                put(MediaStore.Audio.Media.DURATION, durationMs)
                put(MediaStore.Audio.Media.MIME_TYPE, mimeType)
                put(MediaStore.Audio.Media.DATE_MODIFIED, file.lastModified() / 1000)
                put(MediaStore.Audio.Media.IS_MUSIC, 1)
            }) ?: return null
            if (genre != null) {
                val genreId = resolver.query(MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI, null, "name = ?", arrayOf(genre), null)?.use {
                    if (it.moveToFirst()) it.getLong(0) else null
                } ?: ContentUris.parseId(resolver.insert(MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI, ContentValues().apply { put("name", genre) })!!)
                resolver.insert(MediaStore.Audio.Genres.Members.getContentUri("external", genreId), ContentValues().apply {
                    put(MediaStore.Audio.Genres.Members.AUDIO_ID, ContentUris.parseId(uri))
                })
            }
            return uri
        }
    }
}
