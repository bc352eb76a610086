/*
 * Inserts one or several rows into a caller-given content URI through the ContentResolver. It logs
 * the outcome with the values and passes the success flag to the audio change notification.
 */
package com.bravodor.db.a

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import com.bravodor.a.MediaDbLogger
import com.bravodor.db.provider.ContentInserter
import com.bravodor.db.query.AudioQueries

class MediaStoreInserter(
    private val logger: MediaDbLogger,
    context: Context
) : ContentInserter {

    private val resolver = context.contentResolver

    override fun insert(uri: Uri?, values: ContentValues?): Uri? {
        // A null URI, null values or an empty set skips the resolver and the notification
        // entirely.
        if (uri == null || values == null || values.size() == 0) {
            logger.logInsertNullFailure()
            return null
        }
        val inserted: Uri? = resolver.insert(uri, values)
        val success = inserted != null
        logger.logInsertResult(success, values)
        AudioQueries.notifyAudioChanged(success, resolver)
        return inserted
    }

    override fun bulkInsert(uri: Uri?, valuesArray: Array<ContentValues>?): Boolean {
        if (uri == null || valuesArray == null || valuesArray.isEmpty()) {
            logger.logInsertNullFailure()
            return false
        }
        val affected = resolver.bulkInsert(uri, valuesArray)
        // Success means at least one row went in, so a partial insert is still logged as success
        // with the whole array.
        val success = affected > 0
        logger.logBulkInsertResult(success, valuesArray)
        AudioQueries.notifyAudioChanged(success, resolver)
        return success
    }
}
