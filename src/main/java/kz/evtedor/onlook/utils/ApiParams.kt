/*
 * Collects the header names, request parameter keys and fixed values used to build API requests,
 * so each key string is written in one place. Several names share a string: PARAM_PLACE_ID and
 * PARAM_ID are both "placeId", PARAM_PRODUCT_ID and PRODUCT_ID are "productId",
 * PARAM_PURCHASE_TOKEN and PURCHASE_TOKEN are "purchaseToken", and PARAM_PACKAGE_NAME and
 * PACKAGE_NAME are "packageName". Changing one of these leaves its twin untouched.
 */
package kz.evtedor.onlook.utils

object ApiParams {

    const val HEADER_AUTH = "Authorization"

    const val HEADER_SIGNATURE = "Signature"

    const val PARAM_METHOD = "method"

    const val PARAM_INVITE_CODE = "code"

    const val PARAM_FROM = "from"

    const val PARAM_TO = "to"

    const val PARAM_TITLE = "title"

    const val PARAM_PACKAGE_NAME = "packageName"

    const val PARAM_ICON = "icon"

    const val PARAM_LATITUDE = "latitude"

    const val PARAM_LONGITUDE = "longitude"

    const val PARAM_ADDRESS = "address"

    const val PARAM_RADIUS = "radius"

    const val PARAM_LIMIT = "limit"

    const val PARAM_MEMBER_ID = "memberId"

    const val PARAM_PARTY_ID = "partyId"

    const val PARAM_PARTY_CODE = "partyCode"

    const val PARAM_DEVICE_ID = "deviceId"

    const val PARAM_LANGUAGE = "language"

    const val PARAM_LOCALE = "locale"

    const val PARAM_PLATFORM = "platform"

    const val PARAM_MODEL = "model"

    const val PARAM_OS_VERSION = "osVersion"

    const val PARAM_APPLICATION_PACKAGE_NAME = "applicationPackageName"

    const val PARAM_VERSION = "version"

    const val PARAM_APPLICATION_VERSION = "applicationVersion"

    const val PARAM_TIME_ZONE = "timeZone"

    const val PARAM_UNIQUE_INSTALL_ID = "installId"

    const val PARAM_UDID = "udid"

    const val PARAM_IDFA = "idfa"

    const val PARAM_APPSFLYER_ID = "appsflyerId"

    const val PARAM_PLACE_ID = "placeId"

    const val PARAM_PRODUCT_ID = "productId"

    const val PARAM_PURCHASE_TOKEN = "purchaseToken"

    const val PRODUCT_ID = "productId"

    const val PURCHASE_TOKEN = "purchaseToken"

    /**
     * Unlike the PARAM_ keys, these two are values to send, not parameter names.
     */
    const val VALUE_PARAM_IN = "In"

    const val VALUE_PARAM_OUT = "Out"

    const val PARAM_ID = "placeId"

    const val PACKAGE_NAME = "packageName"


}
