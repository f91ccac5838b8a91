/*
 * Turns an "h:mm AM/PM" string into a Calendar on the current date at that hour and minute, with
 * seconds and milliseconds zeroed.
 */
package io.bradetra.test.utils

import java.util.Calendar

class TimeUtility {

    companion object {
        fun parseTime(time: String): Calendar {
            // Input with no space, or no colon in the first part, makes the index reads below
            // throw.
            val split = time.split(" ").dropLastWhile { it.isEmpty() }
            val remainSplit = split[0].split(":").dropLastWhile { it.isEmpty() }
            var hour = Integer.parseInt(remainSplit[0])
            val minutes = Integer.parseInt(remainSplit[1])
            val pmAm = split[1].toUpperCase()
            var pm = false

            // Get PM only
            if (pmAm.contains("PM")) {
                pm = true
            }
            // 12 o'clock is hour 0 before the PM offset
            if (hour == 12) hour = 0
            // For example, "12:30 PM" becomes 0 and then 12, "12:30 AM" stays 0, and "7:05 pm"
            // becomes 19, because the suffix is upper-cased first.
            if (pm) hour += 12
            val calendar = Calendar.getInstance()
            calendar.set(Calendar.HOUR_OF_DAY, hour)
            calendar.set(Calendar.MINUTE, minutes)
            calendar.set(Calendar.SECOND, 0)
            calendar.set(Calendar.MILLISECOND, 0)

            return calendar
        }
    }
}
