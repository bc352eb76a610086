/*
 * Declares single-row and bulk insertion of ContentValues, addressed by content Uri, with nullable
 * arguments.
 */
package com.bravodor.db.provider

import android.content.ContentValues
import android.net.Uri

/**
 * Abstraction for inserting content.
 */
interface ContentInserter {
    fun insert(uri: Uri?, values: ContentValues?): Uri?
    fun bulkInsert(uri: Uri?, valuesArray: Array<ContentValues>?): Boolean
}
