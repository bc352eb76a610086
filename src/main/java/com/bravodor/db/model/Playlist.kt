/*
 * Playlist record whose JSON keys are fixed by SerializedName.
 */
package com.bravodor.db.model

import com.google.gson.annotations.SerializedName

data class Playlist(
    @SerializedName(value = "id") override var id: Int,
    @SerializedName(value = "name") override var name: String,
    @SerializedName(value = "memberCount")var memberCount:Int
) : Audio(id, name) {
    /**
     * Empty defaults: id -1, blank name, zero members.
     */
    constructor() : this(-1, "", 0)
}
