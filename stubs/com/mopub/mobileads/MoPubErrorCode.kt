// Stand-in for MoPub's error codes: the ones the stand-in SDK reports.
package com.mopub.mobileads

/**
 * MoPub defines many more codes.
 */
enum class MoPubErrorCode {
    NETWORK_NO_FILL,
    VIDEO_NOT_AVAILABLE
}
