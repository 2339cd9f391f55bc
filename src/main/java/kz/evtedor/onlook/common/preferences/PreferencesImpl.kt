/*
 * Keeps the app's local state in one private SharedPreferences file named "PreferencesImpl" and
 * exposes it through the Preferences interface. Plain strings, booleans, ints and string sets are
 * stored as they are, while coordinates, the account, the client configuration and the colour map
 * are turned into JSON with Gson and parsed back on read. Setters write through either the editor
 * created once at construction or a fresh edit(); some call commit(), which writes synchronously,
 * and others call apply(), which writes in the background. Counter methods read the stored value
 * and then write the next one.
 */
package kz.evtedor.onlook.common.preferences

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kz.evtedor.onlook.common.models.ClientConfiguration
import kz.evtedor.onlook.common.models.Coordinate
import kz.evtedor.onlook.common.models.Profile
import kz.evtedor.onlook.utils.Constants

class PreferencesImpl(context: Context) : Preferences {
    private val sharedPreferences = context.getSharedPreferences("PreferencesImpl", Context.MODE_PRIVATE)
    /**
     * One editor is reused for the whole object's life, so a put made on it stays pending until
     * the next commit() or apply() on this same editor writes it together with that setter's own
     * change.
     */
    private var editor = sharedPreferences.edit()
    private val gson = Gson()


    /**
     * Each constant is the key under which a value lives in the file; changing a key's text means
     * values saved under the old text are no longer read.
     */
    companion object {
        private const val AUTH_TOKEN = "auth_token"
        private const val INSTALL_ID = "installUniqueId"
        private const val COORDINATES = "coordinates"
        private const val KEY_ACCOUNT = "key_account"
        private const val IS_FIRST_OPENING = "is_first_opening"
        private const val ACCOUNT_PERMISSIONS = "account_permissions"
        private const val CLIENT_CONFIGURATION = "client_configuration"
        private const val SUBSCRIPTION_CANCEL_LIMIT = "subscription_cancel_limit"
        private const val IS_SUBSCRIPTION_ACTIVE = "is_subscription_active"
        private const val SELECTED_PARTY_ID = "SELECTED_PARTY_ID"
        private const val LOCATION_UPDATE_REQUEST_INTERVAL = "location_update_request_interval"
        private const val CHOSEN_COLORS = "chosen_colors"
        private const val PERMISSIONS = "party_permissions"
        private const val APPSLFYER_ID = "appsflyer_id"
        private const val IS_DEEP_LINK_USER = "IS_DEEP_LINK_USER"
        private const val GALLERY_PERMISSION = "GALLERY_PERMISSION"
        private const val CAMERA_PERMISSION = "CAMERA_PERMISSION"
        private const val COHORT_DAY = "COHORT_DAY"
        private const val COHORT_WEEK = "COHORT_WEEK"
        private const val COHORT_MONTH = "COHORT_MONTH"
        private const val SUBSCRIPTION_STATUS = "SUBSCRIPTION_STATUS"
        private const val FRIENDS_INVITED = "FRIENDS_INVITED"
        private const val CIRCLES_JOINED = "CIRCLES_JOINED"
        private const val COUNT_MEMBERS_IN_OWN_CIRCLES = "COUNT_MEMBERS_IN_OWN_CIRCLES"
        private const val FIRST_PARTY = "FIRST_PARTY"
        private const val FIRST_TIME_USING_APP = "FIRST_TIME_USING_APP"
        private const val FROM_SPLASH = "FROM_SPLASH"
        private const val CHECK_BATTERY_OPTIMIZATION = "CHECK_BATTERY_OPTIMIZATION"
        private const val SELECTED_PARTY_FOR_PLACE = "SELECTED_PARTY_FOR_PLACE"
    }

    /**
     * The whole list is serialized and replaces the previously stored list; nothing is appended.
     */
    override fun setCoordinatesList(params: ArrayList<Coordinate>) {
        val value = gson.toJson(params)
        editor.putString(COORDINATES, value)
        editor.apply()
    }

