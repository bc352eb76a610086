package com.bravodor

import android.media.audiofx.BassBoost
import android.media.audiofx.Equalizer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioEffect
import org.robolectric.shadows.ShadowEqualizer
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * The device's equalizer engine, the host's part: five bands of -1500..1500 mB at the usual centre
 * frequencies, and two presets ("Flat", "Rock") that set the band levels when used.
 * Robolectric's own ShadowEqualizer reports five bands but no level range, frequencies or presets.
 */
@Implements(Equalizer::class)
class DeviceEqualizerShadow : ShadowEqualizer() {
    /**
     * Keys and values are in native byte order, as the platform's effect reads them; the map holds
     * only the defaults, before anything is set.
     */
    override fun getDefaultParameter(parameter: ByteBuffer): java.util.Optional<ByteBuffer> {
        val values = mutableMapOf(
            key(Equalizer.PARAM_LEVEL_RANGE) to shorts(-1500, 1500),
            key(Equalizer.PARAM_GET_NUM_OF_PRESETS) to shorts(PRESETS.size))
        // A zero byte ends each preset name.
        PRESETS.keys.forEachIndexed { i, name -> values[key(Equalizer.PARAM_GET_PRESET_NAME, i)] = name.toByteArray() + 0 }
        FREQUENCIES.forEachIndexed { band, hz ->
            values[key(Equalizer.PARAM_CENTER_FREQ, band)] = bytes(hz * 1000)
            values[key(Equalizer.PARAM_BAND_LEVEL, band)] = shorts(0)
        }
        return values[parameter]?.let { java.util.Optional.of(ByteBuffer.wrap(it)) } ?: super.getDefaultParameter(parameter)
    }

    @Implementation
    override fun native_setParameter(psize: Int, param: ByteArray, vsize: Int, value: ByteArray): Int {
        // ByteBuffer equality compares the remaining bytes, so only the first psize bytes of param
        // take part.
        if (ByteBuffer.wrap(param, 0, psize) == key(Equalizer.PARAM_CURRENT_PRESET))
            // A preset index outside PRESETS throws here.
            PRESETS.values.toList()[ByteBuffer.wrap(value).order(ByteOrder.nativeOrder()).short.toInt()].forEachIndexed { band, level ->
                super.native_setParameter(8, bytes(Equalizer.PARAM_BAND_LEVEL, band), 2, shorts(level))
            }
        // The preset itself is stored too, so currentPreset reads it back.
        return super.native_setParameter(psize, param, vsize, value)
    }

    companion object {
        val FREQUENCIES = intArrayOf(60, 230, 910, 3600, 14000)
        val PRESETS = linkedMapOf("Flat" to intArrayOf(0, 0, 0, 0, 0), "Rock" to intArrayOf(500, 300, -100, 300, 500))
        fun key(vararg ints: Int): ByteBuffer = ByteBuffer.wrap(bytes(*ints))
        fun bytes(vararg ints: Int): ByteArray =
            ByteBuffer.allocate(4 * ints.size).order(ByteOrder.nativeOrder()).apply { ints.forEach { putInt(it) } }.array()
        fun shorts(vararg values: Int): ByteArray =
            ByteBuffer.allocate(2 * values.size).order(ByteOrder.nativeOrder()).apply { values.forEach { putShort(it.toShort()) } }.array()
    }
}

/**
 * The device's bass boost engine: its strength reads as the platform's two bytes before any is set,
 * where Robolectric's audio effect answers four.
 */
@Implements(BassBoost::class)
class DeviceBassBoostShadow : ShadowAudioEffect() {
    override fun getDefaultParameter(parameter: ByteBuffer): java.util.Optional<ByteBuffer> =
        if (parameter == DeviceEqualizerShadow.key(BassBoost.PARAM_STRENGTH))
            /**
             * Strength is a short, so two bytes.
             */
            java.util.Optional.of(ByteBuffer.wrap(DeviceEqualizerShadow.shorts(0)))
        else super.getDefaultParameter(parameter)
}
