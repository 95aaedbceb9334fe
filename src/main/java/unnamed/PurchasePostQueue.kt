package unnamed

import android.content.Context
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

// Purchase POSTs waiting to be sent, kept in AppPrefs as a JSON array in the order they came.
object PurchasePostQueue {
    private const val KEY = "purchase_post_queue"
    private const val FIRST_DELAY_MS = 60_000L
    private const val MAX_DELAY_MS = 60 * 60_000L

    data class Entry(
        val id: String,
        val payload: String,
        val failures: Int,
    )

    fun entries(context: Context): List<Entry> {
        if (!AppPrefs.isInitialized()) AppPrefs.init(context)
        val array = JSONArray(AppPrefs.getString(KEY, null) ?: "[]")
        return (0 until array.length()).map {
            val entry = array.getJSONObject(it)
            Entry(entry.getString("id"), entry.getString("payload"), entry.getInt("failures"))
        }
    }

    fun add(
        context: Context,
        payload: String,
    ) = save(entries(context) + Entry(UUID.randomUUID().toString(), payload, 0))

    fun remove(
        context: Context,
        id: String,
    ) = save(entries(context).filter { it.id != id })

    fun recordFailure(
        context: Context,
        entry: Entry,
    ) = save(entries(context).map { if (it.id == entry.id) it.copy(failures = it.failures + 1) else it })

    // One minute doubled for each failure of the least failed entry, at most one hour; null when empty.
    fun nextRetryDelay(context: Context): Long? {
        val failures = entries(context).minOfOrNull { it.failures } ?: return null
        return minOf(FIRST_DELAY_MS shl minOf(failures, 6), MAX_DELAY_MS)
    }

    private fun save(entries: List<Entry>) {
        val array = JSONArray()
        for (entry in entries) {
            array.put(JSONObject().put("id", entry.id).put("payload", entry.payload).put("failures", entry.failures))
        }
        AppPrefs.putString(KEY, array.toString())
    }
}
