package kz.evtedor.onlook.utils

import kz.evtedor.onlook.R

/**
 * A place's icon name ("home", "work", "school", or "" for any other place) to its drawable; the
 * icons of R.array.places_icons map back to the same names.
 */
fun getMatchPlaceIcon(icon: String?): Int = when (icon) {
    "home" -> R.drawable.ic_places_home
    "work" -> R.drawable.ic_places_work
    "school" -> R.drawable.ic_places_school
    else -> R.drawable.ic_places_star
}

fun getIconNameFromSource(source: Int): String = when (source) {
    R.drawable.ic_places_home -> "home"
    R.drawable.ic_places_work -> "work"
    R.drawable.ic_places_school -> "school"
    else -> ""
}
