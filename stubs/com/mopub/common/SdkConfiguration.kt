// Stand-in for MoPub's SDK configuration: it only keeps the values the app passes in.
package com.mopub.common

import com.mopub.common.logging.MoPubLog

class SdkConfiguration private constructor(val adUnitId: String, val logLevel: MoPubLog.LogLevel,
                                           val legitimateInterestAllowed: Boolean) {

    class Builder(private val adUnitId: String) {
        private var logLevel = MoPubLog.LogLevel.INFO
        private var legitimateInterestAllowed = false

        fun withLogLevel(logLevel: MoPubLog.LogLevel): Builder {
            this.logLevel = logLevel
            return this
        }

        fun withLegitimateInterestAllowed(allowed: Boolean): Builder {
            legitimateInterestAllowed = allowed
            return this
        }

        fun build() = SdkConfiguration(adUnitId, logLevel, legitimateInterestAllowed)
    }
}
