/*
 * Rounds doubles by formatting them with a US-symbol pattern and parsing the text back, so the
 * separator is '.'. For example, 3.14159 becomes 3.14.
 */
package kz.evtedor.onlook.utils

import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

object NumberFormatUtils {
    fun roundTo2Decimals(number: Double): Double {
        val df2 = DecimalFormat("###.##", DecimalFormatSymbols(Locale.US))
        return df2.format(number).toDouble()
    }

    fun roundTo7Decimals(number: Double): Double {
        val df7 = DecimalFormat("###.#######", DecimalFormatSymbols(Locale.US))
        return df7.format(number).toDouble()
    }
}
