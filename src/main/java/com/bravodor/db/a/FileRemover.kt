/*
 * Deletes audio files from disk and then their provider rows, one Audio at a time. For each item
 * it finds the DATA paths of the rows whose column equals the item's id and deletes each file. It
 * deletes the rows only if every file went, and it returns the ids that got through. Change
 * notification runs once after the loop, even when nothing was removed, but not for null input.
 */
package com.bravodor.db.a

import android.content.Context
import android.net.Uri
import android.provider.MediaStore
import com.bravodor.a.MediaDbLogger
import com.bravodor.db.model.Audio
import com.bravodor.db.provider.AudioIdListMapper
import com.bravodor.db.query.AudioQueries
import java.io.File

class FileRemover(
    context: Context,
    private val logger: MediaDbLogger,
    private val column: String,
    private val uri: Uri
) : AudioIdListMapper {

    private val resolver = context.contentResolver

    override fun remove(input: List<Audio>?): List<Int> {
        val ids = ArrayList<Int>()
        if (input == null) {
            logger.logDeleteAllFailure()
            return ids
        }
        for (audio in input) {
            val removed = deleteAudio(audio)
            logger.logDeleteResult(audio, removed)
            if (removed) {
                ids.add(audio.id)
            }
        }
        // True is passed whatever the loop's outcome, including for an empty input list.
        AudioQueries.notifyAudioChanged(true, resolver)
        return ids
    }

    private fun deleteAudio(audio: Audio): Boolean {
        val selection = AudioQueries.buildSingleInClause(column, audio.id)
        // An album or artist matches several rows: each of their files is deleted.
        val fileDeleted = queryFilePaths(selection).map { deleteFileAt(it) }.all { it }
        // A failed file keeps every row for this id, including rows whose files were deleted.
        if (!fileDeleted) return false
        return deleteRows(selection, null)
    }

    /**
     * Returns the DATA path of every matching row. It returns [""] when there is no cursor or no
     * row.
     */
    private fun queryFilePaths(selection: String): List<String> {
        val cursor = resolver.query(uri, null, selection, null, null)
        val paths = ArrayList<String>()
        if (cursor != null && cursor.moveToFirst()) {
            do {
                paths.add(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA)))
            } while (cursor.moveToNext())
        }
        cursor?.close()
        // With no rows, the lone empty path makes File("").exists() false, so deleteAudio returns
        // false and the id is not reported.
        return paths.ifEmpty { listOf("") }
    }

    private fun deleteFileAt(path: String): Boolean {
        var deleted = false
        val file = File(path)
        if (file.exists()) {
            deleted = file.delete()
        }
        logger.logFileDeleteResult(path, deleted)
        return deleted
    }

    private fun deleteRows(selection: String?, args: Array<String>?): Boolean {
        val affected = resolver.delete(uri, selection, args)
        return affected > 0
    }
}
