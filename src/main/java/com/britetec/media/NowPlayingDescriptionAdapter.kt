/*
 * TimelineQueueNavigator calls getMediaDescription for each window it publishes, so every media
 * item must carry a MediaDescriptionCompat tag.
 */
package com.britetec.media

import android.support.v4.media.MediaDescriptionCompat
import android.support.v4.media.session.MediaSessionCompat
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.Timeline
import com.google.android.exoplayer2.ext.mediasession.TimelineQueueNavigator

/**
 * Supplies each queue item's description from the tag of its timeline window's media item.
 */
internal class NowPlayingDescriptionAdapter(mediaSession: MediaSessionCompat)
    : TimelineQueueNavigator(
    mediaSession,
    1000) {

    /**
     * One Window is reused and refilled by getWindow on each call instead of being allocated every
     * time.
     */
    private val window = Timeline.Window()

    override fun getMediaDescription(player: Player, windowIndex: Int): MediaDescriptionCompat {
        // A tag of any other type makes this cast throw, while a missing tag or local
        // configuration yields null, which becomes an empty description.
        val description =
            (player.currentTimeline.getWindow(windowIndex, window).mediaItem.localConfiguration?.tag as MediaDescriptionCompat?)
        return description ?: MediaDescriptionCompat.Builder().build()
    }
}
