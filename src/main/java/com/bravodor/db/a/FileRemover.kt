package com.bravodor.db.a

import android.content.Context
import android.net.Uri
import android.provider.MediaStore
import com.bravodor.a.MediaDbLogger
import com.bravodor.db.model.Audio
import com.bravodor.db.provider.AudioIdListMapper
import com.bravodor.db.query.AudioQueries
import java.io.File

/**
 * Deletes the file on disk for each Audio, then its provider row. Ids are returned only for
 * entries where both steps succeeded.
 */
class FileRemover(
    context: Context,
    private val logger: MediaDbLogger,
    private val column: String,
    private val uri: Uri
) : AudioIdListMapper {

    private val resolver = context.contentResolver

    override fun toIds(input: List<Audio>?): List<Int> {
        val ids = ArrayList<Int>()
        // A null list is a total failure. An empty list skips the loop and still notifies.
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
        // Called with true regardless of how many deletions succeeded.
        AudioQueries.notifyAudioChanged(true, resolver)
        return ids
    }

    private fun deleteAudio(audio: Audio): Boolean {
        val selection = AudioQueries.buildSingleInClause(column, audio.id)
        val filePath = queryFilePath(selection)
        val fileDeleted = deleteFileAt(filePath)
        // The row is kept when the file stays on disk, so the file and its row go away together.
        if (!fileDeleted) return false
        return deleteRows(selection, null)
    }

    /**
     * Returns the DATA path of the first matching row. It returns "" when there is no cursor or no
     * row.
     */
    private fun queryFilePath(selection: String): String {
        val cursor = resolver.query(uri, null, selection, null, null)
        var path = ""
        if (cursor != null && cursor.moveToFirst()) {
            // Throws IllegalArgumentException if the cursor has no DATA column.
            path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA))
        }
        cursor?.close()
        return path
    }

    private fun deleteFileAt(path: String): Boolean {
        var deleted = false
        val file = File(path)
        // A missing file counts as not deleted, so its row is never removed here.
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
