/*
 * Trail list item describing a device, its location, destination and owning member.
 */
package kz.evtedor.onlook.common.models

class Device : BaseTrailItem() {
    /**
     * The flag, battery and timestamp can be read anywhere but assigned only inside this class.
     */
    var me: Boolean = false
        private set
    val id: String = ""
    val model: String = ""
    val address: String = ""
    val city: String = ""
    val name: String = ""
    var battery = 0
        private set
    /**
     * Stays null when no position is known, rather than defaulting to zero.
     */
    var latitude: Double? = null

    var longitude: Double? = null

    var destination: String = ""
    var owner: Member? = null
    var timestamp: Long = 0
        private set

}
