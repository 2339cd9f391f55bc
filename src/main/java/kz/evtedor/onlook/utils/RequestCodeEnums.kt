/*
 * Distinct integer request codes, 1001 to 1008, so each returned result can be matched to the
 * request that caused it.
 */
package kz.evtedor.onlook.utils

object RequestCodeEnums {
    const val SETTINGS_PHONE = 1001
    const val SETTINGS_STORAGE = 1002
    const val GOOGLE_SIGN_IN = 1003
    const val GOOGLE_SIGN_IN_MERGE_REQUEST = 1004
    const val GOOGLE_API_CHECK = 1005
    const val ACTION_MANAGE_OVERLAY_PERMISSION = 1006
    const val DRAW_OVERLAYS_DIALOG = 1007
    const val OPEN_ASSIGNMENT_SIMPLE_DIALOG = 1008
}
