/*
 * Remembers cursor column indexes by name, so repeated lookups skip the cursor until clear empties
 * the map.
 */
package com.bravodor.db.database

import android.database.Cursor
import androidx.collection.ArrayMap

class CursorColumnCache {

    private val cache = ArrayMap<String, Int?>()

    fun getColumnIndex(cursor: Cursor?, columnName: String): Int? {
        // The containsKey test means a null stored for a null cursor is kept, and later calls
        // return it until clear.
        if (!cache.containsKey(columnName)) {
            cache[columnName] = cursor?.getColumnIndex(columnName)
        }
        return cache[columnName]
    }

    fun clear() {
        cache.clear()
    }
}
