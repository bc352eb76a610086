package com.bravodor

import android.media.audiofx.BassBoost
import android.media.audiofx.Equalizer
import android.media.audiofx.PresetReverb
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.widget.AppCompatSpinner
import androidx.appcompat.widget.SwitchCompat
import com.britetec.media.MusicService
import com.bravodor.media.library.EqualizerSettings
import com.bravodor.media.library.PlayerPrefs
import com.bravodor.ui.equalizer.AnalogController
import com.google.gson.Gson
import com.bravodor.TestHost.openFromDrawer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowEqualizer
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * The device's equalizer engine as the test's host: five bands of -1500..1500 mB at the usual centre
 * frequencies, and two presets ("Flat", "Rock") that set the band levels when used.
 * Robolectric's own ShadowEqualizer reports five bands but no level range, frequencies or presets.
 */
@Implements(Equalizer::class)
class DeviceEqualizerShadow : ShadowEqualizer() {
    private fun key(vararg ints: Int) = ByteBuffer.wrap(bytes(*ints))

    override fun getDefaultParameter(parameter: ByteBuffer): java.util.Optional<ByteBuffer> {
        val values = mutableMapOf(
            key(Equalizer.PARAM_LEVEL_RANGE) to shorts(-1500, 1500),
            key(Equalizer.PARAM_GET_NUM_OF_PRESETS) to shorts(PRESETS.size))
        PRESETS.keys.forEachIndexed { i, name -> values[key(Equalizer.PARAM_GET_PRESET_NAME, i)] = name.toByteArray() + 0 }
        FREQUENCIES.forEachIndexed { band, hz ->
            values[key(Equalizer.PARAM_CENTER_FREQ, band)] = bytes(hz * 1000)
            values[key(Equalizer.PARAM_BAND_LEVEL, band)] = shorts(0)
        }
        return values[parameter]?.let { java.util.Optional.of(ByteBuffer.wrap(it)) } ?: super.getDefaultParameter(parameter)
    }

    @Implementation
    override fun native_setParameter(psize: Int, param: ByteArray, vsize: Int, value: ByteArray): Int {
        if (ByteBuffer.wrap(param, 0, psize) == key(Equalizer.PARAM_CURRENT_PRESET))
            PRESETS.values.toList()[ByteBuffer.wrap(value).order(ByteOrder.nativeOrder()).short.toInt()].forEachIndexed { band, level ->
                super.native_setParameter(8, bytes(Equalizer.PARAM_BAND_LEVEL, band), 2, shorts(level))
            }
        return super.native_setParameter(psize, param, vsize, value)
    }

    companion object {
        val FREQUENCIES = intArrayOf(60, 230, 910, 3600, 14000)
        val PRESETS = linkedMapOf("Flat" to intArrayOf(0, 0, 0, 0, 0), "Rock" to intArrayOf(500, 300, -100, 300, 500))
        fun bytes(vararg ints: Int): ByteArray =
            ByteBuffer.allocate(4 * ints.size).order(ByteOrder.nativeOrder()).apply { ints.forEach { putInt(it) } }.array()
        fun shorts(vararg values: Int): ByteArray =
            ByteBuffer.allocate(2 * values.size).order(ByteOrder.nativeOrder()).apply { values.forEach { putShort(it.toShort()) } }.array()
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [DeviceEqualizerShadow::class])
class EqualizerTest {

    private fun all(view: View): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { all(view.getChildAt(it)) } else emptyList()

    /** The service's audio effect in the named field. */
    private inline fun <reified T> effect(name: String): T =
        MusicService::class.java.getDeclaredField(name).apply { isAccessible = true }.get(TestHost.service!!.get()) as T

    /** Touches the knob at the given angle (degrees, clockwise from 3 o'clock) as a user would. */
    private fun turn(knob: AnalogController, degrees: Double) {
        val cx = knob.width / 2f
        val cy = (knob.height - knob.textPaint.textSize * 1.5f) / 2f
        val r = Math.toRadians(degrees)
        val now = SystemClock.uptimeMillis()
        val event = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, cx + 20f * Math.cos(r).toFloat(), cy + 20f * Math.sin(r).toFloat(), 0)
        knob.dispatchTouchEvent(event)
        event.recycle()
        TestHost.idle()
    }

