/*
 * Signs request parameters and builds the auth header. generateSign sorts the map by key, joins
 * each pair as key=value with no separators, appends the signing key, and hashes the result with
 * MD5 into lowercase hex. getAuthHeader prefixes a token with "Bearer ".
 */
package kz.evtedor.onlook.utils

import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.TreeMap

object ApiUtils {

    private fun md5(s: String): String {
        try {
            val digest = MessageDigest.getInstance("MD5")
            digest.update(s.toByteArray())
            val messageDigest = digest.digest()

            val hexString = StringBuilder()
            for (aMessageDigest in messageDigest) {
                // Masks the signed byte to 0..255 and pads it to two digits; for example, byte
                // 0x0A gives "a", which becomes "0a".
                var h = Integer.toHexString(0xFF and aMessageDigest.toInt())
                while (h.length < 2)
                    h = "0$h"
                hexString.append(h)
            }
            return hexString.toString()

        } catch (e: NoSuchAlgorithmException) {
            e.printStackTrace()
        }
        // Reached only when MD5 is unavailable, in which case callers get an empty signature.
        return ""
    }

    private const val SIGNATURE_KEY = "YOUR_SIGNATURE_KEY"

    fun generateSign(params: HashMap<String, String>): String {
        // TreeMap orders the keys, so the signature does not depend on HashMap iteration order;
        // for example, {b=2, a=1} becomes "a=1b=2" before the key is appended.
        val tm = TreeMap(params)
        var auth = ""
        for (key in tm.keys) {
            if (tm[key] != null) {
                val param = tm[key].toString()
                auth += key.toString() + "=" + param
            }
        }

        auth += SIGNATURE_KEY
        return md5(auth)
    }

    fun getAuthHeader(token: String): String {
        return "Bearer " + token
    }

}
