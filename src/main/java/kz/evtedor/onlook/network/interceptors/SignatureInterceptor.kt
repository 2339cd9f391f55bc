package kz.evtedor.onlook.network.interceptors

import kz.evtedor.onlook.network.helpers.EncryptQueryParams
import kz.evtedor.onlook.network.helpers.getParamsFromRequest
import kz.evtedor.onlook.network.helpers.getParamsFromRequestBodyList
import kz.evtedor.onlook.network.helpers.isCoordsRequest
import kz.evtedor.onlook.network.helpers.isPlaceUpdateRequest
import kz.evtedor.onlook.utils.ApiParams
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

/**
 * Signs every request. The signature depends only on the method, the url and the body, so headers
 * added later do not change it.
 */
class SignatureInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        return chain.proceed(
            request.newBuilder()
                .header(ApiParams.HEADER_SIGNATURE, getSignature(request))
                .build()
        )
    }
}

/**
 * Coordinates and place notifications send a list body, signed element by element. Every other
 * request is signed by its query parameters (GET) or by the keys of its JSON object body.
 */
fun getSignature(request: Request): String {
    return if (isCoordsRequest(request) || isPlaceUpdateRequest(request)) {
        EncryptQueryParams.getSignForListBody(getParamsFromRequestBodyList(request))
    } else {
        EncryptQueryParams.getSign(getParamsFromRequest(request))
    }
}
