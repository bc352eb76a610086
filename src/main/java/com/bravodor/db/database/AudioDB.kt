/*
 * Base for each MediaStore-backed list. query runs the content resolver with the uri, projection,
 * selection and sort order given at construction. loadAudios walks the cursor, asks the subclass's
 * readRow for one object per row and publishes the results through LiveData. Deleting, updating,
 * inserting and moving are passed straight to the four helper fields. Because selection is a var,
 * a subclass can change it between queries, and both count and loadAudios use whatever value it
 * holds at call time.
 */
package com.bravodor.db.database

import android.annotation.SuppressLint
import android.content.ContentValues
import android.content.Context
import android.database.ContentObserver
import android.database.Cursor
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore

import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.MutableLiveData

import com.bravodor.a.MediaDbLogger
import com.bravodor.db.a.MediaStoreRemover
import com.bravodor.db.a.NoOpInserter
import com.bravodor.db.a.NoOpMover
import com.bravodor.db.a.NoOpUpdater
import com.bravodor.db.model.Audio
import com.bravodor.db.provider.AudioIdListMapper
import com.bravodor.db.provider.AudioValuesChecker
import com.bravodor.db.provider.ContentInserter
import com.bravodor.db.provider.IntPairChecker

/**
 * Each subclass picks its own table through the uri and sort order, then swaps in the remover,
 * updater, inserter and mover it needs; the defaults here are what any subclass that leaves a
 * slot untouched keeps.
 */
@SuppressLint("Recycle")
abstract class AudioDB(
    val context: Context,
    val uri: Uri,
    private val projection: Array<String>?,
    var selection: String?,
    private val selectionArgs: Array<String>?,
    private val sortOrder: String?
) : ContentObserver(Handler(Looper.getMainLooper())), LifecycleObserver {
    val contentResolver = context.contentResolver
    val logger = MediaDbLogger()
    /**
     * This is created while the base class is constructed, before any subclass init block runs,
     * and that init block may then replace it.
     */
    var remover: AudioIdListMapper = MediaStoreRemover(context, logger, uri, MediaStore.Audio.AudioColumns._ID)
    var updater: AudioValuesChecker = NoOpUpdater(logger)
    var inserter: ContentInserter = NoOpInserter(logger)
    var mover: IntPairChecker = NoOpMover(logger)
    val audiosLiveData = MutableLiveData<List<Audio>>()
    val loadState =  MutableLiveData<LoadState>()

    /**
     * Every read runs a full query and then closes the cursor. A null cursor counts as 0 rows.
     */
    val count: Int get() {
        val result = query()
        return (result?.count ?: 0).also {
            result?.close()
        }
    }

    fun loadAudios(): List<Audio> {
        val audios = mutableListOf<Audio>()
        // postValue hands values to the main thread, so loadAudios can run on a worker thread.
        // LOADING, then LOADED, then the list are posted in that order.
        loadState.postValue(LoadState.LOADING)
        val cache = CursorColumnCache()
        val result = query()
        if (result?.moveToFirst() == true) {
            do {
                // A null row from readRow is skipped rather than added.
                readRow(cache, result)?.let { song ->
                    audios.add(song)
                }
            }
            while (result.moveToNext())
        }
        loadState.postValue(LoadState.LOADED)
        audiosLiveData.postValue(audios)
        cache.clear()
        result?.close()
        return audios
    }

    protected abstract fun readRow(columnCache: CursorColumnCache, result: Cursor?): Audio?

    protected fun query(): Cursor? {
        return contentResolver.query(
            uri,
            projection,
            selection,
            selectionArgs,
            sortOrder
        )
    }

    fun deleteAudios(audios: List<Audio>): List<Int> = remover.remove(audios)

    fun updateAudio(audio: Audio, values: ContentValues): Boolean {
        return updater.update(audio, values)
    }

    fun insertAudio(values: ContentValues): Int {
        // the new row's id is the last segment of the returned uri
        val insert = inserter.insert(uri, values)
        // For example, a returned uri ending in /42 gives 42, and a null uri from the inserter
        // gives -1.
        return insert?.toString()?.split("/")?.last()?.toInt() ?: -1
    }

    fun bulkInsert(values: Array<ContentValues>): Boolean {
        return inserter.bulkInsert(uri, values)
    }

    fun moveItem(from: Int, to: Int ): Boolean {
        return mover.move(from, to)
    }

    fun getIntColumn(columnIndex: Int?, result: Cursor?): Int {
        return columnIndex?.let { result?.getInt(it) } ?: -1
    }

    fun getStringColumn(columnIndex: Int?, result: Cursor?): String {
        // A null index, a null cursor or a null value read from the column all give an empty
        // string, just as getIntColumn gives -1 for a null index or cursor.
        return columnIndex?.let { result?.getString(it) } ?: ""
    }
}
