/*
 * Holds string constants used as keys for party and place values, plus two store link prefixes
 * that each end in an empty id query parameter.
 */
package kz.evtedor.onlook.network.api

object StringConstants {
    const val PARTY_CODE = "PARTY_CODE"
    const val PARTY_ID = "PARTY_ID"
    const val CREATE_PARTY = "CREATE_PARTY"
    const val PARTY_SETTINGS_ITEM = "party_settings_item"

    const val CREATE_PLACE = "CREATE_PLACE"
    const val PLACE_ITEM = "PLACE_ITEM"
    const val PLACE_ID = "PLACE_ID"
    const val PLACE_MEMBERS = "PLACE_MEMBERS"
    const val PLACE_ICON = "PLACE_ICON"
    const val PARTY = "PARTY"

    /**
     * The first prefix uses the market scheme, the second the web form; callers append the id
     * after id=.
     */
    const val appsPlayMarketUrl = "market://details?id="
    const val appDirectHttpUrl = "https://play.google.com/store/apps/details?id="

    const val PARTY_CREATED_OR_UPDATED = "party_created_or_updated"
}
