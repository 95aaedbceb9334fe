/*
 * Tests SubscriptionPostRetryWorker and PurchasePostQueue against a MockWebServer set up by
 * startApp. The worker runs either through its unique work, scheduled with no delay, or directly
 * via TestListenableWorkerBuilder. Each run sends queued purchases in order, drops those accepted
 * or rejected, records a failure on the rest and queues the next run while entries remain. The
 * last test checks nextRetryDelay's doubling on its own.
 */
package unnamed

import android.content.Context
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.testing.TestListenableWorkerBuilder
import com.zaldeno.core.workers.SubscriptionPostRetryWorker
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SubscriptionPostRetryWorkerTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val server = MockWebServer()
    private val work = "subscription_post_retry_work"

    @Before
    fun setUp() {
        startApp(context, server.url("/").toString())
    }

    @After
    fun tearDown() = server.shutdown()

    /**
     * Runs doWork directly, outside WorkManager, so the result it returns can be checked.
     */
    private fun runWorker() = runBlocking { TestListenableWorkerBuilder<SubscriptionPostRetryWorker>(context).build().doWork() }

    /**
     * Checks that the worker put its next run under the unique work name and that it is waiting.
     */
    private fun nextRunIsQueued() = assertEquals(WorkInfo.State.ENQUEUED, workInfos(context, work).single().state)

    @Test
    fun queuedPurchasesArePostedAndLeaveTheQueueWhenAcceptedOrRejected() {
        // Answers go to the requests in order: 200 for a, 422 for b, so both entries leave the
        // queue.
        server.enqueue(MockResponse().setResponseCode(200))
        server.enqueue(MockResponse().setResponseCode(422))
        PurchasePostQueue.add(context, """{"order":"a"}""")
        PurchasePostQueue.add(context, """{"order":"b"}""")
        SubscriptionPostRetryWorker.schedule(context, 0)
        awaitRun(context, work)

        assertEquals(emptyList<PurchasePostQueue.Entry>(), PurchasePostQueue.entries(context))
        assertEquals(WorkInfo.State.SUCCEEDED, workInfos(context, work).single().state)
        // takeRequest returns the first request made, the one for a.
        val request = server.takeRequest()
        assertEquals("/api/purchases", request.path)
        assertEquals("Bearer token", request.getHeader("Authorization"))
        assertEquals("a", JSONObject(request.body.readUtf8()).getString("order"))
    }

    @Test
    fun serverErrorKeepsTheEntryWithAFailureAndQueuesTheNextRun() {
        server.enqueue(MockResponse().setResponseCode(500))
        PurchasePostQueue.add(context, "{}")
        // A 500 doesn't fail the worker itself; the entry stays with one failure recorded.
        assertEquals(ListenableWorker.Result.success(), runWorker())
        assertEquals(1, PurchasePostQueue.entries(context).single().failures)
        nextRunIsQueued()
    }

    @Test
    fun payloadThatIsNotJsonFailsAndQueuesTheWholeQueueAgain() {
        PurchasePostQueue.add(context, "not json")
        // The unparsable entry isn't dropped, and the next run is still queued.
        assertEquals(ListenableWorker.Result.failure(), runWorker())
        assertEquals(1, PurchasePostQueue.entries(context).size)
        nextRunIsQueued()
    }

    @Test
    fun missingTokenIsAFailureNotARejection() {
        // With no token, postPurchase fails before sending, so the entry counts a failure and the
        // server gets nothing.
        AppPrefs.putString("bearer_token", "")
        PurchasePostQueue.add(context, "{}")
        runWorker()
        assertEquals(1, PurchasePostQueue.entries(context).single().failures)
        assertEquals(0, server.requestCount)
    }

    @Test
    fun retryDelayDoublesFromTheLeastFailedEntryUpToAnHour() {
        // Empty queue: no delay at all.
        assertNull(PurchasePostQueue.nextRetryDelay(context))
        PurchasePostQueue.add(context, "{}")
        // No failures yet: 60,000 shifted left by 0 is 60,000 ms.
        assertEquals(60_000L, PurchasePostQueue.nextRetryDelay(context))
        val entry = PurchasePostQueue.entries(context).single()
        // recordFailure matches by id and adds to the stored count, so reusing this snapshot still
        // counts up.
        repeat(2) { PurchasePostQueue.recordFailure(context, entry) }
        // Two failures: 60,000 shifted left by 2 is 240,000 ms.
        assertEquals(240_000L, PurchasePostQueue.nextRetryDelay(context))
        repeat(10) { PurchasePostQueue.recordFailure(context, entry) }
        // Twelve failures: the shift is capped at 6, giving 3,840,000 ms, then the one-hour cap
        // gives 3,600,000.
        assertEquals(3_600_000L, PurchasePostQueue.nextRetryDelay(context))
        PurchasePostQueue.add(context, "{}")
        // A new entry with no failures brings the delay back to a minute, since the least-failed
        // entry decides.
        assertEquals(60_000L, PurchasePostQueue.nextRetryDelay(context))
    }
}
