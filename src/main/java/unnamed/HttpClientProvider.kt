/*
 * Hands out one OkHttpClient, created lazily on first call and shared.
 */
package unnamed

import okhttp3.OkHttpClient

object HttpClientProvider {
    private val shared: OkHttpClient by lazy { OkHttpClient() }

    fun client(): OkHttpClient = shared
}
