/*
 * Parses and formats date strings for display: it turns "yyyy-MM-dd" dates into "MMM dd, yyyy"
 * labels, computes an age in whole years from a birthday, and renders elapsed time as "now",
 * seconds, minutes, hours, days or a short date. Most helpers are companion functions.
 * relativeTimeDisplay reads resources from the Contextor context, which must be set before it is
 * called. The singleton instance captures that context once, when it is first built.
 */
package co.alvelia.android.util

import android.content.Context

import co.alvelia.android.R
import co.alvelia.android.manager.Contextor

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import org.joda.time.DateTime
import org.joda.time.Years

class TimeUtils private constructor() {
    private val mContext: Context?

    init {
        mContext = Contextor.getInstance().context
    }

    companion object {
        var DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZZ"

        private var instance: TimeUtils? = null

        fun getInstance(): TimeUtils {
            if (instance == null) instance = TimeUtils()
            return instance!!
        }

        /**
         * Negating the current time makes newer timestamps sort before older ones in ascending
         * order.
         */
        fun getReverseTimestamp(): Long {
            return -1 * System.currentTimeMillis()
        }

        /**
         * Returns null when the string does not match the format, after printing the stack trace.
         */
        private fun timeStringToDate(timeString : String, format : String) : Date? {
            val simpleDateformate = SimpleDateFormat(format)
            var date : Date? = null
            try {
                date = simpleDateformate.parse(timeString)
            } catch (e: ParseException) {
                e.printStackTrace()
            }

            return date
        }

        /**
         * Single-digit fields are accepted as well; for example "2001-3-7" becomes "Mar 07, 2001"
         * in an English locale.
         */
        fun dateOnClickDisplay(time : String) : String {
            val fromFormat = "yyyy-MM-dd"
            val toFormat = "MMM dd, yyyy"
            val date = timeStringToDate(time, fromFormat)
            val dateFormat = SimpleDateFormat(toFormat, Locale.getDefault())
            return dateFormat.format(date)
        }

        // Returns the age in whole years, or an empty string when no birthday is given
        fun getRelativeAge(birthday: String?) : String {
            var age = ""
            if (birthday != null) {
                val myDate = DateTime()

                val birthDateTime = DateTime(birthday)

                // yearsBetween counts only complete years, so a birthday one day short of its
                // anniversary gives one year less.
                val ageInt = Years.yearsBetween(birthDateTime, myDate)
                age = ageInt.years.toString()
            }

            return age
        }

        fun relativeTimeDisplay(time: String?): CharSequence {
            if (time == null) return "unknown"

            val context = Contextor.getInstance().context!!
            val resources = context.resources
            val timeNow = DateTime().millis
            val timeStamp = DateTime(time).millis

            val delta = timeNow - timeStamp

            val threshold = 10
            val SECOND: Long = 1000
            val MINUTE = 60 * SECOND
            val HOUR = 60 * MINUTE
            val DAY = 24 * HOUR
            // A month is a fixed 30 days, and anything older is shown as an absolute date in the
            // "d MMM yy" pattern rather than as a count.
            val MONTH = 30 * DAY

            // The branches are checked from the longest span down; for example, 90 minutes fails
            // the month and day checks, passes the hour check and shows floor(90/60) = 1 hour.
            // Deltas of 10 seconds or less fall through to "now", and so do future times, whose
            // delta is negative.
            return if (timeNow > MONTH + timeStamp) {
                DateTime(time).toString("d MMM yy")

            } else if (timeNow > DAY + timeStamp) {
                // The count is passed twice: once to pick the plural form and once as the format
                // argument.
                resources.getQuantityString(R.plurals.timeDay, Math.floor(delta.toDouble() / DAY).toInt(), Math.floor(
                        delta.toDouble() / DAY).toInt())

            } else if (timeNow > HOUR + timeStamp) {
                resources.getQuantityString(R.plurals.timeHour, Math.floor(delta.toDouble() / HOUR).toInt(), Math.floor(
                        delta.toDouble() / HOUR).toInt())

            } else if (timeNow > MINUTE + timeStamp) {
                resources.getQuantityString(R.plurals.timeMinute, Math.floor(delta.toDouble() / MINUTE).toInt(), Math
                        .floor(delta.toDouble() / MINUTE).toInt())

            } else if (timeNow > threshold * SECOND + timeStamp) {
                resources.getString(R.string.timeSecond, Math.floor(delta.toDouble() / SECOND).toInt())

            } else {
                resources.getString(R.string.timeNow)
            }
        }
    }
}
