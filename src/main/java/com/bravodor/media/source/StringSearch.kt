/*
 * Case-insensitive substring test: two nulls match, a single null never matches, and an empty
 * query matches any non-null source.
 */
package com.bravodor.media.source

fun containsIgnoreCase(source: String?, query: String?): Boolean {
    return when {
        source == null && query == null -> true
        source == null || query == null -> false
        else -> {
            val sourceLower = source.toLowerCase()
            val queryLower = query.toLowerCase()
            sourceLower.contains(queryLower)
        }
    }
}
