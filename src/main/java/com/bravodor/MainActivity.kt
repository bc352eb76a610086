/*
 * Hosts the music player's screens, its navigation drawer, a mini player bar and the
 * rewarded-video offer that suspends ads for a time. Setup waits for the storage permission:
 * onCreate either runs setupActivity at once or asks for the permission, and
 * onRequestPermissionsResult runs setupActivity when it is granted or finishes the activity when
 * it is refused. Fragments are stacked by showFragment under back-stack names equal to their tag
 * or class name. The back-stack listener and onBackPressed read those names to choose toolbar,
 * status bar, scroll and mini-player state. MediaPlayerController live data drives the play
 * button, the mini player and the start of playback once the media browser connects.
 */
package com.bravodor

import android.Manifest
import android.annotation.SuppressLint
import android.content.ComponentName
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.palette.graphics.Palette
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.callbacks.onDismiss
import com.afollestad.materialdialogs.customview.customView
import com.afollestad.materialdialogs.customview.getCustomView
import com.afollestad.materialdialogs.lifecycle.lifecycleOwner
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.google.android.material.appbar.AppBarLayout
import com.google.gson.Gson
import com.instacart.library.truetime.TrueTime
import com.instacart.library.truetime.TrueTimeRx
import com.mikepenz.materialdrawer.Drawer
import com.mikepenz.materialdrawer.DrawerBuilder
import com.mikepenz.materialdrawer.model.DividerDrawerItem
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem
import com.mopub.common.MoPub
import com.mopub.common.MoPubReward
import com.mopub.common.SdkConfiguration
import com.mopub.common.logging.MoPubLog
import com.mopub.mobileads.MoPubErrorCode
import com.mopub.mobileads.MoPubRewardedVideoListener
import com.mopub.mobileads.MoPubRewardedVideos
import com.britetec.media.MusicService
import com.bravodor.media.playback.MediaSessionConnection
import com.bravodor.media.library.PlayerPrefs
import com.bravodor.ui.SleepTimerFragment
import com.bravodor.ui.cutter.CutterFragment
import com.bravodor.ui.equalizer.EqualizerFragment
import com.bravodor.ui.library.LibraryFragment
import com.bravodor.ui.library.fragment.AudioFragment
import com.bravodor.ui.library.fragment.LibrarySearchFragment
import com.bravodor.ui.queue.PlayerQueueFragment
import com.bravodor.ui.settings.SettingsFragment
import com.bravodor.ui.theme.ThemeFragment
import com.bravodor.ui.util.GlideHelper
import com.bravodor.ui.util.ThemeColors
import com.bravodor.b.TimeFormatter
import kotlinx.android.synthetic.main.main_activity.*

class MainActivity : AppCompatActivity() {

    // Created in initViewModel, so it is unset until setupActivity has run; onDestroy checks
    // isInitialized before reading it.
    lateinit var serviceLocator: AppDependencies
    // Also set in initViewModel; the observers and click handlers that use it are all registered
    // after that call in setupActivity.
    lateinit var mainViewModel: MediaPlayerController
    // Null until setupDrawer builds it, which is why every use goes through a safe call or a null
    // check.
    private var drawer: Drawer? = null

    companion object {
        /**
         * Runs once when the class is loaded, before any instance inflates its layout and vector
         * drawables.
         */
        init {
            AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
        }
    }

    // Passes the activity's pause into the ad SDK, paired with the resume call below.
    override fun onPause() {
        super.onPause()
        MoPub.onPause(this)
    }

    override fun onResume() {
        super.onResume()
        MoPub.onResume(this)
    }


