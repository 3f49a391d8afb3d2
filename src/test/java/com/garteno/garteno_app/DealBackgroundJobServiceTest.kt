/*
 * Runs DealBackgroundJobService against a local HttpServer that acts as the deal server: requests
 * to /api/fcm/recent get the recent body, every other path gets deals, and both share one status
 * code. Each test stores preferences in the service's prefs file and runs one or more checks
 * through startJobAndWait. It then reads back what was posted from the shadow NotificationManager,
 * and what the service stored from the same prefs. startServer runs before every test, pointing
 * base_url at the server and turning quiet_hours off, so a test that needs quiet hours has to
 * remove that key itself.
 */
package com.garteno.garteno_app

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DealBackgroundJobServiceTest {

    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences(DealBackgroundJobService.PREFS_NAME, Context.MODE_PRIVATE)
    /**
     * The shadow keeps every notification posted during the test, in posting order, so checks can
     * span several runs.
     */
    private val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))

    // What the deal server answers; each test sets its own.
    @Volatile private var status = 200
    /**
     * The defaults are an empty broadcast list and an empty deal array, so a test that sets only
     * one source gets nothing from the other.
     */
    @Volatile private var recent = """{"broadcasts":[]}"""
    @Volatile private var deals = "[]"
    /**
     * Runs on the server thread before a /api/fcm/recent reply is written, which lets a test act
     * while the job is mid-run.
     */
    @Volatile private var onRecentCall: () -> Unit = {}
    /**
     * Port 0 lets the OS pick a free port, and startServer reads the real one from server.address.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    @Before
    fun startServer() {
        server.createContext("/") { exchange ->
            val isRecent = exchange.requestURI.path == "/api/fcm/recent"
            if (isRecent) onRecentCall()
            val body = (if (isRecent) recent else deals).toByteArray()
            // The status applies to both paths, so setting 202 turns every reply into that code
            // while the bodies stay valid JSON.
            exchange.sendResponseHeaders(status, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        // commit writes synchronously, so these values are stored before the first runCheck reads
        // them.
        prefs.edit().putString("base_url", "http://127.0.0.1:${server.address.port}").putBoolean("quiet_hours", false).commit()
    }

    @After
    fun stopServer() = server.stop(0)

    /**
     * The default argument builds a fresh service for each call, so only the prefs carry state
     * from one run to the next.
     */
    private fun runCheck(service: DealBackgroundJobService = Robolectric.setupService(DealBackgroundJobService::class.java)) =
        startJobAndWait(service, DealBackgroundJobService.JOB_ID)

    private fun titles() = notifications.allNotifications.map { it.extras.getCharSequence(Notification.EXTRA_TITLE).toString() }

    private fun text(n: Notification) = n.extras.getCharSequence(Notification.EXTRA_TEXT).toString()

    /** The given fields of the deal that tapping the notification hands to MainActivity. */
    private fun payload(n: Notification, vararg keys: String): String {
        // savedIntent is the Intent that tapping the notification would start.
        val intent = shadowOf(n.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, intent.component!!.className)
        val deal = JSONObject(intent.getStringExtra(DealBackgroundJobService.EXTRA_DEAL_PAYLOAD)!!)
        // Values are joined with single spaces in key order; for example, dealId and price give
        // "d9 500".
        return keys.joinToString(" ") { deal.get(it).toString() }
    }

    private fun seen() = prefs.getStringSet("seen_deal_ids", emptySet())!!

    /**
     * Formats today's date in the Asia/Kolkata zone, the form the service is expected to store as
     * sent_date.
     */
    private fun todayIst() = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        .apply { timeZone = TimeZone.getTimeZone("Asia/Kolkata") }.format(Date())

    /**
     * Sale 500 against MRP 1000 makes a 50% drop.
     */
    private val oneDeal = """[{"id":"d1","title":"Kettle","merchant":"S","salePrice":500,"mrp":1000}]"""

    @Test
    fun newBroadcastPostsOnceWithItsFieldsInThePayload() {
        // Over both runs, only the broadcast with id 9 is expected to post, and 9 is then stored
        // as last_seen_broadcast_id.
        recent = """{"broadcasts":[
            {"id":9,"title":"Flash","body":"Go now","deal_id":"d9","merchant":"M","price":500,"mrp":900,
             "tracked_low":450,"url":"https://x/d9","image_url":"https://x/d9.jpg","category":"Mobiles"},
            {"id":8,"title":"Older","body":"Old"}]}"""
        runCheck()
        runCheck()

        assertEquals(listOf("Flash"), titles())
        val n = notifications.allNotifications.single()
        assertEquals("Go now", text(n))
        // The broadcast's snake_case fields come out under camelCase payload keys: deal_id as
        // dealId, tracked_low as trackedLow, image_url as imageUrl.
        assertEquals("d9 M 500 900 450 https://x/d9 https://x/d9.jpg Mobiles",
            payload(n, "dealId", "merchant", "price", "mrp", "trackedLow", "url", "imageUrl", "category"))
        assertEquals(9, prefs.getInt("last_seen_broadcast_id", 0))
        assertTrue(seen().contains("d9"))
        assertEquals(1, prefs.getInt("sent_count", 0))
    }

    @Test
    fun targetHitsPostOnceInServerOrderAheadOfABetterScoringDrop() {
        deals = """[{"id":"a","title":"Phone","merchant":"S","salePrice":500,"mrp":1000,"observedHigh":900,"observedLow":500},
                    {"id":"b","title":"Oil","merchant":"T","salePrice":300,"mrp":310},
                    {"id":"c","title":"Rice","merchant":"T","salePrice":100,"mrp":110}]"""
        // Against these targets, b (300 vs 300) and c (100 vs 200) count as hits, and a (500 vs
        // 400) does not. So a is posted only as an ordinary 50% deal, after both hits, one post
        // per run.
        prefs.edit().putString("target_alerts_json", """{"a":400,"b":300,"c":200}""").commit()
        repeat(3) { runCheck() }

        assertEquals(listOf("Target Price Hit · ₹300", "Target Price Hit · ₹100", "Deals · ₹500 (50% Off MRP)"), titles())
        // The text says "below" even though Oil's price equals its target.
        assertEquals("Oil on T dropped below your ₹300 target!", text(notifications.allNotifications.first()))
        assertTrue(seen().containsAll(setOf("target_b", "target_c", "a")))
    }

    @Test
    fun priceDropPostsTheBestUnseenDealInTheSelectedCategoriesNormalised() {
        // The deals arrive wrapped in an object. Apart from alt, each entry differs by one field:
        // a category that is not selected, a seen id, no id, a zero sale price, no observed high,
        // or numbers equal to alt's but listed later.
        deals = """{"deals":[
            {"id":"lap","title":"Laptop","category":"Laptops","salePrice":100,"mrp":1000,"observedHigh":900},
            {"id":"seen","title":"Phone","category":"Mobiles","salePrice":100,"mrp":1000,"observedHigh":900},
            {"title":"No id","category":"Mobiles","salePrice":1,"mrp":1000,"observedHigh":900,"observedLow":5},
            {"id":"free","title":"Free","category":"Mobiles","salePrice":0,"mrp":1000,"observedHigh":900},
            {"id":"case","title":"Case","category":"Mobiles","salePrice":90,"mrp":100},
            {"id":"alt","title":"5G handset","merchant":"S","category":"Electronics","price":800,"mrp":1000,
             "observed_high":900,"trackedLow":850,"direct_url":"https://x/alt","image_url":"https://x/alt.jpg"},
            {"id":"tie","title":"Phone twin","category":"Mobiles","salePrice":800,"mrp":1000,"observedHigh":900,"observedLow":850}]}"""
        // The selected list also holds an empty string, and "seen" is marked as already seen.
        prefs.edit().putString("selected_categories_json", """["Mobiles", ""]""").putStringSet("seen_deal_ids", setOf("seen")).commit()
        runCheck()

        assertEquals(listOf("Electronics · ₹800 (20% Off MRP)"), titles())
        val n = notifications.allNotifications.single()
        assertEquals("5G handset on S · Tracked Low: ₹850", text(n))
        // alt uses other spellings (price, observed_high, direct_url, image_url), and the payload
        // carries them as price, url and imageUrl. discountPct 20 is (1000 - 800) / 1000.
        assertEquals("alt 800 1000 850 20 https://x/alt https://x/alt.jpg",
            payload(n, "dealId", "price", "mrp", "trackedLow", "discountPct", "url", "imageUrl"))
        assertEquals(setOf("seen", "alt"), seen())
    }

    @Test
    fun disabledPostsAndStoresNothing() {
        // A pending broadcast and a deal are both available, so the empty result comes from
        // enabled=false alone.
        recent = """{"broadcasts":[{"id":3,"title":"Flash"}]}"""
        deals = oneDeal
        prefs.edit().putBoolean("enabled", false).commit()
        runCheck()

        assertEquals(emptyList<String>(), titles())
        assertFalse(prefs.contains("sent_date") || prefs.contains("last_seen_broadcast_id"))
    }

    @Test
    fun dailyCapStopsARunAndStartsAgainOnANewDay() {
        deals = oneDeal
        // The test expects no post in both cases: 6 sent today under the default cap, then 12 sent
        // with daily_cap set to 20.
        prefs.edit().putString("sent_date", todayIst()).putInt("sent_count", 6).commit()
        runCheck()
        prefs.edit().putInt("daily_cap", 20).putInt("sent_count", 12).commit()
        runCheck()
        assertEquals(emptyList<String>(), titles())

        // An older sent_date makes the count start over, so the run posts and leaves sent_count at
        // 1 with today's date.
        prefs.edit().putString("sent_date", "2000-01-01").commit()
        runCheck()
        assertEquals(1, titles().size)
        assertEquals(1, prefs.getInt("sent_count", 0))
        assertEquals(todayIst(), prefs.getString("sent_date", ""))
    }

    @Test
    fun errorAnswersAndMalformedJsonPostNothing() {
        recent = """{"broadcasts":[{"id":3,"title":"Flash"}]}"""
        deals = oneDeal
        status = 202
        runCheck()
        status = 200
        recent = "{oops"
        deals = "[oops"
        runCheck()

        assertEquals(emptyList<String>(), titles())
        // The -1 default shows that sent_count is written as 0 rather than left absent.
        assertEquals(0, prefs.getInt("sent_count", -1))
    }

    @Test
    fun notificationIdsStartAt7001AndWrapAfter7999() {
        // The first run posts one deal and uses id 7001. With the counter then set to 7999, the
        // next post wraps around to 7001, and it is the 10% deal.
        deals = """[{"id":"a","title":"First","salePrice":500,"mrp":1000},{"id":"b","title":"Second","salePrice":900,"mrp":1000}]"""
        runCheck()
        assertEquals(7001, prefs.getInt("notif_counter", 0))
        prefs.edit().putInt("notif_counter", 7999).commit()
        runCheck()

        assertEquals(7001, prefs.getInt("notif_counter", 0))
        assertEquals("Deals · ₹900 (10% Off MRP)", notifications.getNotification(7001).extras.getCharSequence(Notification.EXTRA_TITLE))
    }

    @Test
    fun storedSeenSetIsKeptTo120DroppingTheOldest() {
        // 130 stored ids plus 5 new ones are cut down to 120, and all 5 new ids are kept.
        prefs.edit().putStringSet("seen_deal_ids", (1..130).map { "old$it" }.toSet()).commit()
        for (n in 51..55) {
            deals = """[{"id":"d$n","title":"Kettle","merchant":"S","salePrice":500,"mrp":1000}]"""
            runCheck()
        }

        assertEquals(120, seen().size)
        assertTrue(seen().containsAll((51..55).map { "d$it" }))
    }

    @Test
    fun onStopJobSkipsTheStagesNotYetStarted() {
        deals = oneDeal
        val service = Robolectric.setupService(DealBackgroundJobService::class.java)
        // Stops the job while the server handles the recent request. The test expects no post, but
        // sent_date is still written for today.
        onRecentCall = { service.onStopJob(null) }
        runCheck(service)

        assertEquals(emptyList<String>(), titles())
        assertEquals(todayIst(), prefs.getString("sent_date", ""))
    }

    @Test
    fun quietHoursFollowTheHourInIndia() {
        deals = oneDeal
        // Removing the key lets the service use its own default. The expected count comes from the
        // India hour read just before the run: none from 23:00 through 06:59, otherwise one.
        prefs.edit().remove("quiet_hours").commit()
        val hour = Calendar.getInstance(TimeZone.getTimeZone("Asia/Kolkata")).get(Calendar.HOUR_OF_DAY)
        runCheck()

        assertEquals(if (hour >= 23 || hour < 7) 0 else 1, titles().size)
    }
}
