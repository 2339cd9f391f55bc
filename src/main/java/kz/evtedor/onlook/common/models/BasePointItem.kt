/*
 * Adds two mutable flags, both false by default, marking a point as first or last.
 */
package kz.evtedor.onlook.common.models

open class BasePointItem: BaseTrailItem(){
    var isFirstElement=false
    var isLastElement=false
}
