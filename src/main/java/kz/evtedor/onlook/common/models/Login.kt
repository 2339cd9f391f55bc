/*
 * Mutable login holder whose three fields all default to empty strings, so a no-argument
 * constructor exists.
 */
package kz.evtedor.onlook.common.models

data class Login(

    var login : String = "",

    var password : String = "",

    var type: String = ""
)
