/*
 * Converts between Date, pattern strings and Unix timestamps, and builds localized labels for
 * last-seen times, time intervals, durations and day names. Most public methods take timestamps in
 * seconds and multiply them by 1000. formatUserLastUpdatedTimeAgoString and fromTimestampToHours
 * take milliseconds instead. Today and yesterday checks go through getToday and getYesterday,
 * which give local midnight in the default time zone, and isSameDate, which compares year and day
 * of year. All user-facing text comes from the string, plural and array resources of the passed
 * Context.
 */
package kz.evtedor.onlook.utils

import android.annotation.SuppressLint
import android.content.Context
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import kz.evtedor.onlook.R

object DateTimeUtils {
    /**
     * Seconds in one hour (3600), used by getDuration.
     */
    private var HOUR = 60 * 60

    private val dateFormatter = SimpleDateFormat ("d MMMM")

    /**
     * Builds a new formatter for each call. A string that does not parse gives null: the
     * ParseException is printed, not thrown.
     */
    fun convertStringToDate(dateInString: String, pattern: String): Date? {
        val format = SimpleDateFormat(pattern)
        var date: Date? = null
        try {
            date = format.parse(dateInString)
        } catch (e: ParseException) {
            e.printStackTrace()
        }

        return date
    }

    fun convertDateToString(date: Date, pattern: String): String {
        val dateFormat = SimpleDateFormat(pattern)
        return dateFormat.format(date)
    }

    fun getTimeStamp(): Long {
        return System.currentTimeMillis() / 1000
    }

