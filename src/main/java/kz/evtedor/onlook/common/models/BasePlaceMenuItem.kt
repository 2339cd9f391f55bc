/*
 * Empty open Serializable base, so any subclass is Serializable without declaring it.
 */
package kz.evtedor.onlook.common.models

import java.io.Serializable

open class BasePlaceMenuItem: Serializable {

}
