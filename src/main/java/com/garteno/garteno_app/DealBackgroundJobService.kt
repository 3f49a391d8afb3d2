/*
 * Checks a deal server in the background and posts at most one local notification per run, then
 * records what was sent. onStartJob runs runBackgroundDealCheck on a new thread, and onStopJob
 * raises a cancellation flag. The check reads all of its settings and its tracking state from one
 * SharedPreferences file. It respects an enabled switch, quiet hours in the Asia/Kolkata time zone
 * and a daily cap. It tries the newest server broadcast first and, only if that posts nothing,
 * picks a target-price hit or the best-scoring price drop. Posting goes through
 * postDealNotification, which attaches a normalized deal JSON payload to the tap intent.
 */
package com.garteno.garteno_app

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.job.JobParameters
import android.app.job.JobService
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build

import androidx.core.app.NotificationCompat

import java.net.HttpURLConnection
import java.net.URL
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

import org.json.JSONArray
import org.json.JSONObject

/**
 * Background price-drop checker.
 *
 * Runs as a JobService to check the server for fresh price drops,
 * applies a daily cap and quiet hours, and posts local system notifications.
 */
class DealBackgroundJobService : JobService() {

    @Volatile
    private var cancelled = false

    /**
     * These constants are public so other classes can use them. PREFS_NAME names the preference
     * file that holds every setting and counter read by runBackgroundDealCheck.
     */
    companion object {
        const val JOB_ID = 42091
        private const val BASE_URL = "https://deal-alerts.example"
        const val PREFS_NAME = "garteno_bg_prefs"
        const val EXTRA_DEAL_PAYLOAD = "garteno_deal_payload"
        const val CHANNEL_ID = "garteno_fcm_deals"
        const val CHANNEL_NAME = "DealPulse Deal Alerts"
    }

    /**
     * Returns the response body only for HTTP 200. Any other status, a timeout (8 s to connect, 10
     * s to read) or any exception yields null. The connection is disconnected in every case.
     */
    private fun httpGet(url: String): String? {
        var conn: HttpURLConnection? = null
        return try {
            conn = (URL(url).openConnection() as HttpURLConnection).apply {
                requestMethod  = "GET"
                connectTimeout = 8000
                readTimeout    = 10000
                setRequestProperty("Accept", "application/json")
            }
            if (conn.responseCode != 200) return null
            conn.inputStream.bufferedReader().use { it.readText() }
        } catch (_: Exception) { null }
        finally { try { conn?.disconnect() } catch (_: Exception) {} }
    }

    /**
     * Maps the deal's alternate key names (salePrice/price, observedLow/trackedLow,
     * url/direct_url, imageUrl/image_url) onto one fixed key set that is sent to MainActivity
     * under EXTRA_DEAL_PAYLOAD. Missing prices fall back to the sale price, and missing text falls
     * back to an empty string.
     */
    private fun buildDealPayloadJson(deal: JSONObject): String {
        val salePrice   = deal.optInt("salePrice", deal.optInt("price", 0))
        val mrp         = deal.optInt("mrp", salePrice)
        val observedLow = deal.optInt("observedLow", deal.optInt("trackedLow", salePrice))
        // The discount is computed only when the MRP exceeds the sale price, which also keeps the
        // divisor above zero; otherwise the server's discountPct is used. For example, an MRP of
        // 1000 and a sale price of 750 give 250*100/1000 = 25, using integer division.
        val discountPct = if (mrp > salePrice) ((mrp - salePrice) * 100 / mrp)
                          else deal.optInt("discountPct", 0)
        return JSONObject().apply {
            put("dealId",      deal.optString("id", ""))
            put("title",       deal.optString("title", ""))
            put("merchant",    deal.optString("merchant", ""))
            put("price",       salePrice)
            put("mrp",         mrp)
            put("trackedLow",  observedLow)
            put("discountPct", discountPct)
            put("category",    deal.optString("category", ""))
            put("url",         deal.optString("url", deal.optString("direct_url", "")))
            put("imageUrl",    deal.optString("imageUrl", deal.optString("image_url", "")))
        }.toString()
    }

