/*
 * Computes request signatures. Parameters are flattened into one string in a fixed order, true and
 * false become 1 and 0, and SALT is appended. The MD5 digest of that string is returned as 32
 * lowercase hex characters. getSign handles a flat map, and getSignForListBody handles a list of
 * maps, such as the array bodies read by getParamsFromRequestBodyList.
 */
package kz.evtedor.onlook.network.helpers

import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.TreeMap

object EncryptQueryParams {
    private const val HEX_ARRAY_TEXT = "0123456789abcdef"
    private const val SALT = "SIGNING_SALT_PLACEHOLDER"

    /**
     * Copying into a TreeMap sorts keys, so the signature does not depend on HashMap order. Pairs
     * are joined without separators: {b=true, a=x} gives a=xb=1 followed by SALT. An empty map
     * hashes SALT alone.
     */
    fun getSign(params: HashMap<String, String>): String {
        val builder = StringBuilder()
        val map = TreeMap<String, String>()
        map.putAll(params)
        for ((key, rawValue) in map) {
            val value = checkBooleanValue(rawValue)
            builder.append(key)
            builder.append("=")
            builder.append(value)
        }
        builder.append(SALT)
        return generateMd5RequestHash(builder.toString())
    }

    private fun generateMd5RequestHash(input: String): String {
        return try {
            // Every Java platform must provide MD5, so the rethrow as RuntimeException is not
            // expected to run.
            val digest = MessageDigest.getInstance("MD5")
            digest.update(input.toByteArray())
            val hash = digest.digest()
            bytesToHex(hash)
        } catch (e: NoSuchAlgorithmException) {
            throw RuntimeException(e)
        }
    }

    private fun bytesToHex(bytes: ByteArray): String {
        val hexChars = HEX_ARRAY_TEXT.toCharArray()
        val hexValues = CharArray(bytes.size * 2)
        for (j in bytes.indices) {
            // Masking with 0xFF turns a negative byte into 0..255, so byte -1 becomes 255 and
            // yields ff, with the high nibble written first.
            val uIntCode = bytes[j].toInt() and 0xFF
            hexValues[j * 2] = hexChars[uIntCode ushr 4]
            hexValues[j * 2 + 1] = hexChars[uIntCode and 0x0F]
        }
        return String(hexValues)
    }

    /**
     * Each entry is prefixed with its list index and bracketed key: [{lat=1}, {lat=2}] gives
     * 0[lat]=11[lat]=2 plus SALT. List order is kept, and each map's keys arrive sorted from its
     * TreeMap.
     */
    fun getSignForListBody(params: List<TreeMap<String, String>>): String {
        val builder = StringBuilder()
        for (i in params.indices) {
            for ((key, rawValue) in params[i]) {
                val keyWithIndex = "[$key]"
                val value = checkBooleanValue(rawValue)
                builder.append(i)
                builder.append(keyWithIndex)
                builder.append("=")
                builder.append(value)
            }
        }
        builder.append(SALT)
        return generateMd5RequestHash(builder.toString())
    }

    /**
     * Only the exact lowercase strings true and false are replaced; True or any other value passes
     * through unchanged.
     */
    private fun checkBooleanValue(value: String): String {
        var result = value
        when (result) {
            "true" -> {
                result = "1"
            }
            "false" -> {
                result = "0"
            }
        }
        return result
    }
}
