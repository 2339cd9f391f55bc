/*
 * Names two SimpleDateFormat pattern strings: one dotted with spaces, one digits only.
 */
package kz.evtedor.onlook.utils

enum class DatePatternEnums(val pattern:String) {
    GSON("dd.MM.yyyy HH:mm:ss"),
    DD_MM_YYYY_HH_MM_SS("ddMMyyyyHHmmss")
}
