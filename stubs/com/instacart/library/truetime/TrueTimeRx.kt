// Stand-in for TrueTime's initializer (TrueTimeRx, without RxJava): initializeRx() asks no time
// server and returns nothing, so TrueTime stays uninitialized.
package com.instacart.library.truetime

class TrueTimeRx : TrueTime() {
    fun initializeRx(ntpPoolAddress: String) {
    }

    companion object {
        @JvmStatic
        fun build() = TrueTimeRx()
    }
}
