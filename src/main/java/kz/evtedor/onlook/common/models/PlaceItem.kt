/*
 * Mutable place model extending BasePlaceMenuItem; every field starts at zero, false or an empty
 * string until assigned.
 */
package kz.evtedor.onlook.common.models

class PlaceItem : BasePlaceMenuItem() {
    var isCreate: Boolean = false
    var latitude: Double = 0.0
    var longitude: Double = 0.0
    var radius: Int = 0
    var id: String = ""
    var icon: String = ""
    var address: String = ""
    val partyId: String = ""
    var title: String = ""
}
