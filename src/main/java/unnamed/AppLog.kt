/*
 * Sends debug and info messages to Logcat under one fixed tag.
 */
package unnamed

import android.util.Log

object AppLog {
    private const val TAG = "ACME (AcmeWorks)"

    fun debug(message: String) {
        Log.d(TAG, message)
    }

    fun info(message: String) {
        Log.i(TAG, message)
    }
}