    /**
     * Input is in milliseconds, and 0 means unknown, which gives "-". abs() makes future times
     * read the same as past ones.
     */
    fun formatUserLastUpdatedTimeAgoString(context: Context, milliseconds: Long): String {
        if (milliseconds == 0L) return "-"
        val now = System.currentTimeMillis()
        val diff = abs(now - milliseconds)
        // Получение из миллисекунд в дни, часы и минуты
        val day = TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS)
        // Under one elapsed day, the result is one of these. Under a minute gives "just now".
        // Whole minutes use a plural. One to five hours use an hourly plural. From six hours on,
        // the calendar date decides: at 02:00, a time seven hours earlier reads as yesterday.
        if (day == 0L) {
            val hour = TimeUnit.HOURS.convert(diff, TimeUnit.MILLISECONDS)
            if (hour == 0L) {
                val minute = TimeUnit.MINUTES.convert(diff, TimeUnit.MILLISECONDS)
                return if (minute == 0L)
                    context.getString(R.string.last_seen_just_now)
                else context.resources.getQuantityString(R.plurals.last_seen_minute, minute.toInt(), minute.toInt())
            } else if (1 <= hour && 5 >= hour) {
                return context.resources.getQuantityString(R.plurals.last_seen_hour, hour.toInt(), hour.toInt())
            } else
                return if (isToday(milliseconds)) context.resources.getString(R.string.last_seen_today) else context.resources.getString(R.string.last_seen_yesterday)
        } else if (day == 1L) {
            // Whole elapsed days pick this branch, not calendar days: 30 hours ago counts as day
            // 1.
            return context.resources.getString(R.string.last_seen_yesterday)
        } else if (day <= 6) {
            // Two to six elapsed days give a day-count plural.
            return context.resources.getQuantityString(R.plurals.last_seen_day, day.toInt(), day.toInt())
        } else {
            val nowCal = Calendar.getInstance()
            val cal = Calendar.getInstance()
            nowCal.timeInMillis = now
            cal.timeInMillis = milliseconds
            // Under 365 days shows the day and month name. 365 to 729 days reads "a year ago", and
            // anything longer reads "a long time ago". For example, 400 days gives "a year ago".
            return if (day < 365) {
                context.resources.getString(R.string.last_seen_on_date, dateFormatter.format(Date(milliseconds)))
            } else if (day >= 365 && day < 365 * 2) {
                context.resources.getString(R.string.last_seen_year_ago)
            } else {
                context.resources.getString(R.string.last_seen_long_time_ago)
            }
        }
    }

    private fun isToday(millis: Long): Boolean {
        val cal = Calendar.getInstance()
        cal.timeInMillis = millis
        return isSameDate(cal, getToday())
    }

    /**
     * Compares only YEAR and DAY_OF_YEAR, so any two instants on the same local calendar day
     * match.
     */
    private fun isSameDate(cal1: Calendar, cal2: Calendar): Boolean {

        val sameYear = cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR)
        val sameDayOfYear = cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR)

        return sameYear && sameDayOfYear
    }

    /**
     * Sets the current time back to 00:00:00.000 in the default time zone.
     */
    private fun getToday(): Calendar {
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = System.currentTimeMillis()

        calendar.set(Calendar.HOUR_OF_DAY, 0)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)

        return calendar
    }

    /**
     * timeStamp is the start and duration the length, both in seconds. With duration 1800, the end
     * shown is 30 minutes after the start.
     */
    fun getInterval(timeStamp: Long, duration: Long, context: Context): String {
        // timeStamp and duration are in seconds; both ends become milliseconds for formatting.
        val stopWatchStartTimeMillis = timeStamp * 1000
        val stopWatchEndTimeMillis = (timeStamp + duration) * 1000

        var stopWatchEndTime = fromTimestampToHours(stopWatchEndTimeMillis)
        // If the end time formats to the same HH:mm as the current clock, the label is "now"
        // instead. Only the HH:mm text is compared.
        if (isCurrentTime(stopWatchEndTime)) stopWatchEndTime = context.getString(R.string.trails_now)

        return fromTimestampToHours(stopWatchStartTimeMillis) + " - " + stopWatchEndTime
    }

    /**
     * Takes milliseconds and gives 24-hour HH:mm in the default time zone.
     */
    fun fromTimestampToHours(timestamp: Long): String {
        val nsdf = SimpleDateFormat("HH:mm")
        return nsdf.format(Date(timestamp))
    }

    private fun isCurrentTime(till: String): Boolean {
        val now = fromTimestampToHours(System.currentTimeMillis())
        return now == till
    }

    @SuppressLint("StringFormatMatches")
    fun getDuration(seconds: Long, context: Context): String {
        // Integer division drops leftover seconds. 150 gives 2 minutes, 5400 gives 1 hour 30
        // minutes, and 7200 gives 2 hours with no minutes part.
        if (seconds < HOUR) {
            val minute = seconds.toInt() / 60
            return context.getString(R.string.trails_minutes, minute)
        }
        else {
            val hour = seconds / HOUR
            val minutes = (seconds - hour * HOUR).toInt() / 60
            return if (minutes > 0)
                context.getString(R.string.trails_min_hour, hour, minutes)
            else
                context.getString(R.string.trails_hours, hour)
        }
    }

    fun fromDateFormat(date: Date): String {
        val sdf = SimpleDateFormat("dd/MM/yyyy")
        return sdf.format(date)
    }

    /**
     * Seconds to Date.
     */
    fun fromTimestampToDate(timestamp: Long): Date {
        return Date(timestamp * 1000)
    }

    @SuppressLint("StringFormatMatches")
    fun getDay(timestamp: Long, context: Context): String {
        val date = timestamp * 1000
        return when {
            isToday(date) -> context.getString(R.string.trails_today)
            isYesterday(date) -> context.getString(R.string.trails_yesterday)
            else -> {
                val dayOfWeek = context.resources.getStringArray(R.array.name_week_days)
                val months = context.resources.getStringArray(R.array.name_months)
                val calendar = Calendar.getInstance()
                calendar.timeInMillis = date
                // DAY_OF_WEEK counts from 1 (Sunday), so day - 1 indexes name_week_days from
                // Sunday. MONTH counts from 0 and indexes name_months directly.
                val day = calendar.get(Calendar.DAY_OF_WEEK)
                val dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH)
                val month = calendar.get(Calendar.MONTH)
                context.getString(R.string.trails_day, dayOfWeek[day - 1], dayOfMonth, months[month])
            }
        }
    }

    @SuppressLint("StringFormatMatches")
    fun getDayFromMonth(timestamp: Long, context: Context): String {
        val months = context.resources.getStringArray(R.array.name_months)

        val calendar = Calendar.getInstance()
        calendar.timeInMillis = timestamp * 1000

        val dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH)
        val month = calendar.get(Calendar.MONTH)
        // The month name is shortened to its first three characters plus a dot.
        return context.getString(R.string.trails_day_from_month,
            dayOfMonth,
            "${months[month].substring(0,3)}."
        )
    }

    fun isYesterday(millis: Long): Boolean {
        val cal = Calendar.getInstance()
        cal.timeInMillis = millis
        return isSameDate(cal, getYesterday())
    }

    /**
     * Local midnight of the previous calendar day.
     */
    fun getYesterday(): Calendar {
        val yesterday = getToday()
        yesterday.add(Calendar.DATE, -1)
        return yesterday
    }

    /**
     * Takes seconds and returns milliseconds of local midnight on that day.
     */
    fun getStartOfDayInMillis(timestamp: Long): Long {
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = timestamp * 1000
        calendar.set(Calendar.HOUR_OF_DAY, 0)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)

        return calendar.timeInMillis
    }

    fun getEndOfDayInMillis(timestamp: Long): Long {
        // Adds a fixed 86,400,000 ms to the start of the day; the result is in milliseconds.
        return getStartOfDayInMillis(timestamp) + (60 * 60 * 24 * 1000)
    }

    /**
     * Calendar.add moves one calendar day back and keeps the local time of day. Seconds go in and
     * seconds come out.
     */
    fun getPreviousDayTimeStamp(timestamp: Long): Long {
        val calendar = Calendar.getInstance()
        val date = fromTimestampToDate(timestamp)
        calendar.time = date
        calendar.add(Calendar.DAY_OF_MONTH, -1)
        return calendar.timeInMillis / 1000
    }

    fun getNextDayTimeStamp(timestamp: Long): Long {
        val calendar = Calendar.getInstance()
        val date = fromTimestampToDate(timestamp)
        calendar.time = date
        calendar.add(Calendar.DAY_OF_MONTH, 1)
        return calendar.timeInMillis /1000
    }
}
