package com.bravodor.db.provider

import com.bravodor.db.model.Audio

/**
 * Abstraction for extracting IDs from audio model lists.
 */
interface AudioIdListMapper {
    /**
     * Returns one ID per input audio, so the result is expected to keep the input order and
     * length.
     */
    fun toIds(input: List<Audio>?): List<Int>
}