    /**
     * When nothing is stored, getString yields null, Gson returns null for null input, and the
     * elvis turns that into an empty list.
     */
    override fun getCoordinatesList(): ArrayList<Coordinate> {
        val json = sharedPreferences.getString(COORDINATES, null)
        return gson.fromJson<ArrayList<Coordinate>>(json, object : TypeToken<ArrayList<Coordinate>>() {}.type)
            ?: ArrayList()
    }

    /**
     * commit() writes to disk before returning, so the token is persisted by the time this method
     * ends.
     */
    override fun setAuthToken(token: String) {
        editor.putString(AUTH_TOKEN,token)
        editor.commit()
    }

    /**
     * The "" default makes this return an empty string when no token has been saved.
     */
    override fun getAuthToken() = sharedPreferences.getString(AUTH_TOKEN,"").toString()

    override fun setInstallUniqueId(installId: String) {
        sharedPreferences.edit().putString(INSTALL_ID, installId).apply()
    }

    override fun getInstallUniqueId() = sharedPreferences.getString(INSTALL_ID, "").toString()

    override fun setAccount(account: Profile?) {
        val json = Gson().toJson(account)
        editor.putString(KEY_ACCOUNT, json)
        editor.commit()
    }

    /**
     * With the "" default, Gson gets empty input when no account is saved and returns null, so
     * callers receive no Profile.
     */
    override fun getAccount() = Gson().fromJson(sharedPreferences.getString(KEY_ACCOUNT, ""), Profile::class.java)

     /**
      * Stores false, so getIsFirstOpening reports true until this has been called once.
      */
     override fun setFirstOpening() {
         sharedPreferences.edit().putBoolean(IS_FIRST_OPENING, false).apply()
    }

    override fun getIsFirstOpening(): Boolean = sharedPreferences.getBoolean(IS_FIRST_OPENING, true)

    override fun isSubscriptionActive() = sharedPreferences.getBoolean(IS_SUBSCRIPTION_ACTIVE, false)

    override fun setSubscriptionActive(isActive: Boolean) {
        sharedPreferences.edit().putBoolean(IS_SUBSCRIPTION_ACTIVE, isActive).apply()
    }

    /**
     * The counter starts out as 3, so this is true before anything is stored and again after every
     * third call to setSubscriptionCancelLimit.
     */
    override fun isSubscriptionCancelLimit()  = sharedPreferences.getInt(SUBSCRIPTION_CANCEL_LIMIT, 3) == 3

    /**
     * Cycles the counter 3 → 1 → 2 → 3: starting from the default 3, the first call resets it to
     * 1, the next two calls raise it to 2 and then 3, and the call after that resets it again.
     */
    override fun setSubscriptionCancelLimit(){
        val count  = sharedPreferences.getInt(SUBSCRIPTION_CANCEL_LIMIT, 3)
        if (count == 3) resetSubscriptionCancelLimit()
        else sharedPreferences.edit().putInt(SUBSCRIPTION_CANCEL_LIMIT, count + 1).apply()
    }

    override fun resetSubscriptionCancelLimit() =
        sharedPreferences.edit().putInt(SUBSCRIPTION_CANCEL_LIMIT, 1).apply()

    /**
     * Parses the JSON written by setClientConfiguration back into a ClientConfiguration.
     */
    override fun getClientConfiguration(): ClientConfiguration {
        return gson.fromJson(sharedPreferences.getString(CLIENT_CONFIGURATION,""),ClientConfiguration::class.java)
    }

    override fun setClientConfiguration(conf: ClientConfiguration) {
        sharedPreferences.edit().putString(CLIENT_CONFIGURATION,gson.toJson(conf)).apply()
    }

