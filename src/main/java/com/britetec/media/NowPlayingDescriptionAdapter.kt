package com.britetec.media

import android.support.v4.media.MediaDescriptionCompat
import android.support.v4.media.session.MediaSessionCompat
import com.google.android.exoplayer2.af
import com.google.android.exoplayer2.d.a.b_2
import com.google.android.exoplayer2.x

/**
 * Supplies each queue item's description from the tag of its timeline window.
 */
internal class NowPlayingDescriptionAdapter(mediaSession: MediaSessionCompat)
    : b_2(
    mediaSession,
    1000) {

    /**
     * One window object is reused for every lookup rather than allocated per call.
     */
    private val window = af.b_2()

    override fun a(player: x, windowIndex: Int): MediaDescriptionCompat {
        // The cast allows null, which falls back to an empty description; a non-null value of
        // another type throws ClassCastException.
        val description =
            (player.z().a(windowIndex, window, true).a as MediaDescriptionCompat?)
        return description ?: MediaDescriptionCompat.a_2().a()
    }
}
