/*
 * Copies a SongMedia into a MediaMetadataCompat builder so the song can be handed to media session
 * code. It fills the raw title, artist, album, duration, URI and art keys, plus matching display
 * fields. It also marks the item as playable and not downloaded, then returns the same builder for
 * chaining.
 */
package com.bravodor.media.library

import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaDescriptionCompat
import android.support.v4.media.MediaMetadataCompat
import com.bravodor.media.library.model.SongMedia

fun MediaMetadataCompat.Builder.toMetadata(song: SongMedia): MediaMetadataCompat.Builder {
    putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, song.id)
    putString(MediaMetadataCompat.METADATA_KEY_TITLE, song.name)
    putString(MediaMetadataCompat.METADATA_KEY_ARTIST, song.artist)
    putString(MediaMetadataCompat.METADATA_KEY_ALBUM, song.album)
    putLong(MediaMetadataCompat.METADATA_KEY_DURATION, song.duration)
    putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI, song.data)
    putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, song.albumArtPath)
    // The custom key stores MediaItem.FLAG_PLAYABLE as a long, marking the item as playable.
    putLong("com.example.android.uamp.media.METADATA_KEY_UAMP_FLAGS", MediaBrowserCompat.MediaItem.FLAG_PLAYABLE.toLong())
    // Display title, subtitle and description repeat the name, artist and album that were stored
    // above.
    putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, song.name)
    putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, song.artist)
    putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_DESCRIPTION, song.album)
    putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON_URI, song.albumArtPath)
    putLong(MediaMetadataCompat.METADATA_KEY_DOWNLOAD_STATUS, MediaDescriptionCompat.STATUS_NOT_DOWNLOADED)
    return this
}
