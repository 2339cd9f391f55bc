package kz.evtedor.onlook.network.interceptors

import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject

/**
 * Reads the {code, message, data} envelope from a copy of the body, so the response can still be
 * read by its caller. Null when the body is not a JSON object.
 */
fun peekEnvelope(response: Response): JSONObject? {
    return try {
        JSONObject(response.peekBody(Long.MAX_VALUE).string())
    } catch (e: JSONException) {
        null
    }
}
