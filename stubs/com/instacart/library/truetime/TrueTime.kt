// Stand-in for the TrueTime library (network time): only the members the app calls. It never
// gets network time here, so isInitialized() stays false and now() is not to be called; the app
// then uses the device clock.
package com.instacart.library.truetime

import java.util.Date

open class TrueTime {
    companion object {
        @JvmStatic
        fun isInitialized() = false

        @JvmStatic
        fun now(): Date = throw IllegalStateException("You need to call init() on TrueTime at least once.")
    }
}
