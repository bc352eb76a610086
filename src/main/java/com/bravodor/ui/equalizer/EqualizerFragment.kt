/*
 * Shows and edits a five-band equalizer, a bass dial and a 3D dial that sets a reverb preset. Each
 * change goes to MediaPlayerController and into one EqualizerSettings object, which PlayerPrefs
 * stores as JSON. onCreate loads that object. onViewCreated asks the controller for band ranges,
 * center frequencies and preset names, and only inside that callback are the dials, seek bars,
 * preset spinner and line chart wired up. Seek bar moves, preset picks and dial turns all write
 * into the same settings object and points array, so the chart follows every change. onPause
 * writes the object back and restores the action bar title that updateTitle saved.
 */
package com.bravodor.ui.equalizer

import android.annotation.SuppressLint
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.FrameLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.AppCompatSpinner
import androidx.appcompat.widget.SwitchCompat

import com.db.chart.model.LineSet
import com.db.chart.view.AxisController
import com.db.chart.view.ChartView
import com.db.chart.view.LineChartView
import com.google.gson.Gson
import com.bravodor.BaseMainFragment
import com.bravodor.MediaPlayerController
import com.bravodor.R
import com.bravodor.media.library.EqualizerSettings
import com.bravodor.media.library.PlayerPrefs
import com.bravodor.ui.util.ThemeColors

/*=====================================================================================================*/
internal class EqualizerFragment : BaseMainFragment() {

	/**
	 * Source of equalizer info and target of every band, preset, bass, reverb and enable call; it
	 * is taken from the activity in onCreate.
	 */
	private lateinit var mainViewModel : MediaPlayerController
	/**
	 * Store that holds the settings as one JSON string; loadSettings reads it and saveSettings
	 * writes it.
	 */
	private lateinit var sharedCenter : PlayerPrefs
	/**
	 * In-memory state shared by all listeners. Band levels sit in seekbarpos as absolute levels,
	 * not as seek bar progress.
	 */
	private lateinit var equalizerSettings : EqualizerSettings

	/**
	 * Filled only inside the getEqualizerInfo callback. Reading it earlier throws, because the
	 * property is lateinit. Index 0 is the lowest band level and index 1 the highest.
	 */
	lateinit var bandLevelRanges : ShortArray
	/**
	 * Set in the same callback as bandLevelRanges; createSeekBars reads indexes 0 to 4, so it
	 * needs at least five entries.
	 */
	lateinit var centerFrequencies : ShortArray

