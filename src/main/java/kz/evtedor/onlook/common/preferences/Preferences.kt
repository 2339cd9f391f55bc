/*
 * Declares a store of per-install settings and flags, including the auth token, ids, cohort
 * numbers, selected party, colors, client configuration, cached coordinates, and subscription and
 * onboarding state. Most values come as get/set pairs. Some setters take no argument, so the value
 * they record is left to the implementation.
 */
package kz.evtedor.onlook.common.preferences

import java.util.ArrayList
import java.util.HashMap

import kz.evtedor.onlook.common.models.ClientConfiguration
import kz.evtedor.onlook.common.models.Coordinate
import kz.evtedor.onlook.common.models.Profile

interface Preferences {

    fun getAuthToken(): String
    fun setAuthToken(value: String)
    fun getInstallUniqueId(): String
    fun setInstallUniqueId(value: String)
    fun getAppsflyerId(): String
    fun setAppsflyerId(value: String)
    fun getCohortDay(): Int
    fun setCohortDay(value: Int)
    fun getCohortWeek(): Int
    fun setCohortWeek(value: Int)
    fun getCohortMonth(): Int
    fun setCohortMonth(value: Int)
    fun getUniqueUsersInOwnCircles(): Int
    fun setUniqueUsersInOwnCircles(value: Int)
    fun getPermissions(): Set<String>
    fun setPermissions(value: Set<String>)
    /**
     * The account is nullable in both directions, so callers must handle an absent profile.
     */
    fun getAccount(): Profile?
    fun setAccount(value: Profile?)
    fun getSelectedPartyId(): String
    fun setSelectedPartyId(value: String)
    fun getSelectedPartyIdForPlace(): String
    fun setSelectedPartyIdForPlace(value: String)
    /**
     * Uses the mutable HashMap type rather than Map, so callers receive a map they can modify.
     */
    fun getChosenColors(): HashMap<String, String>
    fun setChosenColors(value: HashMap<String, String>)
    fun getClientConfiguration(): ClientConfiguration
    fun setClientConfiguration(value: ClientConfiguration)
    fun getCoordinatesList(): ArrayList<Coordinate>
    fun setCoordinatesList(value: ArrayList<Coordinate>)
    fun getSubscriptionStatus(): String
    fun setSubscriptionStatus(value: String)
    fun getLocationUpdateRequestInterval(): Int
    fun setLocationUpdateRequestInterval(value: Int)

    fun checkBatteryOptimization():Boolean

    /**
     * Takes no value, unlike most setters, and pairs with checkBatteryOptimization.
     */
    fun setBatteryOptimization()

    fun isSubscriptionActive(): Boolean
    fun setSubscriptionActive(isActive: Boolean)

    /**
     * The setter takes no argument while the getter returns a String, so the stored text is chosen
     * by the implementation.
     */
    fun setGalleryPermission()
    fun getGalleryPermission(): String

    fun setCameraPermission()
    fun getCameraPermission(): String

    fun cleanPermissions()
    fun getIsFirstOpening(): Boolean
    fun setFirstOpening()

    fun getFriendsInvited(): Int
    /**
     * Takes no argument, so the implementation decides the new count that getFriendsInvited reads
     * back.
     */
    fun setFriendsInvited()

    fun getCirclesJoined(): Int
    fun setCirclesJoined()

    fun setIsFirstParty(isFirstParty: Boolean)
    fun isFirstParty(): Boolean

    /**
     * Paired with resetSubscriptionCancelLimit, and read through isSubscriptionCancelLimit.
     */
    fun setSubscriptionCancelLimit()
    fun resetSubscriptionCancelLimit()
    fun isSubscriptionCancelLimit(): Boolean

    fun setFromSplash(isFromSplash: Boolean)
    fun isFromSplash(): Boolean

    fun isDeepLinkUser(): Boolean
    fun setSetDeepLinkUser(shown: Boolean)

    fun isFirstTimeUsingApp(): Boolean
    fun setIsFirstTimeUsingApp(isFirstTimeUsingApp: Boolean)

    fun partyRemoved()
}
