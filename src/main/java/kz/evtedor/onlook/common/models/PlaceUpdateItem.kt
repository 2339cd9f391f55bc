/*
 * Mutable place model storing every field, coordinates and radius included, as a String that
 * defaults to empty.
 */
package kz.evtedor.onlook.common.models

class PlaceUpdateItem : BasePlaceMenuItem() {
    var icon: String = ""
    var address: String = ""
    var latitude: String = ""
    var longitude: String = ""
    var partyId: String = ""
    var radius: String = ""
    var title: String = ""
    var placeId: String = ""
}
