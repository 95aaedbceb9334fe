/*
 * Sends one purchase as JSON to the back end's /api/purchases endpoint, authorized by the stored
 * bearer token, and reports the outcome as a Result instead of throwing.
 */
package unnamed

import android.content.Context
import java.io.IOException
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

class SubscriptionApi(private val context: Context) {
    // Success on 2xx; "rejected" on a 4xx other than 401; any other failure leaves the purchase to retry.
    fun postPurchase(purchase: JSONObject): Result<Unit> {
        val bearerToken = AppPrefs.getString("bearer_token", "") ?: ""
        // A missing or empty token fails before any request is made, with a message other than
        // rejected.
        if (bearerToken.isEmpty()) return Result.failure(Exception("not registered"))

        val request =
            Request.Builder()
                .url("${ApiConfig.baseUrl(context)}/api/purchases")
                .header("User-Agent", UserAgentProvider.userAgent(context))
                .header("Accept", "application/json")
                .header("Authorization", "Bearer $bearerToken")
                .post(purchase.toString().toRequestBody("application/json".toMediaType()))
                .build()

        return try {
            // execute blocks the calling thread; use closes the response once its code has been
            // read.
            HttpClientProvider.client().newCall(request).execute().use {
                when {
                    it.isSuccessful -> Result.success(Unit)
                    it.code in 400..499 && it.code != 401 -> Result.failure(Exception("rejected"))
                    else -> Result.failure(Exception("HTTP ${it.code}"))
                }
            }
        } catch (e: IOException) {
            // Connection and I/O errors come back as the caught exception, never as a rejection.
            Result.failure(e)
        }
    }
}
