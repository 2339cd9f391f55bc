/*
 * Account creation payload whose three string fields default to empty, giving a no-argument
 * constructor.
 */
package kz.evtedor.onlook.common.models

data class CreateAccount(var login: String = "", var password: String = "", var type: String = "")
