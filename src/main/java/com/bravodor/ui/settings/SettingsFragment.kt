/*
 * Shows the settings screen from the settings XML and keeps the host activity's action bar title
 * in step with it. onViewCreated saves the current title and replaces it, and onPause puts the
 * saved one back. initPreferences loads the saved repeat and shuffle modes from PlayerPrefs into
 * their widgets. It then sends later user changes to the activity's mainViewModel and wires the
 * share, vote and feedback rows to outside intents.
 */
package com.bravodor.ui.settings

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v4.media.session.PlaybackStateCompat
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SwitchPreference
import com.bravodor.MainActivity
import com.bravodor.R
import com.bravodor.media.library.PlayerPrefs

class SettingsFragment : PreferenceFragmentCompat() {

    private var title = ""
    /**
     * Set in onAttach, so it must not be read before the fragment is attached.
     */
    private lateinit var mActivity: MainActivity

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Throws ClassCastException if the host is any activity other than MainActivity.
        mActivity = context as MainActivity
    }

    override fun onPause() {
        // Puts back the title that updateTitle saved before this screen replaced it.
        mActivity.setActionBarTitle(title)
        super.onPause()
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        addPreferencesFromResource(R.xml.settings)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Drops menu items added by other screens, so no other actions show while settings is
        // open.
        menu.clear()
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Opaque over the screen below, and taking its own touches.
        view.background = mActivity.obtainStyledAttributes(intArrayOf(android.R.attr.colorBackground)).run { getDrawable(0).also { recycle() } }
        view.isClickable = true
        // Without this call the fragment's onCreateOptionsMenu is never invoked, and the menu
        // would keep its old items.
        setHasOptionsMenu(true)
        updateTitle()
        initPreferences()
    }

    private fun initPreferences() {
        // The !! and the casts below throw at once if the settings XML lacks one of these keys.
        val appVersionPref = findPreference<Preference>(getString(R.string.key_app_version))!!
        // A plain cast, so a missing key or a preference of another type fails here with an
        // exception.
        val keyRepeatMode = findPreference<Preference>(getString(R.string.key_repeat_mode)) as ListPreference
        val keySendFeedback = findPreference<Preference>(getString(R.string.key_send_feedback))!!
        val keyShareApp = findPreference<Preference>(getString(R.string.key_share_app))!!
        val keyShuffleMode = findPreference<Preference>(getString(R.string.key_shuffle_mode)) as SwitchPreference
        val keyVoteApp = findPreference<Preference>(getString(R.string.key_vote_app))!!
        val preferences = PlayerPrefs.getInstance(mActivity)
        val shuffleMode = preferences.shuffleMode
        val repeatMode = preferences.repeatMode
        val repeatModeSettings = resources.getStringArray(R.array.repeat_mode_settings)
        appVersionPref.summary = mActivity.packageManager.getPackageInfo(mActivity.packageName, 0).versionName
        // The saved repeat mode is used as an index into the settings array, so it must lie within
        // that array's bounds. For example, mode 1 selects the second string.
        keyRepeatMode.value = repeatModeSettings[repeatMode]
        // entry is the display label paired with the value just set, so the summary shows text the
        // user can read.
        keyRepeatMode.summary = keyRepeatMode.entry
        keyShuffleMode.isChecked = shuffleMode == PlaybackStateCompat.SHUFFLE_MODE_ALL
        // Opens a system chooser so the user picks which app shares the store link.
        keyShareApp.onPreferenceClickListener = Preference.OnPreferenceClickListener {
            val shareIntent = Intent(Intent.ACTION_SEND);
            shareIntent.type = "text/plain";
            shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.play_store_app_url));
            startActivity(
                Intent.createChooser(shareIntent, getString(R.string.share))
            )
            return@OnPreferenceClickListener true
        }
        keyVoteApp.onPreferenceClickListener = Preference.OnPreferenceClickListener {
            startActivity(
                Intent(Intent.ACTION_VIEW,
                    Uri.parse(getString(R.string.play_store_app_url))
                )
            )
            return@OnPreferenceClickListener true
        }
        keySendFeedback.onPreferenceClickListener = Preference.OnPreferenceClickListener {
            val feedbackIntent = Intent(Intent.ACTION_SENDTO)
            feedbackIntent.type = "message/rfc822"
            feedbackIntent.data = Uri.parse("mailto:feedback@mail.example")
            feedbackIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.feedback))
            startActivity(feedbackIntent)
            return@OnPreferenceClickListener true
        }
        // The new value is turned back into its index in the same array, so a choice of the second
        // string sends 1 to setRepeatMode.
        keyRepeatMode.setOnPreferenceChangeListener { _, newValue ->
            val index = repeatModeSettings.indexOf(newValue)
            // Only the first three positions reach the view model. Any other value leaves the
            // summary unchanged.
            if (index > -1 && index < 3) {
                keyRepeatMode.summary = newValue.toString()
                mActivity.mainViewModel.setRepeatMode(index)
            }
            // Returning true lets the list store the new value even when the index check above
            // failed.
            return@setOnPreferenceChangeListener true
        }
        keyShuffleMode.setOnPreferenceChangeListener { _, _ ->
            if (keyShuffleMode.isChecked)
                mActivity.mainViewModel.setShuffleMode(PlaybackStateCompat.SHUFFLE_MODE_NONE)
            else
                mActivity.mainViewModel.setShuffleMode(PlaybackStateCompat.SHUFFLE_MODE_ALL)
            return@setOnPreferenceChangeListener true
        }
    }

    /**
     * The current title must be saved before it is replaced, or onPause has nothing to restore.
     */
    private fun updateTitle() {
        title = mActivity.getActionBarTitle()
        mActivity.setActionBarTitle(getString(R.string.settings))
    }
}
