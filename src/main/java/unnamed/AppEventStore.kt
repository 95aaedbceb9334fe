package unnamed

import android.content.Context
import android.os.Bundle
import android.util.Log
import androidx.core.content.pm.PackageInfoCompat
import androidx.work.ExistingWorkPolicy
import com.zaldeno.core.workers.AppEventsUploadWorker
import java.io.File
import java.io.FileOutputStream
import java.util.UUID
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

object AppEventStore {

    const val MAX_BATCH_SIZE: Int = 100

    const val MAX_BATCH_BYTES: Int = 50_000
    const val MAX_QUEUE_SIZE: Int = 500
    const val SEND_NOW_EVERY: Int = 50
    const val MAX_PARAMS_BYTES: Int = 8_000
    private const val MAX_PARAMS: Int = 50
    private const val MAX_DEPTH: Int = 3
    /**
     * With a limit of 500, the 501st queued event trims the file to at most 451 events.
     */
    private const val DROP_WHEN_FULL: Int = 50
    private const val MAX_STRING_LENGTH_VERSION = 50
    /**
     * 30L keeps the product in Long: 30 days is 2,592,000,000 ms, which overflows Int.
     */
    private const val MAX_AGE_MS: Long = 30L * 24 * 60 * 60 * 1000

    private const val FILE_NAME: String = "app_events.jsonl"

    private val NAME_PATTERN = Regex("[a-z0-9_]{1,100}")

    // Writes events off the caller's thread, one at a time.
    private val writer = Executors.newSingleThreadExecutor()

    private val lock = Any()

    // Guarded by lock. Events queued since the last upload; every SEND_NOW_EVERY-th
    // one starts an upload right away.
    private var addedSinceUpload = 0

    // Guarded by lock. Skips reading the file on every event, but stays exact:
    // anything that changes the file updates it, and the first event of an app
    // run reads the file once.
    private var queuedCount = -1

    // The app version, read on first use.
    private var versionCode: Long? = null
    private var versionName: String? = null

    // Writes one event to the local queue file and schedules an upload.
    // A failure to write is only logged.
    fun enqueue(
        context: Context,
        name: String,
        params: JSONObject,
    ) {
        val sendNow =
            try {
                synchronized(lock) {
                    val file = File(context.filesDir, FILE_NAME)

                    val line = "$params\n"

                    // Append creates the file when it is missing.
                    FileOutputStream(file, true).use { it.write(line.toByteArray()) }

                    // Counted after the append, so the total includes this event.
                    queuedCount =
                        if (queuedCount < 0) {
                            dropExpired(readEvents(file), System.currentTimeMillis()).size
                        } else queuedCount + 1
                    if (queuedCount > MAX_QUEUE_SIZE) {
                        Log.w("BAS (ZaldeNo)", "App event queue full, dropping the $DROP_WHEN_FULL oldest events")
                        // Lines are appended in arrival order, so dropping the first ones removes
                        // the oldest.
                        val kept = dropExpired(readEvents(file), System.currentTimeMillis()).drop(DROP_WHEN_FULL)
                        writeEvents(file, kept)
                    }

                    addedSinceUpload++
                    addedSinceUpload % SEND_NOW_EVERY == 0
                }
            } catch (throwable: Exception) {
                Log.e("BAS (ZaldeNo)", "Failed to queue app event $name", throwable)
                return
            }

        // The worker is scheduled outside the lock, so file access by other callers is not held
        // up.
        if (sendNow) {
            // Every SEND_NOW_EVERY-th event uploads right away, the others after a delay.
            AppEventsUploadWorker.enqueueIfNotUploading(context)
        } else {
            // KEEP leaves an already queued upload in place, so a steady stream of events does not
            // keep replacing it.
            AppEventsUploadWorker.enqueue(context, ExistingWorkPolicy.KEEP, AppEventsUploadWorker.SEND_AFTER_MINUTES)
        }
    }

