/*
 * Builds MediaMetadataCompat items off the main thread with AsyncTask and hands them to the
 * listener in onPostExecute on the main thread. Given songs are converted one to one, in order. An
 * empty list is replaced by a MediaStore query of all external audio sorted by title, with a
 * second query per row for the album art path. As with any AsyncTask, each instance can be
 * executed only once.
 */
package com.bravodor.media.library

import android.annotation.SuppressLint
import android.content.ContentResolver
import android.os.AsyncTask
import android.provider.MediaStore
import android.support.v4.media.MediaMetadataCompat
import com.bravodor.media.library.model.SongMedia

@SuppressLint("StaticFieldLeak")
internal class SongLoader(
        private val resolver: ContentResolver,
        private var songs: List<SongMedia>,
        private val listener: (ArrayList<MediaMetadataCompat>) -> Unit)
    : AsyncTask<Void, Void, ArrayList<MediaMetadataCompat>>() {


    override fun doInBackground(vararg params: Void?): ArrayList<MediaMetadataCompat> {
        return buildMediaItems(*params)
    }

    override fun onPostExecute(result: ArrayList<MediaMetadataCompat>) {
        deliverResult(result)
    }

    /**
     * The listener receives the same list that doInBackground built, after the base onPostExecute
     * has run.
     */
    protected fun deliverResult(mediaItems: ArrayList<MediaMetadataCompat>) {
        super.onPostExecute(mediaItems)
        listener.invoke(mediaItems)
    }

    protected fun buildMediaItems(vararg params: Void?): ArrayList<MediaMetadataCompat> {
        //Prepare Media List
        val mediaItems = arrayListOf<MediaMetadataCompat>()
        // Overwrites songs, so the device query result is what gets converted.
        if (songs.isEmpty()) songs = queryDeviceSongs()
        mediaItems.addAll(songs.map {
            return@map MediaMetadataCompat.Builder().toMetadata(it).build()
        })
        return mediaItems
    }

    private fun queryDeviceSongs(): List<SongMedia> {
        val collectedSongs = arrayListOf<SongMedia>()
        // A null projection returns every column, and rows are ordered by title under UNICODE
        // collation.
        val cursor = resolver.query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                null,
                null,
                null,
                MediaStore.Audio.Media.TITLE + " COLLATE UNICODE"
        )
        // A null cursor or an empty result gives an empty list.
        if (cursor != null && cursor.moveToFirst()) {
            do {

                val id = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media._ID))
                        ?: ""
                val title = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE))
                        ?: ""
                val artist = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST))
                        ?: ""
                val album = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM))
                        ?: ""
                val duration = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.DURATION))
                val data = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA))
                        ?: ""

                val albumId = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID))
                // This adds one album query per row, so loading 100 songs runs 101 queries.
                val albumArtPath = getAlbumArt(albumId)

                val song = SongMedia(
                        id = id,
                        name = title,
                        album = album,
                        artist = artist,
                        duration = duration,
                        data = data,
                        albumArtPath = albumArtPath
                )
                collectedSongs.add(song)
            } while (cursor.moveToNext())
        }
        cursor?.close()
        return collectedSongs
    }

    /**
     * Returns the ALBUM_ART value of the first matching album row, or null when there is no cursor
     * or no row; getColumnIndexOrThrow throws if the column is absent.
     */
    fun getAlbumArt(albumId: Int): String? {
        var albumArtPath: String? = null
        val cursor = resolver.query(
                MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, null, buildIdFilter(MediaStore.Audio.Albums._ID, albumId), null, null)
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                val columnIndex = cursor.getColumnIndexOrThrow(
                        MediaStore.Audio.Albums.ALBUM_ART)
                albumArtPath = cursor.getString(columnIndex)
            }
            cursor.close()
        }
        return albumArtPath
    }

    /**
     * For album id 42 this yields "column IN ( 42 ) " with the given column name in front.
     */
    fun buildIdFilter(column: String, id: Int): String {
        val filter = StringBuilder()
        filter.append(column)
        filter.append(" IN ( ")
        filter.append(id)
        filter.append(" ) ")
        return filter.toString()
    }

}
