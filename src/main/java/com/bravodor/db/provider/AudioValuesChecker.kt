package com.bravodor.db.provider

import android.content.ContentValues
import com.bravodor.db.model.Audio

/**
 * Abstraction for checking if ContentValues match audio data.
 */
interface AudioValuesChecker {
    /**
     * Writes a single ContentValues row to the row of one audio model.
     */
    fun update(audio: Audio?, values: ContentValues?): Boolean
}