    // Copies at most MAX_PARAMS params, dropping values that have no JSON form
    // or are nested deeper than MAX_DEPTH.
    private fun limitParams(
        params: JSONObject,
        depth: Int,
    ): JSONObject {
        val sanitized = JSONObject()
        for (key in params.keys()) {
            // Checked before adding, so at most MAX_PARAMS keys are kept; which ones depends on
            // the keys() order.
            if (sanitized.length() == MAX_PARAMS) {
                IdentityManager.log("App event has over $MAX_PARAMS params, the rest is dropped")
                break
            }
            val value = sanitizeValue(depth, params.opt(key))
            if (value == null) {
                IdentityManager.log("App event param $key is nested over $MAX_DEPTH deep or has no JSON form, dropped")
                continue
            }
            sanitized.put(key, value)
        }
        return sanitized
    }

    // Returns null for a value that has no JSON form: a number that is not finite,
    // an object or array over the depth budget, or an unsupported type. Arrays keep
    // at most MAX_PARAMS items.
    private fun sanitizeValue(
        depth: Int,
        value: Any?,
    ): Any? =
        when (value) {
            is String, is Boolean, is Int, is Long -> value
            is Number -> {
                // JSON has no form for NaN or infinity.
                val number = value.toDouble()
                // Numbers other than Int and Long, Short and Float included, are stored as a
                // Double.
                if (number.isFinite()) {
                    number
                } else {
                    null
                }
            }
            // A null value is kept as JSON null, so its key still appears.
            null, JSONObject.NULL -> JSONObject.NULL
            is JSONObject ->
                if (depth < MAX_DEPTH) {
                    // logEvent starts at depth 1, so two levels of nesting survive. In
                    // {"a":{"b":{"c":{}}}}, "c" is dropped and "b" stays as an empty object.
                    limitParams(value, depth + 1)
                } else {
                    null
                }
            is JSONArray ->
                if (depth < MAX_DEPTH) {
                    val items = JSONArray()
                    val deep = depth + 1
                    // Extra items are cut without a log, and items that come back null are
                    // skipped, so later items shift down.
                    val maxItems = minOf(value.length(), MAX_PARAMS)
                    for (index in 0 until maxItems) {
                        val item = sanitizeValue(deep, value.opt(index))
                        if (item != null) items.put(item)
                    }
                    items
                } else {
                    null
                }
            else -> null
        }

    // Turns a Bundle's entries into event params. A param that JSONObject
    // does not take is dropped on its own with a log.
    fun logBundleEvent(
        context: Context,
        name: String,
        bundle: Bundle,
    ) {
        val params = JSONObject()
        for (key in bundle.keySet()) {
            try {
                // JSONObject.put throws for some values, such as a NaN Double. Only that param is
                // lost.
                params.put(key, bundle.get(key))
            } catch (throwable: Exception) {
                Log.w("BAS (ZaldeNo)", "App event param $key dropped: ${throwable.message}")
            }
        }
        logEvent(context, name, params)
    }

    fun logEvent(
        context: Context,
        name: String,
        params: JSONObject,
    ): Boolean {
        // One to 100 characters of lowercase letters, digits or underscore. "Purchase" is
        // rejected.
        if (!NAME_PATTERN.matches(name)) {
            Log.w("BAS (ZaldeNo)", "App event name not accepted by the server, not sent: $name")
            return false
        }

        val sanitized = limitParams(params, depth = 1)
        // Measured in UTF-8 bytes after sanitizing, so params that were dropped do not count.
        val size = sanitized.toString().toByteArray().size
        if (size > MAX_PARAMS_BYTES) {
            Log.w("BAS (ZaldeNo)", "App event $name has $size bytes of params, over the limit of $MAX_PARAMS_BYTES, not sent")
            return false
        }

        // The queued task holds the application context rather than the caller's.
        val appContext = context.applicationContext
        val event =
            try {
                val base =
                    JSONObject()
                        .put("id", UUID.randomUUID().toString())
                        .put("name", name)
                        .put("occurred_at", System.currentTimeMillis())
                // Putting a null value removes the key, so an unreadable version leaves
                // version_name and version_code out.
                if (versionCode == null) loadVersionInfo(appContext)
                base.put("version_name", versionName?.take(MAX_STRING_LENGTH_VERSION))
                // Loads again only if the first read failed.
                if (versionCode == null) loadVersionInfo(appContext)
                base.put("version_code", versionCode)
                    .put("params", sanitized)
            } catch (throwable: Exception) {
                // Nothing is queued for an event that could not be built.
                Log.e("BAS (ZaldeNo)", "Failed to build app event $name", throwable)
                return false
            }
        // True means the event was handed to the writer. A later write failure is only logged.
        writer.execute { enqueue(appContext, name, event) }
        return true
    }

