/*
 * Writes ContentValues to the rows whose configured column equals an Audio's id. It logs the audio
 * and values with the result and passes that result to the change notification.
 */
package com.bravodor.db.a

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import com.bravodor.a.MediaDbLogger
import com.bravodor.db.model.Audio
import com.bravodor.db.provider.AudioValuesChecker
import com.bravodor.db.query.AudioQueries

class MediaStoreUpdater(
    private val logger: MediaDbLogger,
    context: Context,
    private val column: String,
    private val uri: Uri,
) : AudioValuesChecker {

    private val resolver = context.contentResolver

    override fun update(audio: Audio?, values: ContentValues?): Boolean {
        // A null Audio, null values or an empty set logs one failure and returns false without
        // touching the resolver.
        if (audio == null || values == null || values.size() <= 0) {
            logger.logUpdateAllFailure()
            return false
        }
        val selection = AudioQueries.buildSingleInClause(column,audio.id)
        val updated = updateRows(values, selection, null)
        logger.logUpdateResult(updated, audio, values)
        AudioQueries.notifyAudioChanged(updated, resolver)
        return updated
    }

    private fun updateRows(values: ContentValues, selection: String?, args: Array<String>?): Boolean {
        val affected = resolver.update(uri, values, selection, args)
        // Several matching rows still give a single true.
        return affected > 0
    }
}
