/*
 * Uploads locally stored app events to the backend in batches from a background job, and schedules
 * that job. enqueue puts one uniquely named one-time job in place, with a delay and exponential
 * backoff. doWork sets the shared uploading flag around upload, then schedules another run if
 * events are still pending. upload repeatedly reads the pending events, posts them through
 * postEvents and removes the posted ids on 2xx or 422, and it returns retry on any other outcome.
 * enqueueIfNotUploading reads the same flag and does nothing while an upload runs.
 */
package com.zaldeno.core.workers

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.ListenableWorker
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import unnamed.ApiConfig
import unnamed.AppEventStore
import unnamed.AppLog
import unnamed.AppPrefs
import unnamed.HttpClientProvider
import unnamed.UserAgentProvider

class AppEventsUploadWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    companion object {
        /**
         * Returned by postEvents when no bearer token is stored; -1 is neither 2xx nor 422, so
         * upload answers retry and the events stay stored.
         */
        const val NOT_REGISTERED = -1

        private const val WORK_NAME = "app_events_upload"
        internal const val SEND_AFTER_MINUTES = 5L

        // Set while an upload is running
        val uploading = AtomicBoolean(false)

        /**
         * The delay defaults to 5 minutes, and policy decides what happens to a job already queued
         * under the same name. Any exception while scheduling is logged and swallowed, so callers
         * never see a scheduling failure.
         */
        fun enqueue(context: Context, policy: ExistingWorkPolicy, delayMinutes: Long = SEND_AFTER_MINUTES) {
            try {
                val constraints = Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.NOT_REQUIRED)
                    .build()

                val request = OneTimeWorkRequest.Builder(
                        AppEventsUploadWorker::class.java
                    )
                    .setInitialDelay(delayMinutes, TimeUnit.MINUTES)
                    .setConstraints(constraints)
                    .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 60_000L, TimeUnit.MILLISECONDS)
                    .build()

                // Backoff starts at 60,000 ms and grows exponentially with each retry result.
                WorkManager.getInstance(context).enqueueUniqueWork(
                        WORK_NAME,
                        policy,
                        request
                    )
            } catch (e: Exception) {
                android.util.Log.e("ACME (AcmeWorks)", "Failed to schedule app events upload", e)
            }
        }

        // Schedules an immediate upload unless one is already running
        fun enqueueIfNotUploading(context: Context) {
            if (uploading.get()) return
            // REPLACE with zero delay swaps a pending delayed job for one that runs now.
            enqueue(context, ExistingWorkPolicy.REPLACE, 0)
        }
    }

    override suspend fun doWork(): ListenableWorker.Result = withContext(Dispatchers.IO) {
        // The flag is cleared in finally, so an exception from upload cannot leave it stuck at
        // true.
        uploading.set(true)
        val result = try {
            upload()
        } finally {
            uploading.set(false)
        }
        // Events stored while this upload was in flight get another upload
        if (result is ListenableWorker.Result.Success &&
            AppEventStore.getPendingEvents(applicationContext).length() > 0
        ) {
            // uploading was already cleared above, so this normally passes the check and schedules
            // an immediate run.
            enqueueIfNotUploading(applicationContext)
        }
        result
    }

    private suspend fun upload(): ListenableWorker.Result = withContext(Dispatchers.IO) {
        // For example, 3 pending events are posted and removed, then the store is read again; if 1
        // new event arrived meanwhile it becomes the next batch, and the loop ends once a read
        // returns 0.
        var events = AppEventStore.getPendingEvents(applicationContext)
        while (events.length() > 0) {
            val code = try {
                postEvents(events)
            } catch (e: Exception) {
                android.util.Log.w("ACME (AcmeWorks)", "App events upload failed: ${e.message}")
                // Batches removed in earlier passes stay removed; only the current batch and later
                // events wait for the retry.
                return@withContext ListenableWorker.Result.retry()
            }

            // 2xx and 422 remove the batch; any other code and network errors
            // keep it stored and retry the same batch later
            if (code !in 200..299 && code != 422) {
                android.util.Log.w("ACME (AcmeWorks)", "App events upload returned $code, retrying later")
                return@withContext ListenableWorker.Result.retry()
            }

            if (code == 422) {
                android.util.Log.e("ACME (AcmeWorks)", "App events batch rejected (422), dropping ${events.length()} events")
            }

            // Only the ids just posted are removed, so events stored during the request stay for
            // the next pass; an event without a string id makes getString throw out of upload.
            val uploadedIds = (0 until events.length())
                .map { events.getJSONObject(it).getString("id") }
                .toSet()
            AppEventStore.removeEvents(applicationContext, uploadedIds)

            // Drain anything accumulated while this batch was in flight
            events = AppEventStore.getPendingEvents(applicationContext)
        }

        ListenableWorker.Result.success()
    }

    // Returns the HTTP status code, or NOT_REGISTERED when no bearer token is stored
    private fun postEvents(events: JSONArray): Int {
        // An empty or missing token returns NOT_REGISTERED before any network call.
        val bearerToken = AppPrefs.getString("bearer_token", "") ?: ""

        if (bearerToken.isEmpty()) {
            return NOT_REGISTERED
        }

        val endpoint = "${ApiConfig.baseUrl(applicationContext)}/api/events"

        val request = Request.Builder()
            .url(endpoint)
            .header("User-Agent", UserAgentProvider.userAgent(applicationContext))
            .header("Referer", "https://localhost/")
            .header("X-requested-with", applicationContext.packageName)
            .header("Accept", "application/json")
            .header("Authorization", "Bearer $bearerToken")
            .method("POST", JSONObject()
                .put("sent_at", System.currentTimeMillis())
                .put("events", events)
                .toString()
                .toRequestBody("application/json".toMediaType()))
            .build()

        val response = HttpClientProvider.client().newCall(request).execute()

        // use closes the response after its status code is read.
        response.use {
            AppLog.debug("App events upload of ${events.length()} events: ${it.code}")
            return it.code
        }
    }
}
