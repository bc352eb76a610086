/*
 * Builds the media-style playback notification from a live media session. buildNotification first
 * makes sure the now-playing channel exists on API 26 and up. It then reads metadata and playback
 * state through a MediaControllerCompat and adds skip-back, play or pause, and skip-forward
 * buttons according to the state's action bits. Last it fills in the title, text, art and the
 * session's activity. The button actions and the stop intent are created once at construction and
 * reused by every call.
 */
package com.britetec.media

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.graphics.BitmapFactory
import android.os.Build
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import androidx.annotation.RequiresApi
import androidx.core.app.NotificationCompat
import androidx.media.session.MediaButtonReceiver

class MediaNotificationBuilder(private val context: Context) {

    private val notificationManager: NotificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    /**
     * Each button's pending intent sends a media button event for its playback action to
     * MediaButtonReceiver, which passes it to the session.
     */
    private val previousAction = NotificationCompat.Action(
        R.drawable.exo_controls_previous,
        context.getString(R.string.notification_skip_to_previous),
        MediaButtonReceiver.buildMediaButtonPendingIntent(context, PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS)
    )
    private val playAction = NotificationCompat.Action(
        R.drawable.exo_controls_play,
        context.getString(R.string.notification_play),
        MediaButtonReceiver.buildMediaButtonPendingIntent(context, PlaybackStateCompat.ACTION_PLAY)
    )
    private val pauseAction = NotificationCompat.Action(
        R.drawable.exo_controls_pause,
        context.getString(R.string.notification_pause),
        MediaButtonReceiver.buildMediaButtonPendingIntent(context, PlaybackStateCompat.ACTION_PAUSE)
    )
    private val nextAction = NotificationCompat.Action(
        R.drawable.exo_controls_next,
        context.getString(R.string.notification_skip_to_next),
        MediaButtonReceiver.buildMediaButtonPendingIntent(context, PlaybackStateCompat.ACTION_SKIP_TO_NEXT)
    )
    /**
     * Sent by the cancel button and also when the notification is dismissed, so either one stops
     * playback.
     */
    private val stopAction = MediaButtonReceiver.buildMediaButtonPendingIntent(context, PlaybackStateCompat.ACTION_STOP)

    /**
     * Build media style notification via content parsed from a [MediaSessionCompat.Token]
     */
    fun buildNotification(sessionToken: MediaSessionCompat.Token): Notification {

        if (shouldCreateChannel()) {
            createChannel()
        }

        // Stays true only when skip-back is added as action 0, which moves the play or pause
        // button to index 1 for the compact view.
        var previous = true
        val mediaController = MediaControllerCompat(context, sessionToken)
        // State is read once here, so the notification reflects the session at this call and must
        // be rebuilt to follow later changes.
        val mediaMetadata = mediaController.metadata
        val description = mediaMetadata.description
        val playbackState = mediaController.playbackState

        // This channel id must equal the one checked in channelExists and the one created in
        // createChannel.
        val builder = NotificationCompat.Builder(context, "com.bravodor.media.NOW_PLAYING")

        // Only add actions for skip back, play/pause, skip forward, based on what's enabled
        if (playbackState.actions and PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS != 0L) {
            builder.addAction(previousAction)
        } else {
            previous = false
        }
        // While playing, pause is shown without checking the ACTION_PAUSE bit.
        if (playbackState.state == PlaybackStateCompat.STATE_PLAYING) {
            builder.addAction(pauseAction)
        } else {
            // && binds tighter than ||, so ACTION_PLAY alone is enough, while ACTION_PLAY_PAUSE
            // counts only when the state is STATE_PAUSED.
            if ((playbackState.actions and PlaybackStateCompat.ACTION_PLAY != 0L
                        || playbackState.actions and PlaybackStateCompat.ACTION_PLAY_PAUSE != 0L
                        && playbackState.state == PlaybackStateCompat.STATE_PAUSED)
            ) {
             builder.addAction(playAction)
            }
        }
        // Skip-forward is added last, after whichever play or pause button was added.
        if (playbackState.actions and PlaybackStateCompat.ACTION_SKIP_TO_NEXT != 0L) {
            builder.addAction(nextAction)
        }
        // The compact view shows the action right after the optional skip-back button
        val mediaStyle = androidx.media.app.NotificationCompat.MediaStyle()
            .setCancelButtonIntent(stopAction)
            .setMediaSession(sessionToken)
            .setShowActionsInCompactView(*intArrayOf(if (previous) 1 else 0))
            .setShowCancelButton(true)

        // decodeFile returns null when nothing at the icon's path can be decoded, and the bundled
        // album drawable is used in that case.
        val album = BitmapFactory.decodeFile(description.iconUri.toString()) ?: BitmapFactory.decodeResource(context.resources, R.drawable.ic_outline_album_grey)
        // Tapping opens the session's activity, and setOnlyAlertOnce keeps rebuilds for state
        // changes from alerting again. PRIORITY_HIGH only matters below API 26, where there is no
        // channel importance.
        return builder
            .setContentIntent(mediaController.sessionActivity)
            .setContentText(description.subtitle)
            .setContentTitle(description.title)
            .setDeleteIntent(stopAction)
            .setLargeIcon(album)
            .setOnlyAlertOnce(true)
            .setSmallIcon(R.drawable.ic_notification)
            .setStyle(mediaStyle)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .build()
    }

    /**
     * Below API 26 there are no channels, and the short-circuit keeps the API 26 call in
     * channelExists from running there.
     */
    private fun shouldCreateChannel(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !channelExists()

    @RequiresApi(Build.VERSION_CODES.O)
    private fun channelExists(): Boolean = notificationManager.getNotificationChannel("com.bravodor.media.NOW_PLAYING") != null

    @RequiresApi(Build.VERSION_CODES.O)
    private fun createChannel() {
        // On API 26 and up this channel's low importance governs the notification, overriding the
        // builder's high priority.
        notificationManager.createNotificationChannel(
            NotificationChannel(
                "com.bravodor.media.NOW_PLAYING",
                context.getString(R.string.notification_channel),
                NotificationManager.IMPORTANCE_LOW
            ).apply {
                description = context.getString(R.string.notification_channel_description)
            }
        )
    }
}
