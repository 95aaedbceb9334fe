package unnamed

import android.content.Context
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper

// The app's part at its start: the real WorkManager, with jobs run by the test scheduler, and the
// settings a registered app has, pointed at the given back end.
fun startApp(
    context: Context,
    baseUrl: String,
) {
    WorkManagerTestInitHelper.initializeTestWorkManager(context, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
    AppPrefs.init(context)
    AppPrefs.putString("api_base_url", baseUrl)
    AppPrefs.putString("bearer_token", "token")
}

fun workInfos(
    context: Context,
    name: String,
): List<WorkInfo> = WorkManager.getInstance(context).getWorkInfosForUniqueWork(name).get()

// Workers finish on their own threads: waits up to 10 s for the condition.
fun await(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "Timed out" }
        Thread.sleep(20)
    }
}

// Waits until the named work has run and is not running: each run is finished or waits for a retry.
fun awaitRun(
    context: Context,
    name: String,
) = await {
    val infos = workInfos(context, name)
    infos.isNotEmpty() && infos.none { it.state == WorkInfo.State.RUNNING || (it.state == WorkInfo.State.ENQUEUED && it.runAttemptCount == 0) }
}
