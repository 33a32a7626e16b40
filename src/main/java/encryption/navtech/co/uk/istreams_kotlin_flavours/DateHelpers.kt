/*
 * Shifts Dates by days, months or years through a Calendar in the device's zone, so calendar rules
 * apply; seconds add raw milliseconds instead.
 */
@file:JvmName("DateHelpers")

package encryption.navtech.co.uk.istreams_kotlin_flavours

import java.util.Calendar
import java.util.Date

private fun add(date: Date, field: Int, amount: Int): Date {
    val c = Calendar.getInstance()
    c.time = date
    c.add(field, amount)
    return c.time
}

fun addDays(date: Date, days: Int): Date = add(date, Calendar.DAY_OF_YEAR, days)

/**
 * Renamed for the JVM, because both addDays forms would compile to the same static signature.
 */
@JvmName("addDaysTo")
fun Date.addDays(days: Int): Date = addDays(this, days)

fun addSeconds(date: Date, seconds: Int): Date = Date(date.time + seconds * 1000L)

fun addMonths(date: Date, months: Int): Date = add(date, Calendar.MONTH, months)

fun addYears(date: Date, years: Int): Date = add(date, Calendar.YEAR, years)
