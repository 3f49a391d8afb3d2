package com.garteno.garteno_app

import android.app.job.JobParameters
import android.app.job.JobService
import org.robolectric.Shadows.shadowOf

/**
 * Does JobScheduler's part for the tests and the run: starts a job through onStartJob, as the
 * scheduler does, and waits until the job reports jobFinished (at most 30 s).
 */
fun startJobAndWait(service: JobService, jobId: Int) {
    service.onStartJob(JobParameters(null, null, jobId, null, null, null, 0, false, false, false, null, null, null))
    val deadline = System.currentTimeMillis() + 30_000
    while (!shadowOf(service).isJobFinished) {
        check(System.currentTimeMillis() < deadline) { "job $jobId did not finish" }
        Thread.sleep(10)
    }
}
