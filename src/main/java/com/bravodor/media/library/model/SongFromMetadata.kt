/*
 * Reverses toMetadata, copying the metadata keys back into this SongMedia and returning it;
 * display fields and flags are not read, and formattedDuration keeps its existing value.
 */
package com.bravodor.media.library.model

import android.support.v4.media.MediaMetadataCompat

fun SongMedia.fillSong(item: MediaMetadataCompat): SongMedia {
    id = item.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID)
    name = item.getString(MediaMetadataCompat.METADATA_KEY_TITLE)
    artist = item.getString(MediaMetadataCompat.METADATA_KEY_ARTIST)
    album = item.getString(MediaMetadataCompat.METADATA_KEY_ALBUM)
    duration = item.getLong(MediaMetadataCompat.METADATA_KEY_DURATION)
    data = item.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI)
    albumArtPath = item.getString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI)
    return this
}
