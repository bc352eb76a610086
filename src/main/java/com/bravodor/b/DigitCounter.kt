/*
 * Counts an Int's decimal digits via log10, ignoring sign; 0 gives 1.
 */
package com.bravodor.b

import kotlin.math.abs
import kotlin.math.log10

fun Int.countDigits(): Int {
    return if (this != 0) {
        val nPlaces = log10(abs(this.toDouble())) + 1
        nPlaces.toInt()
    } else 1
}
