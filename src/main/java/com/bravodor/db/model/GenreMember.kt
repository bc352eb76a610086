/*
 * One song within a genre. It links audioId to genreId and carries the song's display details and
 * album and artist ids, with JSON keys fixed by SerializedName.
 */
package com.bravodor.db.model

import com.google.gson.annotations.SerializedName

data class GenreMember(
    @SerializedName(value = "id") override var id: Int,
    @SerializedName(value = "audioId") var audioId: Int,
    @SerializedName(value = "genreId") var genreId: Int,
    @SerializedName(value = "name") override var name: String,
    @SerializedName(value = "duration") var duration: Int,
    @SerializedName(value = "formattedDuration") var formattedDuration: String,
    @SerializedName(value = "album") var album: String,
    @SerializedName(value = "artist") var artist: String,
    @SerializedName(value = "data") var data: String,
    @SerializedName(value = "albumArtPath") var albumArtPath: String?,
    @SerializedName(value = "albumId") var albumId: Int,
    @SerializedName(value = "artistId") var artistId: Int
) : Audio(id, name) {
    /**
     * Empty defaults: every id is -1, the strings are blank, the duration is 0 and there is no art
     * path.
     */
    constructor() : this(-1, -1, -1, "", 0, "", "", "", "", null, -1, -1)
}
