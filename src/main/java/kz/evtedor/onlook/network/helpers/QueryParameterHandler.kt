/*
 * Parses a full URL's query into a map whose iteration order is alphabetical by parameter name.
 */
package kz.evtedor.onlook.network.helpers

import android.net.Uri
import java.util.TreeSet

fun getQueryMapFromGet(query: String): LinkedHashMap<String, String> {
    val params = LinkedHashMap<String, String>()
    val uri: Uri = Uri.parse(query)
    // TreeSet sorts the names and LinkedHashMap keeps that insertion order; a repeated name keeps
    // only its first value.
    for (param in TreeSet(uri.queryParameterNames)) {
        params[param] = uri.getQueryParameter(param).toString()
    }
    return params
}
