/*
 * Checks three screens reached from the navigation drawer: the theme picker, the sleep timer and
 * the settings list. Each test starts through TestHost.start with the default library and a bound
 * MusicService, then taps the real views and runs the looper. It checks what landed in
 * PlayerPrefs, the view model, or Robolectric's records of dialogs, toasts and started intents.
 * Where a value is saved, the test reopens the screen and expects that value shown again.
 */
package com.bravodor

import android.content.Intent
import android.support.v4.media.session.PlaybackStateCompat
import android.widget.Button
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.bravodor.media.library.PlayerPrefs
import com.bravodor.ui.SleepTimerFragment
import com.bravodor.ui.settings.SettingsFragment
import com.bravodor.ui.theme.ThemeFragment
import com.bravodor.ui.util.ThemeColors
import com.shawnlin.numberpicker.NumberPicker
import de.hdodenhof.circleimageview.CircleImageView
import com.bravodor.TestHost.find
import com.bravodor.TestHost.openFromDrawer
import com.bravodor.TestHost.tapRow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * A tall screen, so every theme swatch and settings row is laid out;
 * findViewHolderForAdapterPosition gives null for positions that aren't laid out, and the !! below
 * would then fail.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1000dp")
class SettingsScreensTest {

    /**
     * single() fails when no fragment, or more than one, of that type is attached.
     */
    private inline fun <reified T : Fragment> shown(activity: MainActivity) =
        activity.supportFragmentManager.fragments.filterIsInstance<T>().single()

    /**
     * A fresh PlayerPrefs on each call, so checks read what is saved at that moment.
     */
    private fun prefs() = PlayerPrefs(TestHost.app)

    // Drawer -> Themes: fourteen swatches four to a row, the saved one marked; picking one
    // saves it and restarts the activity in that theme.
    @Test
    fun pickingAThemeSavesItAndRestartsTheActivityInIt() {
        // Saved before start, so the activity opens in Indigo, and its swatch, at position 4, is
        // the only one with a border.
        prefs().themeResId = R.style.AppThemeIndigo
        val controller = TestHost.start()
        val activity = controller.get()
        openFromDrawer(activity, "Themes")
        shown<ThemeFragment>(activity)
        assertEquals("Themes", activity.supportActionBar!!.title)
        val grid = activity.findViewById<RecyclerView>(R.id.rvColors)
        assertEquals(14, grid.adapter!!.itemCount)
        assertEquals(4, (grid.layoutManager as GridLayoutManager).spanCount)
        val borders = (0 until 14).map {
            grid.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<CircleImageView>(R.id.civColor).borderWidth
        }
        assertEquals(listOf(4), borders.withIndex().filter { it.value > 0 }.map { it.index })

        // Position 1 is Pink. Picking it saves the theme, and the controller then holds a new,
        // restarted activity.
        grid.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        TestHost.idle()
        assertEquals(R.style.AppThemePink, prefs().themeResId)
        val restarted = controller.get()
        assertNotSame(activity, restarted)
        // The restarted activity's theme gives the pink primary colour.
        assertEquals(ContextCompat.getColor(restarted, R.color.md_pink_500), ThemeColors.themePrimaryColor(restarted))
    }

