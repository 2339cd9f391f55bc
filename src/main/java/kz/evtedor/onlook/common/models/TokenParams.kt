/*
 * Gathers device, app, push-token and install identifiers into one mutable record; every field is
 * required and reassignable after construction.
 */
package kz.evtedor.onlook.common.models

data class TokenParams(
    var udid : String,
    var pushToken : String,
    var model : String,
    var platform: String,
    var osVersion : String,
    var idfa : String,
    var locale : String,
    var applicationPackageName : String,
    var applicationVersion : String,
    var externalToken : String,
    var externalType : String,
    var installId : String,
    var appsflyerId : String
)
