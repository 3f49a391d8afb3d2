/*
 * Drives the app from end to end without asserting anything; it only prints what happened. The
 * prefs are committed before MainActivity is built, so the job the activity schedules reads them
 * on its first run. The job's id and service class come from JobScheduler's pending list, not from
 * constants, so the run starts whatever the activity scheduled. Each run reports only the
 * notifications added since it began. The tap then hands the started intent back to the same
 * activity through onNewIntent.
 */
package com.garteno.garteno_app

import android.app.Notification
import android.app.NotificationManager
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.Context
import android.content.Intent
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The README's run, not a test (plain `mvn test` leaves it out): `mvn test -Dtest=DealRun`. It does
 * the host's part: stores base_url (the stand-in on port 8765 unless -Dpref.base_url says otherwise)
 * and each -Dpref.KEY=VALUE in garteno_bg_prefs, opens MainActivity as the launcher does, starts the
 * job that it scheduled -Druns=N times (default 2), then taps the newest notification.
 */
@RunWith(RobolectricTestRunner::class)
class DealRun {

    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        val editor = app.getSharedPreferences(DealBackgroundJobService.PREFS_NAME, Context.MODE_PRIVATE).edit()
        editor.putString("base_url", "http://127.0.0.1:8765")
        for ((key, value) in System.getProperties().stringPropertyNames().filter { it.startsWith("pref.") }
            .associate { it.removePrefix("pref.") to System.getProperty(it) }) {
            // The key picks the stored type. For example, -Dpref.seen_deal_ids=a,b stores the set
            // {a, b}, and a non-numeric value for an int key throws NumberFormatException.
            when (key) {
                "enabled", "quiet_hours" -> editor.putBoolean(key, value.toBoolean())
                "daily_cap", "sent_count", "notif_counter", "last_seen_broadcast_id" -> editor.putInt(key, value.toInt())
                "seen_deal_ids" -> editor.putStringSet(key, value.split(",").toSet())
                else -> editor.putString(key, value)
            }
        }
        editor.commit()

        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup()
        // single() fails unless exactly one job is pending.
        val job = app.getSystemService(JobScheduler::class.java)!!.allPendingJobs.single()
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))

        for (run in 1..(System.getProperty("runs") ?: "2").toInt()) {
            val before = notifications.allNotifications.size
            @Suppress("UNCHECKED_CAST")
            val service = Robolectric.setupService(Class.forName(job.service.className) as Class<JobService>)
            startJobAndWait(service, job.id)
            // Notifications from this run are those past the count taken before it started.
            val posted = notifications.allNotifications.drop(before)
            println("run $run: ${posted.size} notification(s)")
            posted.forEach { println("  ${it.extras.getCharSequence(Notification.EXTRA_TITLE)} | ${it.extras.getCharSequence(Notification.EXTRA_TEXT)}") }
        }

        // With nothing posted, this prints the message and ends the run.
        val newest = notifications.allNotifications.lastOrNull() ?: return println("no notification to tap")
        newest.contentIntent.send()
        // nextStartedActivity is the Intent that send() launched; newIntent delivers it through
        // onNewIntent to the activity already open.
        activity.newIntent(shadowOf(app).nextStartedActivity)
        val shown = activity.get().findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as TextView
        println("tapped; MainActivity shows:\n${shown.text}")
    }
}
