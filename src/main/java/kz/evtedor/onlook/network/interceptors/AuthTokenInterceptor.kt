package kz.evtedor.onlook.network.interceptors

import kz.evtedor.onlook.common.preferences.Preferences
import kz.evtedor.onlook.utils.ApiParams
import kz.evtedor.onlook.utils.ApiUtils
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Adds the stored token as a Bearer header. Without a stored token the request goes out as it is.
 */
class AuthTokenInterceptor(private val preferences: Preferences) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val token = preferences.getAuthToken()
        if (token.isEmpty()) {
            return chain.proceed(chain.request())
        }
        return chain.proceed(
            chain.request().newBuilder()
                .header(ApiParams.HEADER_AUTH, ApiUtils.getAuthHeader(token))
                .build()
        )
    }
}
