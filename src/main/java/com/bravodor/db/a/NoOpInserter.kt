/*
 * An inserter that never inserts: both calls ignore their arguments, log the null-insert failure
 * and report failure as null or false.
 */
package com.bravodor.db.a

import android.content.ContentValues
import android.net.Uri
import com.bravodor.a.MediaDbLogger
import com.bravodor.db.provider.ContentInserter

class NoOpInserter(
    private val logger: MediaDbLogger
) : ContentInserter {
    override fun insert(uri: Uri?, values: ContentValues?): Uri? {
        logger.logInsertNullFailure()
        return null
    }

    override fun bulkInsert(uri: Uri?, valuesArray: Array<ContentValues>?): Boolean {
        logger.logInsertNullFailure()
        return false
    }
}
