package unnamed

import android.content.Context
import android.content.SharedPreferences

// The app's settings, such as bearer_token and api_base_url. init is called before any other member.
object AppPrefs {
    private const val FILE_NAME = "app_prefs"

    private lateinit var prefs: SharedPreferences

    fun init(context: Context) {
        prefs = context.applicationContext.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)
    }

    fun isInitialized(): Boolean = ::prefs.isInitialized

    fun getString(
        key: String,
        default: String?,
    ): String? = prefs.getString(key, default)

    fun putString(
        key: String,
        value: String,
    ) {
        prefs.edit().putString(key, value).apply()
    }
}
