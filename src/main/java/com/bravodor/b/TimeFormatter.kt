package com.bravodor.b

object TimeFormatter {
    fun formatDuration(duration: Long): String {
        // Dakika formatı
        val seconds = duration / 1000 // Saniye cinsine çevirilir
        val minutes = seconds / 60
        var secondsStrOrg = "" + seconds % 60
        val minutesStrOrg = "" + minutes
        // Saniye rakam formatını 2 hanelilere çevirmek
        val secondsCount = (seconds % 60).toInt().countDigits()
        if (secondsCount == 1) {
            secondsStrOrg = "0$secondsStrOrg"
        }
        // Minutes are not wrapped at 60, so 3725000 ms gives "62:05".
        val minutesCount = minutes.toInt().countDigits()
        val minutesStr = if (minutesCount == 1) {
            "0$minutesStrOrg"
        } else "" + minutesStrOrg
        // For example, 65000 ms gives "01:05".
        return "$minutesStr:$secondsStrOrg"
    }

    /**
     * Returns days:hours. For example, 90000000 ms is 25 hours, which gives "1:1". The hours are
     * not zero-padded.
     */
    fun toDaysAndHours(ms: Long): String {
        val seconds = ms / 1000 // Saniye cinsine çevirilir
        val minutes = seconds / 60
        val hours = minutes / 60
        val daysString = (hours / 24).toInt().toString()
        val hoursString = (hours % 24).toInt().toString()
        return "$daysString:$hoursString"
    }
}
