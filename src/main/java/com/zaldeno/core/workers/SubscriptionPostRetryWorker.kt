/*
 * Retries purchase POSTs held in PurchasePostQueue from a background job. schedule queues one
 * uniquely named one-time job with REPLACE, so the latest call's delay wins. doWork posts each
 * queued payload through SubscriptionApi, then removes it on success, drops it on rejection or
 * records a failure. It reschedules itself from the queue's next retry delay. An unexpected
 * exception reschedules the whole queue in 15 minutes and reports failure, while cancellation is
 * rethrown.
 */
package com.zaldeno.core.workers

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.ListenableWorker
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkerParameters
import androidx.work.impl.WorkManagerImpl
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import unnamed.AppLog
import unnamed.AppPrefs
import unnamed.PurchasePostQueue
import unnamed.SubscriptionApi

class SubscriptionPostRetryWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {
    companion object {
        private const val WORK_NAME = "subscription_post_retry_work"

        /**
         * delayMs is in milliseconds; the log shows whole seconds by integer division, e.g. 90,500
         * ms logs as 90s.
         */
        fun schedule(
            context: Context,
            delayMs: Long,
        ) {
            try {
                val workRequest =
                    OneTimeWorkRequest.Builder(SubscriptionPostRetryWorker::class.java)
                        .setInitialDelay(delayMs, TimeUnit.MILLISECONDS)
                        .setConstraints(
                            Constraints.Builder()
                                .setRequiredNetworkType(NetworkType.NOT_REQUIRED)
                                .build()
                        )
                        .build()

                WorkManagerImpl.getInstance(context.applicationContext).enqueueUniqueWork(
                        WORK_NAME,
                        ExistingWorkPolicy.REPLACE,
                        workRequest
                    )

                AppLog.info("[NativeBilling] Purchase POST retry scheduled in ${delayMs / 1000}s")
            } catch (e: Exception) {
                android.util.Log.e("ACME (AcmeWorks)", "[NativeBilling] Failed to schedule purchase POST retry", e)
            }
        }
    }

    override suspend fun doWork(): ListenableWorker.Result =
        try {
            // AppPrefs is initialised here if needed, before SubscriptionApi and the queue are
            // used.
            if (!AppPrefs.isInitialized()) AppPrefs.init(applicationContext)

            val api = SubscriptionApi(applicationContext)

            for (entry in PurchasePostQueue.entries(applicationContext)) {
                // A payload that is not valid JSON throws here, ends the loop and leads to the
                // catch-all below, so later entries wait for the 15-minute retry.
                val response = api.postPurchase(JSONObject(entry.payload))
                when {
                    // Success removes the entry by its id.
                    response.isSuccess -> PurchasePostQueue.remove(applicationContext, entry.id)
                    // Entries the backend rejected are dropped instead of retried
                    response.exceptionOrNull()?.message == "rejected" -> {
                        android.util.Log.w(
                            "ACME (AcmeWorks)",
                            "[NativeBilling] Queued purchase POST rejected by the backend, dropping it",
                        )
                        PurchasePostQueue.remove(applicationContext, entry.id)
                    }
                    else -> PurchasePostQueue.recordFailure(applicationContext, entry)
                }
            }

            // Schedule another attempt when the queue reports a next retry delay
            PurchasePostQueue.nextRetryDelay(applicationContext)?.let {
                // A null delay means nothing is left to retry, so no further job is scheduled.
                schedule(applicationContext, it)
            }

            ListenableWorker.Result.success()
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that a cancelled job is not logged as a failure and
            // rescheduled.
            throw e
        } catch (e: Exception) {
            android.util.Log.e("ACME (AcmeWorks)", "[NativeBilling] Purchase POST retry failed", e)
            // Try the whole queue again in 15 minutes
            schedule(applicationContext, 15 * 60 * 1000L)
            // Failure is reported instead of retry because the schedule call above already sets up
            // the next attempt.
            ListenableWorker.Result.failure()
        }
}