    /**
     * Returns 5 until an interval has been stored.
     */
    override fun getLocationUpdateRequestInterval() =
        sharedPreferences.getInt(LOCATION_UPDATE_REQUEST_INTERVAL, 5)


    override fun setLocationUpdateRequestInterval(interval: Int) {
        sharedPreferences.edit().putInt(LOCATION_UPDATE_REQUEST_INTERVAL, interval).apply()
    }

    override fun setChosenColors(colors: HashMap<String, String>) {
        val json = Gson().toJson(colors)
        editor.putString(CHOSEN_COLORS, json)
        editor.apply()
    }

    /**
     * The "" default gives Gson empty input, which yields null, and the cast plus elvis turn that
     * into an empty map.
     */
    override fun getChosenColors(): HashMap<String, String>  {
        val json = sharedPreferences.getString(CHOSEN_COLORS, "")
        val type = object : TypeToken<HashMap<String, String>>() {}.type
        return gson.fromJson(json, type) as HashMap<String, String>? ?: HashMap()
    }

    /**
     * The new names are merged into the stored set, so this only ever adds names; cleanPermissions
     * is the only way to drop them. A fresh mutable copy is built because the set returned by
     * getStringSet must not be modified in place.
     */
    override fun setPermissions(permissions: Set<String>) {
        val currentPermissions = getPermissions().toMutableSet()
        currentPermissions.addAll(permissions.toSet())
        sharedPreferences.edit().putStringSet(PERMISSIONS,currentPermissions).apply()
    }

    override fun getPermissions(): Set<String> {
        return sharedPreferences.getStringSet(PERMISSIONS, setOf()) ?: setOf()
    }

    override fun cleanPermissions() {
        sharedPreferences.edit().putStringSet(PERMISSIONS, setOf()).apply()
    }

    override fun getAppsflyerId() = sharedPreferences.getString(APPSLFYER_ID, "").toString()

    override fun setAppsflyerId(id: String) {
        editor.putString(APPSLFYER_ID, id)
        editor.commit()
    }

    override fun getSelectedPartyId(): String {
        return sharedPreferences.getString(SELECTED_PARTY_ID, "").toString()
    }

    override fun setSelectedPartyId(id: String) {
        sharedPreferences.edit().putString(SELECTED_PARTY_ID, id).apply()
    }

    /**
     * Writes the same empty string that getSelectedPartyId returns when no party was ever chosen,
     * so both cases look alike to callers.
     */
    override fun partyRemoved() {
        sharedPreferences.edit().putString(SELECTED_PARTY_ID, "").apply()
    }

    override fun isDeepLinkUser()  =
        sharedPreferences.getBoolean(IS_DEEP_LINK_USER, false)

    override fun setSetDeepLinkUser(isDeepLinkUser: Boolean) {
        sharedPreferences.edit().putBoolean(IS_DEEP_LINK_USER, isDeepLinkUser).apply()
    }

    override fun setGalleryPermission() {
        editor.putBoolean(GALLERY_PERMISSION, true)
        editor.commit()
    }

    /**
     * Turns the stored flag into a Constants event value; setGalleryPermission only ever stores
     * true.
     */
    override fun getGalleryPermission() = if(sharedPreferences.getBoolean(GALLERY_PERMISSION,false))
    Constants.Events.EVENT_GRANTED else Constants.Events.EVENT_NOT_GRANTED

    override fun setCameraPermission() {
        editor.putBoolean(CAMERA_PERMISSION, true)
        editor.commit()
    }

    override fun getCameraPermission() = if(sharedPreferences.getBoolean(CAMERA_PERMISSION,false))
        Constants.Events.EVENT_GRANTED else Constants.Events.EVENT_NOT_GRANTED

    /**
     * The cohort day, week and month each read back as 0 until their setter has run.
     */
    override fun setCohortDay(day: Int) {
        editor.putInt(COHORT_DAY, day)
        editor.commit()
    }

    override fun getCohortDay() = sharedPreferences.getInt(COHORT_DAY,0)

