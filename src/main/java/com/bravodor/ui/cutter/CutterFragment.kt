/*
 * Shows one song, either passed in through the arguments or picked from a spinner that is filled
 * from SongDB in the background, and reads its length from the file with AudioCutter. On Cut, it
 * checks the typed start and end seconds against that length, then cuts and registers the new file
 * with the media store in the background. The fields song and lengthMs are shared by selectSong
 * and cut, and cut refuses until the length read for the currently selected song has arrived. All
 * background work goes through runInBackground, and the action bar title is swapped in
 * onViewCreated and restored in onDetach.
 */
package com.bravodor.ui.cutter

import android.content.ContentValues
import android.content.Context
import android.os.AsyncTask
import android.os.Bundle
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import com.bravodor.BaseMainFragment
import com.bravodor.R
import com.bravodor.a.MediaDbLogger
import com.bravodor.b.TimeFormatter
import com.bravodor.db.a.MediaStoreInserter
import com.bravodor.db.database.SongDB
import com.bravodor.db.model.Song
import java.io.File

/**
 * Cuts a span (start and end in seconds) of a song into a new file beside it and adds that file to
 * the media store. Opened without a song it offers the library's songs in a spinner.
 */
class CutterFragment : BaseMainFragment() {
    /**
     * Song whose span will be cut; selectSong replaces it on every choice and compares it by
     * identity to drop a length that arrives for a song no longer selected.
     */
    private var song: Song? = null
    /**
     * Length of song in milliseconds; null while the read is running and also when AudioCutter
     * handles neither format, and cut refuses in both cases.
     */
    private var lengthMs: Long? = null
    /**
     * Action bar title from before this screen; onDetach writes it back.
     */
    private var savedTitle: String = ""

    companion object {
        private const val ARG_NAME = "name"
        private const val ARG_ARTIST = "artist"
        private const val ARG_ALBUM = "album"
        private const val ARG_DATA = "data"

        /**
         * With a song, only name, artist, album and the file path are copied. Without one the
         * arguments stay null, which onViewCreated reads as "show the spinner".
         */
        fun newInstance(song: Song? = null) = CutterFragment().apply {
            arguments = song?.let {
                Bundle().apply {
                    putString(ARG_NAME, it.name)
                    putString(ARG_ARTIST, it.artist)
                    putString(ARG_ALBUM, it.album)
                    putString(ARG_DATA, it.data)
                }
            }
        }
    }

