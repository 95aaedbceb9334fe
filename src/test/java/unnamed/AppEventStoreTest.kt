/*
 * Drives AppEventStore and the app_events_upload work against a MockWebServer. Logging writes one
 * JSON object per line to app_events.jsonl on the store's own thread, a logged event schedules a
 * delayed upload job, and the job posts batches to /api/events. Each test starts from startApp's
 * registered settings and an emptied event file, then waits on the file or on WorkManager states,
 * since writes and runs finish on other threads. The tests pin the name and byte limits, param
 * sanitizing, expiry, batch sizes, overflow trimming and which response codes drop a batch.
 */
package unnamed

import android.content.Context
import android.os.Bundle
import androidx.work.WorkInfo
import androidx.work.testing.WorkManagerTestInitHelper
import com.zaldeno.core.workers.AppEventsUploadWorker
import java.io.File
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppEventStoreTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val server = MockWebServer()
    /**
     * Unique work name of the upload job; workInfos and awaitRun look the job up by it.
     */
    private val work = "app_events_upload"

    @Before
    fun setUp() {
        startApp(context, server.url("/").toString())
        // The store's cached count outlives a test: an empty rewrite sets it to the new empty file.
        AppEventStore.removeEvents(context, emptySet())
    }

    @After
    fun tearDown() = server.shutdown()

    /**
     * Reads event names in file order straight from the store's file, one JSON object per line.
     */
    private fun fileNames() =
        File(context.filesDir, "app_events.jsonl").readLines().map { JSONObject(it).getString("name") }

    // Events are written on the store's own thread: waits until the file's names pass the check.
    private fun awaitNames(check: (List<String>) -> Boolean) = await { runCatching { check(fileNames()) }.getOrDefault(false) }

    /**
     * Waits until the newest line in the file is the given event, so its write has landed.
     */
    private fun awaitLast(name: String) = awaitNames { it.last() == name }

    /**
     * Params of the first pending event; tests call it when exactly one event is pending.
     */
    private fun pendingParams() = AppEventStore.getPendingEvents(context).getJSONObject(0).getJSONObject("params")

    /**
     * Asks for an immediate upload and waits until that run has finished or is waiting to retry.
     */
    private fun upload() {
        AppEventsUploadWorker.enqueueIfNotUploading(context)
        awaitRun(context, work)
    }

    @Test
    fun loggedEventIsUploadedByTheScheduledJobAndLeavesTheFile() {
        // One 200 answer is queued for the single upload this test expects.
        server.enqueue(MockResponse().setResponseCode(200))
        assertTrue(AppEventStore.logEvent(context, "app_open", JSONObject().put("screen", "home")))
        awaitLast("app_open")
        await { workInfos(context, work).isNotEmpty() }
        val job = workInfos(context, work).single()
        // Logging schedules the job with an initial delay: it stays ENQUEUED and nothing reaches
        // the server until the delay is marked as met.
        assertEquals(WorkInfo.State.ENQUEUED, job.state)
        assertEquals(0, server.requestCount)

        // Marks the delay as met so the test scheduler runs the job now.
        WorkManagerTestInitHelper.getTestDriver(context)!!.setInitialDelayMet(job.id)
        awaitRun(context, work)

        val request = server.takeRequest()
        assertEquals("/api/events", request.path)
        assertEquals("Bearer token", request.getHeader("Authorization"))
        val event = JSONObject(request.body.readUtf8()).getJSONArray("events").getJSONObject(0)
        assertEquals("app_open", event.getString("name"))
        // Each uploaded event carries the app's version name and code alongside its name and
        // params.
        assertEquals("1.0", event.getString("version_name"))
        assertEquals(1, event.getInt("version_code"))
        assertEquals("home", event.getJSONObject("params").getString("screen"))
        assertEquals(WorkInfo.State.SUCCEEDED, workInfos(context, work).single().state)
        // A 200 removes the uploaded events from the store.
        assertEquals(0, AppEventStore.getPendingEvents(context).length())
    }

    @Test
    fun bundleEventKeepsTheParamsJsonTakes() {
        val bundle = Bundle()
        bundle.putString("item", "sku_1")
        bundle.putInt("count", 2)
        // org.json has no form for NaN, so this key is left out while the string and int pass
        // through.
        bundle.putDouble("price", Double.NaN)
        AppEventStore.logBundleEvent(context, "add_to_cart", bundle)
        awaitLast("add_to_cart")
        val params = pendingParams()
        assertEquals("sku_1", params.getString("item"))
        assertEquals(2, params.getInt("count"))
        assertFalse(params.has("price"))
    }

    @Test
    fun refusesBadNamesAndParamsOverTheByteLimit() {
        // Refused names: one with an upper-case letter, an empty one and one of 101 characters.
        assertFalse(AppEventStore.logEvent(context, "Purchase", JSONObject()))
        assertFalse(AppEventStore.logEvent(context, "", JSONObject()))
        assertFalse(AppEventStore.logEvent(context, "a".repeat(101), JSONObject()))
        // {"p":"..."} is the value plus 8 bytes.
        assertFalse(AppEventStore.logEvent(context, "big", JSONObject().put("p", "x".repeat(7_993))))
        // Exactly at the limits passes: a 100-character name and params of 7,992 + 8 = 8,000
        // bytes, one byte under the refused case above.
        assertTrue(AppEventStore.logEvent(context, "limit_100_".repeat(10), JSONObject().put("p", "x".repeat(7_992))))
        awaitLast("limit_100_".repeat(10))
        // Only the accepted event reached the store.
        assertEquals(1, AppEventStore.getPendingEvents(context).length())
    }

    @Test
    fun sanitizerCutsCountDepthAndNonFiniteNumbers() {
        val many = JSONObject()
        // Sixty keys here and sixty elements in the list, so both exceed the sanitizer's count
        // cut.
        repeat(60) { many.put("k$it", it) }
        val params =
            JSONObject(
                mapOf(
                    "nan" to Double.NaN,
                    "ratio" to 0.5f,
                    "list" to JSONArray((0 until 60).toList()),
                    "many" to many,
                    "a" to JSONObject().put("b", JSONObject().put("c", JSONObject())),
                ),
            )
        assertTrue(AppEventStore.logEvent(context, "sanitized", params))
        awaitLast("sanitized")
        val sanitized = pendingParams()
        // The NaN value is dropped together with its key.
        assertFalse(sanitized.has("nan"))
        // A float is kept as the number 0.5.
        assertEquals(0.5, sanitized.getDouble("ratio"), 0.0)
        // Both the 60-element list and the 60-key object come back with 50 entries.
        assertEquals(50, sanitized.getJSONArray("list").length())
        assertEquals(50, sanitized.getJSONObject("many").length())
        // The key c, at the third level under params, is dropped, so b comes back empty.
        assertEquals("{\"b\":{}}", sanitized.getJSONObject("a").toString())
    }

    @Test
    fun expiryAndBatchLimits() {
        // A fixed clock time lets expiry be tested without waiting.
        val now = 1_800_000_000_000L
        // Thirty days in milliseconds: 30 × 24 × 60 × 60 × 1000 = 2,592,000,000.
        val maxAge = 30L * 24 * 60 * 60 * 1000
        val lines = listOf(now - maxAge, now - maxAge - 1).map { JSONObject().put("occurred_at", it).toString() }
        // An event exactly 30 days old stays, one a millisecond older goes, and the line that
        // isn't JSON is dropped too.
        val kept = AppEventStore.dropExpired(lines + "not json", now)
        assertEquals(listOf(now - maxAge), kept.map { it.getLong("occurred_at") })

        // A batch holds at most 100 events, here 100 of the 150.
        assertEquals(100, AppEventStore.takeBatch(List(150) { JSONObject().put("id", "$it") }).size)
        // 600 bytes each: 83 fit in 50,000.
        assertEquals(83, AppEventStore.takeBatch(List(100) { JSONObject().put("p", "x".repeat(592)) }).size)
        val huge = JSONObject().put("p", "x".repeat(60_000))
        // An event over the 50,000-byte cap by itself is still taken as a batch of one, and the
        // event behind it is not added.
        assertEquals(listOf(huge), AppEventStore.takeBatch(listOf(huge, JSONObject())))
    }

    @Test
    fun fullQueueDropsTheOldestFifty() {
        // Without a token no upload can remove events, so the file shows the store's own trimming
        // alone.
        AppPrefs.putString("bearer_token", "")
        // Logs e_0 to e_500; after dropping 50, 501 − 50 = 451 lines remain, starting at e_50.
        repeat(501) { AppEventStore.logEvent(context, "e_$it", JSONObject()) }
        // The 501st event is appended first, then the oldest 50 are dropped.
        awaitNames { it.size == 451 && it.last() == "e_500" }
        assertEquals("e_50", fileNames().first())
        // The 500th event started an upload at once, which found no token and asked for a retry.
        awaitRun(context, work)
        // The failed run stays ENQUEUED for its retry rather than ending FAILED.
        assertEquals(WorkInfo.State.ENQUEUED, workInfos(context, work).single().state)
    }

    @Test
    fun uploadRemovesTheBatchOn422AndKeepsItOnOtherCodesOrNoToken() {
        AppEventStore.logEvent(context, "first", JSONObject())
        awaitLast("first")
        // A 500 keeps the batch and leaves the job waiting to retry.
        server.enqueue(MockResponse().setResponseCode(500))
        upload()
        assertEquals(1, AppEventStore.getPendingEvents(context).length())
        assertEquals(WorkInfo.State.ENQUEUED, workInfos(context, work).single().state)

        // A 422 drops the batch, and the job ends SUCCEEDED.
        server.enqueue(MockResponse().setResponseCode(422))
        upload()
        assertEquals(0, AppEventStore.getPendingEvents(context).length())
        assertEquals(WorkInfo.State.SUCCEEDED, workInfos(context, work).single().state)

        // With the token cleared the job retries without sending anything, so the count stays at
        // the two earlier requests.
        AppPrefs.putString("bearer_token", "")
        AppEventStore.logEvent(context, "second", JSONObject())
        awaitLast("second")
        upload()
        assertEquals(2, server.requestCount)
        assertEquals(1, AppEventStore.getPendingEvents(context).length())
        assertEquals(WorkInfo.State.ENQUEUED, workInfos(context, work).single().state)
    }

    @Test
    fun noImmediateUploadIsQueuedWhileOneRuns() {
        // Sets the worker's shared flag as if an upload were running; finally resets it because
        // the flag outlives this test.
        AppEventsUploadWorker.uploading.set(true)
        try {
            AppEventsUploadWorker.enqueueIfNotUploading(context)
        } finally {
            AppEventsUploadWorker.uploading.set(false)
        }
        // With the flag set, no work was enqueued under the upload name.
        assertTrue(workInfos(context, work).isEmpty())
    }
}