    /**
     * Formats the amount with en-IN locale digit grouping for display after the rupee sign. If
     * formatting throws, it falls back to the plain digits.
     */
    private fun formatInr(amount: Int): String = try {
        NumberFormat.getNumberInstance(Locale("en", "IN")).format(amount)
    } catch (_: Exception) { amount.toString() }

    /**
     * Returns true if any selected category matches. Category and title are joined and lowercased
     * once so that each keyword test is a plain substring search. An empty selection list returns
     * false, which is why the caller skips this check when no categories are chosen.
     */
    private fun matchesSelectedCategory(category: String?, title: String?, selectedCategories: List<String>): Boolean {
        val text = "${category.orEmpty()} ${title.orEmpty()}".lowercase(Locale.US)
        return selectedCategories.any { rawSelected ->
            val selected = rawSelected.lowercase(Locale.US)
            when {
                // An exact, case-insensitive category match wins before any keyword rule is tried.
                category.equals(rawSelected, ignoreCase = true) -> true
                // Keyword rules are substring tests on the lowercased text. For example, the
                // selection "Mobiles" contains "mobile", so a title containing "5g" matches. Short
                // keywords such as "ac" or "tv" also match inside longer words.
                selected.contains("mobile") && (text.contains("mobile") || text.contains("phone") || text.contains("5g")) -> true
                selected.contains("laptop") && (text.contains("laptop") || text.contains("macbook") || text.contains("tablet")) -> true
                selected.contains("audio") && (text.contains("earbud") || text.contains("headphone") || text.contains("speaker") || text.contains("watch")) -> true
                selected.contains("grocery") && (text.contains("grocery") || text.contains("dal") || text.contains("ghee") || text.contains("oil") || text.contains("rice") || text.contains("atta")) -> true
                selected.contains("home") && (text.contains("appliance") || text.contains("fryer") || text.contains("kitchen") || text.contains("tv") || text.contains("ac")) -> true
                selected.contains("fashion") && (text.contains("shoe") || text.contains("fashion") || text.contains("shirt") || text.contains("beauty")) -> true
                selected.contains("health") && (text.contains("almond") || text.contains("cashew") || text.contains("protein") || text.contains("health")) -> true
                else -> false
            }
        }
    }