    override fun setCohortWeek(week: Int) {
        editor.putInt(COHORT_WEEK, week)
        editor.commit()
    }

    override fun getCohortWeek() = sharedPreferences.getInt(COHORT_WEEK, 0)

    override fun setCohortMonth(month: Int) {
        editor.putInt(COHORT_MONTH, month)
        editor.commit()
    }

    override fun getCohortMonth() = sharedPreferences.getInt(COHORT_MONTH, 0)

    override fun setSubscriptionStatus(status: String) {
        editor.putString(SUBSCRIPTION_STATUS, status)
        editor.commit()
    }

    /**
     * Reports "free" until a status has been stored.
     */
    override fun getSubscriptionStatus() = sharedPreferences.getString(SUBSCRIPTION_STATUS, "free").toString()

    /**
     * Adds one per call, starting from the default 0, so three calls leave 3 stored.
     */
    override fun setFriendsInvited() {
        val num = getFriendsInvited()
        editor.putInt(FRIENDS_INVITED, num+1)
        editor.commit()
    }

    override fun getFriendsInvited() = sharedPreferences.getInt(FRIENDS_INVITED, 0)

    override fun setCirclesJoined() {
        val num = getCirclesJoined()
        editor.putInt(CIRCLES_JOINED, num+1)
        editor.commit()
    }

    override fun getCirclesJoined() = sharedPreferences.getInt(CIRCLES_JOINED, 0)

    override fun setUniqueUsersInOwnCircles(members: Int) {
        editor.putInt(COUNT_MEMBERS_IN_OWN_CIRCLES, members)
        editor.commit()
    }

    override fun getUniqueUsersInOwnCircles() = sharedPreferences.getInt(COUNT_MEMBERS_IN_OWN_CIRCLES, 0)

    override fun setIsFirstParty(isFirstParty: Boolean) {
        editor.putBoolean(FIRST_PARTY, isFirstParty)
        editor.commit()
    }

    override fun isFirstParty() = sharedPreferences.getBoolean(FIRST_PARTY, false)

    override fun setIsFirstTimeUsingApp(isFirstTimeUsingApp: Boolean) {
        editor.putBoolean(FIRST_TIME_USING_APP, isFirstTimeUsingApp)
        editor.commit()
    }

    /**
     * Defaults to false, unlike getIsFirstOpening, which defaults to true.
     */
    override fun isFirstTimeUsingApp() = sharedPreferences.getBoolean(FIRST_TIME_USING_APP, false)

    override fun setFromSplash(isFromSplash: Boolean) {
        editor.putBoolean(FROM_SPLASH, isFromSplash)
        editor.commit()
    }

    override fun isFromSplash() = sharedPreferences.getBoolean(FROM_SPLASH,false)

    /**
     * True only while the counter holds 1; since setBatteryOptimization cycles 0 → 1 → 2 → 0, that
     * is after the first call of each group of three.
     */
    override fun checkBatteryOptimization() =
        getBatteryOptimization() == 1

    private fun getBatteryOptimization()=
        sharedPreferences.getInt(CHECK_BATTERY_OPTIMIZATION, 0)

    override fun setBatteryOptimization() {
        val current = getBatteryOptimization()
        // Example: from 1 the sum is 2, which is not above 2, so 2 is stored; from 2 the sum is 3,
        // so the counter wraps to 0.
        val value = if (current + 1 <= 2) current +1 else 0
        editor.putInt(CHECK_BATTERY_OPTIMIZATION, value)
        editor.commit()
    }

    override fun setSelectedPartyIdForPlace(id: String) {
        sharedPreferences.edit().putString(SELECTED_PARTY_FOR_PLACE, id).apply()
    }

    /**
     * Returns an empty string when no party has been chosen for a place.
     */
    override fun getSelectedPartyIdForPlace() = sharedPreferences.getString(SELECTED_PARTY_FOR_PLACE, "").toString()

}
