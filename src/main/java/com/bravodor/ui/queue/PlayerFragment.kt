/*
 * Shows the current track's title, artist, duration, album art and position, and turns taps on
 * play, pause, skip, seek, shuffle, repeat, favorite, equalizer, cutter and sleep timer into calls
 * on the MediaPlayerController from the host activity or into new fragments. onViewCreated first
 * stores the controller, then wires listeners, then subscribes to its LiveData streams, which
 * update icons, labels and the seek bar. The playback-state observer starts or stops
 * progressUpdater, a runnable posted on the seek bar that refreshes the position about once a
 * second. The auto-player flag from the arguments picks the layout to inflate and is flipped when
 * the auto button swaps constraint sets. Album art comes through Glide, and Palette colors taken
 * from it are sent out as a broadcast.
 */
package com.bravodor.ui.queue

import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.os.Bundle
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.MediaMetadataCompat.METADATA_KEY_ARTIST
import android.support.v4.media.MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE
import android.support.v4.media.MediaMetadataCompat.METADATA_KEY_DURATION
import android.support.v4.media.MediaMetadataCompat.METADATA_KEY_MEDIA_ID
import android.support.v4.media.MediaMetadataCompat.METADATA_KEY_MEDIA_URI
import android.support.v4.media.session.PlaybackStateCompat
import android.support.v4.media.session.PlaybackStateCompat.REPEAT_MODE_NONE
import android.support.v4.media.session.PlaybackStateCompat.REPEAT_MODE_ONE
import android.support.v4.media.session.PlaybackStateCompat.SHUFFLE_MODE_ALL
import android.support.v4.media.session.PlaybackStateCompat.SHUFFLE_MODE_GROUP
import android.support.v4.media.session.PlaybackStateCompat.SHUFFLE_MODE_NONE
import android.support.v4.media.session.PlaybackStateCompat.STATE_PLAYING
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.lifecycle.Observer
import androidx.palette.graphics.Palette
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.bravodor.BaseMainFragment
import com.bravodor.MediaPlayerController
import com.bravodor.R
import com.bravodor.b.TimeFormatter
import com.bravodor.db.model.Song
import com.bravodor.ui.SleepTimerFragment
import com.bravodor.ui.cutter.CutterFragment
import com.bravodor.ui.equalizer.EqualizerFragment
import com.bravodor.ui.util.GlideHelper
import com.bravodor.ui.util.ThemeColors
import de.hdodenhof.circleimageview.CircleImageView

/**
 * Create it through newInstance so the auto-player flag reaches onCreate through the arguments; a
 * fragment built without arguments starts with the flag false.
 */
class PlayerFragment : BaseMainFragment() {

    /**
     * Stops the progress loop while the fragment is not in the foreground; onResume starts it
     * again.
     */
    override fun onPause() {
        super.onPause()

        val seekBar = view!!.findViewById<SeekBar>(R.id.sbSeek)
        seekBar.removeCallbacks(progressUpdater)
    }

    override fun onResume() {
        super.onResume()
        val playbackState = currentPlaybackState
        if (playbackState != null)
            // The loop restarts only when the controller reports STATE_PLAYING; a null or paused
            // state leaves it stopped until the playback-state observer starts it.
            if (playbackState.state == STATE_PLAYING) {
                view!!.findViewById<SeekBar>(R.id.sbSeek)
                    .postDelayed(progressUpdater, 1000)
            }
    }

    // Keeps the seek bar and elapsed time in sync once a second
    private val progressUpdater =
        object : Runnable {
            // Each tick reads the live position, draws it and posts itself again; the chain ends
            // once removeCallbacks runs or the view is gone, because a null view means nothing is
            // posted.
            override fun run() {
                // With no playback state the position shows as 0.
                val progress = currentPlaybackState?.position?.toInt() ?: 0
                showProgress(progress)
                val seekBar = view?.findViewById<SeekBar>(R.id.sbSeek)
                seekBar?.postDelayed(this, 1000)
            }
        }

