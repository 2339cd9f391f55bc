/*
 * Serializable member record whose string vals start empty; deviceList, showBattery and geoShare
 * have private setters, so callers can read them but not assign them.
 */
package kz.evtedor.onlook.common.models

import java.io.Serializable

class Member: Serializable {

    val id: String = ""

    val photo: String = ""

    val status: String = ""

    val phone: String = ""

    var deviceList : ArrayList<Device>? = null
    private set

    val name: String = ""

    // notification list
    var notificationList: List<NotificationList>? = null

    var showBattery : Boolean = false
    private set

    var geoShare: Boolean = false
    private set

    // is shared user me
    var me: Boolean = false

    var isChecked: Boolean = false

}
