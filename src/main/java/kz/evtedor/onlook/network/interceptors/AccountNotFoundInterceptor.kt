package kz.evtedor.onlook.network.interceptors

import kz.evtedor.onlook.common.AccountNotFound
import kz.evtedor.onlook.common.preferences.Preferences
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response
import org.greenrobot.eventbus.EventBus

/**
 * Code 42 means the server knows no account for this device. The stored account and token are
 * cleared and MainActivity, told through EventBus, opens the authorization screen.
 */
class AccountNotFoundInterceptor(private val preferences: Preferences) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val response = chain.proceed(request)
        if (isAuthorizationRequest(request)) {
            return response
        }
        val envelope = peekEnvelope(response)
        if (envelope?.optInt("code") == ACCOUNT_NOT_FOUND) {
            preferences.setAccount(null)
            preferences.setAuthToken("")
            EventBus.getDefault().post(AccountNotFound(envelope.optString("message")))
        }
        return response
    }

    /**
     * Login (PUT {udid}/login) and account creation (POST {udid}/account) handle 42 themselves.
     */
    private fun isAuthorizationRequest(request: Request): Boolean {
        val lastSegment = request.url().pathSegments().last()
        return (request.method() == "PUT" && lastSegment == SEGMENT_LOGIN)
                || (request.method() == "POST" && lastSegment == SEGMENT_ACCOUNT)
    }

    companion object {
        private const val ACCOUNT_NOT_FOUND = 42
        private const val SEGMENT_LOGIN = "login"
        private const val SEGMENT_ACCOUNT = "account"
    }
}
