/*
 * Carries the generic List<SongMedia> type so Gson can deserialize the queue JSON.
 */
package com.bravodor.media.library

import com.bravodor.media.library.model.SongMedia
import com.google.gson.reflect.TypeToken

class SongListTypeToken : TypeToken<List<SongMedia>>()
