/*
 * Replaces Robolectric's media session service and audio output, so that a real MediaSession and
 * MediaController reach each other and audio plays in real time. createSession gives the framework
 * a HostSessionRecord. Its session proxy stores what the app's session publishes and pushes each
 * change to every registered controller callback. Its controller proxy answers reads from that
 * stored copy and forwards commands to the session's callback by name. The audio track shadow
 * advances the playback head with the clock, capped at the frames written, so a song's position
 * grows only as the test runs the clock.
 */
package com.bravodor

import android.content.pm.ParceledListSlice
import android.media.AudioTrack
import android.media.MediaMetadata
import android.media.session.ISession
import android.media.session.ISessionCallback
import android.media.session.ISessionController
import android.media.session.ISessionControllerCallback
import android.media.session.MediaController
import android.media.session.MediaSession
import android.media.session.MediaSessionManager
import android.media.session.ParcelableListBinder
import android.media.session.PlaybackState
import android.os.Binder
import android.os.Bundle
import android.os.Process
import android.os.SystemClock
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowMediaSessionManager
import java.lang.reflect.Method
import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The system's media session service, which Robolectric lacks (its sessions are inert proxies): a
 * session's state goes to its controllers, and a controller's commands to the session's callback,
 * as MediaHostSessionRecord does on a device.
 */
@Implements(MediaSessionManager::class)
class SessionServiceShadow : ShadowMediaSessionManager() {
    /**
     * Each session gets its own record around its callback stub; tag and sessionInfo are ignored.
     */
    @Implementation
    protected fun createSession(cbStub: MediaSession.CallbackStub, tag: String, sessionInfo: Bundle?): ISession =
        HostSessionRecord(cbStub).session
}

/** Lets the framework's MediaController run its own code over the session service above. */
@Implements(MediaController::class)
class SessionControllerShadow

/**
 * The device's audio output: it plays what it is given at the pace of the clock, where Robolectric's
 * takes it all at once, so a song plays for as long as the clock runs rather than ending at once.
 */
@Implements(AudioTrack::class)
class AudioOutputShadow : ShadowAudioTrack() {
    @RealObject private lateinit var track: AudioTrack
    private var played = 0L
    /**
     * Uptime at which playing began, or -1 while paused or stopped; played holds the frames
     * counted before that point.
     */
    private var since = -1L

    /**
     * Frames counted so far: for example, at 8000 Hz, 250 ms since play adds 2000 frames to
     * played.
     */
    private fun frames() = played + if (since < 0) 0 else (SystemClock.uptimeMillis() - since) * track.sampleRate / 1000

    @Implementation
    override fun getPlaybackHeadPosition(): Int {
        val written = super.getPlaybackHeadPosition().toLong()
        // The head may not pass the frames written. If it would, the count is set back to the
        // written frames and a running clock restarts from now, so 4000 written against 6000
        // counted gives 4000.
        if (frames() > written) { played = written; if (since >= 0) since = SystemClock.uptimeMillis() }
        return frames().toInt()
    }

    @Implementation
    override fun play() {
        super.play()
        // A second play while already playing keeps the running count.
        if (since < 0) since = SystemClock.uptimeMillis()
    }

    @Implementation
    protected fun native_pause() {
        // Reads the head while since is still set, so the frames played up to the pause are kept
        // before the clock stops.
        played = getPlaybackHeadPosition().toLong()
        since = -1
    }

    @Implementation
    protected fun native_stop() = native_pause()

    @Implementation
    override fun flush() {
        super.flush()
        // Flushing drops the count to zero and, while playing, restarts the clock from now.
        played = 0
        if (since >= 0) since = SystemClock.uptimeMillis()
    }
}

private class HostSessionRecord(private val callback: ISessionCallback) {
    private var flags = 0L
    private var metadata: MediaMetadata? = null
    private var state: PlaybackState? = null
    private var queue: List<MediaSession.QueueItem>? = null
    private var extras: Bundle? = null
    /**
     * Iteration works on a snapshot, so callbacks that register or unregister during a notify
     * don't disturb it.
     */
    private val listeners = CopyOnWriteArrayList<ISessionControllerCallback>()

