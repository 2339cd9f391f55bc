/*
 * Gathers device, locale, install and app identifiers and assembles them into request payloads:
 * one TokenParams object and several string maps for token creation, client version, client
 * configuration, party joining and subscription checks. Each builder calls the getters afresh, so
 * the device id, locale, time zone and push token are read at call time. Only the install id
 * persists: it is created once and stored in Preferences, so later calls return the same value.
 * Country detection tries the SIM first, then the CDMA home operator or the network, and finally
 * the configured locale.
 */
package kz.evtedor.onlook.common

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.provider.Settings
import android.telephony.TelephonyManager

import com.onesignal.OneSignal

import java.util.Locale
import java.util.TimeZone
import java.util.UUID

import kz.evtedor.onlook.common.models.TokenParams
import kz.evtedor.onlook.common.preferences.Preferences

class CommonInfoInteractor(private val context: Context,
                           private val preferences: Preferences) {

    /**
     * Reads the ANDROID_ID secure setting; the annotation silences the lint warning about hardware
     * identifiers.
     */
    @SuppressLint("HardwareIds")
    fun getDeviceId(): String {
        return Settings.Secure.getString(context.contentResolver,
                Settings.Secure.ANDROID_ID)
    }

    private fun getDeviceModel(): String {
        return android.os.Build.MODEL
    }

    private fun getOSVersion(): String {
        return android.os.Build.VERSION.RELEASE
    }

    fun getLocale(): String {
        return try {
            // API 24 and later expose a locale list, of which only the first entry is used; older
            // releases read the single deprecated locale field. Only the language part is
            // returned, such as "en" for an English-US setting, and any exception gives an empty
            // string.
            val locale: Locale = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                context.resources.configuration.locales.get(0)
            } else {
                context.resources.configuration.locale
            }
            locale.language
        } catch (e: Exception){
            e.printStackTrace()
            ""
        }
    }

    /**
     * Always returns an empty string, so the "idfa" key in the create-token map is always blank.
     */
    private fun getIdfa(): String {
        return ""
    }

    fun getAppsflyerId(): String{
        return preferences.getAppsflyerId()
    }

    /**
     * A stored value that is empty or only whitespace counts as missing. A new random UUID is then
     * saved back, so this id stays stable across calls and launches.
     */
    private fun getUniqueInstallId(): String {
        var uniqueInstallId = preferences.getInstallUniqueId()
        if (uniqueInstallId!!.trim() == "") {
            uniqueInstallId = UUID.randomUUID().toString()
            preferences.setInstallUniqueId(uniqueInstallId)
        }
        return uniqueInstallId
    }

    private fun getApplicationPackageName(): String {
        return "com.family.tracker.kids.gps.locator.phone.free"
    }

    private fun getPlatform() : String{
        return "Android"
    }

    private fun getApplicationVersion(): String {
        return "1.5.0"
    }

    fun getTimeZone(): String{
        return TimeZone.getDefault().id
    }

    /**
     * Any exception while reading the OneSignal subscription state yields an empty token instead
     * of failing the caller.
     */
    fun getPushToken(): String {
        return try {
            OneSignal.getPermissionSubscriptionState().subscriptionStatus.userId
        } catch (e: Exception) {
            ""
        }
    }

    /**
     * Arguments are positional and follow the TokenParams constructor order, with the blank
     * strings filling slots that have no source here. Brand and model are joined by a space, so
     * brand "X" and model "Y" give "X Y".
     */
    fun getTokenParams() : TokenParams{
        return TokenParams(
                getDeviceId(),
                getPushToken(),
                "${Build.BRAND} ${Build.MODEL}",
                getPlatform(),
                getOSVersion(),
                "",
                getLocale(),
                getApplicationPackageName(),
                getApplicationVersion(),
                "",
                "",
                getUniqueInstallId(),
                appsflyerId = getAppsflyerId()
        )
    }

    fun getClientVersionParams(): HashMap<String,String>{
        val clientVersionParams = HashMap<String, String>().apply {
            put("udid", getDeviceId())
            put("version", getApplicationVersion())
            put("applicationPackageName", getApplicationPackageName())
        }
        return clientVersionParams
    }

    /**
     * Its keys overlap TokenParams but differ in content: model is sent without the brand, and
     * idfa and the time zone are added.
     */
    fun getCreateTokenParams(): HashMap<String, String> {
        val createTokenParams = HashMap<String, String>().apply {
            put("udid", getDeviceId())
            put("model", getDeviceModel())
            put("platform", getPlatform())
            put("osVersion", getOSVersion())
            put("idfa", getIdfa())
            put("installId", getUniqueInstallId())
            put("locale", getLocale())
            put("applicationPackageName", getApplicationPackageName())
            put("applicationVersion", getApplicationVersion())
            put("timeZone", getTimeZone())
        }
        return createTokenParams
    }

    fun getClientConfigurationParams(): HashMap<String, String> {
        val clientConfigurationParams = HashMap<String, String>().apply {
            put("udid", getDeviceId())
            put("applicationPackageName", getApplicationPackageName())
            put("applicationVersion", getApplicationVersion())
        }
        return clientConfigurationParams
    }

    fun getJoinPartyParams(partyCode: String): HashMap<String, String> {
        val joinPartyParams = HashMap<String, String>().apply {
            put("partyCode", partyCode)
            // The join method is fixed to "link" for every call.
            put("method", "link")
        }
        return joinPartyParams
    }

    fun getCheckSubscribeParams(productId: String, purchaseToken: String): HashMap<String, String> {
        val checkSubscribeParams = HashMap<String, String>().apply {
            put("packageName", getApplicationPackageName())
            put("productId", productId)
            put("purchaseToken", purchaseToken)
        }
        return checkSubscribeParams
    }

    /**
     * A candidate is accepted only if it is exactly two characters long, and the result is
     * lowercased. For example, an empty SIM value with network "KZ" returns "kz". If no source
     * qualifies, the result is an empty string.
     */
    fun getCountryCode(): String {
        val telephonyManager = (context.getSystemService(Context.TELEPHONY_SERVICE)) as TelephonyManager
        var countryCode: String? = null
        if (telephonyManager != null) {
            val simCountry = telephonyManager.simCountryIso
            if (simCountry != null && simCountry.length == 2) {
                return simCountry.toLowerCase()
            }
            // CDMA phones derive the country from the home operator via getCDMACountryIso; other
            // phone types use the network country.
            countryCode = if (telephonyManager.phoneType == TelephonyManager.PHONE_TYPE_CDMA) {
                getCDMACountryIso()
            } else {
                telephonyManager.networkCountryIso
            }
            if (countryCode != null && countryCode.length == 2) {
                return countryCode.toLowerCase()
            }
        }
        val country = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            context.resources.configuration.locales.get(0).country
        } else {
            context.resources.configuration.locale.country
        }
        return if (country != null && country.length == 2) country.toLowerCase() else ""
    }


    // Maps the mobile country code of the CDMA home operator to a country code
    @SuppressLint("PrivateApi")
    private fun getCDMACountryIso(): String? {
        try {
            // Reads a hidden system property through reflection. Any failure, such as a missing
            // class, a string shorter than three characters or non-numeric digits, returns null so
            // the caller falls back to the locale.
            val systemProperties = Class.forName("android.os.SystemProperties")
            val method = systemProperties.getMethod("get", String::class.java)
            val homeOperator = method.invoke(systemProperties, "ro.cdma.home.operator.numeric") as String
            // The first three digits form the mobile country code, so "310260" gives 310 and maps
            // to "US", which getCountryCode then lowercases.
            val mcc = Integer.parseInt(homeOperator.substring(0, 3))
            when (mcc) {
                330 -> return "PR" // Puerto Rico
                310, 311, 312, 316 -> return "US" // United States
                455 -> return "MO" // Macao
                247 -> return "LV" // Latvia
                255 -> return "UA" // Ukraine
                204 -> return "NL" // The Netherlands
                262 -> return "DE" // Germany
                232 -> return "AT" // Austria
                450 -> return "KR" // South Korea
                283 -> return "AM" // Armenia
                619 -> return "SL" // Sierra Leone
                434 -> return "UZ" // Uzbekistan
                460 -> return "CN" // China
                634 -> return "SD" // Sudan
                414 -> return "MM" // Myanmar
                else -> return null
            }
        } catch (e: Exception) {
            return null
        }
    }

}