    fun removeEvents(
        context: Context,
        ids: Set<String>,
    ) {
        synchronized(lock) {
            val file = File(context.filesDir, FILE_NAME)
            // Expired events go in the same rewrite as the uploaded ids.
            val kept = dropExpired(readEvents(file), System.currentTimeMillis()).filter { it.getString("id") !in ids }
            writeEvents(file, kept)
            // An upload has finished, so the send-now count restarts.
            addedSinceUpload = 0
        }
    }

    private fun writeEvents(
        file: File,
        events: List<JSONObject>,
    ) {
        // The new queue goes to a temp file and is renamed over the old one, so the file is
        // replaced whole.
        val tmp = File(file.parentFile, "$FILE_NAME.tmp")
        tmp.writeText(events.joinToString("") { "$it\n" })
        tmp.renameTo(file)
        // Keeps the cached count equal to the file after every rewrite.
        queuedCount = events.size
    }

    // Reads the app's version name and code.
    private fun loadVersionInfo(context: Context) {
        try {
            val info = context.packageManager.getPackageInfo(context.packageName, 0)
            versionName = info.versionName
            versionCode = PackageInfoCompat.getLongVersionCode(info)
        } catch (throwable: Exception) {
            Log.w("BAS (ZaldeNo)", "App version unreadable: ${throwable.message}")
        }
    }

    fun getPendingEvents(context: Context): JSONArray =
        synchronized(lock) {
            // Expired events are removed from the file while reading.
            val file = File(context.filesDir, FILE_NAME)
            val all = readEvents(file)
            val kept = dropExpired(all, System.currentTimeMillis())
            // Rewrites only when something expired.
            if (kept.size != all.size) writeEvents(file, kept)

            val batch = JSONArray()
            for (event in takeBatch(kept)) batch.put(event)
            batch
        }

    // Takes up to MAX_BATCH_SIZE events whose serialized size stays within MAX_BATCH_BYTES.
    internal fun takeBatch(events: List<JSONObject>): List<JSONObject> {
        val batch = ArrayList<JSONObject>()
        var bytes = 0
        for (event in events.take(MAX_BATCH_SIZE)) {
            bytes += event.toString().toByteArray().size
            // Stops rather than skips, so order is kept. With 600-byte events, 83 fit (49,800
            // bytes) and the 84th would reach 50,400.
            if (bytes > MAX_BATCH_BYTES) break
            batch.add(event)
        }
        // A single event over the limit is still returned on its own.
        return batch.ifEmpty { events.take(1) }
    }

    // Parses the lines, dropping events older than MAX_AGE_MS and lines that are not valid events.
    internal fun dropExpired(
        lines: List<String>,
        now: Long,
    ): List<JSONObject> =
        lines.mapNotNull { line ->
            try {
                // An event exactly MAX_AGE_MS old is kept. A future occurred_at gives a negative
                // age and is kept too.
                JSONObject(line).takeIf { now - it.getLong("occurred_at") <= MAX_AGE_MS }
            } catch (exception: Exception) {
                // Non-JSON, or no occurred_at: nothing recoverable, dropped.
                null
            }
        }

    // The file's lines, without blank ones.
    private fun readEvents(file: File): List<String> =
        if (file.exists()) {
            // Blank lines are skipped, so a trailing newline does not produce an event.
            file.readLines().filter { it.isNotBlank() }
        } else {
            emptyList()
        }
}
