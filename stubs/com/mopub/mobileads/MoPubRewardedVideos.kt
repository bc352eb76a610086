// Stand-in for MoPub's rewarded videos. There is never an ad: a load always fails (the listener
// gets onRewardedVideoLoadFailure on the main thread, as the SDK answers asynchronously), a show
// reports a playback error, and no reward is ever granted.
package com.mopub.mobileads

import android.os.Handler
import android.os.Looper

object MoPubRewardedVideos {
    private var listener: MoPubRewardedVideoListener? = null

    @JvmStatic
    fun setRewardedVideoListener(listener: MoPubRewardedVideoListener?) {
        this.listener = listener
    }

    @JvmStatic
    fun hasRewardedVideo(adUnitId: String) = false

    @JvmStatic
    fun loadRewardedVideo(adUnitId: String) {
        Handler(Looper.getMainLooper()).post {
            listener?.onRewardedVideoLoadFailure(adUnitId, MoPubErrorCode.NETWORK_NO_FILL)
        }
    }

    @JvmStatic
    fun showRewardedVideo(adUnitId: String) {
        Handler(Looper.getMainLooper()).post {
            listener?.onRewardedVideoPlaybackError(adUnitId, MoPubErrorCode.VIDEO_NOT_AVAILABLE)
        }
    }
}