    override fun onDestroy() {
        val prefs = getPreferenceStore()
        val gson = Gson()
        // The favourite songs are stored as JSON on every destroy, including configuration
        // recreation. Before the permission is granted nothing has been set up to store.
        if (::serviceLocator.isInitialized)
            prefs.favoriteList = gson.toJson(serviceLocator.songs)
        MoPub.onDestroy(this)
        super.onDestroy()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // -1 marks that no theme has been stored, so the default AppTheme is used; the theme must
        // be applied before setContentView for the inflated views to pick it up.
        val themeResId = this.getPreferenceStore().themeResId
        setTheme(if(themeResId == -1) R.style.AppTheme else themeResId)
        setContentView(R.layout.main_activity)
        // Without the permission nothing else is set up here. The dialog cannot be cancelled, so
        // the only way on is its button, which raises the system request with code 0;
        // onRequestPermissionsResult checks for that code.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {
            MaterialDialog(this).show {
                cancelable(false)
                title(R.string.warning)
                message(R.string.file_read_permission_message)
                positiveButton(R.string.ok){
                    ActivityCompat.requestPermissions(this@MainActivity,
                        arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),0)
                }
            }
        }
        else{
            setupActivity(savedInstanceState)
        }

    }

    // Order matters: the toolbar is shown and set as the support action bar before its title is
    // set, initViewModel runs before the observers and listeners that read mainViewModel, and
    // setupDrawer runs before showBackNavigation, which wires a toggle to the drawer layout. On a
    // fresh start the library is placed as root without a back-stack entry; after recreation the
    // fragment manager restores the fragments and only the back arrow is brought back.
    private fun setupActivity(savedInstanceState: Bundle?){
        initTrueTime()
        showToolbarView()
        setSupportActionBar(toolbar)
        setActionBarTitle(getString(R.string.library))
        initViewModel()
        initMoPubSdk()
        setupBackStackListener()
        observePlaybackState()
        setupDrawer(savedInstanceState)
        setupClickListeners()
        if (savedInstanceState == null) {
            commitFragment(LibraryFragment())
        } else {
            if (supportFragmentManager.backStackEntryCount > 0)
                showBackNavigation()
        }
    }

    // Builds the network time client for the given host; currentTime uses the device clock until
    // TrueTime reports itself initialized.
    private fun initTrueTime() {
        TrueTimeRx.build().initializeRx("time.google.com")
    }

    // Configured with the native ad unit id from resources, debug logging and legitimate interest
    // disallowed; no completion listener is passed.
    private fun initMoPubSdk() {
        val sdkConfiguration = SdkConfiguration.Builder(getString(R.string.mopub_native_ad_id))
            .withLogLevel(MoPubLog.LogLevel.DEBUG)
            .withLegitimateInterestAllowed(false)
            .build()

        MoPub.initializeSdk(this, sdkConfiguration, null)
    }

    private fun setupBackStackListener() {
        // Runs after every change of the stack but does nothing when it is empty; the return to
        // the root is handled in onBackPressed, which acts while the last entry is still present.
        // The names compared here are the back-stack names set by showFragment, so a fragment
        // added under a custom tag only matches by that tag.
        supportFragmentManager.addOnBackStackChangedListener {
            val topEntry = getTopBackStackEntry()
            if (topEntry != null) {
                expandAppBarLayout()
                setToolbarColor(ThemeColors.themePrimaryColor(this))
                if (topEntry.name == PlayerQueueFragment::class.java.name) {
                    val playerFragment = supportFragmentManager.findFragmentByTag(PlayerQueueFragment::class.java.name)
                    if (playerFragment is PlayerQueueFragment) {
                        // -1 means the queue fragment has no color to offer, so the theme's dark
                        // primary is used instead.
                        val color = playerFragment.mutedColor
                        if (color != -1) {
                            setStatusBarColor(color)
                        } else {
                            setStatusBarColor(ThemeColors.themePrimaryDarkColor(this))
                        }
                    }
                } else {
                    setStatusBarColor(ThemeColors.themePrimaryDarkColor(this))
                }

                // These screens keep the mini player; updatePlayerVisibility only shows it when a
                // media id is loaded and never hides it. Every other screen hides it.
                if (topEntry.name == "song" || topEntry.name == "album" ||
                    topEntry.name == "genre_member" || topEntry.name == "recently" ||
                    topEntry.name == "favorite" || topEntry.name == "playlist_member" ||
                    topEntry.name == LibraryFragment::class.java.name || topEntry.name == LibrarySearchFragment::class.java.name) {
                    updatePlayerVisibility()
                } else {
                    hidePlayerView()
                }

                if (topEntry.name == PlayerQueueFragment::class.java.name) {
                    hideToolbarView()
                } else {
                    showToolbarView()
                }

                // The player queue, equalizer, cutter and sleep timer screens pin the toolbar by
                // clearing its scroll flags; all other screens restore scrolling.
                if (topEntry.name == PlayerQueueFragment::class.java.name ||
                    topEntry.name == EqualizerFragment::class.java.name ||
                    topEntry.name == CutterFragment::class.java.name ||
                    topEntry.name == SleepTimerFragment::class.java.name) {
                    clearToolbarScrollFlags()
                } else {
                    setToolbarScrollFlags()
                }
            }
        }
    }

    private fun initViewModel() {
        // Both objects are created here and nowhere else in this class; the controller wraps the
        // media browser connection to MusicService built by createMusicBrowser.
        serviceLocator = AppDependencies(application)
        mainViewModel = MediaPlayerController(createMusicBrowser())
    }

    private fun observePlaybackState() {
        // Only STATE_PLAYING shows the pause icon; paused, buffering, stopped and every other
        // state show play.
        mainViewModel.playbackStateLiveData.observe(this) { playbackState ->
            if (playbackState.state == PlaybackStateCompat.STATE_PLAYING) {
                ivPlay.setImageResource(R.drawable.exo_notification_pause)
            } else {
                ivPlay.setImageResource(R.drawable.ic_outline_play)
            }
        }
    }

    private fun setupClickListeners() {
        player.setOnClickListener {
            showFragment(PlayerQueueFragment.newInstance())
        }

        ivSkipNext.setOnClickListener {
            mainViewModel.skipToNext()
        }

        ivSkipPrevious.setOnClickListener {
            mainViewModel.skipToPrevious()
        }

        // Reads the current state from the controller at click time rather than from the icon, so
        // a null state counts as not playing and sends play.
        ivPlay.setOnClickListener {
            if (getPlaybackStateFromModel()?.state == PlaybackStateCompat.STATE_PLAYING) {
                mainViewModel.pause()
            } else {
                mainViewModel.play()
            }
        }

        mainViewModel.metadataLiveData.observe(this) { metadata ->
            if (metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID).isNullOrEmpty()) {
                if (tvNowSongTitle.text.isNullOrEmpty()) {
                    hidePlayerView()
                }
            } else {
                loadAlbumArt(metadata)
                tvNowSongTitle.text = metadata.getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE)
                val topEntry = getTopBackStackEntry()
                val tag = topEntry?.name
                // A null top entry means the back stack is empty, which is the root library
                // screen.
                if (tag == AudioFragment::class.java.name || tag == LibraryFragment::class.java.name ||
                    tag == LibrarySearchFragment::class.java.name || topEntry == null) {
                    updatePlayerVisibility()
                }
            }
        }

        // Each time the browser connects, a URI from the launching intent is played once, and the
        // intent is cleared so a later reconnect does not play it again. Otherwise playback is
        // prepared only when the state is none of playing, buffering or paused; a null state
        // prepares nothing.
        mainViewModel.isConnectedLiveData.observe(this) {connected ->
            if (connected) {
                val data = intent?.data
                if (data != null) {
                    mainViewModel.playFromUri(data)
                    intent = null
                } else {
                    getPlaybackStateFromModel()?.let { state ->
                        when (state.state) {
                            PlaybackStateCompat.STATE_PLAYING -> {
                            }

                            PlaybackStateCompat.STATE_BUFFERING -> {
                            }

                            PlaybackStateCompat.STATE_PAUSED -> {
                            }

                            else -> {
                                mainViewModel.preparePlayback()
                            }
                        }
                    }
                }
            }
        }
    }

    private fun loadAlbumArt(metadata: MediaMetadataCompat) {
        // The bitmap is requested at this large-icon size in both dimensions, giving a square
        // image.
        val iconSize = resources.getDimensionPixelSize(R.dimen.layout_icon_size_large)
        val request = GlideHelper.requestManager(this).asBitmap()
            .setDiskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
        val description = metadata.description
        request
            .loadString(description.iconUri.toString())
            .applyCenterCrop()
            .setRequestListener(object : RequestListener<Bitmap> {
                // Glide can call these callbacks off the main thread, hence runOnUiThread before
                // touching views. Returning false lets Glide carry on with its own handling of the
                // result.
                override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Bitmap>?, isFirstResource: Boolean): Boolean {
                    runOnUiThread {
                        ivAlbum?.setImageResource(R.drawable.ic_outline_album_grey)
                        val defaultColor = ThemeColors.themePrimaryColor(this@MainActivity)
                        player?.setBackgroundColor(defaultColor)
                    }
                    return false
                }

                override fun onResourceReady(bitmap: Bitmap?, model: Any?, target: Target<Bitmap>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                    runOnUiThread {
                        if (bitmap != null) {
                            ivAlbum?.setImageBitmap(bitmap)
                            // Palette generates asynchronously; the bar takes the vibrant swatch,
                            // or the theme primary color when there is no such swatch or the
                            // palette is null.
                            Palette.from(bitmap).generate { palette ->
                                val defaultColor = ThemeColors.themePrimaryColor(this@MainActivity)
                                player.setBackgroundColor(palette?.getVibrantColor(defaultColor) ?: defaultColor)
                            }
                        } else {
                            ivAlbum?.setImageResource(R.drawable.ic_outline_album_grey)
                        }
                    }
                    return false
                }
            })
            .submit(iconSize, iconSize)
    }

    // The identifiers drive the click handler below: 0 library, 1 equalizer, 2 themes, 3 driver
    // mode, 4 cutter, 9 sleep timer, 5 remove ads, 6 settings. Only the library item is
    // selectable, so the selection stays on it and onBackPressed can test getCurrentSelection
    // against 0. The saved instance restores the selection after recreation.
    private fun setupDrawer(savedInstanceState: Bundle?){
        val libraryItem = PrimaryDrawerItem()
            .withIdentifier(0)
            .withName(R.string.library)
            .withIcon(R.drawable.ic_outline_library_music)
            .withIconTinted(true)

        val equalizerItem = PrimaryDrawerItem()
            .withIdentifier(1)
            .withName(R.string.equalizer)
            .withIcon(R.drawable.ic_outline_equalizer)
            .withIconTinted(true)
            .withSelectable(false)

        val themesItem = PrimaryDrawerItem()
            .withIdentifier(2)
            .withName(R.string.themes)
            .withIcon(R.drawable.ic_outline_palette)
            .withIconTinted(true)
            .withSelectable(false)

        val driverModeItem = PrimaryDrawerItem()
            .withIdentifier(3)
            .withName(R.string.driver_mode)
            .withIcon(R.drawable.ic_outline_directions_car)
            .withIconTinted(true)
            .withSelectable(false)

        val cutMusicItem = PrimaryDrawerItem()
            .withIdentifier(4)
            .withName(R.string.cut_music)
            .withIcon(R.drawable.ic_content_cut)
            .withIconTinted(true)
            .withSelectable(false)

        val sleepTimerItem = PrimaryDrawerItem().withIdentifier(9)
            .withName(R.string.sleep_timer).withIcon(R.drawable.ic_timer).withIconTinted(true).withSelectable(false)

        val removeAdsItem = PrimaryDrawerItem()
            .withIdentifier(5)
            .withName(R.string.remove_ads)
            .withIcon(R.drawable.ic_outline_shopping_cart)
            .withIconTinted(true)
            .withSelectable(false)

        val settingsItem = PrimaryDrawerItem()
            .withIdentifier(6)
            .withName(R.string.settings)
            .withIcon(R.drawable.ic_outline_settings)
            .withIconTinted(true)
            .withSelectable(false)
        // Create the drawer
        val drawerBuilder = DrawerBuilder(this)
            .withToolbar(toolbar)
            .withTranslucentStatusBar(false)
            .withSavedInstance(savedInstanceState)
            .withSelectedItem(0)
            .addDrawerItems(libraryItem,
                equalizerItem,
                themesItem,
                driverModeItem,
                cutMusicItem,
                sleepTimerItem,
                DividerDrawerItem(),
                removeAdsItem,
                settingsItem)
            .withOnDrawerItemClickListener { _, _, drawerItem ->
                when (drawerItem.identifier) {
                    // Replaces the content with a fresh library root, with no back-stack entry.
                    0L -> {
                        commitFragment(LibraryFragment())
                    }

                    1L -> {
                        // The equalizer only opens when the callback reports a non-null audio
                        // session id.
                        mainViewModel.getAudioSessionId { audioSessionId ->
                            if (audioSessionId != null)
                                showFragment(EqualizerFragment())
                        }
                    }

                    2L -> {
                        showFragment(ThemeFragment())
                    }

                    3L -> {
                        // Driver mode opens the player queue in its driver variant only when a
                        // song with a media id is loaded; otherwise the click opens nothing.
                        val mediaId = mainViewModel.getMetadata()?.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID)
                        if (!mediaId.isNullOrEmpty())
                            showFragment(PlayerQueueFragment.newInstance(true))
                    }

                    9L -> {
                        showFragment(SleepTimerFragment())
                    }

                    4L -> {
                        showFragment(CutterFragment.newInstance())
                    }

                    5L -> {
                        showRemoveAdsDialog()
                    }

                    6L -> {
                        showFragment(SettingsFragment())
                    }
                    else -> {
                        // Identifiers not handled above return true. Every handled item falls
                        // through to return false, which in MaterialDrawer lets the drawer close
                        // after the click.
                        return@withOnDrawerItemClickListener true
                    }
                }
                return@withOnDrawerItemClickListener false
            }
        drawerBuilder.withActionBarDrawerToggleAnimated(true)
        drawer = drawerBuilder.build()

    }

    private fun showRemoveAdsDialog() {
        // Remaining suspension time in milliseconds; zero or negative means it has run out, and
        // then no estimate is added to the message.
        val remainingMillis = getPreferenceStore().removeAdDate - currentTime
        val remainingDaysHours = if (remainingMillis > 0L) TimeFormatter.toDaysAndHours(remainingMillis) else null
        // Formats "days:hours" into readable words, skipping zero parts
        val remainingTime: String? = remainingDaysHours?.split(":")?.let { parts ->
            val days = parts.firstOrNull()
            val hours = parts.lastOrNull()
            // Example: parts "2" and "5" give "2" plus the day plural for 2, then " 5" plus the
            // hour plural for 5. For "0:5" only the hour text is kept, still starting with its
            // space.
            val dayText = if (!days.isNullOrEmpty() && days != "0")
                days + " " + resources.getQuantityString(R.plurals.plural_day, days.toInt())
            else
                ""
            dayText + (if (!hours.isNullOrEmpty() && hours != "0")
                " " + hours + " " + resources.getQuantityString(R.plurals.plural_hour, hours.toInt())
            else
                "")
        }
        val message = if (remainingTime != null)
            getString(R.string.remove_ads_message) +
                    "\n\n" +
                    getString(R.string.remove_ads_message_estimated_time,
                        remainingTime)
        else
            getString(R.string.remove_ads_message)
        MaterialDialog(this).show {
            title(R.string.info)
            message(text = message)
            // The button starts loading or showing the rewarded video.
            positiveButton(R.string.watch_video) {
                showRewardedVideoAd()
            }
            negativeButton(R.string.cancel)
        }
    }

    private fun showRewardedVideoAd() {
        // The loading dialog cannot be cancelled and is tied to this activity's lifecycle. It is
        // handed to the listener, which dismisses it once the video loads or fails.
        val dialog = MaterialDialog(this)
            .cancelable(false)
            .customView(R.layout.infinite_progress_item)
            .lifecycleOwner(this)
        dialog.show()
        val customView = dialog.getCustomView()
        val customMessage = customView.findViewById<TextView>(R.id.tvvMessage)
        customMessage.text = getString(R.string.loading)
        // The listener is registered before hasRewardedVideo and loadRewardedVideo so that a load
        // result reaches it. A video already available is shown straight away instead of being
        // loaded.
        MoPubRewardedVideos.setRewardedVideoListener(RewardedVideoListener(this, dialog))
        val isRewardedVideoLoaded = MoPubRewardedVideos
            .hasRewardedVideo(getString(R.string.mopub_rewarded_ad_id))
        //Show rewarded video
        if (isRewardedVideoLoaded) {
            dialog.dismiss()
            MoPubRewardedVideos
                .showRewardedVideo(getString(R.string.mopub_rewarded_ad_id))
        } else {
            MoPubRewardedVideos
                .loadRewardedVideo(getString(R.string.mopub_rewarded_ad_id))
        }
    }

    // Receives the ad SDK's rewarded-video callbacks for the activity and its loading dialog. A
    // load success dismisses the dialog and shows the video; load and playback errors show a toast
    // and dismiss it; completion grants the reward. The other callbacks do nothing.
    class RewardedVideoListener(private val activity: MainActivity,
    private val dialog: MaterialDialog
    ) : MoPubRewardedVideoListener {
        override fun onRewardedVideoLoadSuccess(adUnitId: String) {
            dialog.dismiss()
            MoPubRewardedVideos.showRewardedVideo(activity.getString(R.string.mopub_rewarded_ad_id))
        }

        override fun onRewardedVideoPlaybackError(adUnitId: String, errorCode: MoPubErrorCode) {
            Toast.makeText(activity, R.string.error_message, Toast.LENGTH_SHORT).show()
            dialog.dismiss()
        }

        override fun onRewardedVideoClosed(adUnitId: String) {

        }

        override fun onRewardedVideoStarted(adUnitId: String) {

        }

        override fun onRewardedVideoLoadFailure(adUnitId: String, errorCode: MoPubErrorCode) {
            Toast.makeText(activity, R.string.error_message, Toast.LENGTH_SHORT).show()
            dialog.dismiss()
        }

        override fun onRewardedVideoCompleted(adUnitIds: Set<String>, reward: MoPubReward) {
            // A finishing activity cannot host a dialog, so the reward dialog, and the storing
            // done on its dismissal, happen only while the activity is alive.
            if (!activity.isFinishing) {
                val rewardAmount = reward.amount
                MaterialDialog(activity).show {
                    title(R.string.info)
                    message(text = activity.resources.getString(
                        R.string.remove_ad_success_message, rewardAmount.toString()))
                    positiveButton(R.string.ok)
                    onDismiss {
                        onBackPressed()
                        activity.run {
                            // reward.amount is counted as hours: 24 gives 24 × 60 × 60 × 1000 =
                            // 86,400,000 ms from now. The new date replaces the stored one rather
                            // than adding to it, and the activity is then recreated.
                            getPreferenceStore().removeAdDate = currentTime + reward.amount * 60 * 60 * 1000L
                            restartActivity()
                        }
                    }
                }
            }
        }

        override fun onRewardedVideoClicked(adUnitId: String) {

        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Add the drawer to your saved instance
        drawer?.saveInstanceState(outState)
        // The drawer state saved above is read back by withSavedInstance in setupDrawer.
        super.onSaveInstanceState(outState)
    }

    @SuppressLint("RestrictedApi")
    override fun onBackPressed() {
        // The count is read before super.onBackPressed pops, so 1 means this press returns to the
        // root. The hamburger toggle comes back, and when the library item is selected the root's
        // colors, mini player, toolbar and scroll flags are restored here, since the back-stack
        // listener does nothing on an empty stack.
        if (supportFragmentManager.backStackEntryCount == 1) {
            showDrawerToggle()
            if (drawer?.getCurrentSelection() == 0L) {
                setStatusBarColor(ThemeColors.themePrimaryDarkColor(this))
                setToolbarColor(ThemeColors.themePrimaryColor(this))
                updatePlayerVisibility()
                showToolbarView()
                setToolbarScrollFlags()
            }
        }
        //Close the drawer
        if (drawer != null && drawer!!.isDrawerOpen)
            drawer!!.closeDrawer()
        else {
            super.onBackPressed()
        }
        // After the pop, the fragment now on top gets its options menu shown again if it was
        // hidden. Tags and back-stack names match because showFragment uses the same string for
        // both.
        val topEntry = getTopBackStackEntry()
        val tag = topEntry?.name
        supportFragmentManager.fragments.forEach { fragment ->
            if (fragment?.tag == tag && !fragment.isMenuVisible) {
                fragment.setMenuVisibility(true)
            }
        }
    }

    // Network time once TrueTime has synced, else the device clock. The remove-ads date is both
    // written and compared against this value.
    val currentTime: Long
        get() = if (TrueTime.isInitialized()) {
            TrueTime.now().time
        } else {
            System.currentTimeMillis()
        }


    // True as soon as the current time reaches the stored remove-ads date.
    fun isRemoveAdsExpired(): Boolean {
        return currentTime >= getPreferenceStore().removeAdDate
    }

    // The toggle last added to the drawer, taken off when the next one replaces it.
    private var drawerListener: DrawerLayout.DrawerListener? = null

    // Shows a back arrow that calls onBackPressed and locks the drawer closed. A new toggle is
    // built on each call, and the previous one is removed first so only one stays registered with
    // the drawer layout.
    private fun showBackNavigation() {
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        val drawerToggle = ActionBarDrawerToggle(
            this,
            drawer?.drawerLayout,
            toolbar,
            R.string.navigation_drawer_open,
            R.string.navigation_drawer_close
        )
        drawerToggle.isDrawerIndicatorEnabled = false
        drawer?.drawerLayout?.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
        drawerToggle.toolbarNavigationClickListener =
            View.OnClickListener { onBackPressed() }
        drawerToggle.setHomeAsUpIndicator(R.drawable.ic_arrow_back)
        drawerListener?.let { drawer?.drawerLayout?.removeDrawerListener(it) }
        drawerListener = drawerToggle
        drawer?.drawerLayout?.addDrawerListener(drawerToggle)
        drawerToggle.syncState()
    }

    // The reverse of showBackNavigation: the hamburger indicator, an unlocked drawer and the same
    // one-listener rule.
    private fun showDrawerToggle() {
        supportActionBar?.setDisplayHomeAsUpEnabled(false)
        val drawerToggle = ActionBarDrawerToggle(
            this,
            drawer?.drawerLayout,
            toolbar,
            R.string.navigation_drawer_open,
            R.string.navigation_drawer_close
        )
        drawerToggle.isDrawerIndicatorEnabled = true
        drawer?.drawerLayout
            ?.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)
        drawerToggle.setHomeAsUpIndicator(R.drawable.ic_menu)
        drawerListener?.let { drawer?.drawerLayout?.removeDrawerListener(it) }
        drawerListener = drawerToggle
        drawer?.drawerLayout?.addDrawerListener(drawerToggle)
        drawerToggle.syncState()
    }

    // Only ever makes the bar visible, and only when the current metadata has a non-empty media
    // id; hiding is left to hidePlayerView.
    private fun updatePlayerVisibility() {
        val metadata = mainViewModel.getMetadata()
        if (!metadata?.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID).isNullOrEmpty()) {
            player.visibility = View.VISIBLE
        }
    }

    private fun hidePlayerView() {
        player.visibility = View.GONE
    }

    private fun expandAppBarLayout() {
        appbar?.setExpanded(true, true)
    }

    private fun hideToolbarView() {
        toolbar.visibility = View.GONE
    }

    private fun showToolbarView() {
        toolbar.visibility = View.VISIBLE
    }

    private fun clearToolbarScrollFlags() {
        val params = toolbar.layoutParams as AppBarLayout.LayoutParams
        // With no scroll flags the toolbar stays pinned in place.
        params.scrollFlags = 0
    }

    private fun setToolbarScrollFlags() {
        val params = toolbar.layoutParams as AppBarLayout.LayoutParams
        // The toolbar scrolls away with the content, comes back on any downward scroll, and snaps
        // to fully shown or fully hidden.
        params.scrollFlags = (AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL
                or AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS or AppBarLayout.LayoutParams.SCROLL_FLAG_SNAP)
    }

    // The browser is bound to this app's MusicService and is passed to the controller as its media
    // session connection.
    private fun createMusicBrowser() =
        MediaSessionConnection.MusicBrowserFactory.getInstance(
            context = this,
            serviceComponent = ComponentName(this, MusicService::class.java))

    // Adds the fragment on top of the content container, so the fragments beneath stay in place.
    // An empty tag becomes the class name, and the same string is used as the back-stack name that
    // the back-stack listener and onBackPressed compare against. Adding to the back stack also
    // switches the toolbar to the back arrow.
    fun showFragment(fragment: Fragment, addToBackStack: Boolean = true, tag: String = "",
                     enterAnim: Int = android.R.anim.fade_in, exitAnim: Int = android.R.anim.fade_out) {
        var tagToUse = tag
        if (tagToUse.isEmpty()) {
            tagToUse = fragment.javaClass.name
        }
        val fragmentTransaction = supportFragmentManager.beginTransaction()
        fragmentTransaction.setCustomAnimations(enterAnim, exitAnim)
        fragmentTransaction.add(R.id.content, fragment, tagToUse)
        if (addToBackStack) {
            showBackNavigation()
            fragmentTransaction.addToBackStack(tagToUse)
        }
        fragmentTransaction.commit()
    }

    // Replaces whatever the container holds and adds no back-stack entry; the library root is
    // placed this way.
    private fun commitFragment(fragment: Fragment) {
        supportFragmentManager
            .beginTransaction()
            .replace(R.id.content, fragment, fragment.javaClass.name)
            .commit()
    }

    fun setActionBarTitle(title: String) {
        supportActionBar?.title = title
    }

    // When there is no action bar or no title, toString on the null value returns the text "null".
    fun getActionBarTitle() = supportActionBar?.title.toString()

    fun setToolbarColor(color: Int) {
        toolbar.setBackgroundColor(color)
    }

    fun setStatusBarColor(color: Int) {
        // Status bar color can only be set from API 21; on older versions the call changes
        // nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.statusBarColor = color
        }
    }

    fun hideKeyboard() {
        // The keyboard is hidden through the focused view's window token, so with nothing focused
        // the call does nothing.
        val view = currentFocus
        if (view != null) {
            val imm: InputMethodManager? =
                getSystemService(INPUT_METHOD_SERVICE) as? InputMethodManager
            imm?.hideSoftInputFromWindow(view.windowToken, 0)
        }
    }

    fun restartActivity() {
        // Recreation runs onDestroy, which stores the favourites, then onCreate, which applies the
        // stored theme again.
        this.recreate()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only request code 0 with a granted first result continues; a refusal or an empty result,
        // which Android gives when the request is interrupted, finishes the activity.
        // setupActivity gets null, so the library root is created fresh.
        if (requestCode == 0 && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            setupActivity(null)
        } else {
            finish()
        }
    }

    ///Utilities
    private fun getPlaybackStateFromModel() =
        mainViewModel.getPlaybackState()

    // The top entry sits at index count − 1; the result is null when the stack is empty.
    private fun getTopBackStackEntry(): FragmentManager.BackStackEntry? {
        val backStackEntryCount = supportFragmentManager.backStackEntryCount
        return if (backStackEntryCount > 0)
            supportFragmentManager.getBackStackEntryAt(supportFragmentManager.backStackEntryCount - 1)
        else
            null
    }

    // The preference store holds the theme, the favourites JSON and the remove-ads date used in
    // this activity.
    private fun getPreferenceStore() = PlayerPrefs.getInstance(this)

}
