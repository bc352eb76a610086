package com.bravodor

import android.Manifest
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.os.Environment
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.media.MediaBrowserServiceCompat
import androidx.recyclerview.widget.RecyclerView
import com.britetec.media.MusicService
import com.bravodor.media.library.PlayerPrefs
import com.bravodor.media.playback.MediaSessionConnection
import com.bravodor.stubs.MediaStoreProvider
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import java.io.File
import java.io.RandomAccessFile
import java.time.Duration
import kotlin.math.sin

/**
 * The host's part for the tests and the start: real audio files on the emulated storage indexed into
 * the stand-in media store, the storage permission, and the media browser bound to MusicService.
 */
object TestHost {
    val app: Application get() = RuntimeEnvironment.getApplication()
    /**
     * Kept so that reset can destroy the service a test started.
     */
    var service: ServiceController<MusicService>? = null

    /** Writes a PCM WAV file (16-bit mono) of a sine tone. */
    fun wav(name: String, millis: Int = 1500, rate: Int = 8000, dir: File = Environment.getExternalStorageDirectory()): File {
        // At the defaults: 8000 * 1500 / 1000 = 12000 samples, or 24000 data bytes.
        val samples = rate * millis / 1000
        val file = File(dir, name).apply { parentFile?.mkdirs() }
        RandomAccessFile(file, "rw").use { out ->
            out.setLength(0)
            // WAV fields are little-endian.
            fun int(v: Int) = out.write(byteArrayOf(v.toByte(), (v shr 8).toByte(), (v shr 16).toByte(), (v shr 24).toByte()))
            fun short(v: Int) = out.write(byteArrayOf(v.toByte(), (v shr 8).toByte()))
            // The RIFF size counts everything after its own 8 bytes: 4 for "WAVE", 24 for the fmt
            // chunk and 8 for the data header make 36, plus the data. The fmt chunk is 16 bytes;
            // format 1 is PCM; 1 channel.
            out.writeBytes("RIFF"); int(36 + samples * 2); out.writeBytes("WAVEfmt "); int(16); short(1); short(1)
            // Mono 16-bit gives a byte rate of rate * 2 and a block align of 2.
            int(rate); int(rate * 2); short(2); short(16); out.writeBytes("data"); int(samples * 2)
            val data = ByteArray(samples * 2)
            for (i in 0 until samples) {
                // A 440 Hz tone with a peak of 8000, well inside the 16-bit range.
                val v = (sin(i * 2 * Math.PI * 440 / rate) * 8000).toInt()
                data[2 * i] = v.toByte(); data[2 * i + 1] = (v shr 8).toByte()
            }
            out.write(data)
        }
        return file
    }

    /** Drops the app's singletons, which outlive a test's application. */
    fun reset() {
        // A failure while destroying the previous service must not stop the reset.
        service?.let { runCatching { it.destroy() } }
        service = null
        for (type in listOf(MediaSessionConnection::class.java, PlayerPrefs::class.java))
            // Clears each static field named instance; a class without that field makes this
            // throw.
            type.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }

    /** Registers the stand-in media store and indexes songs given as (title, artist, album, genre). */
    fun library(vararg songs: List<String>, millis: Int = 1500): List<File> {
        // Reset first, so the singletons do not keep the previous test's application.
        reset()
        Robolectric.setupContentProvider(MediaStoreProvider::class.java, "media")
        // Each song needs at least four strings for this destructuring. Files are named by index:
        // song0.wav, song1.wav and so on.
        return songs.mapIndexed { i, (title, artist, album, genre) ->
            wav("Music/song$i.wav", millis).also {
                MediaStoreProvider.indexFile(app, it, title, artist, album, millis.toLong(), "audio/x-wav", genre)
            }
        }
    }

    /** The default library: three songs on two albums of two artists, in two genres. */
    fun defaultLibrary(millis: Int = 1500) = library(
        listOf("Alpha", "Ann", "First", "Rock"),
        listOf("Beta", "Ann", "First", "Rock"),
        listOf("Gamma", "Bob", "Second", "Jazz"),
        millis = millis
    )

    fun grantStorage() = shadowOf(app).grantPermissions(
        Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)

    /** Binds the media browser to a running MusicService, as the system would. */
    fun bindMusicService(): MusicService {
        val controller = Robolectric.buildService(MusicService::class.java).create()
        service = controller
        val binder = controller.get().onBind(Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE))
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, MusicService::class.java), binder)
        return controller.get()
    }

    /** Everything a user's start needs, then MainActivity started. */
    fun start(vararg songs: List<String>, millis: Int = 1500): ActivityController<MainActivity> {
        // An empty song list means the default library; start cannot give an empty library.
        if (songs.isEmpty()) defaultLibrary(millis) else library(*songs, millis = millis)
        grantStorage()
        // The service is bound before the activity is built, so the activity's media browser finds
        // it.
        bindMusicService()
        return Robolectric.buildActivity(MainActivity::class.java).setup().also { idle() }
    }

    /** Lets the main looper and the player's threads run for a while. */
    fun idle(millis: Long = 300) {
        // Idles for at least millis of wall-clock time, because the player's threads run on real
        // time.
        val end = System.currentTimeMillis() + millis
        do {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        } while (System.currentTimeMillis() < end)
        // Runs what was posted during the last sleep.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Runs the main looper while the clock moves on, so the player's threads play meanwhile. */
    fun run(millis: Long) {
        val end = System.currentTimeMillis() + millis
        do {
            // idleFor moves the looper's clock on as well, so delayed posts fall due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(20)
        } while (System.currentTimeMillis() < end)
    }

    /** Waits until the condition holds, running the main looper and the clock meanwhile. */
    fun await(timeoutMillis: Long = 15000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMillis
        while (!condition()) {
            // Throws IllegalStateException carrying the message once the timeout has passed.
            check(System.currentTimeMillis() < end) { "condition not met in $timeoutMillis ms" }
            run(40)
        }
    }

    fun find(view: View, test: (View) -> Boolean): View? = when {
        test(view) -> view
        // Depth-first: the first match in child order wins.
        view is ViewGroup -> (0 until view.childCount).asSequence().mapNotNull { find(view.getChildAt(it), test) }.firstOrNull()
        else -> null
    }

    /** Taps the list row showing the text. */
    fun tapRow(root: View, text: String) {
        var item: View = find(root) { it is TextView && it.text.toString() == text }!!
        // Climbs to the direct child of the RecyclerView, which is the view that takes the row's
        // click.
        while (item.parent !is RecyclerView) item = item.parent as View
        item.performClick()
        idle()
    }

    /** Opens the drawer with the toolbar's toggle and taps the item named name. */
    fun openFromDrawer(activity: MainActivity, name: String) {
        val toolbar = activity.findViewById<Toolbar>(R.id.toolbar)
        (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.first { it is ImageButton }.performClick()
        idle()
        tapRow(activity.window.decorView, name)
    }

    /** The texts of the shown TextViews under a view. */
    fun texts(view: View): List<String> = when {
        // Hidden views and everything under them are left out, so only what the user sees is
        // returned.
        !view.isShown -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
