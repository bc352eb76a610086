// Stand-in for MoPub's reward value. Nothing in the stand-in SDK ever hands one out; only a test
// that makes one with success() and passes it to a listener itself delivers a reward.
package com.mopub.common

class MoPubReward private constructor(val label: String, val amount: Int) {
    companion object {
        @JvmStatic
        fun success(rewardLabel: String, amount: Int) = MoPubReward(rewardLabel, amount)
    }
}
