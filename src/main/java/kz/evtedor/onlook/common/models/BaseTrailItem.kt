/*
 * Empty open Serializable root type; BasePointItem extends it and inherits its serializability.
 */
package kz.evtedor.onlook.common.models

import java.io.Serializable

open class BaseTrailItem: Serializable {

}