    /**
     * Returns silently if the notification service is unavailable. Each call uses a new id from a
     * persisted counter, so a new alert never replaces an earlier one until the ids wrap around.
     */
    private fun postDealNotification(title: String, message: String, dealPayloadJson: String, prefs: SharedPreferences) {
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager ?: return

        // Channels exist only on API 26 and above. Creating a channel with an existing id leaves
        // the user's settings for that channel in place, so repeating the call on every post is
        // harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                CHANNEL_ID,
                CHANNEL_NAME,
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description     = "Verified price-drop notifications"
                enableVibration(true)
                setShowBadge(true)
            }
            nm.createNotificationChannel(channel)
        }

        // Ids cycle from 7001 to 7999. The stored default of 7000 gives 7001 first, and a stored
        // 7999 becomes 8000, which wraps back to 7001.
        var notifId = prefs.getInt("notif_counter", 7000) + 1
        if (notifId > 7999) notifId = 7001
        prefs.edit().putInt("notif_counter", notifId).apply()

        val openIntent = Intent(this, MainActivity::class.java).apply {
            action = "com.garteno.ACTION_OPEN_DEAL"
            flags  = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra(EXTRA_DEAL_PAYLOAD, dealPayloadJson)
        }
        // The notification id also serves as the request code. Because of that,
        // FLAG_UPDATE_CURRENT does not overwrite the payload extra of an earlier, still-visible
        // notification. FLAG_IMMUTABLE is required on API 31 and above.
        val pi = PendingIntent.getActivity(
            this, notifId, openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val builder = NotificationCompat.Builder(this, CHANNEL_ID).apply {
            setSmallIcon(R.mipmap.ic_launcher)
            setContentTitle(title)
            setContentText(message)
            setStyle(NotificationCompat.BigTextStyle().bigText(message))
            setPriority(NotificationCompat.PRIORITY_HIGH)
            setAutoCancel(true)
            setContentIntent(pi)
        }

        nm.notify(notifId, builder.build())
    }

    /**
     * Exits early without saving anything if alerts are disabled, the current time is in quiet
     * hours, or the cap has been reached. Otherwise the two stages share sentToday and newSeenIds,
     * and the function persists both at the end.
     */
    private fun runBackgroundDealCheck() {
        val prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        if (!prefs.getBoolean("enabled", true)) return

        val quietHours = prefs.getBoolean("quiet_hours", true)
        val nowIst = Calendar.getInstance(TimeZone.getTimeZone("Asia/Kolkata"))
        val currentHour = nowIst.get(Calendar.HOUR_OF_DAY)
        // Quiet hours cover 23:00 to 06:59 in India time. Hour 23 passes the first test and hours
        // 0 to 6 pass the second.
        if (quietHours && (currentHour >= 23 || currentHour < 7)) return

        // The user setting defaults to 6 and is clamped so it never exceeds 12.
        val dailyCap = prefs.getInt("daily_cap", 6).coerceAtMost(12)
        val fmt = SimpleDateFormat("yyyy-MM-dd", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("Asia/Kolkata")
        }
        val todayIst = fmt.format(nowIst.time)
        val lastSendDate = prefs.getString("sent_date", "") ?: ""
        // The count carries over only when the stored date equals today's India date string. On a
        // new day it starts again at 0, and the end of this function overwrites the stored date.
        var sentToday = if (lastSendDate == todayIst) prefs.getInt("sent_count", 0) else 0
        
        if (sentToday >= dailyCap) return

        val language = prefs.getString("language", "en") ?: "en"
        val deviceToken = prefs.getString("device_token", "") ?: ""
        val baseUrl = prefs.getString("base_url", BASE_URL) ?: BASE_URL
        val selectedCategoriesJson = prefs.getString("selected_categories_json", "[]") ?: "[]"

        // Entries that are blank or not strings are dropped. Malformed JSON leaves the list empty,
        // which turns off category filtering.
        val selectedCategories = mutableListOf<String>()
        try {
            val arr = JSONArray(selectedCategoriesJson)
            for (i in 0 until arr.length()) {
                val cat = arr.optString(i, "").trim()
                if (cat.isNotEmpty()) selectedCategories.add(cat)
            }
        } catch (_: Exception) { /* ignore parsing issues */ }

        val seenIds = prefs.getStringSet("seen_deal_ids", emptySet()) ?: emptySet()
        // The set returned by getStringSet must not be modified, so the function works on a copy
        // and writes a new set back. The set keeps no order, so seen_deal_order holds the ids oldest
        // first; ids missing from it count as the oldest.
        val seenOrder = (prefs.getString("seen_deal_order", "") ?: "").split("\n")
        val newSeenIds = seenIds.sortedBy { seenOrder.indexOf(it) }.toMutableSet()
        var hasAlertedInThisCycle = false

        // --- 1. Latest broadcast check ---
        if (!cancelled && sentToday < dailyCap) {
            // The broadcast id is compared against the last one seen so that each broadcast alerts
            // at most once.
            val lastLiveId = prefs.getInt("last_seen_broadcast_id", 0)
            val recentUrl = "$baseUrl/api/fcm/recent?lang=$language&device_token=$deviceToken"
            val recentBody = httpGet(recentUrl)
            if (!recentBody.isNullOrBlank()) {
                try {
                    val json = JSONObject(recentBody)
                    val broadcasts = json.optJSONArray("broadcasts")
                    if (broadcasts != null && broadcasts.length() > 0) {
                        // Only the first element of the array is examined. If its id is not above
                        // the stored id, nothing from this stage is posted.
                        val latest = broadcasts.getJSONObject(0)
                        val rowId = latest.optInt("id", 0)
                        if (rowId > lastLiveId) {
                            // The id is stored before posting, so a failure later in this block
                            // still does not repeat the broadcast.
                            prefs.edit().putInt("last_seen_broadcast_id", rowId).apply()
                            val title = latest.optString("title", "DealPulse Flash Alert")
                            val body = latest.optString("body", "Tap to view this verified deal.")
                            val dealId = latest.optString("deal_id", "").trim()
                            
                            // The payload is built from the broadcast's snake_case fields with
                            // zero or empty defaults. Unlike buildDealPayloadJson, it carries no
                            // discountPct.
                            val flashPayload = JSONObject().apply {
                                put("dealId",      dealId)
                                put("title",       title)
                                put("merchant",    latest.optString("merchant", "DealPulse"))
                                put("price",       latest.optInt("price", 0))
                                put("mrp",         latest.optInt("mrp", 0))
                                put("trackedLow",  latest.optInt("tracked_low", 0))
                                put("url",         latest.optString("url", ""))
                                put("category",    latest.optString("category", ""))
                                put("imageUrl",    latest.optString("image_url", ""))
                            }.toString()
                            
                            if (dealId.isNotEmpty()) newSeenIds.add(dealId)
                            postDealNotification(title, body, flashPayload, prefs)
                            sentToday++
                            hasAlertedInThisCycle = true
                        }
                    }
                } catch (_: Exception) { /* ignore parsing issues */ }
            }
        }

        // --- 2. Price Drops & Target Hits ---
        if (!cancelled && sentToday < dailyCap && !hasAlertedInThisCycle) {
            // This stage runs only when the broadcast stage posted nothing, so one run never sends
            // more than one notification.
            val dealsUrl = "$baseUrl/api/deals"
            val dealsBody = httpGet(dealsUrl)
            if (!dealsBody.isNullOrBlank()) {
                try {
                    // Accepts either a bare JSON array or an object with a "deals" array. Any
                    // other shape yields an empty list.
                    val deals = if (dealsBody.trim().startsWith("[")) {
                        JSONArray(dealsBody)
                    } else {
                        JSONObject(dealsBody).optJSONArray("deals") ?: JSONArray()
                    }
                    
                    var bestScore   = -1
                    var bestDeal: JSONObject? = null
                    var targetHitDeal: JSONObject? = null
                    var targetPriceValue = 0

                    val targetAlertsStr = prefs.getString("target_alerts_json", "{}") ?: "{}"
                    // Maps deal id to target price from the stored JSON object. Values that are
                    // zero, negative or non-numeric are left out.
                    val targetAlerts = mutableMapOf<String, Int>()
                    try {
                        val targetJson = JSONObject(targetAlertsStr)
                        val keys = targetJson.keys()
                        while (keys.hasNext()) {
                            val key = keys.next()
                            val tPrice = targetJson.optInt(key, 0)
                            if (tPrice > 0) targetAlerts[key] = tPrice
                        }
                    } catch (_: Exception) { /* ignore */ }

                    // Deals without an id or with a sale price of zero or less are skipped before
                    // any scoring.
                    for (i in 0 until deals.length()) {
                        val deal = deals.optJSONObject(i) ?: continue
                        val dealId = deal.optString("id", "").trim()
                        if (dealId.isEmpty()) continue

                        val salePrice = deal.optInt("salePrice", deal.optInt("price", 0))
                        if (salePrice <= 0) continue

                        val target = targetAlerts[dealId]
                        // The first deal in server order whose price is at or below its target,
                        // and that has not yet alerted as a target hit, ends the loop.
                        if (target != null && salePrice <= target && !newSeenIds.contains("target_$dealId")) {
                            targetHitDeal = deal
                            targetPriceValue = target
                            break // Target alert hits take priority!
                        }

                        // Seen-set membership blocks only price-drop alerts. The target check
                        // above has already run, so an already-seen deal can still trigger a
                        // target alert.
                        if (newSeenIds.contains(dealId)) continue
                        
                        val category = deal.optString("category", "")
                        val title = deal.optString("title", "")
                        if (selectedCategories.isNotEmpty() && !matchesSelectedCategory(category, title, selectedCategories)) continue

                        val mrp          = deal.optInt("mrp", salePrice)
                        val observedHigh = deal.optInt("observedHigh", deal.optInt("observed_high", 0))
                        val observedLow  = deal.optInt("observedLow", deal.optInt("trackedLow", salePrice))
                        val discountPct  = if (mrp > salePrice) (mrp - salePrice) * 100 / mrp
                                           else deal.optInt("discountPct", 0)

                        // The score adds 120 when the price is below the observed high and 60 when
                        // it is at or below a positive observed low. For example, a 25% discount
                        // meeting both conditions scores 205. A strictly higher score is needed to
                        // replace the leader, so ties keep the earlier deal.
                        var score = discountPct
                        if (observedHigh > salePrice) score += 120
                        if (salePrice <= observedLow && observedLow > 0) score += 60

                        if (score > bestScore) {
                            bestScore = score
                            bestDeal  = deal
                        }
                    }

                    // A target hit takes precedence over the best-scoring deal.
                    if (targetHitDeal != null) {
                        val deal = targetHitDeal
                        val dealId = deal.optString("id", "")
                        val salePrice = deal.optInt("salePrice", deal.optInt("price", 0))
                        val title = deal.optString("title", "Price Drop Alert")
                        val merchant = deal.optString("merchant", "Store")
                        
                        // Target alerts are recorded under a "target_" prefix so they are tracked
                        // separately from the deal's plain id.
                        newSeenIds.add("target_$dealId")
                        postDealNotification(
                            "Target Price Hit · ₹${formatInr(salePrice)}",
                            "$title on $merchant dropped below your ₹${formatInr(targetPriceValue)} target!",
                            buildDealPayloadJson(deal),
                            prefs
                        )
                        sentToday++
                    } else if (bestDeal != null) {
                        val deal = bestDeal
                        val dealId = deal.optString("id", "")
                        val salePrice = deal.optInt("salePrice", deal.optInt("price", 0))
                        val mrp = deal.optInt("mrp", salePrice)
                        val observedLow = deal.optInt("observedLow", deal.optInt("trackedLow", salePrice))
                        val discountPct = if (mrp > salePrice) (mrp - salePrice) * 100 / mrp
                                          else deal.optInt("discountPct", 0)
                        val title = deal.optString("title", "Verified Price Drop")
                        val merchant = deal.optString("merchant", "Store")
                        val category = deal.optString("category", "Deals")
                        
                        newSeenIds.add(dealId)
                        val offText = if (discountPct > 0) " ($discountPct% Off MRP)" else ""
                        postDealNotification(
                            "$category · ₹${formatInr(salePrice)}$offText",
                            "$title on $merchant · Tracked Low: ₹${formatInr(observedLow)}",
                            buildDealPayloadJson(deal),
                            prefs
                        )
                        sentToday++
                    }
                } catch (_: Exception) { /* ignore */ }
            }
        }

        // Save the checker tracking state
        val limitedSeen = if (newSeenIds.size > 120) newSeenIds.toList().takeLast(120).toSet() else newSeenIds
        // The seen set is limited to the newest 120 entries before saving. Date, count, ids and
        // their order are written together in a single edit.
        prefs.edit()
            .putString("sent_date", todayIst)
            .putInt("sent_count", sentToday)
            .putStringSet("seen_deal_ids", limitedSeen)
            .putString("seen_deal_order", limitedSeen.joinToString("\n"))
            .apply()
    }

    /**
     * Returns true because the work continues on the new thread. Any exception from the check is
     * swallowed so that the finally block always runs.
     */
    override fun onStartJob(params: JobParameters?): Boolean {
        cancelled = false
        Thread {
            try {
                runBackgroundDealCheck()
            } catch (e: Exception) {
                // Errors in the check must not crash the job thread
            } finally {
                // Reports completion without asking for a reschedule, whether the check succeeded
                // or failed.
                params?.let { jobFinished(it, false) }
            }
        }.start()
        return true
    }

    /**
     * Sets the flag checked between stages and returns true, which asks the scheduler to retry the
     * job. A stage already in progress keeps running.
     */
    override fun onStopJob(params: JobParameters?): Boolean {
        cancelled = true
        return true
    }
}
