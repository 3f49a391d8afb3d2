/*
 * Checks MainActivity under Robolectric: building it schedules the periodic job, and a payload
 * extra is shown, both at creation and when a later intent arrives through onNewIntent.
 */
package com.garteno.garteno_app

import android.app.job.JobScheduler
import android.content.Intent
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun openingTheAppSchedulesThePeriodicCheck() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val job = activity.getSystemService(JobScheduler::class.java)!!.getPendingJob(DealBackgroundJobService.JOB_ID)!!
        assertEquals(DealBackgroundJobService::class.java.name, job.service.className)
        // 15 × 60 × 1000 is 900000 ms.
        assertEquals(15 * 60 * 1000L, job.intervalMillis)
    }

    @Test
    fun showsTheDealFromItsPayloadOnStartAndOnNewIntent() {
        fun open(title: String) = Intent().putExtra(DealBackgroundJobService.EXTRA_DEAL_PAYLOAD,
            """{"title":"$title","merchant":"Shop","price":750,"mrp":1000,"discountPct":25,"trackedLow":700}""")
        val controller = Robolectric.buildActivity(MainActivity::class.java, open("Phone X")).setup()
        val view = controller.get().findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as TextView
        // The second line is built from price 750, mrp 1000 and discountPct 25. The view text is
        // the assertion message, so a failure shows what was displayed.
        assertTrue(view.text.toString(), view.text.startsWith("Phone X\nShop · ₹750 (MRP ₹1000, 25% off)\nTracked low: ₹700"))
        // The same TextView is expected to update, so the old view reference still applies.
        controller.newIntent(open("Laptop Y"))
        assertTrue(view.text.startsWith("Laptop Y\n"))
    }
}
