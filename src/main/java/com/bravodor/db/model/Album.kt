/*
 * Album record with JSON keys fixed by SerializedName, so renaming a property does not change its
 * serialized form.
 */
package com.bravodor.db.model

import com.google.gson.annotations.SerializedName

data class Album(
    @SerializedName(value = "id") override var id: Int,
    @SerializedName(value = "name") override var name: String,
    @SerializedName(value = "artist") var artist: String,
    @SerializedName(value = "numberOfSongs") var numberOfSongs: Int,
    @SerializedName(value = "albumArtPath") var albumArtPath: String?
) : Audio(id, name) {
    /**
     * Empty defaults: id -1, blank strings, zero songs and no art path.
     */
    constructor() : this(-1, "", "", 0, null)
}
