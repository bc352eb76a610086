package com.bravodor.db.provider

import android.content.ContentValues
import com.bravodor.db.model.Audio

/**
 * Abstraction for checking if ContentValues match audio data.
 */
interface AudioValuesChecker {
    /**
     * Compares one audio model against a single ContentValues row.
     */
    fun matches(audio: Audio?, values: ContentValues?): Boolean
}
