/*
 * Fallback values that MediaSessionConnection posts to its live data at construction and whenever
 * the session reports null playback state or metadata.
 */
package com.bravodor.media.playback

import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.PlaybackStateCompat

/**
 * Position 0 and speed 0f, so no position advances from this state.
 */
val defaultPlaybackState: PlaybackStateCompat = PlaybackStateCompat.Builder()
    .setState(
        PlaybackStateCompat.STATE_NONE,
        0,
        0f
    )
    .build()

/**
 * Duration 0 stands in when the session reports no metadata.
 */
val defaultMetadata: MediaMetadataCompat = MediaMetadataCompat.Builder()
    .putString(
        MediaMetadataCompat.METADATA_KEY_MEDIA_ID,
        ""
    )
    .putLong(
        MediaMetadataCompat.METADATA_KEY_DURATION,
        0
    )
    .build()
