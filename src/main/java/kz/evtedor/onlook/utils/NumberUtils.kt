/*
 * Rounds to at most five decimals the same way, by formatting with US symbols and parsing back:
 * 1.234567 becomes 1.23457.
 */
package kz.evtedor.onlook.utils

import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

fun roundTo5Decimals(number: Double): Double {
    val df5 = DecimalFormat("###.#####", DecimalFormatSymbols(Locale.US))
    return df5.format(number).toDouble()
}
