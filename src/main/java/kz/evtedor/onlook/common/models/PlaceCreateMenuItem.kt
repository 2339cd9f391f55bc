/*
 * Serializable menu entry that subclasses BasePlaceMenuItem, pairing a string icon with three Int
 * values.
 */
package kz.evtedor.onlook.common.models

import java.io.Serializable

data class PlaceCreateMenuItem(
        val icon: String,
        val iconOnScreen: Int,
        val text: Int,
        val place: Int
) : BasePlaceMenuItem(), Serializable
