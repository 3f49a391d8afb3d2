/*
 * The launcher activity. Opening the app schedules DealBackgroundJobService under JOB_ID, and a
 * tapped alert (onCreate, or onNewIntent when the activity is already on top) shows the deal that
 * the service put under EXTRA_DEAL_PAYLOAD.
 */
package com.garteno.garteno_app

import android.Manifest
import android.app.Activity
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.widget.TextView

import org.json.JSONObject

class MainActivity : Activity() {

    private lateinit var dealView: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        dealView = TextView(this).apply { setPadding(32, 32, 32, 32) }
        setContentView(dealView)
        scheduleDealCheck()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
        }
        showDeal(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        showDeal(intent)
    }

    /** Runs the check every 15 minutes (the platform's shortest period) while a network is up. */
    private fun scheduleDealCheck() {
        val job = JobInfo.Builder(
            DealBackgroundJobService.JOB_ID,
            ComponentName(this, DealBackgroundJobService::class.java)
        )
            .setPeriodic(15 * 60 * 1000L)
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            .build()
        getSystemService(JobScheduler::class.java)?.schedule(job)
    }

    private fun showDeal(intent: Intent?) {
        val payload = intent?.getStringExtra(DealBackgroundJobService.EXTRA_DEAL_PAYLOAD)
        if (payload == null) {
            dealView.text = "Deal alerts are on. Tap an alert to see its deal here."
            return
        }
        val deal = JSONObject(payload)
        dealView.text = listOf(
            deal.optString("title"),
            "${deal.optString("merchant")} · ₹${deal.optInt("price")} (MRP ₹${deal.optInt("mrp")}, ${deal.optInt("discountPct")}% off)",
            "Tracked low: ₹${deal.optInt("trackedLow")}",
            "Category: ${deal.optString("category")}",
            deal.optString("url")
        ).joinToString("\n")
    }
}