    override fun onDetach() {
        // Puts back the title this screen replaced.
        mActivity.setActionBarTitle(savedTitle)
        super.onDetach()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_cutter, container, false)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Takes away the host's menu items so this screen shows none; it is only called because
        // onViewCreated sets setHasOptionsMenu(true).
        menu.clear()
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setHasOptionsMenu(true)
        // Read before the next line replaces it, so onDetach can restore it.
        savedTitle = mActivity.getActionBarTitle()
        mActivity.setActionBarTitle(getString(R.string.cutter_title))
        val spinner = view.findViewById<Spinner>(R.id.spCutterSongs)
        val args = arguments
        if (args != null) {
            // Opened from the player: the playing song only.
            spinner.visibility = View.GONE
            // Rebuilt from the argument strings, with an absent one becoming an empty string; any
            // other Song fields keep their defaults.
            selectSong(Song().apply {
                name = args.getString(ARG_NAME) ?: ""
                artist = args.getString(ARG_ARTIST) ?: ""
                album = args.getString(ARG_ALBUM) ?: ""
                data = args.getString(ARG_DATA) ?: ""
            })
        } else {
            // A failed load reaches the callback as null, and orEmpty then gives an empty spinner.
            // The adapter maps songs in order, so a spinner position is also an index into songs.
            runInBackground({ SongDB(mActivity).loadAudios().filterIsInstance<Song>() }) { songs ->
                spinner.adapter = ArrayAdapter(mActivity, android.R.layout.simple_spinner_dropdown_item, songs.orEmpty().map { it.name })
                spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                    override fun onItemSelected(parent: AdapterView<*>?, item: View?, position: Int, id: Long) {
                        selectSong(songs!![position])
                    }

                    override fun onNothingSelected(parent: AdapterView<*>?) {}
                }
            }
        }
        view.findViewById<Button>(R.id.bCut).setOnClickListener { cut() }
    }

    /**
     * The old length is cleared at once so that cut cannot pair it with the newly chosen song
     * while the new read runs.
     */
    private fun selectSong(selected: Song) {
        song = selected
        lengthMs = null
        requireView().findViewById<TextView>(R.id.tvCutterSong).text = selected.name
        requireView().findViewById<TextView>(R.id.tvCutterLength).text = ""
        // The length is read from the file itself, since the player's song carries none.
        runInBackground({ AudioCutter.durationMs(File(selected.data)) }) { length ->
            if (song === selected) {
                // Reached only if no other song was chosen since this read began.
                lengthMs = length
                requireView().findViewById<TextView>(R.id.tvCutterLength).text =
                    if (length != null) TimeFormatter.formatDuration(length) else getString(R.string.cutter_unsupported)
            }
        }
    }

    private fun cut() {
        // The return-toast form works because toast returns Unit, like cut. Each check stops at
        // the first problem it finds.
        val selected = song ?: return toast(getString(R.string.cutter_choose_song))
        val length = lengthMs ?: return toast(getString(R.string.cutter_unsupported))
        // Whole seconds as typed; blank or non-numeric text counts as 0, so an empty start field
        // cuts from the beginning.
        val start = requireView().findViewById<EditText>(R.id.etCutterStart).text.toString().toLongOrNull() ?: 0L
        val end = requireView().findViewById<EditText>(R.id.etCutterEnd).text.toString().toLongOrNull() ?: 0L
        if (end <= start) return toast(getString(R.string.cutter_end_not_after_start))
        // Compared in milliseconds: for a 2500 ms song an end of 2 s passes (2000 ≤ 2500) but 3 s
        // is refused (3000 > 2500).
        if (end * 1000 > length) return toast(getString(R.string.cutter_end_past_length))
        val source = File(selected.data)
        // The cut goes beside the source: song1.wav from 0 to 1 s becomes song1_cut_0_1.wav, so
        // cutting the same span again reuses that name.
        val target = File(source.parentFile, "${source.nameWithoutExtension}_cut_${start}_$end.${source.extension}")
        val title = getString(R.string.cutter_new_title, selected.name, start, end)
        // Taken on the main thread so the background work holds the application context and not
        // the activity.
        val context = mActivity.applicationContext
        runInBackground({
            // Because of &&, the media store entry is only made after a cut that wrote a file.
            // False and a caught exception (null) both give the failure toast.
            AudioCutter.cut(source, target, start * 1000, end * 1000) && addToMediaStore(context, selected, target, title)
        }) { done ->
            toast(if (done == true) getString(R.string.cutter_done, target.name) else getString(R.string.cutter_failed))
        }
    }

    /**
     * The new entry takes artist and album from the source song and a duration read back from the
     * written file. The MIME type follows the extension, and the method returns true when the
     * insert gives back a non-null result.
     */
    private fun addToMediaStore(context: Context, from: Song, file: File, title: String): Boolean {
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DATA, file.absolutePath)
            put(MediaStore.MediaColumns.DISPLAY_NAME, file.name)
            put(MediaStore.MediaColumns.TITLE, title)
            put(MediaStore.Audio.AudioColumns.ARTIST, from.artist)
            put(MediaStore.Audio.AudioColumns.ALBUM, from.album)
            put(MediaStore.Audio.AudioColumns.DURATION, AudioCutter.durationMs(file))
            put(MediaStore.MediaColumns.MIME_TYPE, if (file.extension.equals("mp3", true)) "audio/mpeg" else "audio/x-wav")
            put(MediaStore.MediaColumns.SIZE, file.length())
            put(MediaStore.Audio.AudioColumns.IS_MUSIC, 1)
        }
        return MediaStoreInserter(MediaDbLogger(), context).insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values) != null
    }

    /** Runs work off the main thread through CutterTask; done gets its result (null if it failed) while the view lives. */
    private fun <T> runInBackground(work: () -> T, done: (T?) -> Unit) {
        // Captured now, on the calling thread, for use from the worker.
        val activity = mActivity
        AsyncTask.THREAD_POOL_EXECUTOR.execute(CutterTask {
            // An exception from work is printed and turned into null, so the caller sees failure
            // as a null result.
            val result = try { work() } catch (e: Exception) { e.printStackTrace(); null }
            // The view is checked on the UI thread, so a result that arrives after the view is
            // destroyed is dropped.
            activity.runOnUiThread { if (view != null) done(result) }
        })
    }

    private fun toast(message: String) {
        Toast.makeText(mActivity, message, Toast.LENGTH_SHORT).show()
    }
}