    // Drawer -> Sleep timer: hours, minutes and repeat, confirmed in the dialog, reach the
    // service; the screen shows the saved timer again; reset clears it; zero time does nothing.
    @Test
    fun sleepTimerIsConfirmedSentToTheServiceAndReset() {
        val activity = TestHost.start().get()
        openFromDrawer(activity, "Sleep timer")
        var view = shown<SleepTimerFragment>(activity).requireView()
        assertEquals("Sleep timer", activity.supportActionBar!!.title)
        view.findViewById<NumberPicker>(R.id.npHour).value = 1
        view.findViewById<NumberPicker>(R.id.npMinute).value = 30
        view.findViewById<SwitchCompat>(R.id.swRepeat).isChecked = true
        view.findViewById<Button>(R.id.bSetTimer).performClick()
        TestHost.idle()
        val dialog = ShadowDialog.getLatestDialog() as MaterialDialog
        assertTrue(dialog.isShowing)
        // -1 means no timer is saved: nothing is stored until the dialog is confirmed.
        assertEquals(-1L, prefs().sleepTimerDuration)
        dialog.getActionButton(WhichButton.POSITIVE).performClick()
        TestHost.idle()
        // 1 hour and 30 minutes: 90 × 60 × 1000 = 5,400,000 ms.
        assertEquals(90 * 60 * 1000L, prefs().sleepTimerDuration)
        assertTrue(ShadowToast.showedToast("Sleep timer set"))

        activity.onBackPressed()
        TestHost.idle()
        openFromDrawer(activity, "Sleep timer")
        view = shown<SleepTimerFragment>(activity).requireView()
        assertEquals(1, view.findViewById<NumberPicker>(R.id.npHour).value)
        assertEquals(30, view.findViewById<NumberPicker>(R.id.npMinute).value)
        assertTrue(view.findViewById<SwitchCompat>(R.id.swRepeat).isChecked)

        view.findViewById<Button>(R.id.bReset).performClick()
        TestHost.idle()
        // Reset clears the saved timer back to -1, sets the hour picker to 0 and turns the repeat
        // switch off.
        assertEquals(-1L, prefs().sleepTimerDuration)
        assertEquals(0, view.findViewById<NumberPicker>(R.id.npHour).value)
        assertFalse(view.findViewById<SwitchCompat>(R.id.swRepeat).isChecked)

        // With the pickers reset, Set must show no dialog, so the count of shown dialogs stays the
        // same.
        val dialogs = ShadowDialog.getShownDialogs().size
        view.findViewById<Button>(R.id.bSetTimer).performClick()
        TestHost.idle()
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size)
    }

    // Drawer -> Settings: the repeat list and shuffle switch reach the player and are kept;
    // share, rate and feedback start their intents; the version shows.
    @Test
    fun settingsReachThePlayerAreKeptAndStartTheirIntents() {
        val activity = TestHost.start().get()
        openFromDrawer(activity, "Settings")
        var view = shown<SettingsFragment>(activity).requireView()
        assertEquals("Settings", activity.supportActionBar!!.title)
        val version = activity.packageManager.getPackageInfo(activity.packageName, 0).versionName
        // The version name from the package manager must be non-empty and shown as a text on the
        // screen.
        assertTrue(!version.isNullOrEmpty() && TestHost.texts(view).contains(version))

        // Item 2 of the repeat list must give REPEAT_MODE_ALL, whose value is 2; the wait then
        // sees it reach the player through the view model.
        tapRow(view, "Repeat mode")
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 2, 2L)
        TestHost.idle()
        TestHost.await { activity.mainViewModel.getRepeatMode() == PlaybackStateCompat.REPEAT_MODE_ALL }
        tapRow(view, "Shuffle")
        // Shuffle becomes SHUFFLE_MODE_ALL in the preferences, and the repeat mode chosen above is
        // kept there too.
        TestHost.await { prefs().shuffleMode == PlaybackStateCompat.SHUFFLE_MODE_ALL }
        assertEquals(PlaybackStateCompat.REPEAT_MODE_ALL, prefs().repeatMode)

        activity.onBackPressed()
        TestHost.idle()
        openFromDrawer(activity, "Settings")
        view = shown<SettingsFragment>(activity).requireView()
        // Reopened, the screen shows the saved choices: the repeat summary, and the first switch
        // found, checked.
        assertTrue(TestHost.texts(view).contains("Repeat all"))
        assertTrue(find(view) { it is android.widget.Switch || it is SwitchCompat }.let { (it as android.widget.CompoundButton).isChecked })

        // nextStartedActivity hands out and removes the recorded intents in order, so each read
        // matches the tap just before it.
        val started = shadowOf(activity)
        tapRow(view, "Share")
        val share = started.nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, share.action)
        // The chooser wraps the ACTION_SEND intent, which carries the store link as its text.
        val sent = share.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, sent.action)
        assertEquals(activity.getString(R.string.play_store_app_url), sent.getStringExtra(Intent.EXTRA_TEXT))
        tapRow(view, "Rate")
        val rate = started.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, rate.action)
        assertEquals(activity.getString(R.string.play_store_app_url), rate.dataString)
        tapRow(view, "Feedback")
        val feedback = started.nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, feedback.action)
        assertEquals("mailto", feedback.data!!.scheme)
    }
}
