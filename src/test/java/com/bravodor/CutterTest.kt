/*
 * Robolectric tests of the cutter. One test drives CutterFragment from the drawer through a
 * refused span and a real cut, then checks the file, the library entry and the restored title. The
 * others call AudioCutter directly on WAV files from TestHost or built by hand, and on MP3 bytes
 * from mp3(). They check byte ranges, header fields and durations. Files live under the external
 * storage directory.
 */
package com.bravodor

import android.os.Environment
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import com.bravodor.db.database.SongDB
import com.bravodor.db.model.Song
import com.bravodor.ui.cutter.AudioCutter
import com.bravodor.ui.cutter.CutterFragment
import com.bravodor.TestHost.openFromDrawer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class CutterTest {
    /**
     * Read again on each use.
     */
    private val dir: File get() = Environment.getExternalStorageDirectory()

    /**
     * Reads a 32-bit little-endian field the way WAV headers store sizes; for example, bytes 0x10,
     * 0x27, 0, 0 give 10000.
     */
    private fun le(b: ByteArray, at: Int) = (0..3).sumOf { (b[at + it].toInt() and 0xFF) shl (8 * it) }

    // Drawer -> Cut music -> choose a song, start and end -> Cut; the new file is in the library.
    @Test
    fun cutMusicFromTheDrawerWritesTheSpanAsANewSongInTheLibrary() {
        val activity = TestHost.start().get()
        openFromDrawer(activity, "Cut music")
        val cutter = activity.supportFragmentManager.fragments.filterIsInstance<CutterFragment>().single()
        val view = cutter.requireView()
        assertEquals("Cut music", activity.supportActionBar!!.title)
        val spinner = view.findViewById<Spinner>(R.id.spCutterSongs)
        // Waits for the three library songs, which are loaded in the background.
        TestHost.await { spinner.adapter?.count == 3 }
        spinner.setSelection(1)   // songs are by title: Alpha, Beta, Gamma
        // Waits for the length as well, because cut refuses until lengthMs is set.
        TestHost.await { view.findViewById<TextView>(R.id.tvCutterSong).text == "Beta" && view.findViewById<TextView>(R.id.tvCutterLength).text.isNotEmpty() }

        view.findViewById<EditText>(R.id.etCutterStart).setText("1")
        view.findViewById<EditText>(R.id.etCutterEnd).setText("1")
        view.findViewById<Button>(R.id.bCut).performClick()
        TestHost.idle()
        assertEquals("The end must come after the start", ShadowToast.getTextOfLatestToast())
        // The refusal leaves the folder with only the three original files.
        assertEquals(listOf("song0.wav", "song1.wav", "song2.wav"), File(dir, "Music").list()!!.sorted())

        // The end field still holds 1, so the span is 0 to 1 s.
        view.findViewById<EditText>(R.id.etCutterStart).setText("0")
        view.findViewById<Button>(R.id.bCut).performClick()
        TestHost.await { ShadowToast.getTextOfLatestToast() == "Cut saved as song1_cut_0_1.wav" }
        val source = File(dir, "Music/song1.wav").readBytes()
        val cut = File(dir, "Music/song1_cut_0_1.wav").readBytes()
        assertEquals(44 + 16000, cut.size)   // 1 s of 8000 Hz 16-bit mono
        // The source's WAV header is 44 bytes, so its audio starts at offset 44.
        assertArrayEquals(source.copyOfRange(44, 44 + 16000), cut.copyOfRange(44, cut.size))

        val songs = SongDB(activity).loadAudios().filterIsInstance<Song>()
        val added = songs.single { it.data == File(dir, "Music/song1_cut_0_1.wav").absolutePath }
        // The title comes from the cutter_new_title string filled with name, start and end.
        assertEquals("Beta (cut 0-1 s)", added.name)
        assertEquals("Ann", added.artist)
        activity.onBackPressed()
        TestHost.await { TestHost.texts(activity.window.decorView).contains("Beta (cut 0-1 s)") }
        // Back returns to the library, and onDetach has put the previous title back.
        assertEquals("Library", activity.supportActionBar!!.title)
    }

    @Test
    fun wavCutHasExactlyTheSpansFramesAndAConsistentHeader() {
        val src = TestHost.wav("a.wav", millis = 1500, rate = 8000)   // 12000 frames of 2 bytes
        val bytes = src.readBytes()
        val dst = File(dir, "a_cut.wav")
        // At 8000 Hz, 250 to 1000 ms covers frames 2000 to 8000: 6000 frames of 2 bytes is 12000
        // bytes.
        assertTrue(AudioCutter.cut(src, dst, 250, 1000))
        val cut = dst.readBytes()
        assertEquals(44 + 12000, cut.size)
        assertArrayEquals(bytes.copyOfRange(0, 4), cut.copyOfRange(0, 4))
        // RIFF size is the file size minus 8; there is no pad byte because 12000 is even.
        assertEquals(cut.size - 8, le(cut, 4))
        // In a 44-byte header, the data chunk's size field sits at offset 40.
        assertEquals(12000, le(cut, 40))
        assertArrayEquals(bytes.copyOfRange(44 + 2000 * 2, 44 + 8000 * 2), cut.copyOfRange(44, cut.size))
        // 12000 / 2 × 1000 / 8000 = 750 ms.
        assertEquals(750L, AudioCutter.durationMs(dst))

        // An end past the length keeps the rest of the song.
        assertTrue(AudioCutter.cut(src, dst, 1000, 9000))
        // An end of 9000 ms is clamped to the 12000 frames, so frames 8000 onward are kept.
        assertArrayEquals(bytes.copyOfRange(44 + 8000 * 2, bytes.size), dst.readBytes().copyOfRange(44, dst.length().toInt()))
    }

    @Test
    fun wavCutSkipsOtherChunksAndPadsAnOddDataSize() {
        // 8-bit mono at 1000 Hz with a LIST chunk between fmt and data: one byte per frame.
        val src = File(dir, "b.wav")
        val data = ByteArray(1000) { it.toByte() }
        // RIFF size: 4 for WAVE, 24 for the fmt chunk, 14 for LIST, 8 for the data header, plus
        // the data. The fmt fields are PCM, 1 channel, 1000 Hz, 1000 bytes/s, block align 1 and 8
        // bits.
        src.writeBytes("RIFF".toByteArray() + int(4 + 24 + 14 + 8 + data.size) + "WAVEfmt ".toByteArray() + int(16) +
            byteArrayOf(1, 0, 1, 0) + int(1000) + int(1000) + byteArrayOf(1, 0, 8, 0) +
            "LIST".toByteArray() + int(6) + "abcdef".toByteArray() + "data".toByteArray() + int(data.size) + data)
        val dst = File(dir, "b_cut.wav")
        // At 1000 Hz this is frames 100 to 201, which is 101 one-byte frames; the odd size needs a
        // pad byte.
        assertTrue(AudioCutter.cut(src, dst, 100, 201))
        val cut = dst.readBytes()
        val header = 12 + 24 + 14 + 8
        // The 58-byte header includes the LIST chunk, which cutWav copies along with the rest of
        // the header.
        assertEquals(header + 101 + 1, cut.size)
        assertEquals(cut.size - 8, le(cut, 4))
        // The data size field counts 101 and leaves the pad byte out.
        assertEquals(101, le(cut, header - 4))
        assertArrayEquals(data.copyOfRange(100, 201), cut.copyOfRange(header, header + 101))
        assertEquals(0.toByte(), cut.last())
    }

    /**
     * Writes v as four little-endian bytes, the counterpart of le.
     */
    private fun int(v: Int) = byteArrayOf(v.toByte(), (v shr 8).toByte(), (v shr 16).toByte(), (v shr 24).toByte())

    /** An ID3v2 tag, then an Info header frame and n MPEG-1 Layer III frames (128 kbps, 48 kHz: 384 bytes, 24 ms each). */
    private fun mp3(n: Int): ByteArray {
        // The tag's synchsafe size bytes give 20, so the tag takes 10 + 20 = 30 bytes.
        val tag = "ID3".toByteArray() + byteArrayOf(3, 0, 0, 0, 0, 0, 20) + ByteArray(20)
        fun frame(i: Int) = ByteArray(384).also {
            // mp3Frames reads this header as MPEG 1 layer III, bitrate index 9 (128 kbps), rate
            // index 1 (48000 Hz) and no padding. That gives 1152 / 8 × 128000 / 48000 = 384 bytes
            // and 1152 × 1000 / 48000 = 24 ms.
            it[0] = 0xFF.toByte(); it[1] = 0xFB.toByte(); it[2] = 0x94.toByte(); it[3] = 0xC4.toByte()
            // The last byte holds the frame's index so that byte comparisons can tell frames
            // apart.
            it[383] = i.toByte()
        }
        // Offset 36 lies within the 40 bytes after the header that mp3Frames searches, so this
        // first frame is left out.
        val info = frame(255).also { "Info".toByteArray().copyInto(it, 36) }
        return (listOf(tag, info) + (0 until n).map { frame(it) }).reduce { a, b -> a + b }
    }

    @Test
    fun mp3CutKeepsTheWholeFramesThatStartInTheSpan() {
        val bytes = mp3(100)
        val src = File(dir, "c.mp3").apply { writeBytes(bytes) }
        // 100 frames × 24 ms = 2400 ms; the Info frame adds nothing.
        assertEquals(2400L, AudioCutter.durationMs(src))
        val dst = File(dir, "c_cut.mp3")
        // Frame 10 starts at 240 ms, 11 at 264 ms ... 20 at 480 ms.
        assertTrue(AudioCutter.cut(src, dst, 250, 490))
        // Skips the 30-byte tag, the Info frame and frames 0 to 10, because frame 10 starts before
        // 250 ms.
        val first = 30 + 384 + 11 * 384
        assertArrayEquals(bytes.copyOfRange(first, first + 10 * 384), dst.readBytes())
        // Ten frames of 24 ms each.
        assertEquals(240L, AudioCutter.durationMs(dst))
    }

    @Test
    fun refusedSpansWriteNothing() {
        val wav = TestHost.wav("d.wav", millis = 1000)
        val mp3 = File(dir, "d.mp3").apply { writeBytes(mp3(10)) }   // 240 ms
        val other = File(dir, "d.ogg").apply { writeBytes(ByteArray(2000) { 0x55 }) }
        val dst = File(dir, "d_cut")
        assertFalse(AudioCutter.cut(wav, dst, 500, 500))
        assertFalse(AudioCutter.cut(wav, dst, 600, 400))
        // A 1000 ms file gives first = last = all frames, so nothing is cut.
        assertFalse(AudioCutter.cut(wav, dst, 1000, 2000))   // starts at the end
        // The last of 10 frames starts at 216 ms, so none starts at or after 240.
        assertFalse(AudioCutter.cut(mp3, dst, 240, 1000))
        // Not RIFF and not an .mp3 name, so neither format applies.
        assertFalse(AudioCutter.cut(other, dst, 0, 1000))
        assertNull(AudioCutter.durationMs(other))
        assertFalse(dst.exists())
    }
}
