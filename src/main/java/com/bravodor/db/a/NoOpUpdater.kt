/*
 * An updater that never touches storage: each call ignores its arguments, logs the all-update
 * failure and returns false.
 */
package com.bravodor.db.a

import android.content.ContentValues
import com.bravodor.a.MediaDbLogger
import com.bravodor.db.model.Audio
import com.bravodor.db.provider.AudioValuesChecker

class NoOpUpdater(
    private val logger: MediaDbLogger
) : AudioValuesChecker {
    override fun update(audio: Audio?, values: ContentValues?): Boolean {
        logger.logUpdateAllFailure()
        return false
    }
}
