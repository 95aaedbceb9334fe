package unnamed

import android.content.Context

object ApiConfig {
    private const val DEFAULT_BASE_URL = "https://localhost"

    // The back end's base URL without a trailing slash; the api_base_url setting points it elsewhere.
    fun baseUrl(context: Context): String {
        if (!AppPrefs.isInitialized()) AppPrefs.init(context)
        return (AppPrefs.getString("api_base_url", null) ?: DEFAULT_BASE_URL).trimEnd('/')
    }
}
