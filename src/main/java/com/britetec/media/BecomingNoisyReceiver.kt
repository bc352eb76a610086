/*
 * Pauses the media session through its transport controls when Android broadcasts that audio is
 * becoming noisy, such as on a headphone unplug, but only between calls to register and
 * unregister.
 */
package com.britetec.media

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.MediaSessionCompat

internal class BecomingNoisyReceiver(
    private val context: Context,
    sessionToken: MediaSessionCompat.Token
) : BroadcastReceiver() {

    /**
     * Makes repeated register or unregister calls no-ops, because Android throws when a receiver
     * that is not registered is unregistered.
     */
    private var isRegistered = false
    private val intentFilter = IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY)

    /**
     * Built once from the token, so every pause goes to the same session.
     */
    private val mediaController = MediaControllerCompat(context, sessionToken)
    fun register() {
        if (isRegistered.not()) {
            context.registerReceiver(this, intentFilter)
            isRegistered = true
        }
    }

    fun unregister() {
        if (isRegistered) {
            context.unregisterReceiver(this)
            isRegistered = false
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action== AudioManager.ACTION_AUDIO_BECOMING_NOISY) {
            mediaController.transportControls.pause()
        }
    }
}
