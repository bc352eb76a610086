/*
 * Turns metadata into ExoPlayer progressive sources that play the item's METADATA_KEY_MEDIA_URI
 * and carry its description as the tag. Turns a list into a ConcatenatingMediaSource in list
 * order.
 */
package com.bravodor.media.source

import android.net.Uri
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.MediaMetadataCompat.METADATA_KEY_MEDIA_URI
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.source.ConcatenatingMediaSource
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.upstream.DataSource

fun MediaMetadataCompat.toMediaSource(dataSourceFactory: DataSource.Factory): MediaSource {
    val factory = ProgressiveMediaSource.Factory(dataSourceFactory)
    val description = description
    // Copies all metadata keys into the description's extras so the tag carries them. Nothing is
    // copied when extras is null.
    description.extras?.putAll(bundle)

    return factory
            .createMediaSource(MediaItem.Builder().setUri(Uri.parse(getString(METADATA_KEY_MEDIA_URI))).setTag(description).build())
}

fun List<MediaMetadataCompat>.toMediaSource(dataSourceFactory: DataSource.Factory): ConcatenatingMediaSource {
    val concatenatingMediaSource = ConcatenatingMediaSource()
    forEach {
        concatenatingMediaSource.addMediaSource(it.toMediaSource(dataSourceFactory))
    }
    return concatenatingMediaSource
}