    /**
     * Looks up the callback method by name only, taking the first method with that name.
     */
    private fun notify(name: String, vararg args: Any?) = listeners.forEach { l ->
        ISessionControllerCallback::class.java.methods.first { it.name == name }.invoke(l, *args)
    }

    /**
     * Reads come from the stored copy. registerCallback takes the callback as its second argument,
     * and unregisterCallback matches callbacks by binder rather than by object.
     */
    val controller: ISessionController = proxy(ISessionController::class.java) { m, args ->
        when (m.name) {
            "registerCallback" -> listeners += args[1] as ISessionControllerCallback
            "unregisterCallback" -> listeners.removeIf { it.asBinder() == (args[0] as ISessionControllerCallback).asBinder() }
            "getFlags" -> flags
            "getMetadata" -> metadata
            "getPlaybackState" -> state
            "getQueue" -> queue?.let { ParceledListSlice(it) }
            "getExtras" -> extras
            "getPackageName" -> TestHost.app.packageName
            else -> {
                // Any other controller call is a command: for example, play becomes onPlay and
                // skipToQueueItem becomes onSkipToTrack.
                val target = when (m.name) {
                    "sendCommand" -> "onCommand"
                    "sendCustomAction" -> "onCustomAction"
                    "skipToQueueItem" -> "onSkipToTrack"
                    else -> "on" + m.name.replaceFirstChar { it.uppercase() }
                }
                // The callback method takes two more arguments than the command, pid and uid,
                // which are inserted after the first argument. With no such method the call does
                // nothing, and the proxy returns the type's default.
                ISessionCallback::class.java.methods.firstOrNull { it.name == target && it.parameterCount == args.size + 2 }
                    ?.invoke(callback, args[0], Process.myPid(), Process.myUid(), *args.drop(1).toTypedArray())
            }
        }
    }

    /**
     * Each setter stores the value and passes it to every registered controller callback; unknown
     * calls return null.
     */
    val session: ISession = proxy(ISession::class.java) { m, args ->
        when (m.name) {
            "getController" -> controller
            "setFlags" -> flags = (args[0] as Int).toLong()
            "setMetadata" -> { metadata = args[0] as MediaMetadata?; notify("onMetadataChanged", metadata) }
            "setPlaybackState" -> { state = args[0] as PlaybackState?; notify("onPlaybackStateChanged", state) }
            "resetQueue" -> { queue = null; notify("onQueueChanged", null) }
            "getBinderForSetQueue" -> ParcelableListBinder(MediaSession.QueueItem::class.java) {
                // The app sends its queue through this binder; once the list arrives it is stored
                // and sent on to the controllers.
                queue = it; notify("onQueueChanged", ParceledListSlice(it))
            }
            "setExtras" -> { extras = args[0] as Bundle?; notify("onExtrasChanged", extras) }
            "sendEvent" -> notify("onEvent", args[0], args[1])
            "destroySession" -> notify("onSessionDestroyed")
            else -> null
        }
    }

    companion object {
        /**
         * Builds an interface proxy with its own Binder for asBinder, and with equals and hashCode
         * based on identity. Other calls go to handle, whose result is dropped for void methods.
         */
        fun <T> proxy(type: Class<T>, handle: (Method, Array<Any?>) -> Any?): T {
            val binder = Binder()
            return type.cast(Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { self, m, args ->
                val a = args ?: emptyArray()
                when (m.name) {
                    "asBinder" -> binder
                    "hashCode" -> System.identityHashCode(self)
                    "equals" -> self === a[0]
                    "toString" -> type.simpleName
                    else -> handle(m, a).takeIf { m.returnType != Void.TYPE }.let {
                        // A null for a long, int or boolean return becomes 0L, 0 or false, since a
                        // proxy that returns null for a primitive throws NullPointerException.
                        it ?: when (m.returnType) {
                            java.lang.Long.TYPE -> 0L; Integer.TYPE -> 0; java.lang.Boolean.TYPE -> false; else -> null
                        }
                    }
                }
            })
        }
    }
}
