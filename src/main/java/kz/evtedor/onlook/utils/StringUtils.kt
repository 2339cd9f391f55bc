/*
 * String helpers for display and input checks: an uppercased first letter, a battery percentage
 * label and a name validator.
 */
package kz.evtedor.onlook.utils

import android.text.TextUtils
import java.util.Locale
import java.util.regex.Pattern

fun getInitialLetter(name: String?): String {
    return if (TextUtils.isEmpty(name)) {
        ""
    } else name!!.substring(0, 1).uppercase(Locale.getDefault())
}

fun getBattery(battery: Int): String {
    return "$battery %"
}

/**
 * A valid name has 1 to 20 characters, is not the literal "null" and contains none of the listed
 * symbols: "Anna" passes, "A.B" fails.
 */
fun isValidName(name: String): Boolean {
    if ("null" == name) {
        return false
    }
    if (name.length < 1 || name.length > 20) {
        return false
    }
    val pattern =
        Pattern.compile(".*[&%$#@!?+()/;:.,|*%'=^{}±><~¿§«»ω⊙¤°℃℉€¥£¢¡®©\"_•√`π÷×¶∆✓™₺\\]\\[]+.*")
    val matcher = pattern.matcher(name)
    return !matcher.matches()
}