    private lateinit var mainViewModel: MediaPlayerController
    /**
     * Set from the arguments in onCreate and flipped by the auto button; onCreateView and
     * onConfigurationChanged read it to know which layout is showing.
     */
    private var isAutoPlayer = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            isAutoPlayer = it.getBoolean("key_is_auto_player")
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        // Only the regular layout hides the album art in landscape and shows it again in portrait;
        // the auto layout is left alone.
        if (!isAutoPlayer) {
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                val ivAlbum = view!!.findViewById<CircleImageView>(R.id.ivAlbum)
                ivAlbum.visibility = View.GONE
            } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                val ivAlbum = view!!.findViewById<CircleImageView>(R.id.ivAlbum)
                ivAlbum.visibility = View.VISIBLE
            }
        }
        super.onConfigurationChanged(newConfig)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The layout is chosen only here; later switches by the auto button change constraints on
        // this same view tree instead of inflating again.
        val layoutId = if (isAutoPlayer) R.layout.fragment_player_auto
        else R.layout.fragment_player

        return inflater.inflate(layoutId, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Must run first, because the listeners and observers below use the lateinit mainViewModel
        // and reading it before it is set throws.
        initViewModel()
        setupClickListeners()
        setupPlayerControls()
        observeViewModel()
    }

    private fun setupClickListeners() {
        view?.apply {
            findViewById<ImageView>(R.id.ivFavorite)
                .setOnClickListener {
                    // A track already in the favorites list is removed and its icon cleared;
                    // otherwise a Song holding only the id is added and the icon filled.
                    val favList = mActivity.serviceLocator.songs
                    val metadata = currentMetadataValue
                    val index = findFavoriteIndex(metadata)
                    if (index > -1) {
                        favList.removeAt(index)
                        findViewById<ImageView>(R.id.ivFavorite)
                            .setImageResource(R.drawable.ic_favorite_border)
                    } else {
                        val song = Song().apply {
                            // The media id is parsed as an Int, so a missing id gives -1 and a
                            // non-numeric id throws NumberFormatException.
                            id = metadata?.getString(METADATA_KEY_MEDIA_ID)?.toInt() ?: -1
                        }

                        favList.add(song)
                        findViewById<ImageView>(R.id.ivFavorite)
                            .setImageResource(R.drawable.ic_favorite)
                    }
                    // Called after both adding and removing.
                    mActivity.serviceLocator.songViewModel.workGetAudios()
                }

            findViewById<ImageView>(R.id.ivEqualizer)
                .setOnClickListener {
                    // The equalizer opens only when the callback receives a non-null audio session
                    // id.
                    mainViewModel.getAudioSessionId {
                        if (it != null)
                            mActivity
                                .showFragment(EqualizerFragment())
                    }
                }

            findViewById<ImageView>(R.id.ivAuto)
                .setOnClickListener {
                    // Applies the other layout's constraints to the root without inflating again,
                    // then flips the flag so the next tap switches back.
                    if (isAutoPlayer) {
                        ConstraintSet().apply {
                            clone(mActivity, R.layout.fragment_player)
                            applyTo(findViewById<ConstraintLayout>(R.id.root))
                        }
                    } else {
                        ConstraintSet().apply {
                            clone(mActivity, R.layout.fragment_player_auto)
                            applyTo(findViewById<ConstraintLayout>(R.id.root))
                        }
                    }
                    isAutoPlayer = !isAutoPlayer
                }

            findViewById<ImageView>(R.id.ivCutMusic)
                .setOnClickListener {
                    mActivity.showFragment(
                        CutterFragment.newInstance(
                            Song().apply {
                                // Fields missing from the current metadata become -1 or empty
                                // strings in the Song handed to the cutter.
                                val metadata = currentMetadataValue
                                id = metadata?.getString(METADATA_KEY_MEDIA_ID)?.toInt() ?: -1
                                name = metadata?.getString(METADATA_KEY_DISPLAY_TITLE) ?: ""
                                artist = metadata?.getString(METADATA_KEY_ARTIST) ?: ""
                                data = metadata?.getString(METADATA_KEY_MEDIA_URI) ?: ""
                            }
                        )
                    )
                }

            findViewById<ImageView>(R.id.ivSleepTimer)
                .setOnClickListener {
                    mActivity.showFragment(SleepTimerFragment())
                }
        }

    }

    private fun initViewModel() {
        mainViewModel = mActivity.mainViewModel

    }

    private fun setupPlayerControls() {
        view?.apply {
            findViewById<SeekBar>(R.id.sbSeek).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {

                }

                // Stops the progress ticks while the user drags, so the loop does not move the
                // thumb under the finger.
                override fun onStartTrackingTouch(seekBar: SeekBar) {
                    view!!.findViewById<SeekBar>(R.id.sbSeek).removeCallbacks(progressUpdater)
                }

                override fun onStopTrackingTouch(seekBar: SeekBar?) {
                    // Progress is in milliseconds because the metadata observer sets max to the
                    // track duration; a null seek bar seeks to 0.
                    mainViewModel.seekTo(seekBar?.progress?.toLong() ?: 0)
                    // Ticks resume 500 ms after the seek, giving the controller time to report the
                    // new position.
                    view!!.findViewById<SeekBar>(R.id.sbSeek).postDelayed(progressUpdater, 500)
                }
            })

            findViewById<ImageView>(R.id.ivSkipNext)
                .setOnClickListener {
                    mainViewModel.skipToNext()
                }

            findViewById<ImageView>(R.id.ivSkipPrevious)
                .setOnClickListener {
                    mainViewModel.skipToPrevious()
                }

            findViewById<ImageView>(R.id.ivPlay)
                .setOnClickListener {
                    // Chooses pause or play from the controller's current state, not from the icon
                    // shown.
                    if (currentPlaybackState?.state == STATE_PLAYING)
                        mainViewModel.pause()
                    else
                        mainViewModel.play()
                }

            findViewById<ImageView>(R.id.ivShuffle)
                .setOnClickListener {
                    mainViewModel.toggleShuffleMode()
                }

            findViewById<ImageView>(R.id.ivRepeat)
                .setOnClickListener {
                    mainViewModel.cycleRepeatMode()
                }
        }

    }

    private fun observeViewModel() {
        mainViewModel.playbackStateLiveData.observe(
            viewLifecycleOwner,
            object : Observer<PlaybackStateCompat> {
                override fun onChanged(playbackState: PlaybackStateCompat) {
                    // Playing shows the pause icon and starts ticks after 100 ms; any other state
                    // shows the play icon and stops them; in both cases the reported position is
                    // drawn once.
                    if (playbackState.state == STATE_PLAYING) {
                        view!!.findViewById<ImageView>(R.id.ivPlay)
                            .setImageResource(R.drawable.ic_pause_circle_filled)
                        view!!.findViewById<SeekBar>(R.id.sbSeek)
                            .postDelayed(progressUpdater, 100L)
                    } else {
                        view!!.findViewById<ImageView>(R.id.ivPlay)
                            .setImageResource(R.drawable.ic_play_circle_filled)
                        view!!.findViewById<SeekBar>(R.id.sbSeek)
                            .removeCallbacks(progressUpdater)
                    }

                    showProgress(playbackState.position.toInt())
                }
            }
        )

        mainViewModel.metadataLiveData.observe(
            viewLifecycleOwner,
            object : Observer<MediaMetadataCompat> {
                override fun onChanged(metadata: MediaMetadataCompat) {
                    // Metadata without a media id is ignored, so the previous track's details stay
                    // on screen.
                    if (metadata.getString(METADATA_KEY_MEDIA_ID).isNullOrEmpty()) {
                        return
                    }

                    // The maximum is the duration in milliseconds, e.g. a 3:05 track gives 185000,
                    // matching the position values from showProgress and the value passed to
                    // seekTo.
                    view!!.findViewById<SeekBar>(R.id.sbSeek)
                        .max = metadata.getLong(METADATA_KEY_DURATION).toInt()
                    view!!.findViewById<TextView>(R.id.tvDuration)
                        .text = TimeFormatter.formatDuration(metadata.getLong(METADATA_KEY_DURATION))
                    view!!.findViewById<TextView>(R.id.tvSongTitle)
                        .text = metadata.getString(METADATA_KEY_DISPLAY_TITLE)
                    view!!.findViewById<TextView>(R.id.tvArtistName)
                        .text = metadata.getString(METADATA_KEY_ARTIST)

                    loadAlbumArt(metadata)
                    updateFavoriteIcon(metadata)
                }
            }
        )

        mainViewModel.repeatModeLiveData.observe(
            viewLifecycleOwner,
            object : Observer<Int> {

                override fun onChanged(repeatMode: Int?) {
                    // Null and REPEAT_MODE_NONE show the off icon, REPEAT_MODE_ONE the
                    // single-track icon, and any other value the repeat-on icon.
                    if (repeatMode == null || repeatMode == REPEAT_MODE_NONE) {
                        setRepeatOffIcon()
                    } else if (repeatMode == REPEAT_MODE_ONE) {
                        view!!.findViewById<ImageView>(R.id.ivRepeat)
                            .setImageResource(R.drawable.ic_repeat_one)
                    } else {
                        view!!.findViewById<ImageView>(R.id.ivRepeat)
                            .setImageResource(R.drawable.ic_repeat_on)
                    }
                }

            }
        )

        mainViewModel.shuffleModeLiveData.observe(
            viewLifecycleOwner,
            object : Observer<Int> {
                override fun onChanged(shuffleMode: Int?) {
                    // SHUFFLE_MODE_GROUP and SHUFFLE_MODE_ALL both show the on icon; null,
                    // SHUFFLE_MODE_NONE and any unknown value show the off icon.
                    if (shuffleMode == null || shuffleMode == SHUFFLE_MODE_NONE) {
                        view!!.findViewById<ImageView>(R.id.ivShuffle)
                            .setImageResource(R.drawable.ic_shuffle_off)
                    } else if (shuffleMode == SHUFFLE_MODE_GROUP) {
                        view!!.findViewById<ImageView>(R.id.ivShuffle)
                            .setImageResource(R.drawable.ic_shuffle_on)
                    } else if (shuffleMode == SHUFFLE_MODE_ALL) {
                        view!!.findViewById<ImageView>(R.id.ivShuffle)
                            .setImageResource(R.drawable.ic_shuffle_on)
                    } else {
                        view!!.findViewById<ImageView>(R.id.ivShuffle)
                            .setImageResource(R.drawable.ic_shuffle_off)
                    }
                }
            }
        )
    }

    /**
     * Called for each new track, so the heart reflects whether the playing id is in the favorites
     * list.
     */
    private fun updateFavoriteIcon(metadata: MediaMetadataCompat?) {
        val index = findFavoriteIndex(metadata)
        if (index > -1) {
            view!!.findViewById<ImageView>(R.id.ivFavorite)
                .setImageResource(R.drawable.ic_favorite)
        } else {
            view!!.findViewById<ImageView>(R.id.ivFavorite)
                .setImageResource(R.drawable.ic_favorite_border)
        }
    }

    /**
     * Linear scan comparing each song id as text with the media id string, returning the first
     * match; null metadata or no match returns -1, since an id's text never equals null.
     */
    private fun findFavoriteIndex(metadata: MediaMetadataCompat?): Int {
        var index = -1
        val favList = mActivity.serviceLocator.songs
        for ((i, song) in favList.withIndex()) {
            if (song.id.toString() == metadata?.getString(METADATA_KEY_MEDIA_ID)) {
                index = i
                break
            }
        }

        return index
    }

    private fun setRepeatOffIcon() {
        view!!.findViewById<ImageView>(R.id.ivRepeat)
            .setImageResource(R.drawable.ic_repeat_off)
    }

    private fun loadAlbumArt(metadata: MediaMetadataCompat) {
        // The bitmap is requested as a square of this many pixels on each side.
        val albumArtSize = resources.getDimensionPixelSize(R.dimen.album_art_size)

        GlideHelper.requestManager(this)
            .asBitmap()
            .setDiskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
            .loadString(metadata.description.iconUri.toString())
            .applyCenterCrop()
            .setRequestListener(object : RequestListener<Bitmap> {
                override fun onResourceReady(
                    resource: Bitmap?,
                    model: Any?,
                    target: Target<Bitmap>?,
                    dataSource: DataSource?,
                    isFirstResource: Boolean
                ): Boolean {
                    // Views are touched only on the UI thread, and the safe calls skip the update
                    // when the view has already been destroyed.
                    mActivity.runOnUiThread {
                        if (resource != null) {
                            view?.findViewById<CircleImageView>(R.id.ivAlbum)
                                ?.setImageBitmap(resource)

                            // Palette runs asynchronously; vibrant falls back to the theme primary
                            // and muted falls back to vibrant, so a bitmap with neither swatch
                            // broadcasts the primary color twice.
                            Palette.from(resource).generate {
                                val primary = ThemeColors.themePrimaryColor(mActivity)
                                val vibrant = it?.getVibrantColor(primary) ?: primary
                                val muted = it?.getMutedColor(vibrant) ?: vibrant
                                broadcastColors(muted, vibrant)
                            }
                        } else {
                            view?.findViewById<CircleImageView>(R.id.ivAlbum)
                                ?.setImageResource(R.drawable.ic_outline_album_grey)

                            // A ready callback without a bitmap is treated like a failure:
                            // placeholder art and the theme's default colors.
                            broadcastColors()
                        }
                    }

                    // Returning false lets Glide go on to deliver the result to its target as
                    // usual.
                    return false
                }

                override fun onLoadFailed(
                    e: GlideException?,
                    model: Any?,
                    target: Target<Bitmap>?,
                    isFirstResource: Boolean
                ): Boolean {
                    mActivity.runOnUiThread {
                        view?.findViewById<CircleImageView>(R.id.ivAlbum)
                            ?.setImageResource(R.drawable.ic_outline_album_grey)

                        broadcastColors()
                    }

                    return false
                }
            })
            .submit(albumArtSize, albumArtSize)
    }

    // Missing colors fall back to the theme's colors
    private fun broadcastColors(muted: Int? = null, vibrant: Int? = null) {
        // Muted falls back to the theme's primary dark and vibrant to its primary, so
        // broadcastColors() with no arguments sends the theme pair.
        val primary = ThemeColors.themePrimaryColor(mActivity)
        val primaryDark = ThemeColors.themePrimaryDarkColor(mActivity)

        val intent = Intent().apply {
            // Any receiver that recolors the background must register for this action and read
            // these two extras.
            action = "key_background_color"
            putExtra("key_muted_color", muted ?: primaryDark)
            putExtra("key_vibrant_color", vibrant ?: primary)
        }

        mActivity.sendBroadcast(intent)
    }

    /**
     * The same millisecond value drives the seek bar and the text, e.g. 65000 gives the position
     * TimeFormatter formats for 65 seconds; with no view both updates are skipped.
     */
    private fun showProgress(progress: Int) {
        view?.findViewById<SeekBar>(R.id.sbSeek)
            ?.progress = progress

        view?.findViewById<TextView>(R.id.tvCurrentPos)
            ?.text = TimeFormatter.formatDuration(progress.toLong())
    }

    private val currentMetadataValue: MediaMetadataCompat?
        get() = mainViewModel.metadataLiveData.value

    private val currentPlaybackState: PlaybackStateCompat?
        get() = mainViewModel.getPlaybackState()

    companion object {
        // Stores the flag under the same key onCreate reads back.
        fun newInstance(isAutoPlayer: Boolean): PlayerFragment {
            return PlayerFragment().apply {
                arguments = Bundle().apply {
                    putBoolean("key_is_auto_player", isAutoPlayer)
                }
            }
        }
    }
}
