/*
 * Deletes the provider rows of a list of audios in one delete call, using an IN clause on the
 * configured column built from their ids. Files on disk are not touched here.
 */
package com.bravodor.db.a

import android.content.Context
import android.net.Uri
import com.bravodor.a.MediaDbLogger
import com.bravodor.db.model.Audio
import com.bravodor.db.provider.AudioIdListMapper
import com.bravodor.db.query.AudioQueries

class MediaStoreRemover(
    context: Context,
    private val logger: MediaDbLogger,
    private val uri: Uri,
    private val column: String
) : AudioIdListMapper {

    private val resolver = context.contentResolver

    override fun remove(input: List<Audio>?): List<Int> {
        val ids = ArrayList<Int>()
        if (input.isNullOrEmpty()) {
            logger.logRemoveAllFailure()
            return ids
        }
        // ids is filled before the delete because the selection is built from it.
        ids.addAll(AudioQueries.extractIds(input))
        val selection: String = AudioQueries.buildInClause(column, ids)
        val removed = deleteRows(selection, null)
        logger.logRemoveResult(input, removed)
        AudioQueries.notifyAudioChanged(true, resolver)
        // The result is all-or-nothing: if any row was deleted, every requested id is returned,
        // even ones that matched no row.
        return if (removed) ids else ArrayList()
    }

    private fun deleteRows(selection: String?, args: Array<String>?): Boolean {
        val affected = resolver.delete(uri, selection, args)
        return affected > 0
    }
}
