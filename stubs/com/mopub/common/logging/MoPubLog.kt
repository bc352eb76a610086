// Stand-in for MoPub's logger: only the log levels the app passes to the SDK configuration.
package com.mopub.common.logging

object MoPubLog {
    enum class LogLevel { DEBUG, INFO, NONE }
}
