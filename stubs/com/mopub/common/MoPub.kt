// Stand-in for the MoPub SDK entry point: only the members the app calls. It starts nothing and
// never contacts an ad server.
package com.mopub.common

import android.app.Activity
import android.content.Context

interface SdkInitializationListener {
    fun onInitializationFinished()
}

object MoPub {
    /**
     * Never calls onInitializationFinished, unlike MoPub.
     */
    @JvmStatic
    fun initializeSdk(context: Context, sdkConfiguration: SdkConfiguration,
                      sdkInitializationListener: SdkInitializationListener?) {
    }

    @JvmStatic
    fun onPause(activity: Activity) {
    }

    @JvmStatic
    fun onResume(activity: Activity) {
    }

    @JvmStatic
    fun onDestroy(activity: Activity) {
    }
}
