/*
 * Writes a message to the Android info log under a fixed tag.
 */
package unnamed

import android.util.Log

object IdentityManager {
    fun log(message: String) {
        Log.i("BAS (ZaldeNo)", message)
    }
}
