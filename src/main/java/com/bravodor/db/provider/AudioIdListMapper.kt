package com.bravodor.db.provider

import com.bravodor.db.model.Audio

/**
 * Abstraction for extracting IDs from audio model lists.
 */
interface AudioIdListMapper {
    /**
     * Removes the given audios and returns the IDs of those removed.
     */
    fun remove(input: List<Audio>?): List<Int>
}
