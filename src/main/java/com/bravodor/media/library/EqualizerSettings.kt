/*
 * Holds equalizer state as a Gson-serializable data class; @SerializedName fixes each JSON key, so
 * renaming a property leaves the JSON unchanged.
 */
package com.bravodor.media.library

import com.google.gson.annotations.SerializedName

data class EqualizerSettings(

        @SerializedName("isEqualizerEnabled")
        var isEqualizerEnabled: Boolean = false,

        @SerializedName("seekbarpos")
        var seekbarpos: IntArray = IntArray(5),

        @SerializedName("presetPos")
        var presetPos: Int = 0,

        @SerializedName("reverbPreset")
        var reverbPreset: Short = 0,
        @SerializedName("bassStrength")
        var bassStrength: Short = 0
)
