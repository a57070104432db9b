// Stand-in for Google Mobile Ads (an ad service that no registry here serves): only the members
// PlayerActivity calls. It reaches no network and shows no ad; every load succeeds.
package com.google.android.gms.ads

import android.content.Context
import android.util.AttributeSet
import android.view.View

object MobileAds {
    /**
     * Calls back before returning, unlike the real asynchronous SDK.
     */
    @JvmStatic
    fun initialize(context: Context, onComplete: () -> Unit) = onComplete()
}

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

class LoadAdError

abstract class AdListener {
    open fun onAdLoaded() {}
    open fun onAdOpened() {}
    open fun onAdClicked() {}
    open fun onAdClosed() {}
}

/** The banner: a blank view that reports each load as done, posted, to the listener set by then. */
class AdView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    var adListener: AdListener? = null

    fun loadAd(request: AdRequest) {
        post { adListener?.onAdLoaded() }
    }
}
