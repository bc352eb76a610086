package com.britetec.media

import android.support.v4.media.MediaDescriptionCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector

/**
 * Gives the session the metadata of the playing item: the song's own metadata, carried in the
 * extras of its media item's description, with the duration the player knows.
 */
internal class MusicMetadataProvider(mediaSession: MediaSessionCompat) :
    MediaSessionConnector.MediaMetadataProvider {

    override fun getMetadata(player: Player): MediaMetadataCompat {
        val builder = MediaMetadataCompat.Builder()
        // The tag is the description set when the source was built. Without an item or tag, only
        // the duration is filled in. A tag of another type makes this cast throw.
        val description = player.currentMediaItem?.localConfiguration?.tag as MediaDescriptionCompat?
        description?.extras?.let { extras ->
            for (key in extras.keySet()) {
                // Only String and Long entries are copied; other value types are dropped.
                when (val value = extras.get(key)) {
                    is String -> builder.putString(key, value)
                    is Long -> builder.putLong(key, value)
                }
            }
        }
        // The duration is unset until the player knows it, and is left out of the metadata until
        // then.
        if (player.duration != C.TIME_UNSET) {
            builder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, player.duration)
        }
        return builder.build()
    }
}