	/**
	 * One chart value per band, kept as level minus the lowest band level so it matches seek bar
	 * progress; the listeners change it in place before each updateValues call.
	 */
	private lateinit var points : FloatArray
	private var threeDProgress = 0
	/**
	 * Action bar title that was showing before this screen replaced it; onPause puts it back.
	 */
	private var title = ""
	private var chartData = LineSet()
	private var linePaint = Paint()
	/**
	 * Filled by createSeekBars in band order, so preset results can be applied by index.
	 */
	private val seekBars = arrayOfNulls<SeekBar>(5)
	/**
	 * Spinner entries: index 0 is the Custom entry and index n is controller preset n - 1.
	 */
	private val presetNames = ArrayList<String>()
/*=====================================================================================================*/
	override fun onPause() {
		// Saving here keeps every change made on this screen once the user leaves it.
		saveSettings()

		mActivity.setActionBarTitle(title)

		super.onPause()
	}
	/*------------------------------------------------------------------------------------------------*/
	private fun saveSettings() {
		// The whole object is serialized in one write, so every field the listeners changed is
		// kept, and loadSettings reads it back as the same type.
		sharedCenter.equalizerSettings = Gson().toJson(equalizerSettings)
	}
	/*------------------------------------------------------------------------------------------------*/
	override fun onCreate(savedInstanceState : Bundle?) {
		super.onCreate(savedInstanceState)

		mainViewModel = mActivity.mainViewModel
		sharedCenter = PlayerPrefs(mActivity)

		// Settings are loaded before any view exists, so onViewCreated and the options menu can
		// read them.
		loadSettings()
	}
	/*------------------------------------------------------------------------------------------------*/
	private fun loadSettings() {
		val savedInfo = sharedCenter.equalizerSettings

		equalizerSettings =
			if (savedInfo != null) {
				// SettingsTypeToken gives Gson the EqualizerSettings type; with nothing stored, a
				// new default object is used instead.
				Gson().fromJson(savedInfo, SettingsTypeToken().type)
			} else
				EqualizerSettings()
	}
	/*------------------------------------------------------------------------------------------------*/
	override fun onCreateOptionsMenu(menu : Menu, inflater : MenuInflater) {
		// Clearing first keeps items inflated earlier out of this menu.
		menu.clear()
		inflater.inflate(R.menu.eq_menu, menu)

		val menuItem = menu.findItem(R.id.app_bar_switch)
		val actionView = menuItem?.actionView
		val eqSwitch = actionView?.findViewById<SwitchCompat>(R.id.switchForActionBar)

		eqSwitch?.isChecked = equalizerSettings.isEqualizerEnabled

		// requireView throws when there is no view; the options menu is only requested after
		// setHasOptionsMenu in onViewCreated, once the view exists.
		val eqBlocker = requireView().findViewById<FrameLayout>(R.id.equalizerBlocker)

		// The blocker frame covers the controls while the equalizer is off, so the screen matches
		// the saved switch state.
		eqBlocker.visibility = if (equalizerSettings.isEqualizerEnabled) View.GONE else View.VISIBLE

		// Each toggle tells the controller, stores the flag for the next save and shows or hides
		// the blocker again.
		eqSwitch?.setOnCheckedChangeListener { _, isChecked ->
			mainViewModel.setEqualizerEnabled(isChecked)
			equalizerSettings.isEqualizerEnabled = isChecked
			val equalizerBlocker = requireView().findViewById<FrameLayout>(R.id.equalizerBlocker)
			equalizerBlocker.visibility = if (isChecked) View.GONE else View.VISIBLE
		}

		super.onCreateOptionsMenu(menu, inflater)
	}
	/*------------------------------------------------------------------------------------------------*/
	override fun onCreateView(
        inflater : LayoutInflater,
		container : ViewGroup?,
		savedInstanceState : Bundle?
    ) : View? =
		inflater.inflate(R.layout.fragment_equalizer, container, false)
	/*------------------------------------------------------------------------------------------------*/
	@SuppressLint("SetTextI18n")
	override fun onViewCreated(view : View, savedInstanceState : Bundle?) {
		super.onViewCreated(view, savedInstanceState)

		setHasOptionsMenu(true)

		val themeTint = ThemeColors.themePrimaryColor(mActivity)
		val textTint = ThemeColors.themeSecondaryColor(mActivity)

		// Runs before the title is replaced anywhere else, so the saved title is the one from the
		// previous screen.
		updateTitle()

		// The callback may run later. Everything that reads the band ranges, frequencies or
		// presets waits for it, and its order matters: controls first, then the seek bars that add
		// points to chartData, then the spinner, then configureChart, which hands the filled set
		// to the chart.
		mainViewModel.getEqualizerInfo { mBandLevelRanges, mCenterFrequencies, presets ->
			this.bandLevelRanges = mBandLevelRanges
			this.centerFrequencies = mCenterFrequencies
			// A new view starts the names and the chart's points afresh.
			presetNames.clear()
			chartData = LineSet()
			presetNames.add(getString(R.string.custom))
			presetNames.addAll(presets)

			updateControllers(themeTint, textTint)

			createSeekBars(themeTint)

			bindPresetSpinner()

			configureChart(themeTint)
		}
	}
	/*------------------------------------------------------------------------------------------------*/
	private fun updateTitle() {
		title = mActivity.getActionBarTitle()
		mActivity.setActionBarTitle(getString(R.string.equalizer))
	}
	/*------------------------------------------------------------------------------------------------*/
	private fun configureChart(themeTint : Int) {
		// This paint is only passed to setGrid below.
		linePaint.color = Color.WHITE
		linePaint.strokeWidth = 1.1f

		chartData.setColor(themeTint)
		chartData.setSmooth(true)
		chartData.setThickness(5f)

		requireView().findViewById<LineChartView>(R.id.lineChart).setXAxis(false)
		requireView().findViewById<LineChartView>(R.id.lineChart).setYAxis(false)
		requireView().findViewById<LineChartView>(R.id.lineChart).setYLabels(AxisController.LabelPosition.NONE)
		requireView().findViewById<LineChartView>(R.id.lineChart).setXLabels(AxisController.LabelPosition.NONE)
		requireView().findViewById<LineChartView>(R.id.lineChart).setGrid(ChartView.GridType.NONE, 7, 10, linePaint)
		// Points lie between 0 and the seek bar max, for example 0 to 3000 for a -1500..1500 band
		// range, so this range leaves 300 of margin on each side in that case.
		requireView().findViewById<LineChartView>(R.id.lineChart).setAxisBorderValues(-300, 3300)
		// This must run after createSeekBars, because that method adds the five points to
		// chartData.
		requireView().findViewById<LineChartView>(R.id.lineChart).addData(chartData)
		requireView().findViewById<LineChartView>(R.id.lineChart).show()
	}
	/*------------------------------------------------------------------------------------------------*/
	/*
	 * Creates 5 Seekbars, one for each frequency band
	 */
	private fun createSeekBars(themeTint : Int) {
		points = FloatArray(5)
		val lowerEqualizerBandLevel = bandLevelRanges[0]
		val upperEqualizerBandLevel = bandLevelRanges[1]

		for (i in 0..4) {
			// The service sends whole hertz (milliHertz do not fit a Short), e.g. 60000 mHz shows as "60Hz".
			val centerFreq = StringBuilder()
				.append(centerFrequencies[i].toString())
				.append("Hz")
				.toString()

			// Placeholders only; the when below swaps in the layout's bar and label for i in 0..4.
			var seekbar = SeekBar(context)
			var tvCenterFreq = TextView(context)

			when (i) {
				0 -> {
					seekbar = requireView().findViewById(R.id.sbEqualizer1)
					tvCenterFreq = requireView().findViewById(R.id.tvEqualizer1)
				}
				1 -> {
					seekbar = requireView().findViewById(R.id.sbEqualizer2)
					tvCenterFreq = requireView().findViewById(R.id.tvEqualizer2)
				}
				2 -> {
					seekbar = requireView().findViewById(R.id.sbEqualizer3)
					tvCenterFreq = requireView().findViewById(R.id.tvEqualizer3)
				}
				3 -> {
					seekbar = requireView().findViewById(R.id.sbEqualizer4)
					tvCenterFreq = requireView().findViewById(R.id.tvEqualizer4)
				}
				4 -> {
					seekbar = requireView().findViewById(R.id.sbEqualizer5)
					tvCenterFreq = requireView().findViewById(R.id.tvEqualizer5)
				}
			}

			seekBars[i] = seekbar

			val progressDrawable = seekbar.progressDrawable
			// The track is tinted dark grey and the thumb takes the theme color.
			progressDrawable.setColorFilter(
				PorterDuffColorFilter(
					Color.DKGRAY,
					PorterDuff.Mode.SRC_IN
				)
			)
			val thumb : Drawable = seekbar.thumb
			thumb.setColorFilter(PorterDuffColorFilter(themeTint, PorterDuff.Mode.SRC_IN))

			// The view id is overwritten with the band index, because the change listener uses
			// seekBar.id to index points and seekbarpos.
			seekbar.id = i

			// Progress runs from 0 to upper minus lower. Levels -1500..1500 give a max of 3000,
			// and a progress of 1500 then means level 0.
			seekbar.max = upperEqualizerBandLevel - lowerEqualizerBandLevel

			tvCenterFreq.text = centerFreq

			// A saved level of 300 with a lower bound of -1500 becomes point 1800 and progress
			// 1800.
			points[i] = (equalizerSettings.seekbarpos[i] - lowerEqualizerBandLevel).toFloat()

			chartData.addPoint(centerFreq, points[i])

			// The change listener is attached only after this, so restoring the saved position
			// sends no band level.
			seekbar.progress = equalizerSettings.seekbarpos[i] - lowerEqualizerBandLevel

			seekbar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
				override fun onProgressChanged(
                    seekBar : SeekBar,
					progress : Int,
					fromUser : Boolean
                ) {
					// The absolute level is the lower bound plus progress, so progress 1800 with
					// lower -1500 sends 300. This also runs when progress is set from code, so a
					// preset load resends each level.
					mainViewModel.setBandLevel(i.toShort(), (lowerEqualizerBandLevel + progress).toShort())

					points[seekBar.id] = progress.toFloat()
					equalizerSettings.seekbarpos[seekBar.id] = lowerEqualizerBandLevel + progress
					chartData.updateValues(points)
					// The chart is redrawn after every progress change.
					requireView().findViewById<LineChartView>(R.id.lineChart).notifyDataUpdate()
				}

				override fun onStartTrackingTouch(seekBar : SeekBar) {
					// Touching any bar marks the settings as custom; selecting position 0 makes
					// the spinner listener do nothing.
					requireView().findViewById<AppCompatSpinner>(R.id.equalizer_preset_spinner).setSelection(0)
					equalizerSettings.presetPos = 0
				}

				override fun onStopTrackingTouch(seekBar : SeekBar) {}
			})
		}
	}
	/*------------------------------------------------------------------------------------------------*/
	private fun updateControllers(themeTint: Int, textTint: Int) {
		requireView().findViewById<AnalogController>(R.id.controllerBass).label = "BASS"
		requireView().findViewById<AnalogController>(R.id.controller3D).label = "3D"

		requireView().findViewById<AnalogController>(R.id.controllerBass).circlePaint2.color = themeTint
		requireView().findViewById<AnalogController>(R.id.controllerBass).linePaint.color = themeTint
		requireView().findViewById<AnalogController>(R.id.controllerBass).textPaint.color = textTint
		requireView().findViewById<AnalogController>(R.id.controllerBass).invalidate()

		requireView().findViewById<AnalogController>(R.id.controller3D).circlePaint2.color = themeTint
		requireView().findViewById<AnalogController>(R.id.controller3D).linePaint.color = themeTint
		requireView().findViewById<AnalogController>(R.id.controller3D).textPaint.color = textTint
		requireView().findViewById<AnalogController>(R.id.controller3D).invalidate()

		// bassStrength uses a 0..1000 scale that maps onto dial steps. A strength of 500 gives
		// half of MAX_STEPS, and integer division rounds down.
		val bassBoostProgress = equalizerSettings.bassStrength * AnalogController.MAX_STEPS / 1000

		// reverbPreset uses a 0..6 scale, so preset 3 gives half of MAX_STEPS.
		threeDProgress = equalizerSettings.reverbPreset * AnalogController.MAX_STEPS / 6

		// A computed 0 is shown as step 1 rather than as an empty dial.
		if (bassBoostProgress == 0)
			requireView().findViewById<AnalogController>(R.id.controllerBass).progress = 1
		else
			requireView().findViewById<AnalogController>(R.id.controllerBass).progress = bassBoostProgress

		if (threeDProgress == 0)
			requireView().findViewById<AnalogController>(R.id.controller3D).progress = 1
		else
			requireView().findViewById<AnalogController>(R.id.controller3D).progress = threeDProgress

		requireView().findViewById<AnalogController>(R.id.controllerBass).setOnProgressChangedListener(object: AnalogController.OnProgressChangedListener {
			override fun onProgressChanged(progress: Int) {
				// This is the inverse mapping: progress equal to MAX_STEPS gives 1000, and the
				// float result is truncated before the Short conversion.
				equalizerSettings.bassStrength = (1000f / AnalogController.MAX_STEPS * progress).toInt().toShort()
				// A failure from the controller is only logged; the new strength stays in the
				// settings and is saved.
				try {
					mainViewModel.setBassBoostStrength(equalizerSettings.bassStrength)
				} catch (e : Exception) {
					e.printStackTrace()
				}
			}
		})

		requireView().findViewById<AnalogController>(R.id.controller3D).setOnProgressChangedListener(object: AnalogController.OnProgressChangedListener {
			override fun onProgressChanged(progress: Int) {
				// Integer math yields presets 0 to 6; any progress below MAX_STEPS / 6 gives
				// preset 0.
				equalizerSettings.reverbPreset = (progress * 6 / AnalogController.MAX_STEPS).toShort()
				try {
					mainViewModel.setPresetReverb(equalizerSettings.reverbPreset)
				} catch (e : Exception) {
					e.printStackTrace()
				}

				threeDProgress = progress
			}
		})
	}
	/*------------------------------------------------------------------------------------------------*/
	private fun bindPresetSpinner() {
		// The adapter shows presetNames as it was built in the info callback.
		val spinnerAdapter = ArrayAdapter(mActivity, android.R.layout.simple_spinner_dropdown_item, presetNames)
		val musicSpinner = requireView().findViewById<AppCompatSpinner>(R.id.equalizer_preset_spinner)

		musicSpinner.adapter = spinnerAdapter
		musicSpinner.setSelection(equalizerSettings.presetPos)

		musicSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
			override fun onNothingSelected(av : AdapterView<*>) {}

			override fun onItemSelected(
                av : AdapterView<*>,
                view : View,
                position : Int,
                id : Long
            ) {
				// Position 0 is the Custom entry and leaves the bands as they are.
				if (position != 0) {
					try {
						// Spinner position p selects controller preset p - 1, because the Custom
						// entry takes index 0.
						mainViewModel.setEqualizerPreset((position - 1).toShort())
						equalizerSettings.presetPos = position

						val lowerEqualizerBandLevel = bandLevelRanges[0]

						// After the preset is applied, the controller's levels are read back. Each
						// one goes to the bar, point and seekbarpos slot with the same index,
						// counting from 0. Setting a bar's progress also fires its listener, which
						// sends that level back to the controller.
						mainViewModel.getEqualizerBandLevels { bandLevels ->
							var i = 0
							bandLevels.forEach { level ->
								seekBars[i++]?.progress = level - lowerEqualizerBandLevel
								points[i-1] = (level - lowerEqualizerBandLevel).toFloat()
								// This is stored as an absolute level, matching what the bar
								// listener writes.
								equalizerSettings.seekbarpos[i-1] = level.toInt()
							}

							chartData.updateValues(points)
							requireView().findViewById<LineChartView>(R.id.lineChart).notifyDataUpdate()
						}
					} catch (e : Exception) {
						// Any exception here shows a short error toast; the bars and chart keep
						// their previous values.
						Toast.makeText(mActivity, R.string.error_message, Toast.LENGTH_SHORT).show()
					}
				}
			}
		}
	}
	/*------------------------------------------------------------------------------------------------*/
	override fun onDestroyView() {
		super.onDestroyView()
	}
/*=====================================================================================================*/
}
/*=======================================================================================================*/
