/*
 * Builds the User-Agent header from the app's package name and Android release.
 */
package unnamed

import android.content.Context
import android.os.Build

object UserAgentProvider {
    // For example "com.zaldeno.core (Android 15)".
    fun userAgent(context: Context): String = "${context.packageName} (Android ${Build.VERSION.RELEASE})"
}
