package kz.evtedor.onlook.network.interceptors

import com.google.gson.Gson
import kz.evtedor.onlook.common.CommonInfoInteractor
import kz.evtedor.onlook.common.preferences.Preferences
import kz.evtedor.onlook.utils.ApiParams
import kz.evtedor.onlook.utils.ApiUtils
import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject

/**
 * Code 40001 means the token is unknown to the server. A new token is requested, stored, and the
 * original request is sent once more with it. The Api cannot be used here because it is built on
 * this client, so the token request goes through the rest of the chain.
 */
class RefreshTokenInterceptor(
    private val preferences: Preferences,
    private val commonInfoInteractor: CommonInfoInteractor
) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val response = chain.proceed(request)
        if (peekEnvelope(response)?.optInt("code") != TOKEN_NOT_VALID) {
            return response
        }
        // When no token comes back the caller gets the 40001 answer, which it ignores.
        val token = createToken(chain, request) ?: return response
        preferences.setAuthToken(token)
        response.close()

        val newRequest = request.newBuilder()
            .header(ApiParams.HEADER_AUTH, ApiUtils.getAuthHeader(token))
            .build()
        return chain.proceed(
            newRequest.newBuilder()
                .header(ApiParams.HEADER_SIGNATURE, getSignature(newRequest))
                .build()
        )
    }

    /**
     * POST {udid}/token under the same base url as the request, signed like the Api calls.
     */
    private fun createToken(chain: Interceptor.Chain, request: Request): String? {
        val udid = commonInfoInteractor.getDeviceId()
        val segments = request.url().pathSegments()
        val url = request.url().newBuilder().query(null).encodedPath("/")
        segments.take(segments.indexOf(udid) + 1).forEach { url.addPathSegment(it) }
        url.addPathSegment(SEGMENT_TOKEN)

        val body = RequestBody.create(
            MediaType.parse(JSON_MEDIA_TYPE),
            Gson().toJson(commonInfoInteractor.getTokenParams())
        )
        val tokenRequest = Request.Builder().url(url.build()).post(body).build()
        val tokenResponse = chain.proceed(
            tokenRequest.newBuilder()
                .header(ApiParams.HEADER_SIGNATURE, getSignature(tokenRequest))
                .build()
        )
        return tokenResponse.use {
            try {
                val envelope = JSONObject(it.body()?.string().orEmpty())
                if (envelope.optInt("code", -1) == 0) envelope.getJSONObject("data").getString("token") else null
            } catch (e: JSONException) {
                null
            }
        }
    }

    companion object {
        private const val TOKEN_NOT_VALID = 40001
        private const val SEGMENT_TOKEN = "token"
        private const val JSON_MEDIA_TYPE = "application/json; charset=UTF-8"
    }
}
