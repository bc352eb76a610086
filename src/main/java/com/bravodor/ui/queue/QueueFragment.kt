/*
 * Shows the play queue as a reorderable list and keeps it in step with the shared player
 * controller. Each queue emission is turned into list items on a background thread and then diffed
 * into the adapter on the UI thread, after which the current track is highlighted again. Drags and
 * close taps are sent back to the controller. A close also removes its row at once and sets
 * skipUpdate so that the emission that follows is ignored. onViewCreated must bind the controller
 * before the adapter, touch helper and observers use it.
 */
package com.bravodor.ui.queue

import android.os.Bundle
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.mikepenz.fastadapter.FastAdapter
import com.mikepenz.fastadapter.adapters.ItemAdapter
import com.mikepenz.fastadapter.commons.utils.FastAdapterDiffUtil
import com.mikepenz.fastadapter_extensions.drag.ItemTouchCallback
import com.mikepenz.fastadapter_extensions.drag.SimpleDragCallback
import com.mikepenz.fastadapter_extensions.utilities.DragDropUtil
import com.bravodor.BaseMainFragment
import com.bravodor.MediaPlayerController
import com.bravodor.R
import com.bravodor.b.QueueItemCallback
import kotlin.concurrent.thread

class QueueFragment : BaseMainFragment() {
    private val itemAdapter = ItemAdapter<QueueItem>()
    private val fastAdapter: FastAdapter<QueueItem> = FastAdapter.with(itemAdapter)
    /**
     * Taken from the host activity in bindViewModel, so every other method relies on onViewCreated
     * having run first.
     */
    private lateinit var mainViewModel: MediaPlayerController
    private var touchHelper: ItemTouchHelper? = null
    /**
     * Holds the latest item-building thread; a newer emission interrupts it so a stale list is not
     * applied.
     */
    private var loadThread: Thread? = null
    /**
     * Set by removeItemAction and cleared by the next non-empty queue emission, which is then
     * dropped.
     */
    private var skipUpdate = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.queue_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        bindViewModel()
        setupAdapter(savedInstanceState)
        setupTouchHelper()
        setupRecyclerView()
        observeViewModel()
    }

    private fun bindViewModel() {
        mainViewModel = mActivity.mainViewModel
    }

    private fun setupAdapter(savedInstanceState: Bundle?) {
        fastAdapter.withSavedInstanceState(savedInstanceState)
        // Stable ids come from each item's identifier, which is the numeric media id set in
        // onQueueChanged.
        fastAdapter.setHasStableIds(true)
        fastAdapter.withOnClickListener { _, _, item, _ ->
            mainViewModel.playFromMediaId(item.queueItem.description.mediaId ?: "-1")
            true
        }
    }

    private fun setupTouchHelper() {
        val touchCallback = object: ItemTouchCallback {
            override fun itemTouchOnMove(oldPosition: Int, newPosition: Int): Boolean {
                // Moves the row in the adapter during the drag for visual feedback only; the
                // controller learns the new order once, on drop.
                DragDropUtil.onMove(itemAdapter, oldPosition, newPosition)
                return true
            }

            override fun itemTouchDropped(oldPosition: Int, newPosition: Int) {
                mainViewModel.moveQueueItem(oldPosition, newPosition)
            }
        }

        touchHelper = ItemTouchHelper(SimpleDragCallback(touchCallback)).apply {
            attachToRecyclerView(requireView().findViewById(R.id.rvQueue))
        }
    }

    private fun setupRecyclerView() {
        val rv = requireView().findViewById<RecyclerView>(R.id.rvQueue)
        rv.adapter = fastAdapter
        rv.layoutManager = LinearLayoutManager(rv.context)
    }

    private fun observeViewModel() {
        mainViewModel.queueLiveData.observe(viewLifecycleOwner, QueueObserver())
        mainViewModel.metadataLiveData.observe(viewLifecycleOwner, Observer {
            highlightMedia(it)
        })
    }

    /**
     * Dragging is off when the queue holds a single item or repeat-one is active; the value is
     * fixed into each item when the list is built.
     */
    private fun canDrag(): Boolean {
        return getQueueItems().size != 1 && !isRepeatOne()
    }

    private fun isRepeatOne(): Boolean {
        return getRepeatMode() == PlaybackStateCompat.REPEAT_MODE_ONE
    }

    private fun getQueueItems(): List<MediaSessionCompat.QueueItem> {
        return mainViewModel.queueLiveData.value ?: emptyList()
    }

    private fun getRepeatMode(): Int {
        return mainViewModel.repeatModeLiveData.value ?: PlaybackStateCompat.REPEAT_MODE_NONE
    }

    inner class QueueObserver: Observer<List<MediaSessionCompat.QueueItem>> {
        override fun onChanged(queue: List<MediaSessionCompat.QueueItem>?) {
            onQueueChanged(queue)
        }

        private fun onQueueChanged(queue: List<MediaSessionCompat.QueueItem>?) {
            if(queue == null || queue.isEmpty()) return
            // The progress bar shows only on the first fill, while the adapter is still empty.
            if(itemAdapter.itemList.isEmpty()) requireView().findViewById<ProgressBar>(R.id.pbLoad).visibility = View.VISIBLE
            // The change came from a local removal, which the adapter already shows
            if(skipUpdate){
                skipUpdate = false
                return
            }
            loadThread?.interrupt()
            loadThread = thread {
                // Builders run one at a time, so an older thread finishes its block before a newer
                // one builds its items.
                synchronized(this@QueueFragment) {
                    val items = queue.map {
                        QueueItem(it).apply {
                            withIsDraggable(canDrag())
                            withTouchHelper(this@QueueFragment.touchHelper)
                            // For example, media id "42" gives identifier 42, and a null id gives
                            // -1.
                            withIdentifier(it.description.mediaId?.toLong() ?: -1L)
                            closeCallback = removeItemAction
                        }
                    }
                    val diffCallback = QueueItemCallback()
                    // The diff refills the adapter's list, so it runs on the UI thread with the set.
                    // An interrupted builder has been replaced by a newer emission, so it sets nothing.
                    if (!Thread.currentThread().isInterrupted) mActivity.runOnUiThread {
                        val diffResult = FastAdapterDiffUtil.calculateDiff(itemAdapter, items, diffCallback)
                        FastAdapterDiffUtil.set(itemAdapter, diffResult)
                        // The diff puts in freshly built items whose isPlaying is false, so the
                        // playing track's highlight is restored from the latest metadata.
                        mainViewModel.metadataLiveData.value?.apply {
                            highlightMedia(this)
                        }
                        view?.findViewById<ProgressBar>(R.id.pbLoad)?.visibility = View.GONE
                    }
                    println("queue set")
                }
            }
        }
    }

    private fun highlightMedia(metadata: MediaMetadataCompat){
        // For example, rows with media ids 10, 20 and 30 and a metadata id of "20" give index 1;
        // an id that is not in the list leaves the highlight unchanged.
        val index = itemAdapter.itemList.items.indexOfFirst {
            metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID) == it.queueItem.description.mediaId
        }
        if(index != -1) {
            clearHighlight()
            itemAdapter.itemList.get(index).apply {
                isPlaying = true
                // Setting the same item at its index makes the adapter rebind that row, so the
                // play icon shows.
                itemAdapter.set(index, this)
            }
        }
    }

    private fun clearHighlight(){
        // Only the first playing row is cleared, because highlightMedia clears before it marks and
        // so keeps at most one row marked.
        val index = itemAdapter.itemList.items.indexOfFirst { it.isPlaying }
        if(index > -1){
            itemAdapter.itemList.items[index].apply {
                isPlaying = false
                itemAdapter.set(index, this)
            }
        }
    }

    private val removeItemAction: (Int) -> Unit = { index: Int ->
        val item = fastAdapter.getItem(index)
        if(itemAdapter.itemList.size() > 1 && item != null) {
            skipUpdate = true
            itemAdapter.removeByIdentifier(item.identifier)
            mainViewModel.removeQueueItem(item.queueItem.description)
        }
    }
}
