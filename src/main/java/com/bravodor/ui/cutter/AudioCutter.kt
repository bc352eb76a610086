package com.bravodor.ui.cutter

import java.io.File
import java.io.RandomAccessFile

/**
 * Cuts a span of a PCM WAV file (by sample frames) or an MP3 file (by whole MPEG audio frames)
 * into a new file. Other formats are not handled: their length is null and a cut writes nothing.
 */
object AudioCutter {
    private class Wav(val headerEnd: Long, val dataSize: Long, val sampleRate: Int, val blockAlign: Int)
    private class Frame(val offset: Int, val length: Int, val startMs: Double, val durationMs: Double)

    private val BITRATES = arrayOf(
        intArrayOf(0, 32, 64, 96, 128, 160, 192, 224, 256, 288, 320, 352, 384, 416, 448),   // MPEG 1, layer I
        intArrayOf(0, 32, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 384),      // MPEG 1, layer II
        intArrayOf(0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320),       // MPEG 1, layer III
        intArrayOf(0, 32, 48, 56, 64, 80, 96, 112, 128, 144, 160, 176, 192, 224, 256),      // MPEG 2/2.5, layer I
        intArrayOf(0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160))           // MPEG 2/2.5, layers II, III
    private val SAMPLE_RATES = intArrayOf(44100, 48000, 32000)

    /** Length in milliseconds, or null when the file is neither a PCM WAV nor an MP3. */
    fun durationMs(file: File): Long? {
        /**
         * Whole frames times 1000 over the rate. For example, 441000 bytes at blockAlign 4 and
         * 44100 Hz is 110250 frames, or 2500 ms.
         */
        readWav(file)?.let { return it.dataSize / it.blockAlign * 1000 / it.sampleRate }
        if (!file.extension.equals("mp3", true)) return null
        val frames = mp3Frames(file.readBytes())
        /**
         * The length is where the last frame ends.
         */
        return if (frames.isEmpty()) null else frames.last().let { (it.startMs + it.durationMs).toLong() }
    }

    /** Writes the part from startMs to endMs of src into dst; false (and nothing written) if no audio falls in it. */
    fun cut(src: File, dst: File, startMs: Long, endMs: Long): Boolean {
        if (endMs <= startMs) return false
        val wav = readWav(src)
        return if (wav != null) cutWav(src, dst, wav, startMs, endMs)
        else src.extension.equals("mp3", true) && cutMp3(src, dst, startMs, endMs)
    }

    private fun cutWav(src: File, dst: File, wav: Wav, startMs: Long, endMs: Long): Boolean {
        val frames = wav.dataSize / wav.blockAlign
        // The span as frame indices, clamped to the data. For example, 1500 ms at 44100 Hz is
        // frame 66150.
        val first = minOf(startMs * wav.sampleRate / 1000, frames)
        val last = minOf(endMs * wav.sampleRate / 1000, frames)
        if (last <= first) return false
        val size = (last - first) * wav.blockAlign
        RandomAccessFile(src, "r").use { input ->
            val header = ByteArray(wav.headerEnd.toInt())
            input.readFully(header)
            // RIFF size counts everything after its own field, including a pad byte for an odd data size.
            putInt(header, 4, header.size - 8 + size + size % 2)
            // headerEnd is just past the data chunk's size field, so that field is the last four
            // bytes of the copied header.
            putInt(header, header.size - 4, size)
            dst.outputStream().buffered().use { out ->
                out.write(header)
                input.seek(wav.headerEnd + first * wav.blockAlign)
                val buffer = ByteArray(64 * 1024)
                var left = size
                while (left > 0) {
                    val read = input.read(buffer, 0, minOf(left, buffer.size.toLong()).toInt())
                    // Stops early if the file ends before the data it declares.
                    if (read < 0) break
                    out.write(buffer, 0, read)
                    left -= read
                }
                if (size % 2 == 1L) out.write(0)
            }
        }
        return true
    }

    private fun cutMp3(src: File, dst: File, startMs: Long, endMs: Long): Boolean {
        val bytes = src.readBytes()
        // A frame is kept when it starts inside the span, so the cut can run up to one frame past
        // endMs.
        val kept = mp3Frames(bytes).filter { it.startMs >= startMs && it.startMs < endMs }
        if (kept.isEmpty()) return false
        dst.outputStream().buffered().use { out -> kept.forEach { out.write(bytes, it.offset, it.length) } }
        return true
    }

