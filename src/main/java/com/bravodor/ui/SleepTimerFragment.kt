/*
 * Shows a sleep timer screen with hour and minute pickers and a repeat switch. On open, it
 * replaces the action bar title and fills the controls from the stored timer duration. The set
 * button confirms through a dialog before passing the timer to the main view model. The reset
 * button clears the controls and passes -1. The saved title is restored in onDetach.
 */
package com.bravodor.ui

import android.content.res.Configuration
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.Toast

import androidx.appcompat.widget.SwitchCompat
import androidx.constraintlayout.widget.ConstraintLayout

import com.afollestad.materialdialogs.MaterialDialog
import com.bravodor.BaseMainFragment
import com.bravodor.R
import com.bravodor.media.library.PlayerPrefs
import com.bravodor.ui.util.ThemeColors
import com.shawnlin.numberpicker.NumberPicker

class SleepTimerFragment : BaseMainFragment() {
    /**
     * Action bar title in place before this screen opened, captured by loadTitle.
     */
    private var savedTitle: String = ""

    override fun onDetach() {
        mActivity.setActionBarTitle(savedTitle)
        super.onDetach()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Detaching and then attaching rebuilds the view, so the layout is inflated again for the
        // new orientation; any failure is only printed.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE || newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            try {
                val fragmentTransaction = fragmentManager!!.beginTransaction()
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    fragmentTransaction.setReorderingAllowed(false)
                }
                fragmentTransaction.detach(this).attach(this).commit()
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Clearing first drops items added by other screens, so this screen shows no menu items.
        menu.clear()
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_sleep_timer, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Without this call onCreateOptionsMenu is never invoked for this fragment.
        setHasOptionsMenu(true)
        // loadTitle must run before anything else changes the title, or savedTitle would capture
        // the wrong text.
        loadTitle()

        setupBackground()
        setupTimerControls()
    }

    private fun setupBackground() {
        val setterLayout: ConstraintLayout = requireView().findViewById(R.id.setterLayout)
        (setterLayout.background as GradientDrawable).setStroke(
            resources.getDimension(R.dimen.background_circle_stroke_width).toInt(),
            ThemeColors.themePrimaryColor(mActivity))
    }

    private fun setupTimerControls() {
        val duration = PlayerPrefs.getInstance(mActivity).sleepTimerDuration
        // Example: 5400000 ms gives 5400 seconds, then 90 minutes, so the pickers show 1 hour and
        // 30 minutes.
        if (duration > -1) {
            val seconds = (duration / 1000)
            val minutes = (seconds / 60)
            val hours = (minutes / 60)
            val minute = minutes % 60

            (requireView().findViewById(R.id.npHour) as NumberPicker).value = hours.toInt()
            (requireView().findViewById(R.id.npMinute) as NumberPicker).value = minute.toInt()
            (requireView().findViewById(R.id.swRepeat) as SwitchCompat).isChecked = true
        }

        (requireView().findViewById(R.id.bSetTimer) as Button).setOnClickListener {
            val repeat = (requireView().findViewById(R.id.swRepeat) as SwitchCompat).isChecked
            // The hour picker is converted to milliseconds, so 1 hour gives 3600000; adding 30
            // minutes makes 5400000.
            val delay = (60 * (requireView().findViewById(R.id.npHour) as NumberPicker).value * 60 * 1000)
            val timer = delay + 60 * (requireView().findViewById(R.id.npMinute) as NumberPicker).value * 1000
            // With both pickers at 0 the timer is 0, and the click does nothing.
            if (timer > 0) {
                val msg = MaterialDialog(mActivity)
                msg.title(R.string.info)
                msg.message(if (repeat) R.string.sleep_timer_repeat_message else R.string.sleep_timer_no_repeat_message)
                msg.positiveButton ( R.string.ok) {
                    // The timer is passed to the view model only when the dialog's OK button is
                    // pressed; cancel leaves it unchanged.
                    mActivity.mainViewModel.setSleepTimer(timer.toLong(), repeat)
                    Toast.makeText(mActivity, getString(R.string.sleep_timer_set_message), Toast.LENGTH_SHORT).show()
                }
                msg.negativeButton(R.string.cancel)
                msg.show()
            }
        }

        (requireView().findViewById(R.id.bReset) as Button).setOnClickListener {
            (requireView().findViewById(R.id.npHour) as NumberPicker).value = 0
            (requireView().findViewById(R.id.npMinute) as NumberPicker).value = 0
            (requireView().findViewById(R.id.swRepeat) as SwitchCompat).isChecked = false
            // -1 matches the "no timer" default that PlayerPrefs returns for sleepTimerDuration.
            mActivity.mainViewModel.setSleepTimer(-1L, false)
        }
    }

    /**
     * Stores the current title before replacing it, so onDetach can restore it.
     */
    private fun loadTitle() {
        savedTitle = mActivity.getActionBarTitle()
        mActivity.setActionBarTitle(getString(R.string.sleep_timer))
    }
}
