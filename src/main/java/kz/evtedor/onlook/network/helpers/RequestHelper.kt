package kz.evtedor.onlook.network.helpers

import java.io.IOException
import java.util.TreeMap
import okhttp3.Request
import okhttp3.RequestBody
import okio.Buffer
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Helper file combining different functions to deal with request somehow
 */

// Constants to check for different segments
private const val SEGMENT_COORDS_DEVICE = "device"
private const val SEGMENT_COORDS_DATA = "data"

private const val SEGMENT_NOTIFICATION = "notification"
/**
 * Get map from request
 *
 * @param request request with either body or query parameters
 * @return map with params
 */
fun getParamsFromRequest(request: Request): LinkedHashMap<String, String> {
    return if (request.method() == "GET") {
        getQueryMapFromGet(request.url().toString())
    } else {
        var params = LinkedHashMap<String, String>()
        val bodyStr = bodyToString(request.body())

        try {
            val jsonObject = JSONObject(bodyStr)
            val it: Iterator<String> = jsonObject.keys()

            while (it.hasNext()) {
                val key = it.next()
                val value = jsonObject[key].toString()
                params[key] = value
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        return params
    }
}

/**
 * Get map list from request with a body that is converted to string
 */
fun getParamsFromRequestBodyList(request: Request): List<TreeMap<String, String>> {
    val params: MutableList<TreeMap<String, String>> = mutableListOf()
    val bodyStr = bodyToString(request.body())

    try {
        val jsonArray = JSONArray(bodyStr)
        val length = jsonArray.length()

        for (i in 0 until length) {
            val param: TreeMap<String, String> = TreeMap()

            val jsonObject = jsonArray.getJSONObject(i)
            val it: Iterator<String> = jsonObject.keys()
            while (it.hasNext()) {
                val key = it.next()
                val value = jsonObject[key].toString()
                param[key] = value
            }

            params.add(param)
        }
    } catch (e: JSONException) {
        e.printStackTrace()
    }

    return params
}

/**
 * Transform request body into string for params reading
 *
 * @param body RequestBody FROM okhttp requests
 * @return string representation of body (data in a JSON)
 */
fun bodyToString(body: RequestBody?): String {
    return try {
        val buffer = Buffer()
        body?.writeTo(buffer)
        buffer.readUtf8()
    } catch (e: IOException) {
        "did not work"
    }
}

/**
 * Checks if request is a request with coordinates to upload
 */
fun isCoordsRequest(request: Request): Boolean {
    val urlPathSegments = request.url().pathSegments()

    return (request.method() == "POST"
            && urlPathSegments[urlPathSegments.size - 1] == SEGMENT_COORDS_DATA
            && urlPathSegments[urlPathSegments.size - 2] == SEGMENT_COORDS_DEVICE)
}

/**
 * Returns TRUE if request is a place update request.
 */
fun isPlaceUpdateRequest(request: Request): Boolean {
    val urlPathSegments = request.url().pathSegments()
    return (request.method() == "PATCH"
            && urlPathSegments[urlPathSegments.size - 1] == SEGMENT_NOTIFICATION)
}
