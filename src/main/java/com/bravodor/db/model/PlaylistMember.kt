/*
 * Holds one playlist entry: its own id, the audioId and playlistId it links, and the track's
 * metadata, with Gson binding each property to the JSON key of the same name.
 */
package com.bravodor.db.model

import com.google.gson.annotations.SerializedName

data class PlaylistMember(
        @SerializedName("id")
        override var id: Int,

        @SerializedName("audioId")
        var audioId: Int,

        @SerializedName("playlistId")
        var playlistId: Int,

        @SerializedName("name")
        override var name: String,

        @SerializedName("duration")
        var duration: Int,

        @SerializedName("formattedDuration")
        var formattedDuration: String,

        @SerializedName("album")
        var album: String,

        @SerializedName("artist")
        var artist: String,

        @SerializedName("data")
        var data: String,

        @SerializedName("albumArtPath")
        var albumArtPath: String?,

        @SerializedName("albumId")
        var albumId: Int,

        @SerializedName("artistId")
        var artistId: Int

) : Audio(id, name) {
    /**
     * Gson can build through this no-argument constructor, so keys absent from the JSON keep these
     * fallbacks: -1 ids, 0 duration, empty strings and a null art path.
     */
    constructor() : this(-1, -1,-1,"", 0, "", "", "", "", null, -1, -1)
}
