/*
 * Walks the whole flow end to end against a live back end: logs two events and has one name
 * refused, runs the delayed event upload at once, then queues a purchase and runs its retry job
 * with no delay, printing counts along the way.
 */
package unnamed

import androidx.work.testing.WorkManagerTestInitHelper
import com.zaldeno.core.workers.SubscriptionPostRetryWorker
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

// The README's example, run against the back end named by -Dbackend: the app's part, then both jobs.
@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun run() {
        val context = RuntimeEnvironment.getApplication()
        // Falls back to a back end on port 8080 of this machine when -Dbackend is not given.
        startApp(context, System.getProperty("backend", "http://127.0.0.1:8080"))

        AppEventStore.logEvent(context, "app_open", JSONObject().put("screen", "home"))
        AppEventStore.logEvent(context, "level_up", JSONObject().put("level", 2))
        // A name with capitals is refused, so logEvent returns false and this prints true.
        println("Refused 'Level Up': ${!AppEventStore.logEvent(context, "Level Up", JSONObject())}")
        await { AppEventStore.getPendingEvents(context).length() == 2 }
        println("Events pending before the upload: 2")
        val upload = workInfos(context, "app_events_upload").single()
        // Marks the upload's initial delay as met so it runs now instead of later.
        WorkManagerTestInitHelper.getTestDriver(context)!!.setInitialDelayMet(upload.id)
        awaitRun(context, "app_events_upload")
        println("Events pending after the upload: ${AppEventStore.getPendingEvents(context).length()}")

        PurchasePostQueue.add(context, JSONObject().put("product_id", "premium_monthly").put("purchase_token", "example").toString())
        SubscriptionPostRetryWorker.schedule(context, 0)
        awaitRun(context, "subscription_post_retry_work")
        println("Purchases left in the queue: ${PurchasePostQueue.entries(context).size}")
    }
}