    /** The PCM WAV layout of the file, or null when it is not one. */
    private fun readWav(file: File): Wav? = RandomAccessFile(file, "r").use { input ->
        val head = ByteArray(12)
        if (input.length() < 12 || input.read(head) < 12 || String(head, 0, 4) != "RIFF" || String(head, 8, 4) != "WAVE") return null
        var sampleRate = 0
        var blockAlign = 0
        val chunk = ByteArray(8)
        while (input.read(chunk) == 8) {
            val size = getInt(chunk, 4)
            when (String(chunk, 0, 4)) {
                "fmt " -> {
                    val fmt = ByteArray(16)
                    input.readFully(fmt)
                    // The format tag is the low 16 bits.
                    val format = getInt(fmt, 0) and 0xFFFFL
                    if (format != 1L && format != 0xFFFEL) return null   // PCM or extensible only
                    sampleRate = getInt(fmt, 4).toInt()
                    blockAlign = (fmt[12].toInt() and 0xFF) or ((fmt[13].toInt() and 0xFF) shl 8)
                    // Skips whatever the fmt chunk holds beyond the 16 bytes read, plus a pad byte
                    // for an odd size.
                    input.seek(input.filePointer - 16 + size + size % 2)
                }
                "data" -> return if (sampleRate <= 0 || blockAlign <= 0) null
                    else Wav(input.filePointer, minOf(size, input.length() - input.filePointer), sampleRate, blockAlign)
                else -> input.seek(input.filePointer + size + size % 2)
            }
        }
        // Reached when the chunks run out before a data chunk.
        null
    }

    /** The MPEG audio frames after an ID3v2 tag, each with its start time; a Xing/Info header frame is left out. */
    private fun mp3Frames(bytes: ByteArray): List<Frame> {
        val frames = mutableListOf<Frame>()
        var pos = 0
        if (bytes.size >= 10 && String(bytes, 0, 3) == "ID3") {
            // The ID3v2 size is four 7-bit bytes, most significant first, and excludes the 10-byte
            // header. Flag bit 4 adds a 10-byte footer.
            val tagSize = (0..3).fold(0) { acc, i -> (acc shl 7) or (bytes[6 + i].toInt() and 0x7F) }
            pos = 10 + tagSize + if (bytes[5].toInt() and 0x10 != 0) 10 else 0
        }
        var time = 0.0
        while (pos + 4 <= bytes.size) {
            val b1 = bytes[pos + 1].toInt() and 0xFF
            val b2 = bytes[pos + 2].toInt() and 0xFF
            val version = (b1 shr 3) and 3      // 3: MPEG 1, 2: MPEG 2, 0: MPEG 2.5
            val layer = 4 - ((b1 shr 1) and 3)  // 1, 2 or 3; 4 is reserved
            val bitrateIndex = b2 shr 4
            val rateIndex = (b2 shr 2) and 3
            // Not a valid frame header here, so slide one byte and look for sync again.
            if (bytes[pos].toInt() and 0xFF != 0xFF || b1 and 0xE0 != 0xE0 || version == 1 || layer == 4 ||
                bitrateIndex == 0 || bitrateIndex == 15 || rateIndex == 3) {
                pos++
                continue
            }
            val bitrate = 1000 * BITRATES[if (version == 3) layer - 1 else if (layer == 1) 3 else 4][bitrateIndex]
            val sampleRate = SAMPLE_RATES[rateIndex] shr (if (version == 3) 0 else if (version == 2) 1 else 2)
            val padding = (b2 shr 1) and 1
            val samples = if (layer == 1) 384 else if (layer == 3 && version != 3) 576 else 1152
            // For MPEG 1 layer III at 128 kbps and 44100 Hz: 144 * 128000 / 44100 = 417 bytes,
            // plus padding.
            val length = if (layer == 1) (12 * bitrate / sampleRate + padding) * 4 else samples / 8 * bitrate / sampleRate + padding
            // A truncated last frame ends the scan.
            if (pos + length > bytes.size) break
            val head = String(bytes, pos + 4, minOf(40, length - 4), Charsets.ISO_8859_1)
            // Only the first frame is checked for a Xing/Info header. Skipping it keeps the times
            // starting at the audio.
            if (frames.isNotEmpty() || !(head.contains("Xing") || head.contains("Info"))) {
                // For 1152 samples at 44100 Hz this is about 26.12 ms.
                val duration = samples * 1000.0 / sampleRate
                frames.add(Frame(pos, length, time, duration))
                time += duration
            }
            pos += length
        }
        return frames
    }

    /**
     * Little-endian, as in RIFF.
     */
    private fun getInt(b: ByteArray, at: Int): Long =
        (0..3).fold(0L) { acc, i -> acc or ((b[at + i].toLong() and 0xFF) shl (8 * i)) }

    private fun putInt(b: ByteArray, at: Int, value: Long) {
        for (i in 0..3) b[at + i] = (value shr (8 * i)).toByte()
    }
}
