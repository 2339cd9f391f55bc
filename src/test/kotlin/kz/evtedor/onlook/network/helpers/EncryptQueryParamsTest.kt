/*
 * Checks EncryptQueryParams signatures against an MD5 of the expected text. Keys are sorted and
 * written as key=value with no separators, true and false become 1 and 0, list items are prefixed
 * by their index, and a fixed string is appended at the end.
 */
package kz.evtedor.onlook.network.helpers

import java.math.BigInteger
import java.security.MessageDigest
import java.util.TreeMap
import org.junit.Assert.assertEquals
import org.junit.Test

class EncryptQueryParamsTest {
    /**
     * %032x left-pads the hex form to 32 digits, keeping the leading zeros that BigInteger drops.
     */
    private fun md5(text: String) =
        String.format("%032x", BigInteger(1, MessageDigest.getInstance("MD5").digest(text.toByteArray())))

    @Test
    fun signsSortedParametersWithBooleansAsDigits() {
        val params = hashMapOf("name" to "Ann", "isShare" to "true", "battery" to "false")
        assertEquals(md5("battery=0isShare=1name=AnnSIGNING_SALT_PLACEHOLDER"), EncryptQueryParams.getSign(params))
    }

    @Test
    fun signsListBodiesByIndex() {
        val body = listOf(TreeMap(mapOf("lat" to "1.5", "on" to "true")), TreeMap(mapOf("lat" to "2")))
        assertEquals(md5("0[lat]=1.50[on]=11[lat]=2SIGNING_SALT_PLACEHOLDER"), EncryptQueryParams.getSignForListBody(body))
    }
}
