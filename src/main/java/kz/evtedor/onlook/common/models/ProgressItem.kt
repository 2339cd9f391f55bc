/*
 * A trail item with no data, told apart from Points only by its type.
 */
package kz.evtedor.onlook.common.models

class ProgressItem : BaseTrailItem()
