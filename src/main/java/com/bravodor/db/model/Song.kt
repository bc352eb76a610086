/*
 * Holds one song's metadata for Gson, with each property bound to the JSON key of the same name.
 */
package com.bravodor.db.model

import com.google.gson.annotations.SerializedName

data class Song(
    @SerializedName("id") override var id: Int,
    @SerializedName("name") override var name: String,
    @SerializedName("duration") var duration: Int,
    @SerializedName("formattedDuration") var formattedDuration: String,
    @SerializedName("album") var album: String,
    @SerializedName("artist") var artist: String,
    @SerializedName("data") var data: String,
    @SerializedName("albumArtPath") var albumArtPath: String?,
    @SerializedName("albumId") var albumId: Int,
    @SerializedName("artistId") var artistId: Int,
    @SerializedName("dateAdded") var dateAdded: Int
) : Audio(id, name) {
    /**
     * Gson can use this no-argument constructor, so absent keys stay -1 for ids, 0 for duration
     * and dateAdded, and empty or null for text.
     */
    constructor() : this(-1, "", 0, "","", "", "", null, -1, -1, 0)
}
