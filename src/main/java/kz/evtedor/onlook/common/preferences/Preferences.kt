package kz.evtedor.onlook.common.preferences

import java.util.ArrayList
import java.util.HashMap

import kz.evtedor.onlook.common.models.ClientConfiguration
import kz.evtedor.onlook.common.models.Coordinate
import kz.evtedor.onlook.common.models.Profile

/**
 * Only account is nullable, so callers must handle the case where no profile is held.
 */
interface Preferences {

    var authToken: String
    var installUniqueId: String
    var appsflyerId: String
    var cohortDay: Int
    var cohortWeek: Int
    var cohortMonth: Int
    var uniqueUsersInOwnCircles: Int
    var permissions: Set<String>
    var account: Profile?
    var selectedPartyId: String
    var selectedPartyIdForPlace: String
    /**
     * Concrete mutable types let callers change contents in place; whether that is stored without
     * reassigning depends on the implementation.
     */
    var chosenColors: HashMap<String, String>
    var clientConfiguration: ClientConfiguration
    var coordinatesList: ArrayList<Coordinate>
    var subscriptionStatus: String
    var locationUpdateRequestInterval: Int

    fun checkBatteryOptimization():Boolean

    fun setBatteryOptimization()

    fun isSubscriptionActive(): Boolean
    fun setSubscriptionActive(isActive: Boolean)

    fun setGalleryPermission()
    fun getGalleryPermission(): String

    fun setCameraPermission()
    fun getCameraPermission(): String

    fun cleanPermissions()
    fun getIsFirstOpening(): Boolean
    fun setFirstOpening()

    fun getFriendsInvited(): Int
    /**
     * Several setters take no value, so what they record is decided by the implementation.
     */
    fun setFriendsInvited()

    fun getCirclesJoined(): Int
    fun setCirclesJoined()

    fun setIsFirstParty(isFirstParty: Boolean)
    fun isFirstParty(): Boolean

    fun setSubscriptionCancelLimit()
    fun resetSubscriptionCancelLimit()
    fun isSubscriptionCancelLimit(): Boolean

    fun setFromSplash(isFromSplash: Boolean)
    fun isFromSplash(): Boolean

    fun isDeepLinkUser(): Boolean
    fun setSetDeepLinkUser(shown: Boolean)

    fun isFirstTimeUsingApp(): Boolean
    fun setIsFirstTimeUsingApp(isFirstParty: Boolean)

    fun partyRemoved()
}
