/*
 * Drives the equalizer screen by touch, clicks and spinner choices, and checks each control
 * against the audio effects the running music service holds. The effects are read by reflection
 * from the service's private fields, so the assertions see the same objects the service drives.
 * `turn` and `drag` build raw motion events and then run pending main-thread work through
 * TestHost.idle, so listeners have fired before anything is asserted. The one test runs in a fixed
 * order: first-run defaults, enabling, a preset, a manual band, the knobs, a rebuilt view, saving
 * on back, and a fresh service that must load what was saved.
 */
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
import com.db.chart.view.LineChartView
import com.google.gson.Gson
import com.bravodor.TestHost.openFromDrawer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EqualizerTest {

    /**
     * Walks depth first with each parent before its children, so the SeekBars filtered from the
     * result come out in layout order, which the test takes as band order.
     */
    private fun all(view: View): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { all(view.getChildAt(it)) } else emptyList()

    /** The service's audio effect in the named field. */
    private inline fun <reified T> effect(name: String): T =
        MusicService::class.java.getDeclaredField(name).apply { isAccessible = true }.get(TestHost.service!!.get()) as T

    /** Touches the knob at the given angle (degrees, clockwise from 3 o'clock) as a user would. */
    private fun turn(knob: AnalogController, degrees: Double) {
        val cx = knob.width / 2f
        // The knob's centre is taken as the middle of the height above a strip 1.5 text sizes
        // tall; a 300 px knob with 20 px text gives cy = (300 - 30) / 2 = 135.
        val cy = (knob.height - knob.textPaint.textSize * 1.5f) / 2f
        val r = Math.toRadians(degrees)
        val now = SystemClock.uptimeMillis()
        // The touch lands 20 px from that centre in the given direction. Screen y grows downward,
        // so -90 degrees gives (cx, cy - 20), straight up. Only ACTION_DOWN is sent.
        val event = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, cx + 20f * Math.cos(r).toFloat(), cy + 20f * Math.sin(r).toFloat(), 0)
        knob.dispatchTouchEvent(event)
        event.recycle()
        TestHost.idle()
    }

    /** Drags the bar from its middle to the given fraction of its width, as a user would. */
    private fun drag(bar: SeekBar, to: Float) {
        val now = SystemClock.uptimeMillis()
        val y = bar.height / 2f
        // Sends down at the middle, then move and up at the target fraction, all with one
        // timestamp; on a 400 px bar with to = 0.25, the move and up land at x = 100.
        for ((action, x) in listOf(MotionEvent.ACTION_DOWN to 0.5f, MotionEvent.ACTION_MOVE to to, MotionEvent.ACTION_UP to to))
            MotionEvent.obtain(now, now, action, bar.width * x, y, 0).also { bar.dispatchTouchEvent(it) }.recycle()
        TestHost.idle()
    }

    // Drawer -> Equalizer on a first run (nothing saved): the device's bands and presets; switch, bands,
    // preset, bass and 3D knobs reach MusicService's effects; the settings are kept and come back with a new service.
    @Test
    fun equalizerControlsReachTheServiceEffectsAndAreKept() {
        val activity = TestHost.start().get()
        val equalizer = effect<Equalizer>("equalizer")
        val bassBoost = effect<BassBoost>("bassBoost")
        val reverb = effect<PresetReverb>("presetReverb")
        assertEquals(0.toShort(), bassBoost.roundedStrength)
        assertFalse(equalizer.enabled)

        openFromDrawer(activity, "Equalizer")
        val fragment = activity.supportFragmentManager.fragments.single { it.javaClass.simpleName == "EqualizerFragment" }
        val view = fragment.requireView()
        TestHost.await { view.findViewById<TextView>(R.id.tvEqualizer1).text.isNotEmpty() }
        assertEquals("Equalizer", activity.supportActionBar!!.title)
        val labels = listOf(R.id.tvEqualizer1, R.id.tvEqualizer2, R.id.tvEqualizer3, R.id.tvEqualizer4, R.id.tvEqualizer5)
        assertEquals(listOf("60Hz", "230Hz", "910Hz", "3600Hz", "14000Hz"), labels.map { view.findViewById<TextView>(it).text.toString() })
        val bars = all(view).filterIsInstance<SeekBar>()
        // Progress is the band level shifted by 1500, so -1500..1500 mB maps onto 0..3000 and 1500
        // is a flat 0 mB; the shift is undone below when the dragged level is read back.
        assertEquals(listOf(1500, 1500, 1500, 1500, 1500), bars.map { it.progress })
        assertTrue(bars.all { it.max == 3000 })
        val blocker = view.findViewById<FrameLayout>(R.id.equalizerBlocker)
        // The blocker stays visible while the equalizer is off.
        assertEquals(View.VISIBLE, blocker.visibility)

        activity.findViewById<SwitchCompat>(R.id.switchForActionBar).performClick()
        TestHost.idle()
        assertEquals(View.GONE, blocker.visibility)
        assertTrue(equalizer.enabled && bassBoost.enabled && reverb.enabled)

        val spinner = view.findViewById<AppCompatSpinner>(R.id.equalizer_preset_spinner)
        // "Custom" comes first, so spinner position p stands for device preset p - 1: choosing 2
        // ("Rock") sets currentPreset to 1.
        assertEquals(listOf("Custom", "Flat", "Rock"), (0 until spinner.count).map { spinner.getItemAtPosition(it).toString() })
        spinner.setSelection(2)
        TestHost.idle()
        assertEquals(1.toShort(), equalizer.currentPreset)
        // Rock's levels of 500, 300, -100, 300 and 500 mB, plus the 1500 offset, give these
        // progress values.
        assertEquals(listOf(2000, 1800, 1400, 1800, 2000), bars.map { it.progress })

        drag(bars[1], 0.25f)   // a drag by hand sets the preset back to "Custom"
        assertEquals(0, spinner.selectedItemPosition)
        // The exact level depends on the bar's width and thumb, so the test checks only its sign
        // and that it reached band 1.
        val level = bars[1].progress - 1500
        assertTrue(level < 0)
        assertEquals(level.toShort(), equalizer.getBandLevel(1))

        // These use integer arithmetic: 1000 / 19 * 10 is about 526.3 and is kept as 526, and 16 *
        // 6 / 19 is 96 / 19 = 5.
        val bass = (1000 / 19f * 10).toInt().toShort()
        val preset = (16 * 6 / 19).toShort()
        turn(view.findViewById(R.id.controllerBass), -90.0)   // straight up: step 10 of 19
        assertEquals(bass, bassBoost.roundedStrength)
        turn(view.findViewById(R.id.controller3D), 0.0)       // to the right: step 16 of 19
        assertEquals(preset, reverb.preset)

        // A new view of the kept screen lists each preset and chart point once.
        activity.supportFragmentManager.beginTransaction().detach(fragment).commitNow()
        // Detaching and then attaching rebuilds the fragment's view on the same instance.
        // commitNow applies each step at once, so the new view is ready on the next line.
        activity.supportFragmentManager.beginTransaction().attach(fragment).commitNow()
        val again = fragment.requireView()
        val presets = again.findViewById<AppCompatSpinner>(R.id.equalizer_preset_spinner)
        TestHost.await { presets.count > 0 }
        assertEquals(listOf("Custom", "Flat", "Rock"), (0 until presets.count).map { presets.getItemAtPosition(it).toString() })
        // single() fails unless the chart holds exactly one data set, and that set must have one
        // point per band.
        assertEquals(5, again.findViewById<LineChartView>(R.id.lineChart).data.single().size())

        activity.onBackPressed()
        TestHost.idle()
        // The settings are kept in PlayerPrefs as a JSON string, which is parsed here with Gson.
        val kept = Gson().fromJson(PlayerPrefs(TestHost.app).equalizerSettings, EqualizerSettings::class.java)
        assertTrue(kept.isEqualizerEnabled)
        // seekbarpos holds levels in mB, not bar progress: these are Rock's levels with band 1
        // replaced by the dragged level. presetPos 0 is "Custom" after the drag.
        assertArrayEquals(intArrayOf(500, level, -100, 300, 500), kept.seekbarpos)
        assertEquals(0, kept.presetPos)
        assertEquals(bass, kept.bassStrength)
        assertEquals(preset, kept.reverbPreset)

        // The effects are fetched again from the newly bound service, so these checks pass only if
        // its effects start from the kept settings.
        TestHost.reset()
        TestHost.bindMusicService()
        assertTrue(effect<Equalizer>("equalizer").enabled)
        assertEquals(level.toShort(), effect<Equalizer>("equalizer").getBandLevel(1))
        assertEquals(bass, effect<BassBoost>("bassBoost").roundedStrength)
        assertEquals(preset, effect<PresetReverb>("presetReverb").preset)
    }
}
