/*
 * Stores player and app settings in a private SharedPreferences file named "player", one typed
 * property per key. Each getter reads straight from the preferences with a fixed default. Each
 * setter first reads the current value through its getter and writes only when the value differs,
 * using apply(). Callers share one instance through getInstance.
 */
package com.bravodor.media.library

import android.content.Context
import android.content.SharedPreferences
import android.support.v4.media.session.PlaybackStateCompat.REPEAT_MODE_NONE
import android.support.v4.media.session.PlaybackStateCompat.SHUFFLE_MODE_NONE

class PlayerPrefs(context: Context) {
    private val prefs: SharedPreferences =
        context.getSharedPreferences("player", Context.MODE_PRIVATE)

    /**
     * Null when nothing has been stored, since the getter's default is null.
     */
    var queue: String?
        get() = prefs.getString(KEY_QUEUE, null)
        set(value) {
            // Comparing with the stored value skips an edit and write when the same queue string
            // is set again.
            if (queue != value)
                prefs.edit().putString(KEY_QUEUE, value).apply()
        }

    var shuffleMode: Int
        get() = prefs.getInt(KEY_SHUFFLE_MODE, SHUFFLE_MODE_NONE)
        set(value) {
            if (shuffleMode != value)
                prefs.edit().putInt(KEY_SHUFFLE_MODE, value).apply()
        }

    var repeatMode: Int
        get() = prefs.getInt(KEY_REPEAT_MODE, REPEAT_MODE_NONE)
        set(value) {
            if (repeatMode != value)
                prefs.edit().putInt(KEY_REPEAT_MODE, value).apply()
        }

    var playingMediaPos: Int
        get() = prefs.getInt(KEY_PLAYING_MEDIA_POS, 0)
        set(value) {
            if (playingMediaPos != value)
                prefs.edit().putInt(KEY_PLAYING_MEDIA_POS, value).apply()
        }

    var equalizerSettings: String?
        get() = prefs.getString(KEY_EQUALIZER_SETTINGS, null)
        set(value) {
            if (equalizerSettings != value)
                prefs.edit().putString(KEY_EQUALIZER_SETTINGS, value).apply()
        }

    /**
     * -1 is the default when no duration has been stored; SleepTimerFragment treats only values
     * above -1 as a saved timer.
     */
    var sleepTimerDuration: Long
        get() = prefs.getLong(KEY_SLEEP_TIMER_DURATION, -1)
        set(value) {
            if (sleepTimerDuration != value)
                prefs.edit().putLong(KEY_SLEEP_TIMER_DURATION, value).apply()
        }

    /**
     * -1 is returned when no theme resource id has been saved.
     */
    var themeResId: Int
        get() = prefs.getInt(KEY_THEME_RES_ID, -1)
        set(value) {
            if (themeResId != value)
                prefs.edit().putInt(KEY_THEME_RES_ID, value).apply()
        }

    var recentlyAddedTime: Long
        get() = prefs.getLong(KEY_RECENTLY_ADDED_TIME, 0)
        set(value) {
            if (recentlyAddedTime != value)
                prefs.edit().putLong(KEY_RECENTLY_ADDED_TIME, value).apply()
        }

    /**
     * Declared nullable, but the getter's default is "", so an unset key reads as an empty string
     * rather than null.
     */
    var favoriteList: String?
        get() = prefs.getString(KEY_FAVORITE_LIST, "")
        set(value) {
            if (favoriteList != value)
                prefs.edit().putString(KEY_FAVORITE_LIST, value).apply()
        }

    var removeAdDate: Long
        get() = prefs.getLong(KEY_REMOVE_AD_DATE, 0)
        set(value) {
            if (removeAdDate != value)
                prefs.edit().putLong(KEY_REMOVE_AD_DATE, value).apply()
        }

    /**
     * The elvis fallback repeats the default so the property stays non-null even if getString
     * yields null.
     */
    var filterAudioTypes: String
        get() = (prefs.getString(KEY_FILTER_AUDIO_TYPES, "[0,1]") ?: "[0,1]")
        set(value) {
            if (filterAudioTypes != value)
                prefs.edit().putString(KEY_FILTER_AUDIO_TYPES, value).apply()
        }

    companion object {
        private const val KEY_QUEUE = "key_queue"
        private const val KEY_SHUFFLE_MODE = "key_shuffle_mode"
        private const val KEY_REPEAT_MODE = "key_repeat_mode"
        private const val KEY_PLAYING_MEDIA_POS = "key_playing_media_pos"
        private const val KEY_EQUALIZER_SETTINGS = "key_equalizer_settings"
        private const val KEY_SLEEP_TIMER_DURATION = "key_sleep_timer_duration"
        private const val KEY_THEME_RES_ID = "key_theme_res_id"
        private const val KEY_RECENTLY_ADDED_TIME = "key_recently_added_time"
        private const val KEY_FAVORITE_LIST = "key_favorite_list"
        private const val KEY_REMOVE_AD_DATE = "key_remove_ad_date"
        private const val KEY_FILTER_AUDIO_TYPES = "key_filter_audio_types"

        /**
         * Holds the single shared instance, created lazily by getInstance.
         */
        private var instance: PlayerPrefs? = null

        /**
         * The context passed on the first call builds the instance; contexts passed on later calls
         * are ignored.
         */
        fun getInstance(context: Context): PlayerPrefs {
            if (instance == null) {
                instance = PlayerPrefs(context)
            }
            return instance!!
        }
    }
}
