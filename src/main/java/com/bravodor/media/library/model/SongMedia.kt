/*
 * Song record whose fields are serialized by Gson under the given names; defaults such as id "-1"
 * apply when values are absent.
 */
package com.bravodor.media.library.model

import com.google.gson.annotations.SerializedName

data class SongMedia(
    @field:SerializedName("id") var id: String = "-1",
    @field:SerializedName("name") var name: String = "",
    @field:SerializedName("duration") var duration: Long=0L,
    @field:SerializedName("formattedDuration") val formattedDuration: String = "00:00",
    @field:SerializedName("album") var album: String = "",
    @field:SerializedName("artist") var artist: String = "",
    @field:SerializedName("data") var data: String = "",
    @field:SerializedName("albumArtPath") var albumArtPath: String? = ""
)