    // Job 12: drawer -> Equalizer: the saved settings come back; switch, bands, preset, bass and 3D knobs
    // reach MusicService's effects; the settings are kept when the screen is left.
    @Test
    fun equalizerControlsReachTheServiceEffectsAndAreKept() {
        PlayerPrefs(TestHost.app).equalizerSettings = Gson().toJson(
            EqualizerSettings(false, intArrayOf(300, 0, 0, 0, -300), 0, 3, 500))
        val activity = TestHost.start().get()
        val equalizer = effect<Equalizer>("equalizer")
        val bassBoost = effect<BassBoost>("bassBoost")
        val reverb = effect<PresetReverb>("presetReverb")
        assertEquals(300.toShort(), equalizer.getBandLevel(0))
        assertEquals(500.toShort(), bassBoost.roundedStrength)
        assertEquals(3.toShort(), reverb.preset)
        assertFalse(equalizer.enabled)

        openFromDrawer(activity, "Equalizer")
        val fragment = activity.supportFragmentManager.fragments.single { it.javaClass.simpleName == "EqualizerFragment" }
        val view = fragment.requireView()
        TestHost.await { view.findViewById<TextView>(R.id.tvEqualizer1).text.isNotEmpty() }
        assertEquals("Equalizer", activity.supportActionBar!!.title)
        val labels = listOf(R.id.tvEqualizer1, R.id.tvEqualizer2, R.id.tvEqualizer3, R.id.tvEqualizer4, R.id.tvEqualizer5)
        assertEquals(listOf("60Hz", "230Hz", "910Hz", "3600Hz", "14000Hz"), labels.map { view.findViewById<TextView>(it).text.toString() })
        val bars = all(view).filterIsInstance<SeekBar>()
        assertEquals(listOf(1800, 1500, 1500, 1500, 1200), bars.map { it.progress })
        assertTrue(bars.all { it.max == 3000 })
        val blocker = view.findViewById<FrameLayout>(R.id.equalizerBlocker)
        assertEquals(View.VISIBLE, blocker.visibility)

        activity.findViewById<SwitchCompat>(R.id.switchForActionBar).performClick()
        TestHost.idle()
        assertEquals(View.GONE, blocker.visibility)
        assertTrue(equalizer.enabled && bassBoost.enabled && reverb.enabled)

        bars[1].progress = 2000
        TestHost.idle()
        assertEquals(500.toShort(), equalizer.getBandLevel(1))

        val spinner = view.findViewById<AppCompatSpinner>(R.id.equalizer_preset_spinner)
        assertEquals(listOf("Custom", "Flat", "Rock"), (0 until spinner.count).map { spinner.getItemAtPosition(it).toString() })
        // Robolectric's Spinner shadow calls the listener with a null view; the platform passes the
        // selected view once laid out, as here.
        spinner.onItemSelectedListener!!.onItemSelected(spinner, spinner.selectedView, 2, spinner.getItemIdAtPosition(2))
        TestHost.idle()
        assertEquals(1.toShort(), equalizer.currentPreset)
        assertEquals(listOf(2000, 1800, 1400, 1800, 2000), bars.map { it.progress })

        turn(view.findViewById(R.id.controllerBass), -90.0)   // straight up: step 10 of 19
        assertEquals((1000 / 19f * 10).toInt().toShort(), bassBoost.roundedStrength)
        turn(view.findViewById(R.id.controller3D), 0.0)       // to the right: step 16 of 19
        assertEquals((16 * 6 / 19).toShort(), reverb.preset)

        activity.onBackPressed()
        TestHost.idle()
        val kept = Gson().fromJson(PlayerPrefs(TestHost.app).equalizerSettings, EqualizerSettings::class.java)
        assertTrue(kept.isEqualizerEnabled)
        assertArrayEquals(intArrayOf(500, 300, -100, 300, 500), kept.seekbarpos)
        assertEquals(2, kept.presetPos)
        assertEquals((1000 / 19f * 10).toInt().toShort(), kept.bassStrength)
        assertEquals((16 * 6 / 19).toShort(), kept.reverbPreset)
    }
}
